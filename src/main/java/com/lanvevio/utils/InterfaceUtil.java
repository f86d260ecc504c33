/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvevio.utils;

public class InterfaceUtil {
}

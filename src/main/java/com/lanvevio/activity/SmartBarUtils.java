/*
 * Sets three boolean options on an action bar object through reflection; each public method
 * forwards a fixed method name to invoke.
 */
package com.lanvevio.activity;

import java.lang.reflect.Method;

/**
 * 魅族 SmartBar: 底部 ActionBar 的隐藏方法, 通过反射调用; 系统没有这些方法时什么也不做
 */
public class SmartBarUtils {

	public static void setActionBarViewCollapsable(Object actionBar, boolean collapsable) {
		invoke(actionBar, "setActionBarViewCollapsable", collapsable);
	}

	public static void setActionBarTabsShowAtBottom(Object actionBar, boolean showAtBottom) {
		invoke(actionBar, "setTabsShowAtBottom", showAtBottom);
	}

	public static void setActionModeHeaderHidden(Object actionBar, boolean hidden) {
		invoke(actionBar, "setActionModeHeaderHidden", hidden);
	}

	/**
	 * Looks up a public method of that name that takes one boolean. A null actionBar, a missing
	 * method or a failing call all end in the empty catch, so callers get no signal.
	 */
	private static void invoke(Object actionBar, String name, boolean value) {
		try {
			Method m = actionBar.getClass().getMethod(name, boolean.class);
			m.invoke(actionBar, value);
		} catch (Exception e) {
		}
	}
}

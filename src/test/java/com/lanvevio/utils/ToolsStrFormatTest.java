/*
 * Checks that Tools.strFormat trims the spaces and trailing newline and prefixes two ideographic
 * spaces as the paragraph indent.
 */
package com.lanvevio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolsStrFormatTest {

	@Test
	public void paragraphIsTrimmedAndIndentedTwoCharacters() {
		assertEquals("\u3000\u3000用户须遵守本协议。", Tools.strFormat("  用户须遵守本协议。\n"));
	}
}

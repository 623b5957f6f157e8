/*
 * getText removes every character except ASCII letters, digits, underscore and CJK ideographs
 * U+4E00–U+9FA5; for example, "a b!中" becomes "ab中".
 */
package com.welranex.changyou.utils;

public class IllegalTextUtil {

	public static final String REG = "[^a-zA-Z0-9\u4E00-\u9FA5_]";

	public static String getText(String text) {
		return text.replaceAll(REG, "");
	}
	
}

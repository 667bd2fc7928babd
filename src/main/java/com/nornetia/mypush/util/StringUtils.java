/*
 * Checks for missing text: null and "" count as missing, while " " does not.
 */
package com.nornetia.mypush.util;

public class StringUtils {

	/** null 或 "" */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

}

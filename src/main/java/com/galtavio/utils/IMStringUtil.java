/*
 * True for null or a zero-length string; a string of spaces is not empty.
 */
package com.galtavio.utils;

public class IMStringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}

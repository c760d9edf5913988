package com.ibm.jvm.j9.dump.commandconsole;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Checks and conversions of the text that users type.
 */
public class ConsoleUtils {

	/** @return the value of a hex digit, or -1 when it is not one */
	public static int hexValue(char c) {
		// The ASCII check matters because Character.digit also accepts non-ASCII digits, such as
		// full-width ones.
		return (c < 0x80) ? Character.digit(c, 16) : -1;
	}

	/** @return true when the text is one or more hex digits (no 0x) */
	public static boolean verifyAsHex(String s) {
		if (null == s || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (-1 == hexValue(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** @return true when the text is a decimal number above zero */
	public static boolean verifyAsPositiveNumber(String s) {
		try {
			// Null, empty, fractional or beyond-int text all throw here and so count as not
			// positive.
			return Integer.parseInt(s) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** @return the words of the text between any of the delimiters */
	public static Vector breakUpInput(String s, String delims) {
		Vector words = new Vector();
		// Null text gives an empty Vector; adjacent delimiters yield no empty words.
		if (null != s) {
			StringTokenizer st = new StringTokenizer(s, delims);
			while (st.hasMoreTokens()) {
				words.add(st.nextToken());
			}
		}
		return words;
	}

	/** @return the value of a hex number, with or without 0x */
	public static long hexToLong(String s) throws NumberFormatException {
		return DumpUtils.parseLongHex(s);
	}
}

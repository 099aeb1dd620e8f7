/*
 * Null-tolerant string helpers: equality for any CharSequence, plus conversions between strings
 * and bytes that return null for null input and rethrow UnsupportedEncodingException as
 * IllegalStateException.
 */
package com.alvemex.base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringUtils {
	public static boolean equals(CharSequence cs1, CharSequence cs2) {
		if (cs1 == cs2) {
			return true;
		}
		if ((cs1 == null) || (cs2 == null)) {
			return false;
		}
		// Two Strings compare with String.equals; other sequences fall through to the helper
		// below.
		if (((cs1 instanceof String)) && ((cs2 instanceof String))) {
			return cs1.equals(cs2);
		}
		return CharSequenceUtils.a(cs1, false, 0, cs2, 0,
				Math.max(cs1.length(), cs2.length()));
	}

	public static byte[] getBytesUnchecked(String string, String charsetName) {
		if (string == null) {
			return null;
		}
		try {
			return string.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw newIllegalStateException(charsetName, e);
		}
	}

	public static byte[] getBytesUtf8(String string) {
		// The UTF-8 charset lookup runs before the null check, so it happens even for null input.
		Charset charset = Charsets.toCharset("UTF-8");
		if (string == null) {
			return null;
		}
		return string.getBytes(charset);
	}

	private static IllegalStateException newIllegalStateException(
			String charsetName, UnsupportedEncodingException e) {
		// The message is the charset name, a colon and the exception's text.
		return new IllegalStateException(charsetName + ": " + e);
	}

	public static String newString(byte[] bytes, String charsetName) {
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw newIllegalStateException(charsetName, e);
		}
	}

	public static String newStringUtf8(byte[] bytes) {
		Charset charset = Charsets.toCharset("UTF-8");
		if (bytes == null) {
			return null;
		}
		return new String(bytes, charset);
	}
}

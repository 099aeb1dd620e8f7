/*
 * Converts between strings and the Base64 form of their UTF-8 bytes, returning an empty string
 * instead of throwing on failure, and also decodes a byte-scrambled variant.
 */
package com.alvemex.pageoffice.wordreader;

import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;

public final class TextCodec {

	public static String encode(String value) {
		try {
			byte[] bytes = value.getBytes("UTF-8");
			return Base64.encodeBase64String(bytes);

		} catch (Exception ex) {
			return "";
		}
	}

	public static String decode(String value) {
		try {
			byte[] bytes = Base64.decodeBase64(value);
			return new String(bytes, 0, bytes.length, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	// Base64-decodes the value, then unscrambles odd and even bytes differently.
	public static String decodeScrambled(String value) {
		byte[] array;
		try {
			array = Base64.decodeBase64(value);
		} catch (Exception ex) {
			return "";
		}

		byte[] newarray = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			// The parity of the position picks the transform, and the byte casts wrap sums past
			// 127, so an odd-position byte of 127 becomes (byte) 129 = -127.
			if (i % 2 != 0) {
				newarray[i] = (byte) (array[i] + 2);
			} else {
				newarray[i] = (byte) ((array[i] ^ 0x49) + 3);
			}
		}
		return new String(newarray, StandardCharsets.UTF_8);
	}
}

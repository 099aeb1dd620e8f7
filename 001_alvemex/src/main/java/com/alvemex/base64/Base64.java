package com.alvemex.base64;

/**
 * Base64 as the project calls it: unchunked encoding and lenient decoding, handed on to
 * commons-codec.
 */
public class Base64 {
	public static String encodeBase64String(byte[] binaryData) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
	}

	public static byte[] decodeBase64(String base64String) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
	}
}

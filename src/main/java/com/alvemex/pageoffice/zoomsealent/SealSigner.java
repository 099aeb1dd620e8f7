/*
 * Loads a keystore from Base64 text and signs strings with the private key and certificate stored
 * under the alias "zms". The constructor decodes the keystore bytes and unscrambles a hex constant
 * into the keystore password through decodeScrambledHex and decodeCharPairs. It throws unchecked
 * if the store or the key cannot be read. signData hashes the input with SHA-1, appends a fixed
 * salt, signs that text and returns the signature joined with the certificate.
 */
package com.alvemex.pageoffice.zoomsealent;

import org.apache.commons.codec.binary.Base64;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

final class SealSigner {
	private KeyStore keyStore;
	/**
	 * Never null once construction finishes, because a missing key aborts the constructor.
	 */
	private PrivateKey privateKey;
	/**
	 * Its signature algorithm name also picks the algorithm used by sign.
	 */
	private java.security.cert.X509Certificate certificate; 

	/**
	 * 构造函数
	 * @param keyStoreBase64 签章证书数字证书内容
	 */
	public SealSigner(String keyStoreBase64) {
		java.io.InputStream is = null;
		// A null or empty argument leaves the stream null, which KeyStore.load treats as a request
		// for an empty store; the key lookup then finds nothing and the constructor throws.
		if (keyStoreBase64 != null && !keyStoreBase64.equals("")) {
			is = new java.io.ByteArrayInputStream(Base64.decodeBase64(keyStoreBase64));
		}

		String keyStorePassword = SealSigner.decodeScrambledHex("9005750006350606864007480010250503387004940060660706C57007780076570907A0");

		this.keyStore = loadKeyStore(keyStorePassword, is);

		if (this.keyStore == null) {
			throw sneakyThrow(new Exception("The certificate file is wrong on the seal server."));
		}

		// The keystore password doubles as the key password.
		this.privateKey = SealSigner.getPrivateKey(this.keyStore, "zms", keyStorePassword);

		if (this.privateKey == null) {
			throw sneakyThrow(new Exception("The certificate file is wrong on the seal server."));
		}

		this.certificate = SealSigner.getCertificate(this.keyStore, "zms");

		SealSigner.getCertificate(this.keyStore, "zmsroot");

		SealSigner.getCertificate(this.keyStore, "zmssubroot");
	}

	private final static String decodeCharPairs(String s) {
		int len = s.length();
		// Each output char is first * 256 + second, so the pair 0x01, 0x41 becomes U+0141; an odd
		// length returns "-1".
		final int rad = 1 << 8;
		if (len % 2 != 0) {
			return "-1";
		} else {
			String result = "";
			for (int i = 0; i < (len / 2); i++) {
				result += String.valueOf((char)(s.charAt(i << 1) * rad + s.charAt((i << 1) + 1)));
			}
			return result;
		}
	}

	private final static String decodeScrambledHex(String encryptedString) {
		if (encryptedString == null) {
			return null;
		}

		// Lower-casing is needed because hexDigitValue accepts only lower-case a to f.
		encryptedString = encryptedString.toLowerCase(); // 转为小写
		int len = encryptedString.length();
		if (len == 0) {
			return "";
		}
		String strTem = "";
		String strHex = "";
		// Each three-character group drops one character whose position cycles 0, 1, 2 with the
		// group index, so "x12" as group 0 keeps "12". The kept digits become 8-bit chars, which
		// decodeCharPairs pairs into 16-bit chars.
		if (encryptedString.length() % 3 != 0) {
			return "-1";
		} else {

			for (int i = 0; i < (encryptedString.length() / 3); i++) {
				if (i % 3 == 0) {
					strTem += encryptedString.substring(i * 3 + 1, (i + 1) * 3);
				} else if (i % 3 == 1) {
					strTem += encryptedString.substring(i * 3, i * 3 + 1);
					strTem += encryptedString.substring(i * 3 + 2, (i + 1) * 3);
				} else { // i%3 == 2
					strTem += encryptedString.substring(i * 3, i * 3 + 2);
				}
			}

			// 2个hex字符=》1个ANSI字符
			for (int i = 0; i < (strTem.length() / 2); i++) {
				strHex += String.valueOf((char) ((hexDigitValue(strTem.charAt(i << 1)) << 4) + hexDigitValue(strTem
						.charAt((i << 1) + 1))));
			}
		}
		return decodeCharPairs(strHex);
	}

	private final static int hexDigitValue(char c) {
		if (c >= '0' && c <= '9') {
			return (c - '0');
		} else if (c >= 'a' && c <= 'f') {
			return (c - 'a' + 10);
		} else {
			return (-1);
		}
	}

	private static KeyStore loadKeyStore(String keyStorePassword, InputStream fileInputStream) {
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Any failure, such as a wrong password or corrupt bytes, is printed and becomes null,
			// which the constructor reports as a bad certificate file.
			keyStore.load(fileInputStream, keyStorePassword.toCharArray());
			return keyStore;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static PrivateKey getPrivateKey(KeyStore keyStore, String alias, String keyPassword) {
		PrivateKey privateKey;
		try {
			privateKey = (PrivateKey) keyStore.getKey(alias, keyPassword.toCharArray());
			return privateKey;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static X509Certificate getCertificate(KeyStore keyStore, String alias) {
		X509Certificate cert;
		try {
			cert = (X509Certificate) keyStore.getCertificate(alias);
			return cert;
		} catch (KeyStoreException e) {

		}
		return null;
	}

	private static String sha1Hex(String data) {
		// The suffix "zms" is hashed along with the input; each byte becomes two hex digits,
		// upper-cased, giving 40 characters, or the text "null" on failure.
		data = data + "zms";
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(data.getBytes("UTF-8"));
			byte[] hash = messageDigest.digest();

			for (int i = 0; i < hash.length; i++) {
				if ((0xff & hash[i]) < 0x10) {
					hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
				} else {
					hexString.append(Integer.toHexString(0xFF & hash[i]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "null";
		}

		return hexString.toString().toUpperCase();
	}

	private static byte[] sign(X509Certificate cert, PrivateKey key, byte[] data) {
		try {
			// The algorithm comes from the certificate, so a certificate naming SHA256withRSA
			// makes this sign with SHA256withRSA; null on any failure.
			Signature sig = Signature.getInstance(cert.getSigAlgName());
			sig.initSign(key);
			sig.update(data);
			return sig.sign();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public final String signData(String verifyData) throws CertificateEncodingException {
		String salt = "9BC82CFD6C9FE7AF725D19ED";
		verifyData = SealSigner.sha1Hex(verifyData) + salt;
		// getBytes() uses the platform default charset on the hash-plus-salt text.
		byte[] signArr = SealSigner.sign(this.certificate, this.privateKey, verifyData.getBytes());
		// The format is the Base64 signature, a semicolon, then the Base64 DER certificate.
		return Base64.encodeBase64String(signArr) + ";" + Base64.encodeBase64String(certificate.getEncoded());
	}

	// 不声明受检异常地抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

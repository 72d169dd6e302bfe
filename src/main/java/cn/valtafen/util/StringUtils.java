/*
 * Hashes the UTF-8 bytes of the text with MD5 and writes the 16-byte digest as 32 lowercase hex
 * digits, two per byte, high nibble first.
 */
package cn.valtafen.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

	/**
	 * 小写十六进制的 MD5（UTF-8）
	 */
	public static String toMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The & 0xF removes the sign bits that the shift keeps for negative bytes: byte -1
				// gives (-1 >> 4) & 0xF = 15, which is 'f'.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}

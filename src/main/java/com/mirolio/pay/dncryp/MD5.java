/*
 * Hashes bytes with MD5 and hex-encodes the 16-byte digest as 32 lowercase characters, returning
 * null when hashing throws.
 */
package com.mirolio.pay.dncryp;

import java.security.MessageDigest;

public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** 返回数据的 MD5 摘要（32位小写十六进制），失败时返回 null */
	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			char[] str = new char[md.length * 2];
			for (int i = 0; i < md.length; i++) {
				// The byte is sign-extended to int, so & 0xf keeps just the nibble: byte 0xAB
				// gives 'a' and then 'b'.
				str[2 * i] = HEX[md[i] >>> 4 & 0xf];
				str[2 * i + 1] = HEX[md[i] & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}
}

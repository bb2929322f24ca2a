/*
 * Keeps one shared AES key and IV and uses them to encrypt outgoing messages and decrypt replies.
 * init must run before encrypt or decrypt so the merchant values are used; Utils.GoPayPlugin calls
 * it before starting the member check. Each call builds a new Cipher from the current key and IV.
 * Failures are logged and returned as an empty string instead of being thrown.
 */
package com.mirolio.pay.dncryp;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import android.util.Base64;
import android.util.Log;

/**
 * 插件与银行前置之间的报文加解密：AES/CBC/PKCS5Padding，密钥与向量取商户的 secretKey 与 iv（UTF-8，补零或截取到16字节）。
 * 上送报文为密文的 Base64；返回报文为 {"msg":"密文的 Base64"}。
 */
public class UXUNMSGEncrypt {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static UXUNMSGEncrypt instance;

	private byte[] key = new byte[16];
	private byte[] iv = new byte[16];

	public static synchronized UXUNMSGEncrypt getInstance() {
		if (instance == null) {
			instance = new UXUNMSGEncrypt();
		}
		return instance;
	}

	/** 设置商户的密钥与向量 */
	public void init(String secretKey, String ivStr) {
		key = toBlock(secretKey);
		iv = toBlock(ivStr);
	}

	/**
	 * Length is counted in UTF-8 bytes: a 20-character ASCII value keeps its first 16 bytes, a
	 * 3-character one fills 3 bytes and leaves the rest zero, and a cut can split a multi-byte
	 * character.
	 */
	public static byte[] toBlock(String value) {
		byte[] block = new byte[16];
		if (value != null) {
			byte[] bytes = value.getBytes(UTF8);
			System.arraycopy(bytes, 0, block, 0, Math.min(bytes.length, 16));
		}
		return block;
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/** 加密上送报文 */
	public String encrypt(String message) {
		try {
			// PKCS5 always pads, so a 16-byte message becomes 32 cipher bytes and 44 Base64
			// characters; NO_WRAP keeps the result on one line.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(message.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("UXUNMSGEncrypt", "encrypt", e);
			return "";
		}
	}

	/** 解密返回报文，失败时返回空串 */
	public String decrypt(JSONObject response) {
		if (response == null) {
			return "";
		}
		try {
			byte[] data = Base64.decode(response.optString("msg"), Base64.NO_WRAP);
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), UTF8);
		} catch (Exception e) {
			Log.e("UXUNMSGEncrypt", "decrypt", e);
			return "";
		}
	}
}

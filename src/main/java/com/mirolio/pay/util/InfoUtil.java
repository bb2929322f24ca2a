/*
 * Supplies values for request message headers: key-name constants for the header and body fields,
 * an MD5 authcode, a fixed device id, and the app's version name. getAuthcode passes getDeviceId's
 * value to generateAuthcode, which hashes the channel, that device id and the key.
 */
package com.mirolio.pay.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名并获取设备信息
 */
public class InfoUtil {
	/** MD5不可用时返回的签名 */
	private static String authcodeFail = "5a36d5bc47e9420103b7dd97a64e97a0";

	/** 密钥 */
	public static final String APPPIN = "12345678";
	/** 渠道号 */
	public static final String CHANNEL_SELF = "008";
	/** 设备号 ; */
	public static final String DEVNO = "devno";
	/** 签名 */
	public static final String AUTHCODE = "authcode";
	/** 交易渠道 */
	public static final String TRANCHANNEL = "tranchannel";
	/** 服务名 */
	public static final String SERVICENAME = "servicename";
	/** 请求流水号 */
	public static final String REQSN = "reqsn";
	/** 交易时间 */
	public static final String TRANDATETIME = "trandatetime";
	/** 版本号 */
	public static final String VERSION = "version";
	/** 报文头 */
	public static final String MESSAGE_HEAD = "msghead";
	/** 报文体 */
	public static final String MESSAGE_REQUEST = "msgreq";

	public static final String CurrentVersion = "V1.1";

	// MD5签名
	private static String generateAuthcode(String devno) {
		try {
			// The hash input is channel, then device number, then key, with no separators;
			// changing the order changes the authcode.
			String workStr = CHANNEL_SELF + devno + APPPIN;
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			md.update(workStr.getBytes());
			StringBuffer buf = new StringBuffer();
			byte[] digest = md.digest();
			// Hex-encodes each byte as two lowercase digits, giving 32 characters: byte -1 becomes
			// 255 and then "ff", and byte 10 gets a leading "0" to make "0a".
			for (int i = 0; i < digest.length; i++) {
				int mByte = digest[i];
				if (mByte < 0) {
					mByte += 256;
				}
				if (mByte < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(mByte));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return authcodeFail;
	}

	public static String getAuthcode() {
		return generateAuthcode(getDeviceId());
	}

	/**
	 * 获取设备号
	 */
	public static String getDeviceId() {
		// A constant, so getAuthcode returns the same value on every call.
		return "10396";
	}

	/**
	 * 获取版本名称
	 */
	public static String getVersionName(Context context) {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo;
		// Returns an empty string if the package lookup fails.
		String version = "";
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}

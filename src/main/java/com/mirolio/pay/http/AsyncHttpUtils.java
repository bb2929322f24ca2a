/*
 * Sends every request through one shared async client. The message is encrypted to Base64 by
 * UXUNMSGEncrypt and posted to TESTPAYAPI + "/" + service, and the reply goes to the handler.
 * Utils.GoPayPlugin must set the address and key first.
 */
package com.mirolio.pay.http;

import org.apache.http.entity.ByteArrayEntity;

import android.content.Context;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;

/** 向银行前置上送加密报文：地址为 Common.TESTPAYAPI + "/" + 服务名 */
public class AsyncHttpUtils {

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static AsyncHttpClient getHttpClient() {
		return client;
	}

	public static void post(Context context, String message, JsonHttpResponseHandler handler, String service) {
		ByteArrayEntity entity = new ByteArrayEntity(UXUNMSGEncrypt.getInstance().encrypt(message).getBytes());
		client.post(context, Common.TESTPAYAPI + "/" + service, entity, "text/plain; charset=UTF-8", handler);
	}
}

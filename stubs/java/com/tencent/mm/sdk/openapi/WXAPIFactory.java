// Stand-in for the WeChat SDK class com.tencent.mm.sdk.openapi.WXAPIFactory (legacy package): makes
// an IWXAPI that knows the WeChat app is not installed, so nothing is sent and nothing is paid.
// createWXAPI is called from a field initializer (before the activity has a base context), so the
// context is only kept, never used.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	private static final String TAG = "WXAPI";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new NotInstalledApi();
	}

	private static class NotInstalledApi implements IWXAPI {

		@Override
		public boolean registerApp(String appId) {
			return false;
		}

		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return false;
		}

		@Override
		public boolean sendReq(PayReq req) {
			Log.i(TAG, "sendReq: WeChat is not installed, prepayId=" + (req == null ? null : req.prepayId));
			return false;
		}
	}
}

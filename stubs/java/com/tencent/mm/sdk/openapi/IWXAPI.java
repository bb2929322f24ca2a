// Stand-in for the WeChat SDK interface com.tencent.mm.sdk.openapi.IWXAPI (legacy package), a
// billing service. The WeChat app is not on the device, so the stand-in reports it not installed.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(PayReq req);
}

/*
 * Receives the payment outcome string and reports it to the user as a centred toast and to the web
 * page that started the payment as a callback. It needs pWebview and CallBackID to be set before
 * the library calls payResult.
 */
package plugin;

import com.mirolio.pay.util.PayResultCallback;
import com.mirolio.pay.util.Utils;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.ReflectUtils;

public class PayRes implements PayResultCallback {

	IWebview pWebview;
	String CallBackID;

	public IWebview getpWebview() {
		return pWebview;
	}

	public void setpWebview(IWebview pWebview) {
		this.pWebview = pWebview;
	}

	public String getCallBackID() {
		return CallBackID;
	}

	public void setCallBackID(String callBackID) {
		CallBackID = callBackID;
	}

	/**
	 * Matching ignores case. Success and processing report OK, while fail and cancel report ERROR.
	 * Any other string produces neither a toast nor a callback.
	 */
	@Override
	public void payResult(String result) {
		// 支付状态success 支付成功 fail 支付失败  cancel 取消支付  bing 处理中
		if ("success".equalsIgnoreCase(result)) {
			Utils.ToastCenter(ReflectUtils.getApplicationContext(), "付款成功");
			JSUtil.execCallback(pWebview, CallBackID,"付款成功", JSUtil.OK, false);
		} else if ("fail".equalsIgnoreCase(result)) {
			Utils.ToastCenter(ReflectUtils.getApplicationContext(), "付款失败");
			JSUtil.execCallback(pWebview, CallBackID,"付款失败", JSUtil.ERROR, false);
		} else if ("cancel".equalsIgnoreCase(result)) {
			Utils.ToastCenter(ReflectUtils.getApplicationContext(), "您取消了付款");
			JSUtil.execCallback(pWebview, CallBackID,"您取消了付款", JSUtil.ERROR, false);
		} else if("bing".equalsIgnoreCase(result)) {
			Utils.ToastCenter(ReflectUtils.getApplicationContext(), "您的订单正在处理中");
			JSUtil.execCallback(pWebview, CallBackID,"您的订单正在处理中", JSUtil.OK, false);
		}
	}
}

/*
 * Receives the final payment result as a string, such as "cancel".
 */
package com.mirolio.pay.util;

/** 支付结果回调：success、fail、cancel、bing */
public interface PayResultCallback {
	void payResult(String result);
}

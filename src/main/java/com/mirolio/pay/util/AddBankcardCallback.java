/*
 * Receives the outcome of adding a bank card as a Bundle.
 */
package com.mirolio.pay.util;

import android.os.Bundle;

/** 加挂银行卡结果回调 */
public interface AddBankcardCallback {
	void getAddResult(Bundle bundle);
}

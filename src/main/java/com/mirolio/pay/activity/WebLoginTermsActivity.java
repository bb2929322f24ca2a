package com.mirolio.pay.activity;

import com.mirolio.pay.activity.popup.PopupWebAddBankCardActivity;

/**
 * 绑定协议页面：与添加银行卡的服务协议为同一页面
 */
public class WebLoginTermsActivity extends PopupWebAddBankCardActivity {
}

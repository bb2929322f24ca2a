package com.mirolio.pay.activity;

/**
 * 银联无跳转开通页面：与UPPayWebActivity相同，显示extras中htmlStr的html
 */
public class UPPayWebDredgeActivity extends UPPayWebActivity {
}

package com.mirolio.pay.http;

/** 返回 JSON 报文的回调（loopj android-async-http） */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}

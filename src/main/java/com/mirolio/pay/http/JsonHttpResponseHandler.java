/*
 * Funnels failures into one callback. When a failed reply is a plain string or a JSON array, the
 * library's own handling runs first, and then onFailure is called with a null JSONObject. A
 * subclass that overrides only that overload therefore sees failures of all three reply shapes.
 */
package com.mirolio.pay.http;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 返回 JSON 报文的回调（loopj android-async-http）。失败时报文不是 JSON 对象（如网关的错误页）的，
 * 也交给 onFailure(int, Header[], Throwable, JSONObject)，errorResponse 为 null，各页面在那里关闭进度框并提示。
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		super.onFailure(statusCode, headers, throwable, errorResponse);
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}
}

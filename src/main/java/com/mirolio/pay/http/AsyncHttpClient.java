package com.mirolio.pay.http;

/** 插件使用的异步 HTTP 客户端（loopj android-async-http） */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}

/*
 * Thin Gson wrappers; each call replaces the shared static Gson with a new instance, then
 * deserializes JSON into the given type or class.
 */
package com.mirolio.pay.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * gson解析器
 */
public class JsonAnalysisUtil {

	private static Gson gson;

	public static <T> T parseJson(String json, Type type) {
		gson =new Gson();
		return gson.fromJson(json, type);

	}

	public static <T> T parseJson(String json,Class<T> c) {
		gson =new Gson();
		return gson.fromJson(json, c);

	}
}

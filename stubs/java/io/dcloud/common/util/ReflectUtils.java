// Stand-in for the HTML5+ (DCloud) host SDK class io.dcloud.common.util.ReflectUtils: only
// getApplicationContext() is used (plugin.PayRes). It returns the context the host handed in with
// setApplicationContext (ActivityWebview does that).
package io.dcloud.common.util;

import android.content.Context;

public class ReflectUtils {

	private static Context applicationContext;

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/** 宿主设置应用 Context */
	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}
}

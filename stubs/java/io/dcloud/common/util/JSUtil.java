// Stand-in for the HTML5+ (DCloud) host SDK class io.dcloud.common.util.JSUtil: hands a result back
// to the page's JS callback. There is no page here, so execCallback writes what it would hand the
// page (callback id, status, message, keep) to the log (tag "JSUtil") and to System.out.
package io.dcloud.common.util;

import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;

public class JSUtil {

	public static final String TAG = "JSUtil";

	/** 回调状态：成功 */
	public static final int OK = 1;
	/** 回调状态：失败 */
	public static final int ERROR = 2;

	public static void execCallback(IWebview pWebview, String callbackId, String message, int status, boolean keep) {
		String line = "execCallback callbackId=" + callbackId + " status=" + (status == OK ? "OK" : status == ERROR ? "ERROR" : String.valueOf(status))
				+ " message=" + message + " keep=" + keep;
		Log.i(TAG, line);
		System.out.println(TAG + ": " + line);
	}
}

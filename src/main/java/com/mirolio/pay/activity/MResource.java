/*
 * Looks up a resource id by name and type in the context's package; Android returns 0 when nothing
 * matches.
 */
package com.mirolio.pay.activity;

import android.content.Context;

/** 按类型和名称查找资源 id */
public class MResource {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}

// Stand-in for the HTML5+ (DCloud) host SDK interface io.dcloud.common.DHInterface.IApp:
// the running app. Only getActivity() is used (PGPlugintest).
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IApp {

	/** 宿主的 Activity */
	Activity getActivity();
}

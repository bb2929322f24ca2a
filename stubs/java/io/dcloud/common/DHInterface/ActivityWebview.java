// Stand-in for the HTML5+ (DCloud) host: not a class of the SDK, but the way a host (the example or a
// test) hands its Activity to the plug-in. One object plays the webview, its frame view and the app,
// and it sets ReflectUtils' application context from the activity.
package io.dcloud.common.DHInterface;

import android.app.Activity;

import io.dcloud.common.util.ReflectUtils;

public class ActivityWebview implements IWebview, IFrameView, IApp {

	private final Activity activity;

	public ActivityWebview(Activity activity) {
		this.activity = activity;
		ReflectUtils.setApplicationContext(activity.getApplicationContext());
	}

	@Override
	public IFrameView obtainFrameView() {
		return this;
	}

	@Override
	public IApp obtainApp() {
		return this;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}
}

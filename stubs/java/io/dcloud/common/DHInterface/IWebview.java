// Stand-in for the HTML5+ (DCloud) host SDK interface io.dcloud.common.DHInterface.IWebview:
// the page that called the plug-in. Only obtainFrameView() is used (PGPlugintest).
package io.dcloud.common.DHInterface;

public interface IWebview {

	/** 页面所在的窗口 */
	IFrameView obtainFrameView();
}

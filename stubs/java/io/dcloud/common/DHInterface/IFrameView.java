// Stand-in for the HTML5+ (DCloud) host SDK: the frame view returned by IWebview.obtainFrameView().
// Only obtainApp() is used (PGPlugintest).
package io.dcloud.common.DHInterface;

public interface IFrameView {

	/** 窗口所属的应用 */
	IApp obtainApp();
}

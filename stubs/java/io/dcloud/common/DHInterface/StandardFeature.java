// Stand-in for the HTML5+ (DCloud) host SDK class io.dcloud.common.DHInterface.StandardFeature:
// the base class of a native plug-in feature (plugin.PGPlugintest extends it). The project's code
// calls none of its members, so the stand-in is empty.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}

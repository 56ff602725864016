/*
 * Reads the plug-in's sysconfigApiCalls debug option once, when the class loads; when the option
 * is not set, parseBoolean of null gives false, so tracing stays off.
 */
package com.ti.ccstudio.project.ui.webcontent.internal;

import com.ti.common.core.internal.BaseTITracing;

import org.eclipse.core.runtime.Platform;

public abstract class ProjectWebcontentTracing extends BaseTITracing {
	private static final String OPT_PREFIX = ProjectWebcontentPlugin.PLUGIN_ID;
	private static final String OPT__SYSCONFIG_API_CALLS = OPT_PREFIX + '/' + "sysconfigApiCalls";

	public static final boolean TRACE__SYSCONFIG_API_CALLS = Boolean.parseBoolean(Platform.getDebugOption(OPT__SYSCONFIG_API_CALLS));
}

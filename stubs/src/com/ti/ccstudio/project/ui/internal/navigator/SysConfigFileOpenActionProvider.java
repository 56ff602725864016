// Stand-in for the host IDE's project navigator: the action provider opening SysConfig files, remembering the last opened script.
package com.ti.ccstudio.project.ui.internal.navigator;

import org.eclipse.core.resources.IFile;

public class SysConfigFileOpenActionProvider {

    public static IFile getMostRecentlyOpenedScriptFile() {
        return null;
    }
}

// Stand-in for Eclipse CDT's managed-build settings of one file in a configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IFileInfo extends IResourceInfo {

    ITool[] getTools();
}

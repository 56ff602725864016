// Stand-in for Eclipse CDT's managed-build settings of one resource (file or folder) in a configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceInfo {
}

// Stand-in for Eclipse CDT's managed-build project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {

    IConfiguration[] getConfigurations();
}

// Stand-in for Eclipse CDT's description of a C/C++ project's settings.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {

    IProject getProject();
}

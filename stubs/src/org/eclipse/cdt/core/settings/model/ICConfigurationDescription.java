// Stand-in for Eclipse CDT's description of one build configuration of a C/C++ project.
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
}

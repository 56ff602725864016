// Stand-in for Eclipse CDT's managed-build tool option.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

    Object getValue();

    String getStringValue();
}

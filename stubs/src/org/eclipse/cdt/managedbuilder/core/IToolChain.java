// Stand-in for Eclipse CDT's managed-build tool-chain.
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {
}

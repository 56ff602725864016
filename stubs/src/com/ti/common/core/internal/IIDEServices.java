// Stand-in for the host IDE's services: version and install location of the running IDE.
package com.ti.common.core.internal;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public interface IIDEServices {

    Version getVersion();

    IPath getInstallLocation();
}

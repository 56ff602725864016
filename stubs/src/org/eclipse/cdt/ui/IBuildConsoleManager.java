// Stand-in for Eclipse CDT's build-console manager.
package org.eclipse.cdt.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;

public interface IBuildConsoleManager {

    /** The document holding the build-console output of the given project. */
    IDocument getConsoleDocument(IProject project);
}

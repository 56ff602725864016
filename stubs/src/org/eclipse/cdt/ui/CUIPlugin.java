// Stand-in for Eclipse CDT's UI plug-in: its build-console manager keeps one document per project, which the
// builds (ProjectBuilder) write their command lines and output to.
package org.eclipse.cdt.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class CUIPlugin {

    private static final CUIPlugin DEFAULT = new CUIPlugin();

    private final Map<IProject, IDocument> consoles = new ConcurrentHashMap<IProject, IDocument>();

    public static CUIPlugin getDefault() {
        return DEFAULT;
    }

    public IBuildConsoleManager getConsoleManager() {
        return project -> consoles.computeIfAbsent(project, p -> new Document());
    }
}

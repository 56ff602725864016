// Stand-in for the host IDE's project UI: a dialog selecting a folder of a project.
package com.ti.ccstudio.project.ui.internal.dialogs;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class FolderSelectionDialog {

    private final Shell parentShell;
    private final IProject project;
    private final IContainer initialSelection;
    private final boolean allowNewFolder;

    public FolderSelectionDialog(Shell parentShell, IProject project, IContainer initialSelection,
            boolean allowNewFolder) {
        this.parentShell = parentShell;
        this.project = project;
        this.initialSelection = initialSelection;
        this.allowNewFolder = allowNewFolder;
    }

    public int open() {
        return Window.CANCEL;
    }

    public Object[] getResult() {
        return null;
    }
}

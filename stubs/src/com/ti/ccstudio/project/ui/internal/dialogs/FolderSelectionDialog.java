// Stand-in for the host IDE's project UI: a dialog selecting a folder of a project (or the project itself).
package com.ti.ccstudio.project.ui.internal.dialogs;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class FolderSelectionDialog extends ElementTreeSelectionDialog {

    /** The tree shows the project and its folders; allowNewFolder is not offered by this stand-in. */
    public FolderSelectionDialog(Shell parentShell, IProject project, IContainer initialSelection,
            boolean allowNewFolder) {
        super(parentShell, new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
        setTitle("Select Folder"); //$NON-NLS-1$
        setInput(project.getParent());
        addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parent, Object element) {
                return element instanceof IContainer && project.equals(((IContainer) element).getProject());
            }
        });
        setInitialSelection(initialSelection);
        setAllowMultiple(false);
    }
}

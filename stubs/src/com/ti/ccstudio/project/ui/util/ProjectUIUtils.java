// Stand-in for the host IDE's project UI helpers: revealing resources in the Project Explorer and finding the
// context project from the workbench's current selection.
package com.ti.ccstudio.project.ui.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

public class ProjectUIUtils {

    private ProjectUIUtils() {
    }

    /** Selects and reveals the resource in the project explorer, then runs the optional completion callback. */
    public static void selectAndReveal(IResource resource, Runnable done) {
        selectAndReveal(resource, false, done);
    }

    /** As above; force reveals even when the explorer is not the active view. */
    public static void selectAndReveal(IResource resource, boolean force, Runnable done) {
        Display.getDefault().syncExec(() -> {
            IWorkbenchPage page = activePage();
            try {
                if (page != null) {
                    IViewPart explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER, null,
                        force ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_VISIBLE);
                    if (explorer instanceof ISetSelectionTarget) {
                        ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(resource));
                    }
                }
            } catch (PartInitException x) {
                // the explorer cannot be shown: nothing to reveal in
            }
        });
        if (done != null) {
            done.run();
        }
    }

    /** The project selected (or whose resource is being edited) in the IDE; null when there is none. */
    public static IProject findContextProject() {
        IProject[] project = new IProject[1];
        Display.getDefault().syncExec(() -> {
            IWorkbenchPage page = activePage();
            if (page == null) {
                return;
            }
            IWorkbenchWindow window = page.getWorkbenchWindow();
            // the active part's selection, else the Project Explorer's, else the active editor's file
            project[0] = projectOf(window.getSelectionService().getSelection());
            if (project[0] == null) {
                project[0] = projectOf(window.getSelectionService().getSelection(IPageLayout.ID_PROJECT_EXPLORER));
            }
            IEditorPart editor = page.getActiveEditor();
            if (project[0] == null && editor != null) {
                IResource resource = Adapters.adapt(editor.getEditorInput(), IFile.class);
                project[0] = resource == null ? null : resource.getProject();
            }
        });
        return project[0];
    }

    private static IProject projectOf(ISelection selection) {
        if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
            IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
            return resource == null ? null : resource.getProject();
        }
        return null;
    }

    private static IWorkbenchPage activePage() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
            window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        }
        return window == null ? null : window.getActivePage();
    }
}

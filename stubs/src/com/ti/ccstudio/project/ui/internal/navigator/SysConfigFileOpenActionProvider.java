// Stand-in for the host IDE's project navigator: the action provider opening SysConfig files, remembering the last opened script.
// This stand-in reads it off the active page: the file of the last opened editor on a SysConfig script.
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.common.core.internal.CommonCorePlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class SysConfigFileOpenActionProvider {

    public static IFile getMostRecentlyOpenedScriptFile() {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IFile file = null;
        for (IEditorReference editor : page.getEditorReferences()) {
            try {
                if (editor.getEditorInput() instanceof IFileEditorInput && CommonCorePlugin.isFileOfContentType(
                    editor.getEditorInput().getName(), "com.ti.common.core.sysConfigScript")) { //$NON-NLS-1$
                    file = ((IFileEditorInput) editor.getEditorInput()).getFile();
                }
            } catch (PartInitException x) {
                // an editor that cannot be restored is not a script that was opened
            }
        }
        return file;
    }
}

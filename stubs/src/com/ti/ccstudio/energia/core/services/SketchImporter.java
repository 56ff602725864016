// Stand-in for the host IDE's Energia sketch-import service: a new CCS project for the first device of the board
// (a target of the device database) that holds the sketch file, named after the sketch unless a name is given.
package com.ti.ccstudio.energia.core.services;

import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SketchImporter {

    public static final SketchImporter INSTANCE = new SketchImporter();

    /** What to import: a sketch file for a board, converted into a new CCS project. */
    public static class SketchImportCommand {

        public final File sketchFile;
        public final String boardId;
        /** Name of the new project; null for the name of the sketch. */
        public String sketchName;
        public boolean enableMultiTasking;

        public SketchImportCommand(File sketchFile, String boardId) {
            this.sketchFile = sketchFile;
            this.boardId = boardId;
        }
    }

    public IProject importSketch(SketchImportCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        Target board = Target.findInstance(cmd.boardId);
        if (board == null || board.getDevices().isEmpty()) {
            callback.handleError("Unknown board ''{0}''", 0, cmd.boardId); //$NON-NLS-1$
            return null;
        }
        String name = cmd.sketchName;
        if (name == null) {
            name = cmd.sketchFile.getName();
            name = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        ProjectCreator.CCSProjectCreationCommand create = new ProjectCreator.CCSProjectCreationCommand(name, board.getDevices().get(0));
        create.copyFile(cmd.sketchFile.toURI(), null, null);
        return ProjectCreator.INSTANCE.createCCSProject(create, callback, monitor);
    }
}

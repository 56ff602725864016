// Stand-in for the host IDE's Energia sketch-import service.
package com.ti.ccstudio.energia.core.services;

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
        return null;
    }
}

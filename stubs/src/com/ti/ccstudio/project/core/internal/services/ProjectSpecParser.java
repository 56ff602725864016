// Stand-in for the host IDE's parser of .projectspec files (project templates).
package com.ti.ccstudio.project.core.internal.services;

import java.io.File;

public class ProjectSpecParser {

    /** File extension of project-spec files, without the dot. */
    public static final String PROJECTSPEC_FILE_EXTENSION = "projectspec"; //$NON-NLS-1$

    /** The summary of a .projectspec file read by {@link ProjectSpecParser#quickParse()}. */
    public static class ProjectSpecDescriptor {

        public String projectName;
        public String deviceId;
    }

    private final File projectSpecFile;

    public ProjectSpecParser(File projectSpecFile) {
        this.projectSpecFile = projectSpecFile;
    }

    /** Reads only the summary of the file; null when the file is not a valid project-spec. */
    public ProjectSpecDescriptor quickParse() {
        return null;
    }
}

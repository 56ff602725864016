package com.ti.ccstudio.project.ui.webcontent.tests;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/** Test data made in temp folders, and short ways to the workspace. */
public class Fixture {
    /** Devices and a board of the stand-ins' made-up device database. */
    public static final String DEVICE = "Cortex M.DEMOM4F120";
    public static final String DEVICE_430 = "MSP430.DEMO430G25";
    public static final String BOARD = "DEMO-M4-LAUNCHPAD";

    public static File dir() throws IOException {
        return Files.createTempDirectory("ccs-test").toFile();
    }

    public static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A .projectspec for project `name` on `device` holding the given inner elements. */
    public static File spec(File dir, String name, String device, String inner) throws IOException {
        return write(dir, name + ".projectspec", "<projectSpec><project name='" + name + "' device='" + device + "'>"
            + inner + "</project></projectSpec>");
    }

    public static String q(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    public static IProject project(String name) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    /** Creates project `name` on DEVICE through /createProject, with the files copied into it. */
    public static IProject create(String name, File... copyFiles) throws IOException {
        String files = Arrays.stream(copyFiles).map(File::getPath).collect(Collectors.joining(";"));
        Http.get("/createProject?sync=true&projectName=" + name + "&deviceId=" + q(DEVICE)
            + (files.isEmpty() ? "" : "&copyFiles=" + q(files)));
        return project(name);
    }

    /** Makes `project` reference `referenced`, as its only referenced project. */
    public static void reference(IProject project, IProject referenced) throws CoreException {
        IProjectDescription description = project.getDescription();
        description.setReferencedProjects(new IProject[] { referenced });
        project.setDescription(description, null);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

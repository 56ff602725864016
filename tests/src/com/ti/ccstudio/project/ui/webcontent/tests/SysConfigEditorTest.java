package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.SysConfigEditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

/** C1-C14: the SysConfig editor and its web app, driven through the editor's browser. */
public class SysConfigEditorTest {

    /** C1 open. */
    @Test
    public void opensDesignFileInWebApp() throws Exception {
        IProject project = project("sc_open");
        IFile file = file(project, "app.syscfg", "const x = 1;\n");
        SysConfigEditorDriver d = open(file);
        try {
            assertEquals(Boolean.TRUE, d.eval("window.eclipseIsInitialized"));
            assertEquals("const x = 1;\n", d.eval("document.getElementById('design').value"));
            assertEquals(file.getLocation().toOSString(), d.eval("window.eclipseGetDesignFileLocation()"));
        } finally {
            d.close();
        }
    }

    /** C2 save / dirty. */
    @Test
    public void savesThroughWebApp() throws Exception {
        IProject project = project("sc_save");
        IFile file = file(project, "app.syscfg", "a\n");
        SysConfigEditorDriver d = open(file);
        try {
            d.eval("window.eclipseSetEditorDirty(true)");
            assertTrue(d.isDirty());
            d.execute("document.getElementById('design').value = 'b\\n'");
            ui(() -> { d.editor.doSave(null); return null; });
            assertFalse(d.isDirty());
            assertEquals("b\n", Files.readString(file.getLocation().toFile().toPath()));
        } finally {
            d.close();
        }
    }
}

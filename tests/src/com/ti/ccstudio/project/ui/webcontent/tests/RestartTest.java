package com.ti.ccstudio.project.ui.webcontent.tests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class RestartTest {

    @Test
    public void restarts() throws Exception {
        Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().restart());
        Thread.sleep(120000);
        fail("the workbench did not restart");
    }

    public static class AfterRestart {
        @Test
        public void relaunched() throws Exception {
            assertTrue(true);
        }
    }
}

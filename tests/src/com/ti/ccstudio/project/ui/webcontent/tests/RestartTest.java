/*
 * Tests, across two workbench runs, a create request that needs a product whose install requires a
 * restart. The first test makes a product with restartRequired=true, asks for a project that needs
 * it, and confirms that the request is stored in PENDING before the project exists. It then
 * accepts the install dialog, waits, and fails if this run is still alive. AfterRestart runs in
 * the relaunched workbench and expects the project to exist, the pending file to be gone and the
 * product to be listed as installed.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;

/**
 * B2 with a restart: installing the product needs one, so the request is stored, the workbench
 * restarts (TestRunner runs this last) and the relaunched one carries out the pending request
 * (AfterRestart).
 */
public class RestartTest {

    /**
     * The file lies in the plugin's state location and is named after the nested request class
     * plus .pending, so both runs compute the same path.
     */
    static final File PENDING = Platform.getStateLocation(FrameworkUtil.getBundle(ProjectWebcontentPlugin.class))
            .append("com.ti.ccstudio.project.ui.webcontent.internal.servlets.ProjectCreateServlet$Request.pending").toFile();

    @Test
    public void installingAProductThatNeedsARestartRestartsTheWorkbench() throws Exception {
        ProductsTest.product(new File(ProductsTest.SEARCH_PATH, "restart_kit"), "id=example.restart", "name=Restart Kit",
                "version=1.0.0", "restartRequired=true");
        Http.get("/rediscoverProducts");
        MissingProductsTest.create("b2_restart", "example.restart", "1.0.0");
        Shell dialog = Dialogs.shell(ProjectWebcontentMessages.installRequiredProductsDialog_title);
        assertTrue(PENDING.exists());
        assertFalse(Fixture.project("b2_restart").exists());
        Display.getDefault().syncExec(() -> Dialogs.click(dialog, IDialogConstants.OK_LABEL));
        // The test reaches the fail below only if two minutes pass without the restart ending this
        // run.
        Thread.sleep(120000);
        fail("the workbench did not restart");
    }

    public static class AfterRestart {
        @Test
        public void thePendingRequestIsCarriedOut() throws Exception {
            // Polls up to 600 times at 100 ms, about 60 seconds, for the relaunched workbench to
            // carry out the stored request.
            for (int i = 0; i < 600 && !Fixture.project("b2_restart").exists(); i++) {
                Thread.sleep(100);
            }
            assertTrue(Fixture.project("b2_restart").exists());
            assertFalse(PENDING.exists());
            assertEquals("installed", ProductsTest.listed("example.restart").getString("status"));
        }
    }
}

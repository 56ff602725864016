/*
 * Exercises the routes that delete projects and that find a project either from the UI selection
 * or from a resource path. select drives the Project Explorer on the UI thread so that
 * findContextProject has a selection to answer from. A found project comes back as JSON with name
 * and location. With nothing selected, the answer is status 200 with an empty body.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.json.JSONObject;
import org.junit.Test;

/** A7 delete, A8 context project, A9 owner project. */
public class ProjectQueryTest {

    /** Selects the project (or nothing) in the Project Explorer, which becomes the active part. */
    private static void select(IProject project) {
        // syncExec blocks until the selection is made, so the request that follows sees it. All
        // editors are closed without saving and the explorer is activated, so the explorer is the
        // active part that the selection is read from.
        Display.getDefault().syncExec(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
            page.closeAllEditors(false);
            ISetSelectionTarget explorer = (ISetSelectionTarget) page.findView(IPageLayout.ID_PROJECT_EXPLORER);
            page.activate(page.findView(IPageLayout.ID_PROJECT_EXPLORER));
            explorer.selectReveal(project == null ? StructuredSelection.EMPTY : new StructuredSelection(project));
        });
    }

    @Test
    public void deleteProjects() throws Exception {
        create("d1");
        create("d2");
        // An unknown name in the list neither fails the request nor stops the other deletions, and
        // a project that is not named is left in place.
        assertEquals(200, Http.get("/deleteProjects?projectNames=d1,nosuch").status);
        assertFalse(project("d1").exists());
        assertTrue(project("d2").exists());
    }

    @Test
    public void contextProjectIsTheSelectedOne() throws Exception {
        IProject c1 = create("c1");
        create("c2");
        select(c1);
        JSONObject res = new JSONObject(Http.get("/findContextProject").body);
        assertEquals("c1", res.getString("name"));
        assertEquals(c1.getLocation().toString(), res.getString("location"));
        select(null);
        Http none = Http.get("/findContextProject");
        assertEquals(200, none.status);
        assertEquals("", none.body);
    }

    @Test
    public void ownerProjectOfAResource() throws Exception {
        IProject o1 = create("o1");
        // The resource path may be an absolute path below the project's location, as here, or a
        // path that starts with the project name, as in the next request.
        JSONObject res = new JSONObject(Http.get("/findOwnerProject?resourcePath=" + q(o1.getLocation() + "/Debug/o1.out")).body);
        assertEquals("o1", res.getString("name"));
        res = new JSONObject(Http.get("/findOwnerProject?resourcePath=o1/main.c").body);
        assertEquals(o1.getLocation().toString(), res.getString("location"));
    }
}

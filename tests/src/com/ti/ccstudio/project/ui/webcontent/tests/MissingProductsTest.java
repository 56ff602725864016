/*
 * Sends a create request whose projectspec names required products on a thread of its own, then
 * answers the modal dialog it opens, working on the UI thread. In one case a matching product sits
 * on the search path, so the install dialog lists it and OK lets the creation finish with the
 * product installed. In the other, no product is found, so a summary dialog lists one error for
 * each product. The reply is read only after the dialog has been answered, since the request
 * blocks until then.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.Fixture.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.json.JSONObject;
import org.junit.Test;

/** B2: an async create whose projectspec requires products that are not installed. */
public class MissingProductsTest {

    /** Sends an async /createProject of project `name` whose projectspec requires the products (id, version, ...). */
    static Future<Http> create(String name, String... products) throws Exception {
        // products comes in pairs, id then version, so ("a", "1", "b", "2") gives two product
        // elements; an odd count makes products[i + 1] run past the end.
        StringBuilder required = new StringBuilder();
        for (int i = 0; i < products.length; i += 2) {
            required.append("<product id='" + products[i] + "' version='" + products[i + 1] + "'/>");
        }
        // Without sync=true the request waits on a dialog instead of answering with JSON at once.
        return Dialogs.request("/createProject?projectSpec=" + q(Fixture.spec(Fixture.dir(), name, Fixture.DEVICE, required.toString())));
    }

    @Test
    public void aFoundProductIsInstalledFromTheDialog() throws Exception {
        // The product folder is made and rediscovered before the request, so its check can find it
        // on the search path.
        File found = ProductsTest.product(new File(ProductsTest.SEARCH_PATH, "needed_1_0"), "id=example.needed",
                "name=Needed", "version=1.0.0");
        Http.get("/rediscoverProducts");
        Future<Http> reply = create("b2_found", "example.needed", "1.0.0");
        Shell dialog = Dialogs.shell(ProjectWebcontentMessages.installRequiredProductsDialog_title);
        List<String> listed = new ArrayList<String>();
        // The tree items are read and OK is clicked within one syncExec, because SWT widgets may
        // be used only on the UI thread.
        Display.getDefault().syncExec(() -> {
            for (TreeItem product : Dialogs.find(dialog, Tree.class, t -> true).getItems()) {
                listed.add(product.getText());
                // Each product row's first child says where the product was found.
                listed.add(product.getItem(0).getText());
            }
            Dialogs.click(dialog, IDialogConstants.OK_LABEL);
        });
        assertEquals(Arrays.asList("example.needed 1.0.0", "available at " + found.getAbsolutePath()), listed);
        // The request answers only after OK; 60 s bounds the wait for the install and the
        // creation.
        assertEquals("OK", new JSONObject(reply.get(60, TimeUnit.SECONDS).body).getString("result"));
        assertEquals("installed", ProductsTest.listed("example.needed").getString("status"));
        // The file named by RestartTest.PENDING must not exist after this install.
        assertFalse(RestartTest.PENDING.exists());
    }

    @Test
    public void eachProductThatCannotBeFoundIsAnError() throws Exception {
        Future<Http> reply = create("b2_nowhere", "example.nowhere", "1.0.0", "example.gone", "2.0.0");
        Shell summary = Dialogs.shell(CommonProjectUIMessages.summaryDialog_title);
        List<String> details = new ArrayList<String>();
        Display.getDefault().syncExec(() -> {
            // The message list is read once Show Details has been pressed, then OK dismisses the
            // summary.
            Dialogs.click(summary, IDialogConstants.SHOW_DETAILS_LABEL);
            for (String item : Dialogs.find(summary, org.eclipse.swt.widgets.List.class, l -> true).getItems()) {
                details.add(item.trim());
            }
            Dialogs.click(summary, IDialogConstants.OK_LABEL);
        });
        // One message for each missing product, in projectspec order, each bound to "id version".
        assertEquals(Arrays.asList(NLS.bind(ProjectWebcontentMessages.msg_missingRequiredProduct, "example.nowhere 1.0.0"),
                NLS.bind(ProjectWebcontentMessages.msg_missingRequiredProduct, "example.gone 2.0.0")), details);
        // The answer's content is not checked; get only waits for the request to end, failing
        // after 60 s.
        reply.get(60, TimeUnit.SECONDS);
    }
}

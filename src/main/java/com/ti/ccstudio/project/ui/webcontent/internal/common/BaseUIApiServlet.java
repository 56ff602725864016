/*
 * Variant of the API servlet base whose handlers run on the SWT UI thread. Each request goes
 * through Display.syncExec, so the HTTP thread blocks until the handler finishes, and the
 * handler's checked exceptions are carried back and rethrown. It also supplies service callbacks;
 * for requests that are not sync, the callback records products a project needs but lacks.
 * handleMissingRequiredProducts then offers to install them and keeps the request stored as
 * pending when a restart is needed.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.common;

import com.ti.ccstudio.project.ui.internal.services.CommonUIServiceCallback;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.dialogs.InstallRequiredProductsDialog;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.IServiceCallback2;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class BaseUIApiServlet extends BaseApiServlet {
    private static final long serialVersionUID = 1L;

    public class ApiServiceCallback extends CommonUIServiceCallback {
    }

    public class UIApiServiceCallback extends ApiServiceCallback implements IServiceCallback2 {
        /**
         * Kept in the order reported; duplicates collapse according to ProductReference equality.
         */
        public final Set<ProductReference> missingRequiredProducts = new LinkedHashSet<ProductReference>();

        @Override
        public void addMissingRequiredProduct(ProductReference product) {
            missingRequiredProducts.add(product);
        }

        @Override
        public boolean hasMissingRequiredProducts() {
            return !missingRequiredProducts.isEmpty();
        }

        @Override
        public Set<ProductReference> getMissingRequiredProducts() {
            return missingRequiredProducts;
        }
    }

    @Override
    protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // One-element arrays let the runnable hand checked exceptions back to the calling thread,
        // which rethrows them after syncExec returns; a ServletException is checked first.
        final ServletException[] servletError = new ServletException[1];
        final IOException[] ioError = new IOException[1];

        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    doGetInUIThread(req, resp);
                } catch (ServletException x) {
                    servletError[0] = x;
                } catch (IOException x) {
                    ioError[0] = x;
                }
            }
        });

        if (servletError[0] != null) {
            throw servletError[0];
        } else if (ioError[0] != null) {
            throw ioError[0];
        }
    }

    /**
     * Same route lookup as the base doGet, but reached only from the UI-thread runnable.
     */
    protected final void doGetInUIThread(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        BaseApiHandler apiHandler = apiHandlers.get(getServletPath(req));
        if (apiHandler != null) {
            apiHandler.handle(req, res);
        }
    }

    /**
     * Requests with sync=false get the callback that collects missing products; sync requests get
     * the plain callback.
     */
    protected ApiServiceCallback createServiceCallback(SerializableRequest request) {
        return !request.sync ? new UIApiServiceCallback() : new ApiServiceCallback();
    }

    /**
     * Returns true only when the user confirms the install dialog with OK and the dialog reports
     * that a restart is needed; every other path returns false.
     */
    protected static boolean handleMissingRequiredProducts(final UIApiServiceCallback callback, SerializableRequest request, Shell shell) {
        if (!callback.hasMissingRequiredProducts()) {
            return false;
        }

        Set<ProductReference> missingRequiredProducts = callback.getMissingRequiredProducts();
        Map<ProductReference, File> resolvedRequiredProducts = ProductDiscoveryManager.INSTANCE.resolveMissingProducts(missingRequiredProducts);

        boolean restartNeeded = false;
        // If any product could not be resolved, every missing product is reported as an error, not
        // just the unresolved ones; e.g. two missing and one resolved gives two errors and no
        // dialog.
        if (resolvedRequiredProducts.size() != missingRequiredProducts.size()) {
            for (ProductReference missingProduct : missingRequiredProducts) {
                callback.handleError(NLS.bind(ProjectWebcontentMessages.msg_missingRequiredProduct, missingProduct.toDisplayString()), 0);
            }
        } else {
            // Saved before the dialog opens and kept only when a restart is needed, so loadPending
            // can find it later; every other outcome, including an exception from the dialog,
            // deletes it in the finally block.
            request.storePending();
            try {
                InstallRequiredProductsDialog d = new InstallRequiredProductsDialog(resolvedRequiredProducts, shell);
                if (d.open() == Window.OK) {
                    restartNeeded = d.isRestartNeeded();
                }
            } finally {
                if (!restartNeeded) {
                    request.deletePending();
                }
            }
        }

        return restartNeeded;
    }
}

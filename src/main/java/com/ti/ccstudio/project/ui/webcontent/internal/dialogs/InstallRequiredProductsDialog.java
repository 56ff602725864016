/*
 * Shows the products that must be installed, each with the directory where it is available, and
 * installs all of them when OK is pressed. The tree is filled from the products map once the
 * dialog's contents exist. okPressed then runs preInstall, installProducts and postInstall in that
 * order, closes the dialog and reports any CoreException in an error dialog. While the install
 * runs, the installing map holds the saved enable states and the wait cursor, and its being
 * non-null is what blocks closing the shell. isRestartNeeded reports the install's result once the
 * dialog has closed.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.dialogs;

import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class InstallRequiredProductsDialog extends Dialog {

  /**
   * Keys into the installing map for the saved state of the dialog area, the OK and Cancel
   * buttons, and the wait cursor.
   */
  private static final String STATE__DIALOG_AREA = "DIALOG_AREA"; //$NON-NLS-1$
  private static final String STATE__OK = "OK"; //$NON-NLS-1$
  private static final String STATE__CANCEL = "CANCEL"; //$NON-NLS-1$
  private static final String STATE__CURSOR = "CURSOR"; //$NON-NLS-1$

  /**
   * Each product to install, mapped to the directory it is available in; the tree shows these as
   * parent and child rows.
   */
  private final Map<ProductReference, File> products;
  
  private TreeViewer treeProducts;
  private ProgressMonitorPart progressMonitor;
  
  private boolean restartNeeded;
  /**
   * Non-null only between preInstall and postInstall, which handleShellCloseEvent uses to refuse
   * closing during the install.
   */
  private Map<String, Object> installing;
  
  /**
   * Creates an InstallRequiredProductsDialog representing the supplied list of products.
   */
  public InstallRequiredProductsDialog(Map<ProductReference, File> products, Shell parentShell) {
    super(parentShell);
    // Rejects a null or empty map, so the tree always has at least one product row.
    Assert.isTrue((products != null) && !products.isEmpty());
    this.products = products;
    setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
  }
  
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(ProjectWebcontentMessages.installRequiredProductsDialog_title);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite dialogArea = (Composite)super.createDialogArea(parent);
    
    Label lblNote = new Label(dialogArea, SWT.WRAP);
    lblNote.setText(ProjectWebcontentMessages.installRequiredProductsDialog_note);
    GridData gdNote = new GridData(SWT.FILL, SWT.TOP, true, false);
    gdNote.widthHint = 450;
    lblNote.setLayoutData(gdNote);
    
    treeProducts = new TreeViewer(dialogArea, SWT.BORDER);
    GridData gdProducts = new GridData(SWT.FILL, SWT.FILL, true, true);
    gdProducts.heightHint = 200;
    treeProducts.getTree().setLayoutData(gdProducts);

    // Created in parent rather than in the dialog area, so disabling the dialog area in preInstall
    // leaves the progress display enabled.
    progressMonitor = new ProgressMonitorPart(parent, new GridLayout());
    progressMonitor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    
    return dialogArea;
  }
  
  @Override
  protected Control createContents(Composite parent) {
    Control contents = super.createContents(parent);
    // Runs after super.createContents so the tree built in createDialogArea exists when its
    // providers and input are set.
    initializeControls();
    return contents;
  }
  
  private void initializeControls() {

    treeProducts.setContentProvider(new ITreeContentProvider() {
      
      private Map<ProductReference, File> products;
      
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Keeps the map passed to setInput, which the other provider methods read from.
        products = (Map<ProductReference, File>)newInput;
      }
      
      public Object[] getElements(Object input) {
        return products.keySet().toArray();
      }
      
      public boolean hasChildren(Object element) {
        return element instanceof ProductReference;
      }
      
      public Object[] getChildren(Object element) {
        if (element instanceof ProductReference) {
          // Each product has exactly one child, its directory; File rows have no children because
          // hasChildren is false for them.
          return new Object[] { products.get(element) };
        }
        return null;
      }
      
      public Object getParent(Object element) {
        return null;
      }
      
      public void dispose() {}
    });
    
    treeProducts.setLabelProvider(new CommonUIUtil.StyledLabelProvider(new CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate() {
      
      public StyledString getStyledText(Object element) {
        if (element instanceof ProductReference) {
          return new StyledString(((ProductReference)element).toDisplayString());
        } else if (element instanceof File) {
          StyledString ss = new StyledString(ProjectWebcontentMessages.installRequiredProductsDialog_lbl_availableAt);
          // The absolute path follows the label after a space, drawn in the decorations style.
          ss.append(' ' + ((File)element).getAbsolutePath(), StyledString.DECORATIONS_STYLER);
          return ss;
        }
        return null;
      }
      
      public Image getImage(Object element) {
        if (element instanceof ProductReference) {
          return CommonProjectUIImages.getImage("icons/obj16/product.gif"); //$NON-NLS-1$
        } else if (element instanceof File) {
          return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
        }
        return null;
      }
    }));
    
    treeProducts.setInput(products);
    // Expands every product so its directory row is visible without clicking.
    treeProducts.expandAll();
  }
  
  @Override
  protected void okPressed() {
    
    CoreException error = null;
    
    preInstall();
    
    try {
      
      installProducts();
      
    } catch (InterruptedException e) {
      // no-op
    } catch (InvocationTargetException itx) {
      // A CoreException thrown by the install arrives wrapped by ModalContext; it is kept for the
      // error dialog, and any other cause is only logged.
      Throwable cause = itx.getCause();
      if (cause instanceof CoreException) {
        error = (CoreException)cause;
      } else {
        ProjectWebcontentPlugin.log(cause);
      }
    } finally {
      
      // Runs even on failure or interruption, so the wait cursor is disposed and the controls are
      // re-enabled before closing.
      postInstall();

      close();
      
      // The dialog is already closed here, so the error dialog is opened without a parent shell.
      if (error != null) {
        ErrorDialog.openError((Shell)null, CommonProjectUIMessages.summaryDialog_title, ProjectWebcontentMessages.installRequiredProductsDialog_msg_failed, error.getStatus());
      }
      
      // Sets the OK return code whether the install succeeded, failed or was interrupted.
      super.okPressed();
    }
  }
  
  private void installProducts() throws InvocationTargetException, InterruptedException {
    
    // The LinkedHashSet drops products that share a directory while keeping the map's order.
    Set<IPath> locations = new LinkedHashSet<IPath>();
    for (File productDirectory : products.values()) {
      locations.add(Path.fromOSString(productDirectory.getAbsolutePath()));
    }
    
    // The install runs in a forked thread while the display keeps dispatching events, and it
    // reports to progressMonitor.
    ModalContext.run(new IRunnableWithProgress() {
      
      public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
          InstallRequiredProductsDialog.this.restartNeeded = ProductDiscoveryManager.INSTANCE.install(locations, monitor);
        } catch (CoreException cx) {
          // run may only throw these two types, so the CoreException is wrapped here and unwrapped
          // again in okPressed.
          throw new InvocationTargetException(cx);
        }
      }
      
    }, true, progressMonitor, getShell().getDisplay());
  }
  
  /**
   * False until an install completes and reports that a restart is needed; read it after the
   * dialog has closed.
   */
  public boolean isRestartNeeded() {
    return restartNeeded;
  }
  
  private void preInstall() {
    // Show progress monitor
    progressMonitor.setVisible(true);
    progressMonitor.beginTask(ProjectWebcontentMessages.installRequiredProductsDialog_task_installing, IProgressMonitor.UNKNOWN);
    
    // Store the pre-install state for later restoration
    installing = new HashMap<String, Object>();
    // Each ControlEnableState records which controls were enabled, so postInstall restores exactly
    // those rather than enabling everything.
    installing.put(STATE__DIALOG_AREA, ControlEnableState.disable(dialogArea));
    installing.put(STATE__OK, ControlEnableState.disable(getButton(OK)));
    installing.put(STATE__CANCEL, ControlEnableState.disable(getButton(CANCEL)));
    
    // The cursor is an operating system resource created here and disposed in postInstall.
    Cursor waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
    installing.put(STATE__CURSOR, waitCursor);
    setDisplayCursor(waitCursor);
  }
  
  private void postInstall() {
    
    // Clears the cursor from every shell before disposing it, so no shell is left using a disposed
    // cursor.
    setDisplayCursor(null);
    ((Cursor)installing.get(STATE__CURSOR)).dispose();
    
    ((ControlEnableState)installing.get(STATE__DIALOG_AREA)).restore();
    ((ControlEnableState)installing.get(STATE__OK)).restore();
    ((ControlEnableState)installing.get(STATE__CANCEL)).restore();
    
    // Clearing the map allows the shell to be closed again.
    installing = null;
    
    progressMonitor.setVisible(false);
  }
  
  
  @Override
  protected void handleShellCloseEvent() {
    // Is the installation in progress?
    if (installing != null) {
      // Do not close while installation is in progress
      return;
    }
    super.handleShellCloseEvent();
  }
  
  private void setDisplayCursor(Cursor c) {
    // Applies to all shells of the display, so the wait cursor also shows over windows behind the
    // dialog; null restores the default cursor.
    for (Shell shell : getShell().getDisplay().getShells()) {
      shell.setCursor(c);
    }
  }
}

/*
 * Asks whether a new project goes into the workspace or into a chosen folder, and validates that
 * folder as a project location. Every radio change, keystroke and browse result runs
 * updateControls, which recomputes selectedLocation and enables OK only for the workspace option
 * or a valid location. On OK the folder holding the chosen location is saved in the plugin's
 * dialog settings. The next dialog rebuilds the location from that folder plus the current project
 * name. Callers read getSelectedLocation, where null stands for the workspace option.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.dialogs;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LocationSelectionDialog extends Dialog {
  
  private static final String STG_SECTION = LocationSelectionDialog.class.getName();
  private static final String STG__LAST_LOCATION = "LAST_LOCATION";
  
  private final String projectName;
  
  private Button radSaveIntoWorkspace;
  private Button radSpecifyLocation;
  private Text txtLocation;
  private Button btnBrowse;
  
  /**
   * Set only by updateControls, and only to a location that passed validation; null otherwise.
   */
  private File selectedLocation;
  private IDialogSettings dialogSettings;
  
  public LocationSelectionDialog(Shell shell, String projectName) {
    super(shell);
    this.projectName = projectName;
    
    IDialogSettings pluginDialogSettings = ProjectWebcontentPlugin.getDefault()
        .getDialogSettings();
    // The section is named after this class and is added the first time it is missing, so later
    // dialogs share the saved location.
    dialogSettings = pluginDialogSettings.getSection(STG_SECTION);
    if (dialogSettings == null) {
      dialogSettings = pluginDialogSettings.addNewSection(STG_SECTION);
    }
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_title);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite dialogArea = (Composite)super.createDialogArea(parent);

    GridLayout glDialogArea = new GridLayout();
    glDialogArea.marginHeight *= 2;
    glDialogArea.marginWidth *= 2;
    
    dialogArea.setLayout(glDialogArea);
    dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    radSaveIntoWorkspace = new Button(dialogArea, SWT.RADIO);
    radSaveIntoWorkspace.setText(ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_radSaveIntoWorkspace);
    radSaveIntoWorkspace.addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        updateControls();
      }
    });

    radSpecifyLocation = new Button(dialogArea, SWT.RADIO);
    radSpecifyLocation.setText(ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_radSpecifyLocation);
    radSpecifyLocation.addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        updateControls();
      }
    });

    Composite cmpLocation = new Composite(dialogArea, SWT.NONE);
    cmpLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout glLocation = new GridLayout(2, false);
    glLocation.marginWidth = 0;
    glLocation.marginHeight = 0;
    cmpLocation.setLayout(glLocation);

    txtLocation = new Text(cmpLocation, SWT.BORDER);
    GridData gdLocation = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gdLocation.widthHint = 400;
    gdLocation.horizontalIndent = 20;
    txtLocation.setLayoutData(gdLocation);
    txtLocation.addModifyListener(new ModifyListener() {
      
      public void modifyText(ModifyEvent event) {
        // Revalidates on every keystroke, so the OK button follows the typed path.
        updateControls();
      }
    });

    btnBrowse = new Button(cmpLocation, SWT.PUSH);
    btnBrowse.setText(CommonUIMessages.btnBrowse_label);
    btnBrowse.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnBrowse), SWT.DEFAULT));
    btnBrowse.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        
        DirectoryDialog dd = new DirectoryDialog(getShell());
        
        // Super-secret trick for improving upon the native file dialog's auto-select algorithm...
        // - Use the workspace root folder as the default filter path,
        //   OR the lowest-most existing folder in the current location text
        String filterPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString();
        // Walks up from the typed path to the deepest folder that exists. For example, with only
        // /home/u existing, /home/u/a/b loses b, then a, and /home/u is used. If nothing exists
        // the path becomes empty and the workspace root stays.
        if (!txtLocation.getText().trim().isEmpty()) {
          IPath currentPath = Path.fromOSString(txtLocation.getText().trim());
          while (!currentPath.isEmpty() && !currentPath.toFile().isDirectory()) {
            currentPath = currentPath.removeLastSegments(1);
          }
          if (!currentPath.isEmpty()) {
            filterPath = currentPath.toString();
          }
        }
        dd.setFilterPath(filterPath);
        
        String result = dd.open();
        if (result != null) {
          
          // When a location is selected, we append the project name to it
          // Once user modifies the selection, we use its validation feature.
          IPath path = Path.fromOSString(result).append(projectName);
          // The project name is appended to the chosen folder, e.g. /home/u/dev with project demo
          // gives /home/u/dev/demo, and updateControls then revalidates it.
          txtLocation.setText(path.toString());
          updateControls();
        }
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }
    });

    return dialogArea;
  }
  
  @Override
  protected Control createContents(Composite parent) {
    Control contents = super.createContents(parent);
    // Runs after super.createContents because setting the text fires updateControls, which needs
    // the OK button that only exists once the button bar is built.
    initializeControls();
    return contents;
  }
  
  private void initializeControls() {
    
    String stg_lastLocation = dialogSettings.get(STG__LAST_LOCATION);
    if (stg_lastLocation != null) {
      stg_lastLocation = stg_lastLocation.trim();
      // A blank saved value counts as no saved location.
      if (stg_lastLocation.isEmpty()) {
        stg_lastLocation = null;
      }
    }

    radSaveIntoWorkspace.setSelection(stg_lastLocation == null);
    radSpecifyLocation.setSelection(stg_lastLocation != null);
    // The saved value is the folder without the project name, so the current project name is
    // appended to it.
    txtLocation.setText((stg_lastLocation != null) ? Path.fromOSString(stg_lastLocation).append(projectName).toString() : "");
    
    // Sets the enabled states and the OK button for the initial radio choice.
    updateControls();
  }
  
  private void updateControls() {
    
    boolean saveIntoWorkspace = radSaveIntoWorkspace.getSelection();

    boolean specifyLocation = !saveIntoWorkspace;
    txtLocation.setEnabled(specifyLocation);
    btnBrowse.setEnabled(specifyLocation);

    // Reset first, so a location that was valid before an edit is not kept after the edit makes it
    // invalid.
    selectedLocation = null;
    
    if (specifyLocation) {
      // Moves focus only when the field lacks it, so typing is not interrupted, and the caret goes
      // to the end after a radio switch.
      if (!txtLocation.isFocusControl()) {
        txtLocation.setFocus();
        txtLocation.setSelection(txtLocation.getText().length());
      }

      IPath locationPath = Path.fromOSString(txtLocation.getText());
      // With no existing project given, the path is checked as a location for a new project; on
      // success the raw text, not the parsed path, becomes selectedLocation.
      IStatus validationStatus = ResourcesPlugin.getWorkspace().validateProjectLocation(null, locationPath);
      if (validationStatus.isOK()) {
        selectedLocation = new File(txtLocation.getText());
      }
    }

    getButton(OK).setEnabled(saveIntoWorkspace || (selectedLocation != null));
  }



  @Override
  protected void okPressed() {
    
    // Stores the parent folder, e.g. /home/u/dev for /home/u/dev/demo. With the workspace option,
    // null is stored, so the next dialog starts on that option.
    dialogSettings.put(STG__LAST_LOCATION, (selectedLocation != null) ? selectedLocation.getParent() : null);
    super.okPressed();
  }
  
  /**
   * Returns the selected location as a File object (or null if no location is selected)
   */
  public File getSelectedLocation() {
    // Null after OK means the project goes into the workspace.
    return selectedLocation;
  }
}

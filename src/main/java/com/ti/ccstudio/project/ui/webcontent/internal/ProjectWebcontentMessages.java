/*
 * Holds the localized strings of the web content plug-in as public static fields that the Eclipse
 * NLS loader fills in when the class is first loaded. Other classes read the fields directly,
 * several as NLS.bind patterns, so each field name must match a key in the messages properties
 * bundle of this package.
 */
package com.ti.ccstudio.project.ui.webcontent.internal;

import org.eclipse.osgi.util.NLS;

public class ProjectWebcontentMessages extends NLS {
	/**
	 * Base name of the properties bundle; NLS resolves it to messages.properties and its locale
	 * variants in this package on the class path.
	 */
	private static final String BUNDLE_NAME = "com.ti.ccstudio.project.ui.webcontent.internal.messages"; //$NON-NLS-1$

    /**
     * Message patterns; some take {0}-style arguments through NLS.bind, e.g.
     * msg_missingRequiredProduct receives a product's display string.
     */
    public static String msg_missingArgument;
    public static String msg_badLocation;
    public static String msg_badFile;
    public static String msg_projectDoesNotExist;
    public static String msg_projectNotRecognized;
    public static String msg_missingRequiredProduct;
    
    public static String task_importingPendingProjects;

    public static String selectFileDialog_title;
    public static String selectFolderDialog_title;

    public static String installRequiredProductsDialog_title;
    public static String installRequiredProductsDialog_lbl_availableAt;
    public static String installRequiredProductsDialog_note;
    public static String installRequiredProductsDialog_task_installing;
    public static String installRequiredProductsDialog_msg_failed;

    public static String projectBuildServlet_verdict;
    public static String sysConfigEditor_error_cannotOpen;
    
    public static String browserExtensionContribution_task_refactoringProjects;
    public static String browserExtensionContribution_task_migratingProjects;
    public static String browserExtensionContribution_msg_fileExists;
    public static String browserExtensionContribution_msg_projectMigrationFailed;
    public static String browserExtensionContribution_msg_projectNotAccessible;
    public static String browserExtensionContribution_msg_unknownTarget;
    public static String browserExtensionContribution_msg_unknownCore;
    public static String browserExtensionContribution_msg_noCompatibleCore;
    
	static {
		// initialize resource bundle
		NLS.initializeMessages( BUNDLE_NAME, ProjectWebcontentMessages.class );
	}		
}

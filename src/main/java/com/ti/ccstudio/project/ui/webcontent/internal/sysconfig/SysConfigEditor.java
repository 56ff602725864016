package com.ti.ccstudio.project.ui.webcontent.internal.sysconfig;

import com.sun.nio.file.ExtendedWatchEventModifier;
import com.ti.browser.ITIBrowser;
import com.ti.browser.ITIBrowserInjectJsCallback;
import com.ti.browser.TIBrowserFactory;
import com.ti.browser.base.IBaseBrowser;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.products.SysConfigProduct;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.navigator.SysConfigFileOpenActionProvider;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentTracing;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class can provide the capability of SysConfig.
 */
public class SysConfigEditor extends EditorPart
{
    /** ID */
    public static final String ID = "com.ti.ccstudio.project.ui.webcontent.SysConfigEditor";
    // --- BEGIN - APIs exposed by the SysConfig UI web app.
    /** Initiates a save of the project. */
    private static final String API_RequestSave = "pinmuxRequestSave";
    /**
     * Requests the SysConfig UI web app to restart itself and all the relationships with the host
     * IDE.
     */
    private static final String API_RestartFromEclipse = "pinmuxRestartFromEclipse";
    /**
     * Navigates the SysConfig UI web app to the validation message specified by the validation
     * message's location.
     */
    private static final String API_NavigateToValidationMsg = "pinmuxNavigateToValidationMsg";
    /**
     * Navigates the SysConfig UI web app to the specified context script. The context script is the
     * script the SysConfig UI web app uses to persists default project settings outside of the
     * compile configuration. For example, device choice is project, not compile configuration,
     * specific. It's value saved in the context script.
     */
    private static final String API_NavigateToScript = "pinmuxNavigateToScript";
    /**
     * Queries the SysConfig UI web app for the SysConfig project data in JSON format.
     */
    private static final String API_GetJSONToSave = "pinmuxGetJSONToSave";
    // --- END - APIs exposed by the SysConfig UI web app.
    /** Data stores specific to the hosting Eclipse */
    /** Data store - App ID */
    static final String DATA__APP_ID = "APP_ID";
    /** Data store - Web App Editor */
    static final String DATA__WEB_APP_EDITOR = "WEB_APP_EDITOR";
    /** Data store - Theme */
    static final String DATA__THEME = "THEME";

    /** Most recently opened or navigated-to context script file. */
    IFile contextScriptFile;

    /** Back end for the editor.  */
    private ITIBrowser browser;
    /**
     * Null until the first main-frame injection, and set back to null by doDispose().
     */
    private BrowserExtensionContribution browserExtensionContribution;
    /** Indicates if the editor has unsaved changes. */
    private boolean dirty;
    /** Goto marker contribution for this editor. */
    private final GoToMarker goToMarker = new GoToMarker();
    /** Listens for project configuration changes that affect this editor. */
    private ProjectStateListener projectStateListener;
    /** Listener for module selection. */
    private SelectionListener selectionListener;
    /** Theme event hander */
    private ThemeEventHandler themeEventHandler;
    /** Tracks changes to watched directories */
    private WatchServiceJob watchServiceJob;
    /** Indicates if the editor is initialized. */
    private boolean isInitialized;
    /** Indicates whether the save is in progress.  When true, a doSave() is progress. */
    private boolean saveInProgress;

    /**
     * Monitors changes to directories that are registered for watching.
     *
     */
    private class WatchServiceJob extends Job
    {
        /**
         * Handles file system watch events in a directory.
         *
         */
        private class Handler
        {
            /** Handler's directory path. */
            public final Path dirPath;

            /**
             * Handler's event callbacks.  Non-null, possibly empty. Unique in insertion order. Safe to
             * iterate while register() changes it.
             */
            public final Set<String> callbacks = new CopyOnWriteArraySet<>();

            /**
             * Constructs a handler.
             *
             * @param dirPath  handler's directory path
             * @param callbacks  handler's callbacks
             */
            public Handler(Path dirPath, String... callbacks)
            {
                this.dirPath = dirPath;
                this.callbacks.addAll(Arrays.asList(callbacks));
            }

            /**
             * Constructs a handler.
             *
             * @param dirPath  handler's directory path
             * @param oldCallbacks  handler's old callbacks
             * @param newCallbacks  handler's new callbacks to append to old callbacks
             */
            public Handler(Path dirPath,
                           Set<String> oldCallbacks,
                           String... newCallbacks)
            {
                this.dirPath = dirPath;
                // Old callbacks come first so that insertion order is kept, and the set drops any
                // new callback that is already present.
                this.callbacks.addAll(oldCallbacks);
                this.callbacks.addAll(Arrays.asList(newCallbacks));
            }
        }

        /** Non-null watch service */
        private final WatchService watchService;
        /** Maps directory paths to keys.  Non-null, possibly empty. */
        private final Map<Path, WatchKey> dirPathsToKeys = new HashMap<>();
        /** Maps registered keys to handlers. Non-null, possibly empty. */
        private final Map<WatchKey, Handler> keysToHandlers = new HashMap<>();

        /**
         * Constructs job with supplied watch service.
         *
         * @param watchService  non-null watch service to monitor
         */
        public WatchServiceJob(WatchService watchService)
        {
            // The job name includes the editor input's name. setSystem(true) marks the job as a
            // system job, which is normally hidden from progress views.
            super(new StringBuilder("Watch Service - ")
                        .append(getEditorInput().getName())
                        .toString());
            setSystem(true);
            this.watchService = watchService;
        }

        /**
         * Stops job and wait for its termination.
         */
        public void stop()
        {
            // close() makes the blocked take() in run() throw, and join() then waits for run() to
            // return. The job's monitor is not held here, so run() can finish a key it has taken.
            // Exceptions are ignored so that disposal can continue.
            try { watchService.close(); } catch (Exception x) {}
            try { join(); } catch (Exception x) {}
        }

        /**
         * Registers or unregisters a directory for watching.
         *
         * <p>
         *  To register a directory, <b>dir</b> must be a valid directory, and <b>callbacks</b> must
         *  specify one ore more JS functions that exist on <b>window</b>.  When the directory
         *  changes its content-registered-for (files in directory, entire directory tree, etc.)
         *  depends on the host OS (Linux, Windows, etc.) - see Java API doc for the JDK version
         *  used by this Java API.<p>
         *
         * <p>
         *  To re-register a directory with additional callbacks, <b>dir</b> must be a previously
         *  registered directory, and <b>callbacks</b> must specify one or more additional callbacks.<p>
         *
         * <p>
         *  To unregister a directory and its descendants, <b>dir</b> must be a valid directory and
         *  <b>callbacks</b> must be null.  To unregister callbacks from all directories, <b>dir</b>
         *  must be null and <b>callbacks</b> must specify one or more callbacks.  A directory is
         *  unregistered if there are no remaining callbacks.<p>
         *
         * @param dir  null to unregister callbacks; valid [re]directory to register
         * @param callbacks null to unregister; valid callbacks to set/append
         */
        public synchronized void register(File dir, String... callbacks)
        {
            // Ignore requests to register or unregister an file that's not a directory; for
            // example, the directory registered for watching is a *parent* of the file specified
            // by the script.  In most cases, if the parent directory does not exist then neither
            // does the file.
            if (dir != null && !dir.isDirectory()) { return; }

            // An empty callbacks array is treated the same as null.
            boolean isDirSupplied = dir != null;
            boolean areCallbacksSupplied = callbacks != null && callbacks.length > 0;

            // Register directory and callback(s).
            if (isDirSupplied && areCallbacksSupplied)
            {
                Path dirPath = dir.toPath();

                try
                {
                    WatchKey key = null;

                    // On Windows, register Path CREATE, DELETE, and MODIFY events including any
                    // nested Paths - recursive watching with the file tree modifier is only
                    // available on Windows.  See also Java API doc for StandardWatchEventKinds ->
                    // Platform dependencies.
                    if ("win32".equals(Platform.getOS()))
                    {
                        // The FILE_TREE modifier makes a single key cover the whole subtree, so no
                        // per-descendant registration is needed on Windows.
                        key = dirPath.register(watchService,
                                               new WatchEvent.Kind<?>[] {StandardWatchEventKinds.ENTRY_CREATE,
                                                                         StandardWatchEventKinds.ENTRY_DELETE,
                                                                         StandardWatchEventKinds.ENTRY_MODIFY},
                                               ExtendedWatchEventModifier.FILE_TREE);
                    }

                    // Register Path -- elsewhere, descendants are registered separately below to
                    // simulate recursive watching.
                    else
                    {
                        key = dirPath.register(watchService,
                                               StandardWatchEventKinds.ENTRY_CREATE,
                                               StandardWatchEventKinds.ENTRY_DELETE,
                                               StandardWatchEventKinds.ENTRY_MODIFY);
                    }

                    // Save or merge callbacks
                    Handler handler = keysToHandlers.get(key);
                    if (handler == null)
                    {
                        handler = new Handler(dirPath, callbacks);
                    }
                    else
                    {
                        // Registering a directory that is already registered with this watch
                        // service returns its existing key, so a handler found here means a
                        // re-register. The old path mapping is dropped and a new handler is built
                        // whose callbacks are the old ones followed by the new ones, without
                        // duplicates.
                        dirPathsToKeys.remove(handler.dirPath);
                        handler = new Handler(dirPath, handler.callbacks, callbacks);
                    }

                    // Map new dirPathsToKeys to keys; if a re-register, dirPathsToKeys will have
                    // already been mapped
                    dirPathsToKeys.put(dirPath, key);
                    // Both maps are kept in step: each registered path maps to a key, and each key
                    // maps to the handler that owns that path.
                    keysToHandlers.put(key, handler);

                    // For non-Windows, register directory and all descendants; association new
                    // descendants to the same handler.
                    if (!"win32".equals(Platform.getOS()))
                    {
                        // Recurses into every child with the same callbacks. Children that are not
                        // directories are skipped by the check at the top of register(). Each
                        // subdirectory gets its own key and handler.
                        for (File child : dir.listFiles())
                        {
                            register(child, callbacks);
                        }

                        // Returns here on non-Windows systems once the whole tree below dir has
                        // been registered.
                        return;
                    }
                }
                catch (IOException x)
                {
                    ProjectWebcontentPlugin.log(x);
                }
            }

            // Unregister directory and all descendents
            else if (isDirSupplied && !areCallbacksSupplied)
            {
                Path unregisteredDirPath = dir.toPath();
                Set<Path> obsoleteDirPaths = new LinkedHashSet<>();

                for (Map.Entry<Path, WatchKey> e : dirPathsToKeys.entrySet())
                {
                    Path dirPath = e.getKey();

                    // Path.startsWith compares whole name elements, so unregistering /a/b removes
                    // /a/b and /a/b/c but keeps /a/bc.
                    if (dirPath.startsWith(unregisteredDirPath))
                    {
                        obsoleteDirPaths.add(dirPath);
                    }
                }

                // Obsolete paths are collected first and removed in this separate loop, because
                // removing entries from dirPathsToKeys while iterating over it would throw
                // ConcurrentModificationException.
                for (Path obsoleteDirPath : obsoleteDirPaths)
                {
                    WatchKey obsoleteKey = dirPathsToKeys.remove(obsoleteDirPath);
                    if (obsoleteKey != null)
                    {
                        keysToHandlers.remove(obsoleteKey);
                        obsoleteKey.cancel();
                    }
                }
            }

            // Unregister directory callbacks
            else if (!isDirSupplied && areCallbacksSupplied)
            {
                Set<Path> obsoleteDirPaths = new LinkedHashSet<>();

                for (Map.Entry<Path, WatchKey> e : dirPathsToKeys.entrySet())
                {
                    Path dirPath = e.getKey();
                    WatchKey key = e.getValue();
                    Handler handler = keysToHandlers.get(key);

                    // If keys out of sync with dirPathsToKeys, key no longer valid
                    if (handler == null)
                    {
                        obsoleteDirPaths.add(dirPath);
                    }

                    // Else remove callbacks and if none are left remove the directory
                    else
                    {
                        // This changes the handler's callback set in place, so the run loop sees
                        // the reduced set on the next event for this key.
                        handler.callbacks.removeAll(Arrays.asList(callbacks));
                        if (handler.callbacks.isEmpty())
                        {
                            obsoleteDirPaths.add(dirPath);
                        }
                    }
                }

                // Removal is deferred to this loop for the same reason as above: the map cannot be
                // changed while its entry set is being iterated.
                for (Path obsoleteDirPath : obsoleteDirPaths)
                {
                    WatchKey obsoleteKey = dirPathsToKeys.remove(obsoleteDirPath);
                    if (obsoleteKey != null)
                    {
                        keysToHandlers.remove(obsoleteKey);
                        obsoleteKey.cancel();
                    }
                }
            }
        }

        /** Monitors changes to directories that are registered for watching. */
        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            while (true)
            {
                WatchKey key = null;

                // Wait for a change to a directory registered for watching
                try
                {
                    // take() blocks until a key is signalled. Closing the watch service from
                    // stop() makes take() throw, and that is how this loop ends.
                    key = watchService.take();
                }

                // If watch service is closed, return from this job
                catch (Exception x)
                {
                    try
                    {
                        watchService.close();
                    }
                    catch (IOException x2)
                    {
                        ProjectWebcontentPlugin.log(x2);
                    }

                    return Status.OK_STATUS;
                }

                // Synchronize with registering
                Handler handler = null;
                // Locks the same monitor as register(), so both maps are read
                // consistently while a registration may be in progress.
                synchronized (this)
                {
                    // If not a key we know, cancel it
                    handler = keysToHandlers.get(key);
                    if (handler == null)
                    {
                        // The key is unknown here, for example when its directory was unregistered
                        // while events were still pending. Cancelling it stops further signals.
                        key.cancel();

                        continue;
                    }

                    // If no callbacks, cancel directory and key
                    else if (handler.callbacks.isEmpty())
                    {
                        // A handler left with no callbacks is dropped together with its key, so
                        // the directory is no longer watched.
                        dirPathsToKeys.remove(handler.dirPath);
                        keysToHandlers.remove(key);
                        key.cancel();

                        continue;
                    }

                    // No longer valid if the key was canceled or the watcher was closed.
                    else if (!key.isValid())
                    {
                        dirPathsToKeys.remove(handler.dirPath);
                        keysToHandlers.remove(key);
                        key.cancel();

                        continue;
                    }
                }

                // Invoke callbacks for pending events
                for (WatchEvent<?> e : key.pollEvents())
                {
                    // If the watcher overflows, only its registered events *may* have been lost
                    if (e.kind() == StandardWatchEventKinds.OVERFLOW) { continue; }

                    // Compute the fully-resolved event path
                    Path contextPath = handler.dirPath.resolve((Path)e.context());
                    // Converts the OS path into Eclipse's portable form before passing it to the
                    // web app. On Windows, C:\p\a.js becomes C:/p/a.js.
                    String contextPathString = org.eclipse.core.runtime.Path.fromOSString(
                                                    contextPath.toString()).toString();

                    // Invoke callbacks
                    for (String callback : handler.callbacks)
                    {
                        // MessageFormat treats a doubled single quote as one literal quote. With
                        // callback onChange, path /p/a.js and kind ENTRY_MODIFY, this runs
                        // window.onChange('/p/a.js', 'ENTRY_MODIFY'). The path is escaped so
                        // quotes or backslashes in it cannot end the JS string.
                        browser.execute(
                                MessageFormat.format("window.{0}(''{1}'', ''{2}'')",
                                                     callback, escapeJs(contextPathString), e.kind().name()));
                    }

                    // Register event's directories; required because watching is
                    // not recursive for most OSs (Linux, etc.); exceptions caught
                    // in registering.
                    if (!"win32".equals(Platform.getOS()) && e.kind() == StandardWatchEventKinds.ENTRY_CREATE)
                    {
                        // Outside Windows each directory needs its own key. A newly created
                        // subdirectory is therefore registered with the same callbacks. register()
                        // returns early when the created entry is a plain file.
                        register(contextPath.toFile(),
                                 handler.callbacks.toArray(new String[handler.callbacks.size()]));
                    }
                }

                // Exit if no longer valid
                if (!key.reset())
                {
                    // reset() returns false once the key is no longer valid, for example after its
                    // directory is deleted. The mappings are removed so no stale handler remains.
                    synchronized (this)
                    {
                        dirPathsToKeys.remove(handler.dirPath);
                        keysToHandlers.remove(key);
                        key.cancel();
                    }
                }
            }
        }
    }

    /**
     * Goto marker contribution for this editor.
     *
     */
    private class GoToMarker implements IGotoMarker
    {
        public void gotoMarker(IMarker m)
        {
	    /* Navigate to the validation message at the marker's location */
	    String location = m.getAttribute("location", null);

            if (location != null)
	    {
                api_navigateToValidationMsg(location);
	    }
        }
    }

    /** Responds to active script selection, adapts and forwards as a API call. */
    private class SelectionListener implements ISelectionListener
    {
        /** Selection service */
        private ISelectionService selectionService;
    	/** Indicate that the selection listening should not do anything */
        private boolean isDisabled;

        public SelectionListener()
	{
            selectionService = PlatformUI.getWorkbench()
                                         .getActiveWorkbenchWindow()
                                         .getSelectionService();
            selectionService.addSelectionListener(this);
        }

        public void dispose()
        {
        	selectionService.removeSelectionListener(this);
        }

        /** Disable this listener */
        public void disable()
        {
        	isDisabled = true;
        }

        /** Re-enable this listener */
        public void enable()
        {
        	isDisabled = false;
        }

        @Override
        public void selectionChanged(IWorkbenchPart part,
                                     ISelection selection)
        {
        	// check for disabled before doing anything else
        	if (isDisabled)
        	{
        		return;
        	}

            /*
             * 1. Verify <b>selection</b>. Verify its first element is an IFile resource to a context script.
             * 2. Verify context of this editor is the same as the script's context.
             */
            if (!(selection instanceof IStructuredSelection))
            {
                return;
            }
            // obtain the activated script file
            Object s = ((IStructuredSelection)selection).getFirstElement();

            // if not adaptable, ignore the event
            if (!(s instanceof IAdaptable))
            {
                return;
            }

            // getAdapter may return null, which the instanceof check below rejects.
            IResource resource = ((IAdaptable)s).getAdapter(IResource.class);
            if (!(resource instanceof IFile))
            {
                return;
            }

            IFile file = (IFile)resource;

            // if something other than a config script or not part of this project, ignore the event

            if (!CommonCorePlugin.isFileOfContentType(file.getName(),
            "com.ti.common.core.sysConfigScript"))
            {
                return;
            }

            Set<IFile> allCollaboratingScriptFiles = new LinkedHashSet<>();
            // Only scripts that collaborate with this editor's input file are forwarded.
            // Selections of other config scripts are ignored.
            Map<?, Set<IFile>> collaboratingScriptFiles = ProjectCoreUtils.findAllCollaboratingSysConfigScripts(((IFileEditorInput)getEditorInput()).getFile());
            for (Set<IFile> files : collaboratingScriptFiles.values())
            {
            	allCollaboratingScriptFiles.addAll(files);
            }

            if (!allCollaboratingScriptFiles.contains(file))
            {
                return;
            }

	    api_navigateToScript(file);
        }
    }

    /**
     * Theme event handler to listen for theme changes.
     *
     */
    private class ThemeEventHandler implements EventHandler
    {
        /** Event Broker */
        private IEventBroker eventBroker;

        public ThemeEventHandler()
        {
            eventBroker = PlatformUI.getWorkbench().getService(IEventBroker.class);
            eventBroker.subscribe(IThemeEngine.Events.THEME_CHANGED, this);
        }

        public void dispose()
        {
            eventBroker.unsubscribe(this);
        }

        @Override
        public void handleEvent(Event e)
        {
            ITheme theme = (ITheme) e.getProperty(IThemeEngine.Events.THEME);

            if (theme != null)
            {
                /* Store required information to display the editor with the new theme. */
                browser.setData(DATA__THEME, (theme.getId().contains("dark") ? "dark" : "light"));
                refresh();
            }
        }
    }

    /**
     * Listens for project configuration changes that may impact this SysConfigEditor and
     * refreshes it when needed.
     */
    private class ProjectStateListener extends AProjectStateAdapter
    {
        public ProjectStateListener()
        {
            ProjectStateMonitor.INSTANCE.addListener(this);
        }

        /**
         * Removes this listener from the project state monitor.
         */
        public void dispose()
        {
            ProjectStateMonitor.INSTANCE.removeListener(this);
        }

        @Override
        public void onConfigurationModified(ICProjectDescription project,
                                            ICConfigurationDescription configuration)
                                                throws CoreException
        {
            handleStateChanged(project.getProject());
        }

        @Override
        public void onActiveConfigurationChanged(ICProjectDescription project,
                                                 ICConfigurationDescription newActiveConfiguration,
                                                 ICConfigurationDescription previousActiveConfiguration)
                                                     throws CoreException
        {
            handleStateChanged(project.getProject());
        }

        /**
         * Handles project state change where the <b>affectedProject</b> is the context project or
         * related projects of the context project.  For more information on related projects,
         * see {@link ProjectCoreUtils#findAllCollaboratingProjects(IProject)}.
         *
         * @param affectedProject  non-null
         */
        private void handleStateChanged(IProject affectedProject)
        {
            try
            {
                IProject hostProject = ((IFileEditorInput)getEditorInput()).getFile().getProject();

                // If configuration was modified/changed for a project that has some
                // association with <b>hostProject</b> then refresh the editor.
                if (hostProject.equals(affectedProject) ||
                    Arrays.asList(hostProject.getReferencedProjects()).contains(affectedProject) ||
                    ProjectCoreUtils.findAllCollaboratingProjects(hostProject).contains(affectedProject))
                {
                    refresh();
                }
            }

            // ignore CoreExceptions
            catch (CoreException x) { }
        }
    }

    @Override
    public void init(IEditorSite site,
                     IEditorInput input)
                         throws PartInitException
    {
        setSite(site);
        setInput(input);
        // Starts from the script most recently opened through the navigator.
        // api_navigateToScript() updates it later.
        contextScriptFile =  SysConfigFileOpenActionProvider.getMostRecentlyOpenedScriptFile();

        // The listeners cast the input to IFileEditorInput, so they are only created for file
        // inputs.
        if (input instanceof IFileEditorInput)
        {
            projectStateListener = new ProjectStateListener();
            selectionListener = new SelectionListener();
            themeEventHandler = new ThemeEventHandler();
        }
    }

    @Override
    public void dispose()
    {
        try
        {
            doDispose();
        }
        finally
        {
            // super.dispose() runs even when doDispose() throws.
            super.dispose();
        }
    }

    /**
     * Disposes of this SysConfigEditor's resources but not those of the super class, EditorPart.
     * Also used to clean up when createPartControl() fails.
     */
    private void doDispose()
    {
        if (browser != null)
        {
            browser.dispose();
            browser = null;
        }

        if (browserExtensionContribution != null)
        {
            browserExtensionContribution.dispose();
            browserExtensionContribution = null;
        }

        if (projectStateListener != null)
        {
            projectStateListener.dispose();
            projectStateListener = null;
        }

        if (selectionListener != null)
        {
            selectionListener.dispose();
            selectionListener = null;
        }

        if (themeEventHandler != null)
        {
            themeEventHandler.dispose();
            themeEventHandler = null;
        }

        // Uses the same monitor as getWatchServiceJob(), so a job cannot be created while it is
        // being stopped.
        synchronized (this)
        {
            if (watchServiceJob != null)
            {
                watchServiceJob.stop();
                watchServiceJob = null;
            }
        }
    }

    @Override
    public void createPartControl(Composite parent)
    {
        // Setup parent.
        setPartName(getEditorInput().getName());

        try
        {
            // Get the explict or default product location.
            IPath sysconfigProductLocation = null;
            IProject hostProject = ((IFileEditorInput)getEditorInput()).getFile().getProject();
            IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(hostProject);
            ProductReference productRef = CTIProjectCoreUtils.getProduct("sysconfig",
                                                                         configuration);

            if (productRef != null)
            {
                SysConfigProduct product = SysConfigProduct.getAdapter(productRef.getProduct());
                if (product != null)
                {
                    sysconfigProductLocation = product.getLocation();

                    // Check host's product reference to determine if the product is deleted.
                    if (!sysconfigProductLocation.toFile().isDirectory())
                    {
                        showErrorMessage(NLS.bind(ProjectCoreMessages.makefileGenerator_msg_productDeleted,
                                                  new Object[] {
                                                      productRef.getProductTypeDisplayName(),
                                                      productRef.version,
                                                      product.getLocation()
                                                  }),
                                         null,
                                         parent);
                        doDispose();

                        return;
                    }
                }
            }

            // Get the default product location.
            if (sysconfigProductLocation == null)
            {
                // This fallback is used when the configuration has no sysconfig product or its
                // product cannot be adapted.
                sysconfigProductLocation = SysConfigProduct.getDefaultLocation();
            }

            ITheme theme = null;
            /*
             * Get the active theme to display the page.
             */
            IThemeEngine themeEngine = (IThemeEngine)Display.getDefault().getData("org.eclipse.e4.ui.css.swt.theme");
            if (themeEngine != null)
            {
                theme = themeEngine.getActiveTheme();
            }

            // Create and configure browser
            browser = TIBrowserFactory.createBrowser(parent);

            browser.addInjectJsCallback(new ITIBrowserInjectJsCallback()
            {
                @Override
                public void run(boolean isMainFrame)
                {
                    /* Create the browser extension contribution once, for the main frame. */
                    if (isMainFrame && browserExtensionContribution == null)
                    {
                    	browserExtensionContribution = new BrowserExtensionContribution();
                        browserExtensionContribution.init(browser);
                    }
                }
            });

            browser.setData(DATA__APP_ID, SysConfigEditor.ID);
            browser.setData(DATA__WEB_APP_EDITOR, this);
            // The raw theme, which may be null, is stored first. When a theme exists it is
            // replaced by the text dark or light, chosen by whether the theme id contains dark.
            browser.setData(DATA__THEME, theme);
            if (theme != null)
            {
                browser.setData(DATA__THEME, (theme.getId().contains("dark") ? "dark" : "light"));
            }
            // Loads the web app's index.html from the product's dist folder, using the
            // launchFromEclipse route.
            browser.setUrl("file:///" + sysconfigProductLocation + "/dist/index.html#/launchFromEclipse");

            // Set only after the browser is fully configured. Until then, and after any failure,
            // refresh() does nothing.
            isInitialized = true;
        }
        catch (Exception x)
        {
            // Show error message to user and log error.
            showErrorMessage(x, parent);
            ProjectWebcontentPlugin.log(x);
            // Releases the browser and the listeners after a failure. isInitialized stays false,
            // so later refresh calls are ignored.
            doDispose();
        }
    }

    /**
     * Shows an error message in the editor for the specified cause.
     *
     * @param cause  non-null cause
     * @param parent  non-null parent
     */
    private void showErrorMessage(Exception cause, Composite parent)
    {
        showErrorMessage(ProjectWebcontentMessages.sysConfigEditor_error_cannotOpen, cause, parent);
    }

    /**
     * Shows an error message in the editor for the specified cause and brief message.
     *
     * @param message  non-null message describing the cause.
     * @param cause  cause; null shows the message only
     * @param parent  non-null parent
     */
    private void showErrorMessage(String message, Exception cause, Composite parent)
    {
        // Set parent as a grid layout
        Composite cmp = new Composite(parent, SWT.NONE);
        cmp.setLayout(new GridLayout(2, false));
        cmp.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        cmp.setBackgroundMode(SWT.INHERIT_FORCE);

        // Error icon
        Label lbl = new Label(cmp, SWT.NONE);
        lbl.setImage(PlatformUI.getWorkbench()
                               .getSharedImages()
                               .getImage(ISharedImages.IMG_OBJS_ERROR_TSK));
        lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        // Large message
        Text txtMessage = new Text(cmp, SWT.MULTI|SWT.WRAP);
        txtMessage.setText(message);
        txtMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtMessage.setEditable(false);

        // Cause
        if (cause != null)
        {
            StringWriter sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));

            CommonUIUtil.createSpace(cmp);

            Text txtException = new Text(cmp, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL);
            txtException.setText(sw.toString());
            txtException.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
            txtException.setEditable(false);
        }
    }

    /**
     * Gets the browser associated with this SysConfigEditor.
     * @return ITIBrowser; null if not created or already disposed
     */
    public ITIBrowser getBrowser()
    {
        return this.browser;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter)
    {
        // Returns the marker navigator so that opening a marker moves the web app to the marker's
        // location attribute.
        if (IGotoMarker.class.equals(adapter)) { return adapter.cast(goToMarker); }

        return super.getAdapter(adapter);
    }

    @Override
    public boolean isDirty()
    {
        return dirty;
    }

    @Override
    public boolean isSaveAsAllowed()
    {
        return true;
    }

    @Override
    public void doSaveAs()
    {
        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
        SaveAsDialog dialog = new SaveAsDialog(shell);

        IProgressMonitor monitor = getProgressMonitor();
        SubMonitor progress = SubMonitor.convert(monitor, 2);

        IEditorInput input = getEditorInput();
        IFile original = input instanceof IFileEditorInput ? ((IFileEditorInput)input).getFile() : null;

        if (original != null)
        {
            dialog.setOriginalFile(original);
        }
        else
        {
            dialog.setOriginalName(input.getName());
        }

        dialog.create();

        if(dialog.open()==SaveAsDialog.CANCEL)
        {
            // Cancelling the dialog, or getting no result, only marks the monitor cancelled. No
            // file is created.
            monitor.setCanceled(true);

            return;
        }

        IPath filePath = dialog.getResult();

        if(filePath==null)
        {
            monitor.setCanceled(true);
            return;
        }

        try
        {
            IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);
            // An empty file is created first and the input switched to it. doSave() then has the
            // web app write the content. Each step takes one of the two progress ticks.
            file.create(new ByteArrayInputStream(new byte[0]), true, progress.split(1));

            setInput(new FileEditorInput(file));
            setPartName(getEditorInput().getName());
            browserExtensionContribution.initEnvironment(this, browser);

            doSave(progress.split(1));
        }
        catch (CoreException cx)
        {
            ProjectWebcontentPlugin.log(cx);
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor)
    {
        SubMonitor progress = SubMonitor.convert(monitor);

        // Wait for up to 10 seconds for save is done now. onSaveComplete() will be called from SysConfig UI when save is done.
        // This timeout value can be adjusted if needed.
        long start = System.currentTimeMillis();

        // The flag is set before the request is sent, so a completion that arrives during the
        // event loop is not overwritten.
        saveInProgress = true;
        api_requestSave();

        // Pumps the SWT event loop so the browser can process the save request and call
        // onSaveComplete(). The wait is capped at 10000 ms, and the dirty flag is cleared
        // afterwards either way. Display.getCurrent() is only non-null on the UI thread, so this
        // must run there.
        while (saveInProgress && System.currentTimeMillis() - start < 10000)
        {
            if (!Display.getCurrent().readAndDispatch())
            {
                Display.getCurrent().sleep();
            }
        }

        setDirty(false);
        progress.done();
    }

    /**
     * Called when the SysConfig UI has finished a save requested by doSave().
     */
    public void onSaveComplete()
    {
    	saveInProgress = false;
    }

    /**
     * Refreshes the editor so that it is using the configuration.
     */
    public void refresh()
    {
        // Ignored until createPartControl() has finished successfully and the page has loaded.
        if (!isInitialized || browserExtensionContribution == null) { return; }

        // Don't restart the web app if there isn't a need to refresh.
        if (!browserExtensionContribution.isRefreshNeeded(this, browser)) { return; }

	// Keep it simple - just reload everything.
        api_restartFromEclipse();
    }

    @Override
    public void setFocus()
    {
        if (browser == null) { return; }

        browser.setFocus();
    }

    /**
     * Sets the dirty state of this SysConfigEditor.  Fires a PROP_DIRTY event.
     *
     * @param value  true indicates editor needs to be saved; false otherwise.
     */
    public void setDirty(boolean value)
    {
        dirty = value;
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * Selects and reveals the specified file in the Project Explorer.  The selection listener is
     * disabled meanwhile so the resulting selection is not forwarded back to the web app.
     *
     * @param file  non-null file
     * @param force  force flag passed on to ProjectUIUtils#selectAndReveal
     */
    public void selectAndRevealInNavigator(IFile file, boolean force)
    {
        // Disabled so the selection that follows in the navigator is not sent back to the web app
        // as a navigateToScript call. It is re-enabled in the completion callback.
        selectionListener.disable();

        ProjectUIUtils.selectAndReveal(file, force, new Runnable()
        {
            @Override
            public void run()
            {
                selectionListener.enable();
            }
        });
    }

    /**
     * Registers or unregisters a directory for watching.
     *
     * <p>
     *  The <b>callback</b> is the name of a JS function on <b>window</b> the editor resolves and
     *  invokes when the directory's content changes.  Only one callback is expected.  See
     *  {@link #registerWatcher(File, String)} for more about callbacks.<p>
     *
     * @param dirPath  null to unregister the callback; valid [re]directory to register
     * @param callback  null to unregister; valid callback to set
     */
    public void registerWatcher(IPath dirPath, String callback)
    {
        // A null IPath maps to a null File, meaning the callback is removed from all directories.
        File dir = dirPath != null ? dirPath.toFile() : null;

        registerWatcher(dir, callback);
    }

    /**
     * Registers or unregisters a directory for watching.
     *
     * <p>
     *  To register a directory, <b>dir</b> must be a valid directory, and <b>callback</b> must
     *  specify a JS function that exists on <b>window</b>.  When the directory changes its
     *  content-registered-for (files in directory, entire directory tree, etc.) depends on the host
     *  OS (Windows, etc.).<p>
     *
     * <p>
     *  To re-register a directory with an additional callback, <b>dir</b> must be a previously
     *  registered directory, and <b>callback</b> must specify the additional callback.<p>
     *
     * <p>
     *  To unregister a directory, <b>dir</b> must be a valid directory and <b>callback</b> must be
     *  null.  To unregister a callback from all directories, <b>dir</b> must be null and
     *  <b>callback</b> must be not null.  A directory is unregistered if there are no remaining
     *  callbacks.<p>
     *
     * @param dir  null to unregister the callback; valid [re]directory to register
     * @param callback  null to unregister; valid callback to set
     */
    public void registerWatcher(File dir, String callback)
    {
        // A null callback produces a null array, which tells register() to unregister dir and its
        // descendants.
        String[] callbacks = callback != null ? new String[] { callback } : null;

        try
        {
            getWatchServiceJob().register(dir, callbacks);
        }
        catch (IOException x)
        {
            ProjectWebcontentPlugin.log(x);
        }
    }

    /**
     * Gets this EditorPart's job to monitor changes to directories registered for watching.
     *
     * @return non-null job
     * @throws IOException  if the watch service cannot be created
     */
    private synchronized WatchServiceJob getWatchServiceJob() throws IOException
    {
        // Create the job on first demand
        if (watchServiceJob == null)
        {
            // Created and scheduled on first use. This method is synchronized on the editor, the
            // same monitor as the block in doDispose(), so creation and disposal cannot
            // interleave.
            watchServiceJob = new WatchServiceJob(FileSystems.getDefault().newWatchService());
            watchServiceJob.schedule();
        }

        return watchServiceJob;
    }

    /**
     * Gets the progress monitor for the editor.
     *
     * @return progress monitor; will not be null
     */
    private IProgressMonitor getProgressMonitor()
    {
        IProgressMonitor monitor = null;
        IStatusLineManager manager = getEditorSite().getActionBars().getStatusLineManager();

        if (manager != null)
        {
            monitor = manager.getProgressMonitor();
        }

        // Falls back to a no-op monitor, so callers never receive null.
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        return monitor;
    }

    private void api_requestSave()
    {
        /* Call 'pinmuxRequestSave' if the web app defines it; otherwise fall back to
         * 'pinmuxGetJSONToSave'. */

        final String [] apiName = new String[] {API_RequestSave};

        // Evaluates window.pinmuxRequestSave. An absent function comes back as null or the text
        // undefined, and in that case pinmuxGetJSONToSave is called instead.
        browser.asyncEvaluate(MessageFormat.format("window.{0}", apiName[0]),
            new IBaseBrowser.IEvaluateResult()
            {
                @Override
                public void run(Object result)
                {
                    if (result == null || "undefined".equals(result.toString()))
                    {
                        apiName[0] = API_GetJSONToSave;
                    }

                    traceOutgoingApiCall(apiName[0]);
                    browser.execute(MessageFormat.format("window.{0}()", apiName[0]));
                }
            });
    }

    private void api_restartFromEclipse()
    {
        traceOutgoingApiCall(API_RestartFromEclipse);
        browser.execute(MessageFormat.format("window.{0}()", API_RestartFromEclipse));
    }

    private void api_navigateToValidationMsg(String location)
    {
        traceOutgoingApiCall(API_NavigateToValidationMsg, location);
        browser.execute(MessageFormat.format("window.{0}(''{1}'')", API_NavigateToValidationMsg, escapeJs(location)));
    }

    private void api_navigateToScript(IFile scriptFile)
    {
        traceOutgoingApiCall(API_NavigateToScript, scriptFile.getLocation());
        // Records the script as the current context script before asking the web app to navigate
        // to it.
        contextScriptFile = scriptFile;
        browser.execute(MessageFormat.format("window.{0}(''{1}'')", API_NavigateToScript, escapeJs(scriptFile.getLocation())));
    }

    /**
     * Escapes a value for use inside a single-quoted JS string literal.
     *
     * @param value  value to escape; null becomes "null"
     * @return escaped text
     */
    private static String escapeJs(Object value)
    {
        // Backslashes must be escaped before quotes; otherwise the backslash added in front of
        // each quote would itself be doubled. For example a'b\c becomes a\'b\\c, and null becomes
        // the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Traces an outgoing API call on condition {@link ProjectWebcontentTracing#TRACE__SYSCONFIG_API_CALLS}.
     *
     * @param apiName  non-null API name
     * @param arguments  optional call's arguments supplied to API
     */
    private static void traceOutgoingApiCall(String apiName,
                                             Object ...arguments)
    {
        if (ProjectWebcontentTracing.TRACE__SYSCONFIG_API_CALLS)
        {
            String argumentList = "";

            if (arguments != null)
            {
                argumentList = Arrays.toString(arguments);
                // Strips the brackets produced by Arrays.toString: [a, b] becomes a, b, and an
                // empty argument list gives an empty string.
                argumentList = argumentList.substring(1, argumentList.length() - 1);
            }

            ProjectWebcontentTracing.trace("Making API call: {0}({1})", apiName, argumentList);
        }
    }
}

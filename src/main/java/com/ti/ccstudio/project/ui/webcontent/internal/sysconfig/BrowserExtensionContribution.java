/*
 * Bridges a SysConfig web page in an embedded browser to the Eclipse workspace. init registers
 * named JavaScript functions whose handlers convert the page's arguments, resolve relative paths
 * against the active build directory and pass them to the private api_ methods. Those methods read
 * and write files, query project and build settings, show SWT dialogs on the UI thread, migrate
 * projects to another target device, and start child processes whose results go back to the page
 * by calling window functions. ProcessInfo keeps running children in a static pid index so later
 * stdin writes can reach them. The last argument string built for each project is cached so
 * isRefreshNeeded can tell when build settings have changed since.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.sysconfig;

import com.ti.browser.ITIBrowser;
import com.ti.browser.ITIBrowserExtensionContributor;
import com.ti.browser.ITIBrowserFunction;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.build.SysConfigOutputNameProvider;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettingsWriter;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.dialogs.FolderSelectionDialog;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentTracing;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.common.core.FileUtil;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a set of functions that will be injected into the JavaScript context of the
 * SysConfig {@link ITIBrowser browser} component that is open on top of an editor. This way the
 * loaded JavaScript page can communicate back with Eclipse.
 *
 */
@SuppressWarnings("nls")
@NonNullByDefault
public class BrowserExtensionContribution implements ITIBrowserExtensionContributor {

    // ======== Constants - Incoming API Names ========

    private static final String API_OnSaveComplete = "eclipseOnSaveComplete"; //$NON-NLS-1$
    /**
     * Each API_ constant is the global function name under which init registers a handler with the
     * browser, so the page must call exactly these names; renaming one breaks every page script
     * that uses it.
     */
    private static final String API_SetEditorDirty = "eclipseSetEditorDirty"; //$NON-NLS-1$
    private static final String API_GetProjectLocation = "eclipseGetProjectLocation"; //$NON-NLS-1$
    private static final String API_GetDesignFileLocation = "eclipseGetDesignFileLocation"; //$NON-NLS-1$
    private static final String API_GetDesignFileContents = "eclipseGetDesignFileContents"; //$NON-NLS-1$
    private static final String API_GetFileContents = "eclipseGetFileContents"; //$NON-NLS-1$
    private static final String API_PutFileContents = "eclipsePutFileContents"; //$NON-NLS-1$
    private static final String API_FileExists = "eclipseFileExists"; //$NON-NLS-1$
    private static final String API_GetFileStats = "eclipseGetFileStats"; //$NON-NLS-1$
    private static final String API_GetDirContents = "eclipseGetDirContents"; //$NON-NLS-1$
    private static final String API_Mkdir = "eclipseMkdir"; //$NON-NLS-1$
    private static final String API_Rm = "eclipseRm"; //$NON-NLS-1$
    private static final String API_GetProductFilePaths = "eclipseGetProductFilePaths"; //$NON-NLS-1$
    private static final String API_GetCLIArgsString = "eclipseGetCLIArgsString"; //$NON-NLS-1$
    private static final String API_GetCurrentTargetDBDevice = "eclipseGetCurrentTargetDBDevice"; //$NON-NLS-1$
    private static final String API_GetTargetDBDeviceDisplayName = "eclipseGetTargetDBDeviceDisplayName"; //$NON-NLS-1$
    private static final String API_MigrateProject2 = "eclipseMigrateProject2"; //$NON-NLS-1$
    private static final String API_OpenBrowser = "eclipseOpenBrowser"; //$NON-NLS-1$
    private static final String API_OpenBrowseFileDialog = "eclipseOpenBrowseFileDialog"; //$NON-NLS-1$
    private static final String API_OpenBrowseFolderDialog = "eclipseOpenBrowseFolderDialog"; //$NON-NLS-1$
    private static final String API_TakeOwnershipOfFiles = "eclipseTakeOwnershipOfFiles"; //$NON-NLS-1$
    private static final String API_Spawn = "eclipseSpawn"; //$NON-NLS-1$
    private static final String API_Spawn2 = "eclipseSpawn2"; //$NON-NLS-1$
    private static final String API_SpawnSync = "eclipseSpawnSync"; //$NON-NLS-1$
    private static final String API_WriteToStdin = "eclipseWriteToStdin"; //$NON-NLS-1$
    private static final String API_WatchDirectory = "eclipseWatchDirectory"; //$NON-NLS-1$
    private static final String API_NavigateToScript = "eclipseNavigateToScript"; //$NON-NLS-1$

    // ======== Constants - Legacy API Names ========

    private static final String API_GetJSONToSaveComplete = "eclipseGetJSONToSaveComplete"; //$NON-NLS-1$
    /**
     * The older entry points are still registered in init next to their newer forms:
     * GetJSONToSaveComplete writes the design file itself, GetCLIArgs returns a JSON array of
     * flags rather than a plain argument string, and MigrateProject takes only a target id.
     */
    private static final String API_GetCLIArgs = "eclipseGetCLIArgs"; //$NON-NLS-1$
    private static final String API_MigrateProject = "eclipseMigrateProject"; //$NON-NLS-1$

    // ======== Attributes ========

    private final Map<IProject, String> projectToLastCLIArgsString = new HashMap<>();
    /**
     * One flag for all projects, set by whichever CLI-args API last ran with caching on;
     * isRefreshNeeded uses it to rebuild the baseline in the same format, JSON array or plain
     * string, so the two strings can be compared.
     */
    private boolean lastCLIArgsString_wasLegacyAPIUsed;

    /**
     * Wraps a started child process in one of two capture modes: redirect files that are read once
     * the process ends, or stream readers that collect text as it arrives and can forward each
     * chunk to a callback. waitFor must run before getExitCode, getOutput and getErrors are
     * complete, and dispose should follow to drop the pid entry and the temporary files.
     */
    static class ProcessInfo {

        /**
         * Static and concurrent because processes are registered on the calling thread, disposed
         * from background jobs, and looked up by later browser calls such as writeToStdin; keyed
         * by operating-system pid.
         */
        private static final Map<Long, ProcessInfo> processInfoIndex = new ConcurrentHashMap<>();

        private final Process process;
        private final File redirectFile_stdout;
        private final File redirectFile_stderr;
        /**
         * Package-visible buffers that the stream-reader callbacks append to while the process
         * runs and that waitFor appends the redirect-file contents to; getOutput and getErrors
         * return snapshots of them.
         */
        final StringBuilder output = new StringBuilder();
        final StringBuilder errors = new StringBuilder();

        /**
         * Left null in redirect-file mode, which is why waitFor tests them before joining.
         */
        private CTIProjectCoreUtils.StreamReader streamReader_stdout;
        private CTIProjectCoreUtils.StreamReader streamReader_stderr;
        /**
         * Stays 0 until waitFor has stored the real exit status, so reading it earlier does not
         * show that the process is still running.
         */
        private int exitCode;

        /**
         * Returns null when no live ProcessInfo has that pid, for example after dispose has run or
         * for the pid 0 that the stdin handler uses for unparseable input.
         */
        public static @Nullable ProcessInfo find(long pid) {
            return processInfoIndex.get(pid);
        }

        /**
         * Iterates over a copy of the values because each dispose call removes its own entry from
         * the index; the final clear empties the index even if a pid key was not removed that way.
         */
        public static void disposeAll() {
            for (ProcessInfo pi : new LinkedHashSet<>(processInfoIndex.values()))
                pi.dispose();

            processInfoIndex.clear();
        }

        /**
         * Streaming mode: the delegated constructor stores the process with no redirect files and
         * registers it, and then one reader thread per stream appends text to the buffers and
         * forwards it to the optional callback.
         */
        public ProcessInfo(Process process, IOutputCallback stdoutCallback, IOutputCallback stderrCallback) {
            // Chaining to the three-argument constructor leaves both redirect files null, so
            // dispose has nothing to delete and waitFor reads only the buffers.
            this(process, (File) null, null);

            streamReader_stdout = new CTIProjectCoreUtils.StreamReader(process.getInputStream(),
                new CTIProjectCoreUtils.StreamReader.ACallback() {
                @Override
                public void onText(String text) {
                    // The text is appended before the callback runs, so the full output is still
                    // in the buffer for the completion result even when the callback also streams
                    // it to the page.
                    output.append(text);
                    if (stdoutCallback != null)
                        stdoutCallback.onText(text);
                }
            });

            streamReader_stderr = new CTIProjectCoreUtils.StreamReader(process.getErrorStream(),
                new CTIProjectCoreUtils.StreamReader.ACallback() {
                @Override
                public void onText(String text) {
                    errors.append(text);
                    if (stderrCallback != null)
                        stderrCallback.onText(text);
                }
            });

            // Both readers start only once both exist; the child writes into its pipes from the
            // moment it starts, and reading both streams keeps either pipe from filling while the
            // other is read.
            streamReader_stdout.start();
            streamReader_stderr.start();
        }

        /**
         * Redirect mode: the child already writes to the given files, so nothing is read until
         * waitFor; the process is entered in the pid index at once, before any reader exists.
         */
        public ProcessInfo(Process process, @Nullable File redirectFile_stdout, @Nullable File redirectFile_stderr) {
            this.process = process;
            this.redirectFile_stdout = redirectFile_stdout;
            this.redirectFile_stderr = redirectFile_stderr;
            processInfoIndex.put(process.pid(), this);
        }

        /**
         * Deletes whichever redirect files exist and removes the pid entry; afterwards find
         * returns null, so stdin writes to this process are silently ignored.
         */
        public void dispose() {
            if (redirectFile_stdout != null)
                redirectFile_stdout.delete();
            if (redirectFile_stderr != null)
                redirectFile_stderr.delete();

            processInfoIndex.remove(process.pid());
        }

        /**
         * Blocks in the order exit, then readers, then files, and returns this so calls can be
         * chained, as in spawnSync.
         */
        public ProcessInfo waitFor() throws Exception {
            exitCode = process.waitFor();
            // Joining after process exit makes sure the reader threads have drained and appended
            // the last of the output before anything reads the buffers.
            if (streamReader_stdout != null)
                streamReader_stdout.join();
            if (streamReader_stderr != null)
                streamReader_stderr.join();

            // The redirect files are complete only after the process exits; new String without a
            // charset decodes them with the platform default encoding.
            if (redirectFile_stdout != null)
                output.append(new String(Files.readAllBytes(redirectFile_stdout.toPath())));
            if (redirectFile_stderr != null)
                errors.append(new String(Files.readAllBytes(redirectFile_stderr.toPath())));

            return this;
        }

        /**
         * Writes only while the child is alive, so text sent to a process that has finished is
         * dropped without an error.
         */
        public void writeToStdin(String text) throws IOException {
            if (process.isAlive()) {
                process.getOutputStream().write(text.getBytes("UTF-8")); //$NON-NLS-1$
                // The flush is needed because the process output stream may buffer, and the child
                // would otherwise not see the text until more arrives.
                process.getOutputStream().flush();
            }

        }

        public long getPid() {
            return process.pid();
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() throws IOException {
            return output.toString();
        }

        public String getErrors() throws IOException {
            return errors.toString();
        }

        /**
         * Receives each chunk of text that a stream reader delivers; in this class the
         * implementations call a window function in the page with the chunk as a string literal.
         */
        public interface IOutputCallback {
            void onText(String text);
        }
    }

    /**
     * Releases every tracked child process entry and its redirect files when the contribution is
     * disposed; the processes themselves are not stopped here.
     */
    @Override
    public void dispose() {
        ProcessInfo.disposeAll();
    }

    @Override
    public void init(ITIBrowser browser) {
        // The app id and editor are read from data attached to the browser; init returns before
        // adding any functions for a browser that another editor opened.
        String appId = (String) browser.getData(SysConfigEditor.DATA__APP_ID);

        // Ignore requests coming from browsers launched by other extensions.
        if (!SysConfigEditor.ID.equals(appId))
            return;

        // Set before any function is registered so page code can detect that it runs inside
        // Eclipse; eclipseIsInitialized, set at the end, marks that every function below is
        // available.
        browser.execute("window.eclipseIsEclipse = true"); //$NON-NLS-1$

        SysConfigEditor editor = (SysConfigEditor) browser.getData(SysConfigEditor.DATA__WEB_APP_EDITOR);

        // Publishes window.eclipseEnv before the API functions are registered, so the page has the
        // build environment as soon as it sees the API.
        initEnvironment(editor, browser);

        // Each handler closes over the same editor and browser, traces the call, casts the raw
        // arguments from the page and passes them to the matching api_ method, whose return value
        // goes back to the caller.
        browser.addFunction(API_OnSaveComplete, 0, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_OnSaveComplete, arguments);
                return api_onSaveComplete(editor);
            }
        });

        // Unlike OnSaveComplete, which expects the page to have written the file already, this
        // variant receives the full design-file text and writes it itself.
        browser.addFunction(API_GetJSONToSaveComplete, 1, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetJSONToSaveComplete, arguments);
                String sysConfigFileContent = (String) arguments[0];
                return api_getJSONToSaveComplete(sysConfigFileContent, editor);
            }
        });

        browser.addFunction(API_SetEditorDirty, 1, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_SetEditorDirty, arguments);
                // Defaults to true so a call without an argument marks the editor dirty; a Boolean
                // is used as is, a String such as "false" goes through parseBoolean, and any other
                // type keeps the default.
                boolean dirtyValue = true;
                if (arguments.length >= 1) {

                    // Handle types gracefully.
                    if (arguments[0] instanceof Boolean)
                        dirtyValue = (Boolean) arguments[0];
                    else if (arguments[0] instanceof String)
                        dirtyValue = Boolean.parseBoolean((String) arguments[0]);
                }

                return api_setEditorDirty(dirtyValue, editor);
            }
        });

        // The location, design-file and design-file-content functions take no arguments and work
        // from the editor's own input file.
        browser.addFunction(API_GetProjectLocation, 0, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetProjectLocation, arguments);
                return api_getProjectLocation(editor);
            }
        });

        browser.addFunction(API_GetDesignFileLocation, 0, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetDesignFileLocation, arguments);
                return api_getDesignFileLocation(editor);
            }
        });

        browser.addFunction(API_GetDesignFileContents, 0, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetDesignFileContents, arguments);
                return api_getDesignFileContents(editor);
            }
        });

        // The path string goes through asPath first, so a relative path such as "gen/a.c" is read
        // from the active build directory and not from the process working directory.
        browser.addFunction(API_GetFileContents, 1, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetFileContents, arguments);
                IPath filePath = asPath((String) arguments[0], editor);
                return api_getFileContents(filePath, editor);
            }
        });

        // The first argument names the file and the second is the full new content; the file is
        // overwritten, not appended to.
        browser.addFunction(API_PutFileContents, 2, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_PutFileContents, arguments);
                IPath filePath = asPath((String) arguments[0], editor);
                String fileContent = (String) arguments[1];
                return api_putFileContents(filePath, fileContent, editor);
            }
        });

        // Returns null, not false, when the existence check throws, so the page can tell a failed
        // check from a missing file.
        browser.addFunction(API_FileExists, 1, new ITIBrowserFunction() {
            @Override
            public Boolean execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_FileExists, arguments);
                IPath filePath = asPath((String) arguments[0], editor);
                return api_fileExists(filePath, editor);
            }
        });

        // The result is a JSON object in string form, or null when the path does not exist.
        browser.addFunction(API_GetFileStats, 1, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetFileStats, arguments);
                IPath filePath = asPath((String) arguments[0], editor);
                return api_getFileStats(filePath, editor);
            }
        });

        // The result is a JSON array of stats objects, one per direct child, in the order
        // listFiles returns them.
        browser.addFunction(API_GetDirContents, 1, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetDirContents, arguments);
                IPath dirPath = asPath((String) arguments[0], editor);
                return api_getDirContents(dirPath, editor);
            }
        });

        // Creates any missing parent folders too; the returned Boolean is false when the folder
        // already existed.
        browser.addFunction(API_Mkdir, 1, new ITIBrowserFunction() {
            @Override
            public Boolean execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_Mkdir, arguments);
                IPath dirPath = asPath((String) arguments[0], editor);
                return api_mkdir(dirPath, editor);
            }
        });

        // Deletes only when something exists at the resolved path; the call has no useful return
        // value.
        browser.addFunction(API_Rm, 1, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_Rm, arguments);
                IPath filePath = asPath((String) arguments[0], editor);
                return api_rm(filePath, editor);
            }
        });

        // Returns a JSON array string of the manifest files set in the SysConfig build tool, or
        // null when the project has no such tool or option.
        browser.addFunction(API_GetProductFilePaths, 0, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetProductFilePaths, arguments);
                return api_getProductFilePaths(editor);
            }
        });

        // Passing true caches the returned string as the refresh baseline; isRefreshNeeded calls
        // the same method with false.
        browser.addFunction(API_GetCLIArgsString, 0, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetCLIArgsString, arguments);
                return api_getCLIArgsString(editor, browser, true);
            }
        });

        // The legacy variant returns the flags as a JSON array string and also marks the legacy
        // format for later refresh checks.
        browser.addFunction(API_GetCLIArgs, 0, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetCLIArgs, arguments);
                return api_getCLIArgsString_legacy(editor, true);
            }
        });

        browser.addFunction(API_GetCurrentTargetDBDevice, 0, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetCurrentTargetDBDevice, arguments);
                return api_getCurrentTargetDBDevice(editor);
            }
        });

        // Looks a target up by id anywhere, not only the project's current target, and returns
        // null for an unknown id.
        browser.addFunction(API_GetTargetDBDeviceDisplayName, 1, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_GetTargetDBDeviceDisplayName, arguments);
                String targetId = (String) arguments[0];
                return api_getTargetDBDeviceDisplayName(targetId, editor);
            }
        });

        browser.addFunction(API_MigrateProject2, 2, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_MigrateProject2, arguments);
                // The first argument is cast straight to Properties; the optional second is the
                // per-script data list, which api_migrateProject2 accepts as null.
                Properties targetData = (Properties) arguments[0];
                List<Properties> scriptDataList = null;

                if (arguments.length > 1)
                    scriptDataList = (List<Properties>) arguments[1];

                return api_migrateProject2(targetData, scriptDataList, editor);
            }
        });

        // Takes only a target id and migrates just the editor's own project, with no per-script
        // core or context data.
        browser.addFunction(API_MigrateProject, 1, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_MigrateProject, arguments);
                String targetId = (String) arguments[0];
                return api_migrateProject(targetId, editor);
            }
        });

        // Opens the URL in the workbench's external browser; a malformed URL or a failure is
        // logged and nothing is reported to the page.
        browser.addFunction(API_OpenBrowser, 1, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_OpenBrowser, arguments);
                String url = (String) arguments[0];
                return api_openBrowser(url, editor);
            }
        });

        browser.addFunction(API_OpenBrowseFileDialog, 3, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_OpenBrowseFileDialog, arguments);

                // Every argument is optional: a null or empty title, path or mask is left null
                // here, and api_openBrowseFileDialog then applies its defaults.
                @Nullable
                String title = null;
                if (arguments.length >= 1) {
                    @Nullable
                    String arg_title = (String) arguments[0];

                    if (arg_title != null && !arg_title.isEmpty()) {
                        title = arg_title;
                    }
                }

                @Nullable
                IPath filterPath = null;
                if (arguments.length >= 2) {
                    @Nullable
                    IPath arg_filterPath = asPath((String) arguments[1], editor);

                    if (arg_filterPath != null && !arg_filterPath.isEmpty()) {
                        filterPath = arg_filterPath;
                    }
                }

                @Nullable
                Set<String> filterMask = null;
                if (arguments.length >= 3) {
                    @Nullable
                    String arg_filterMask = (String) arguments[2];

                    if (arg_filterMask != null && !arg_filterMask.isEmpty()) {
                        filterMask = new LinkedHashSet<>();

                        // Turns a comma-separated mask into an ordered set without blanks; for
                        // example " *.c , , *.h" gives "*.c" and "*.h", and the dialog later adds
                        // "*.*" as the last filter.
                        for (String token : arg_filterMask.split(",")) { //$NON-NLS-1$
                            if (token == null)
                                continue;

                            token = token.trim();
                            if (token.isEmpty())
                                continue;

                            filterMask.add(token);
                        }
                    }
                }

                return api_openBrowseFileDialog(title, filterPath, filterMask, editor);
            }
        });

        // Same title and path rules as the file dialog, but with no extension filter.
        browser.addFunction(API_OpenBrowseFolderDialog, 2, new ITIBrowserFunction() {
            @Override
            public String execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_OpenBrowseFolderDialog, arguments);

                @Nullable
                String title = null;
                if (arguments.length >= 1) {
                    @Nullable
                    String arg_title = (String) arguments[0];

                    if (arg_title != null && !arg_title.isEmpty()) {
                        title = arg_title;
                    }
                }

                @Nullable
                IPath filterPath = null;
                if (arguments.length >= 2) {
                    @Nullable
                    IPath arg_filterPath = asPath((String) arguments[1], editor);

                    if (arg_filterPath != null && !arg_filterPath.isEmpty()) {
                        filterPath = arg_filterPath;
                    }
                }

                return api_openBrowseFolderDialog(title, filterPath, editor);
            }
        });

        browser.addFunction(API_TakeOwnershipOfFiles, 2, new ITIBrowserFunction() {
            @Override
            public Boolean execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_TakeOwnershipOfFiles, arguments);

                // Arguments may arrive flat as path, content, path, content, or as one array
                // holding those values, and both forms are treated the same.
                Object[] argumentArray = arguments;

                // Allow to pass the parameters directly or indirectly (via spread operator '...').
                if (arguments.length == 1 && arguments[0] instanceof Object[])
                    argumentArray = (Object[]) arguments[0];

                // A LinkedHashMap keeps the page's order, so files are checked and copied in the
                // order they were given; a repeated path keeps only its last content.
                Map<IPath, String> filePathsToContent = new LinkedHashMap<>();
                // Stepping by two pairs each path with the content after it; for [a, x, b, y] the
                // map gets a to x and b to y, and with an odd count such as [a, x, b] the unpaired
                // last element is dropped.
                for (int i = 0; i < argumentArray.length - 1; i += 2)
                    filePathsToContent.put(Path.fromOSString((String) argumentArray[i]),
                        (String) argumentArray[i + 1]);

                // Unlike the other path handlers, these paths are not passed through asPath;
                // api_takeOwnershipOfFiles resolves them against the SysConfig output folder
                // instead.
                return api_takeOwnershipOfFiles(filePathsToContent, editor);
            }
        });

        // ======== Child Process Spawning API ========

        browser.addFunction(API_Spawn, 2, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_Spawn, arguments);
                // The command is one string that spawnCommand later splits into tokens; the
                // optional second argument names a window function to call once the process ends.
                String command = (String) arguments[0];
                @Nullable
                String callback = null;

                if (arguments.length >= 2)
                    callback = (String) arguments[1];

                return api_spawn(command, callback, editor, browser);
            }
        });

        browser.addFunction(API_Spawn2, 4, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_Spawn2, arguments);
                // Up to three window-function names follow the command, for completion, stdout
                // chunks and stderr chunks; any of them may be left out.
                String command = (String) arguments[0];
                @Nullable
                String onComplete = null;
                @Nullable
                String onStdout = null;
                @Nullable
                String onStderr = null;

                if (arguments.length >= 2)
                    onComplete = (String) arguments[1];
                if (arguments.length >= 3)
                    onStdout = (String) arguments[2];
                if (arguments.length >= 4)
                    onStderr = (String) arguments[3];

                return api_spawn2(command, onComplete, onStdout, onStderr, editor, browser);
            }
        });

        // Blocks the calling thread until the child exits and returns its result JSON directly
        // instead of through a callback.
        browser.addFunction(API_SpawnSync, 1, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_SpawnSync, arguments);
                String command = (String) arguments[0];
                return api_spawnSync(command, editor);
            }
        });

        browser.addFunction(API_WriteToStdin, 2, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_WriteToStdin, arguments);

                // Page numbers can arrive as Long, Double or String, so each form is converted;
                // for example 4312.0 becomes 4312, and any other type leaves pid at 0, which
                // normally matches no tracked process.
                long pid = 0;
                if (arguments[0] instanceof Long)
                    pid = (Long) arguments[0];
                else if (arguments[0] instanceof Double)
                    pid = ((Double) arguments[0]).longValue();
                else if (arguments[0] instanceof String)
                    pid = Long.parseLong((String) arguments[0]);

                @Nullable
                String text = null;
                if (arguments.length >= 2)
                    text = (String) arguments[1];

                return api_writeToStdin(pid, text, editor);
            }
        });

        // Hands the resolved folder and the callback name to the editor, which owns the watching.
        browser.addFunction(API_WatchDirectory, 2, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_WatchDirectory, arguments);
                IPath dirPath = asPath((String) arguments[0], editor);
                String callback = (String) arguments[1];
                return api_watchDirectory(dirPath, callback, editor);
            }
        });

        // Records the script as the editor's context file, which changes which file and
        // configuration the next CLI-args request uses.
        browser.addFunction(API_NavigateToScript, 1, new ITIBrowserFunction() {
            @Override
            public Object execute(Object @Nullable [] arguments) {
                traceIncomingApiCall(API_NavigateToScript, arguments);
                IPath filePath = asPath((String) arguments[0], editor);
                return api_navigateToScript(filePath, editor);
            }
        });

        // Indicate that the API setup is complete.
        browser.execute("window.eclipseIsInitialized = true"); //$NON-NLS-1$
    }

    /**
     * Runs after the page has saved the design file: a deep refresh makes the workspace see the
     * changed files, then the editor is told the save is done. Failures are only logged and the
     * page gets null either way.
     */
    private Object api_onSaveComplete(SysConfigEditor editor) {
        try {
            getProject(editor).refreshLocal(IResource.DEPTH_INFINITE, null);
            editor.onSaveComplete();
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
        }

        return null;
    }

    private Object api_getJSONToSaveComplete(String sysConfigFileContent,
            SysConfigEditor editor) {
        try {
            BufferedOutputStream out = null;

            try {
                // Opening with append false truncates the design file, so the page's text replaces
                // it completely, encoded as UTF-8.
                out = new BufferedOutputStream(new FileOutputStream(getSysConfigFilePath(editor).toFile(), false));
                out.write(sysConfigFileContent.getBytes("UTF-8")); //$NON-NLS-1$
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore.
                    }
                }
            }

            // The refresh comes after the stream is closed so the workspace picks up the final
            // file contents.
            getProject(editor).refreshLocal(IResource.DEPTH_INFINITE, null);
            editor.onSaveComplete();
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
        }

        return null;
    }

    /**
     * Editor state must change on the SWT display thread; syncExec waits, so the page's call
     * returns only after the dirty flag is applied.
     */
    private Object api_setEditorDirty(boolean value, final SysConfigEditor editor) {
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                editor.setDirty(value);
            }
        });

        return null;
    }

    /**
     * Returns the project's file-system location in the platform's own separator form.
     */
    private String api_getProjectLocation(SysConfigEditor editor) {
        return getProject(editor).getLocation().toOSString();
    }

    private String api_getDesignFileLocation(SysConfigEditor editor) {
        return getSysConfigFilePath(editor).toOSString();
    }

    /**
     * Reads the whole design file as UTF-8; on any read failure it logs and returns null instead
     * of throwing into the page.
     */
    private @Nullable String api_getDesignFileContents(SysConfigEditor editor) {
        try {
            return new String(Files.readAllBytes(getSysConfigFilePath(editor).toFile().toPath()), "UTF-8"); //$NON-NLS-1$
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * The same UTF-8 read as for the design file, for any path the handler has resolved.
     */
    private @Nullable String api_getFileContents(IPath filePath, SysConfigEditor editor) {
        try {
            return new String(Files.readAllBytes(filePath.toFile().toPath()), "UTF-8"); //$NON-NLS-1$
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * Overwrites the file with the UTF-8 text, closes the stream even if the write fails, then
     * refreshes the project so the workspace sees the change; a close failure is ignored.
     */
    private Object api_putFileContents(IPath filePath, String fileContent, SysConfigEditor editor) {
        try {
            BufferedOutputStream out = null;

            try {
                out = new BufferedOutputStream(new FileOutputStream(filePath.toFile(), false));
                out.write(fileContent.getBytes("UTF-8")); //$NON-NLS-1$
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore.
                    }
                }
            }

            getProject(editor).refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
        }

        return null;
    }

    private @Nullable Boolean api_fileExists(IPath filePath, SysConfigEditor editor) {
        try {
            return filePath.toFile().exists();
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * Stats are built only for a path that exists, so the page gets null instead of an object with
     * every flag false.
     */
    private @Nullable String api_getFileStats(IPath filePath, SysConfigEditor editor) {
        try {
            File file = filePath.toFile();
            if (!file.exists())
                return null;

            return getFileStats(file).toString();
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * Returns null both when the path is not a folder and when listing throws; an empty folder
     * gives an empty array.
     */
    private @Nullable String api_getDirContents(IPath dirPath, SysConfigEditor editor) {
        try {
            File dir = dirPath.toFile();
            if (!dir.isDirectory())
                return null;

            JSONArray jsChildren = new JSONArray();
            for (File child : dir.listFiles())
                jsChildren.put(getFileStats(child));

            return jsChildren.toString();
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * mkdirs creates the whole chain; the refresh runs even when nothing was created, and the
     * Boolean is mkdirs' own result.
     */
    private @Nullable Boolean api_mkdir(IPath dirPath, SysConfigEditor editor) {
        try {
            boolean result = dirPath.toFile().mkdirs();
            getProject(editor).refreshLocal(IResource.DEPTH_INFINITE, null);
            return result;
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * FileUtil.delete is used for any existing path and may be given a folder; the refresh follows
     * only when something was there to delete.
     */
    private Object api_rm(IPath filePath, SysConfigEditor editor) {
        try {
            File file = filePath.toFile();
            if (file.exists()) {
                FileUtil.delete(file);
                getProject(editor).refreshLocal(IResource.DEPTH_INFINITE, null);
            }
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
        }

        return null;
    }

    /**
     * Updates the project core model for the active configuration before reading the manifests
     * option, so the option value reflects the current settings.
     */
    private @Nullable String api_getProductFilePaths(SysConfigEditor editor) {
        try {
            IProject project = getProject(editor);

            IConfiguration configuration = getBuildConfiguration(editor);
            if (configuration == null)
                return null;
            ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project, configuration);

            ITool sysConfigTool = CTIProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
            if (sysConfigTool == null)
                return null;

            IOption manifestsOption = ProjectCoreUtils.getSysConfigManifestsOption(sysConfigTool);
            if (manifestsOption == null)
                return null;

            // Build macros in the option values are expanded before the paths are used, giving
            // concrete file-system paths.
            @SuppressWarnings("unchecked")
            List<String> value = CTIProjectCoreUtils.expandMacros((List<String>) manifestsOption.getValue(),
                manifestsOption, sysConfigTool);

            // Each entry is canonicalized, which removes "." and ".." segments, and rewritten
            // through Path so separators become forward slashes; for example a/b/../m.json becomes
            // a/m.json under its absolute root.
            for (int i = 0; i < value.size(); ++i)
                value.set(i, Path.fromOSString(new File(value.get(i)).getCanonicalPath()).toString());

            // Quotes are removed from each entry last, and the list is returned as a JSON array
            // string.
            return new JSONArray(CTIProjectCoreUtils.unquote(value)).toString();
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * Builds the SysConfig command line for the design file, or for the script the user navigated
     * to, with the browser's theme added, then cuts off the executable so only the parameters
     * remain. With cacheResult set, the old baseline is removed first, so a failure leaves no
     * baseline and isRefreshNeeded then reports false.
     */
    private @Nullable String api_getCLIArgsString(SysConfigEditor editor, ITIBrowser browser, boolean cacheResult) {
        IProject project = getProject(editor);
        if (cacheResult) {
            projectToLastCLIArgsString.remove(project);
            lastCLIArgsString_wasLegacyAPIUsed = false;
        }

        try {
            IConfiguration configuration = getBuildConfiguration(editor);
            if (configuration == null)
                return null;
            ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project, configuration);

            IFile sysConfigFile = getSysConfigFile(editor);

            // Check if the user navigated to a script at design time.
            if (editor.contextScriptFile != null) {
                sysConfigFile = editor.contextScriptFile;
                configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(sysConfigFile.getProject());

                // Select and reveal the script in the navigator tree.
                editor.selectAndRevealInNavigator(sysConfigFile, true);
            }

            // The theme name is read from browser data and passed as an extra "--theme" pair to
            // the command-line builder.
            String cliArgsString = ProjectCoreUtils.getSysConfigToolCommandLine(sysConfigFile, new String[] { "--theme", //$NON-NLS-1$
                (String) browser.getData(SysConfigEditor.DATA__THEME) }, configuration, true);

            // cliArgsString will probably begin with the sysconfig.exe command, which could be
            // wrapped in quotes. Remove the command and leave only the parameters.
            if (cliArgsString.startsWith("\"")) { //$NON-NLS-1$
                // A quoted executable is cut at its closing quote; for "C:/ti/sysconfig.exe"
                // --theme dark the result is --theme dark.
                cliArgsString = cliArgsString.substring(cliArgsString.indexOf('"', 1) + 1).trim();
            } else if (!cliArgsString.startsWith("-")) { //$NON-NLS-1$
                // An unquoted first token is cut at the first space, so sysconfig --theme dark
                // becomes --theme dark; a string that already starts with "-" is left as it is.
                cliArgsString = cliArgsString.substring(cliArgsString.indexOf(' ') + 1).trim();
            }

            if (cacheResult)
                projectToLastCLIArgsString.put(project, cliArgsString);

            return cliArgsString;
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * Collects the SysConfig tool's command flags for the design file, splits each into arguments,
     * and returns them as a JSON array string. It caches the same way as api_getCLIArgsString, but
     * marks the baseline as legacy.
     */
    private @Nullable String api_getCLIArgsString_legacy(SysConfigEditor editor, boolean cacheResult) {
        IProject project = getProject(editor);
        if (cacheResult) {
            projectToLastCLIArgsString.remove(project);
            lastCLIArgsString_wasLegacyAPIUsed = true;
        }

        try {
            IConfiguration configuration = getBuildConfiguration(editor);
            if (configuration == null)
                return null;
            ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project, configuration);

            ITool sysConfigTool = CTIProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
            if (sysConfigTool == null)
                return null;

            // In case of a file-specific build tool, look it up accordingly.
            IResourceInfo resourceInfo = configuration.getResourceInfo(getSysConfigFile(editor).getProjectRelativePath(),
                false);
            // When the design file has its own resource settings, the file-level tool whose
            // superclass is the configuration's SysConfig tool is used, so per-file option
            // overrides are included.
            if (resourceInfo instanceof IFileInfo) {
                IFileInfo fileInfo = (IFileInfo) resourceInfo;
                for (ITool tool : fileInfo.getTools())
                    if (tool.getSuperClass() == sysConfigTool) {
                        sysConfigTool = tool;
                        break;
                    }
            }

            List<String> flags = new LinkedList<>();

            // Blank and null flags are skipped; each remaining flag may hold several arguments,
            // which preParseLine splits before they are added in order.
            for (String flag : sysConfigTool.getToolCommandFlags(null, null)) {
                if (flag == null)
                    continue;

                flag = flag.trim();
                if (flag.isEmpty())
                    continue;

                flags.addAll(ToolArgumentParser.preParseLine(flag, true));
            }

            String cliArgsString = new JSONArray(CTIProjectCoreUtils
                .unquote(flags)).toString();

            if (cacheResult)
                projectToLastCLIArgsString.put(project, cliArgsString);

            return cliArgsString;
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * Returns the current target's setup file name without folder or extension, for example
     * devices/ABC.xml gives ABC, or null when the target is missing or not real.
     */
    private @Nullable String api_getCurrentTargetDBDevice(SysConfigEditor editor) {
        IProject project = getProject(editor);
        @Nullable
        Target target = ProjectCoreUtils.getTarget(project);
        if (target == null || !target.isReal())
            return null;

        return Path.fromOSString(target.getSetupItem().fileName).removeFileExtension().lastSegment();
    }

    private @Nullable String api_getTargetDBDeviceDisplayName(String targetId, SysConfigEditor editor) {
        @Nullable
        Target target = Target.findInstance(targetId);
        if (target != null)
            return target.getName();

        return null;
    }

    /**
     * Runs the whole migration on the display thread so it can show the progress and error
     * dialogs; the page's call returns only after the dialog closes.
     */
    private Object api_migrateProject(final String targetId, SysConfigEditor editor) {
        // Capture for the anonymous class.
        final IProject project = getProject(editor);

        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                Target target = Target.findInstance(targetId);
                if (target == null) {
                    ErrorDialog.openError(CommonUIUtil.getActiveShell(), CommonProjectUIMessages.summaryDialog_title,
                        CommonProjectUIMessages.summaryDialog_msg_projectModification,
                        ProjectWebcontentPlugin.createStatus(IStatus.ERROR, 0,
                            NLS.bind(ProjectWebcontentMessages.browserExtensionContribution_msg_unknownTarget,
                                targetId),
                            null),
                        IStatus.ERROR);
                    return;
                }

                // Collects per-project errors from inside the forked runnable so they can be shown
                // together once it finishes.
                final MultiStatus status = new MultiStatus(ProjectWebcontentPlugin.PLUGIN_ID, 0,
                    CommonProjectUIMessages.summaryDialog_title);

                try {
                    // fork true runs the work off the UI thread while the dialog stays responsive;
                    // cancelable false gives the user no cancel button.
                    new ProgressMonitorDialog(CommonUIUtil.getActiveShell()).run(true, false,
                        new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            SubMonitor progress = SubMonitor.convert(monitor,
                                ProjectWebcontentMessages.browserExtensionContribution_task_migratingProjects, 10);
                            progress.subTask(project.getName());

                            try {
                                ISA isa = ProjectCoreUtils.getISA(project);
                                ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(project);

                                // The device is picked by the project's ISA or ISA family; with no
                                // match, an error is recorded and the project is left unchanged.
                                RealDevice device = target.findDeviceByISAOrFamily(isa, isaFamily);
                                if (device == null) {
                                    status.add(ProjectWebcontentPlugin.createStatus(IStatus.ERROR, 0,
                                        NLS.bind(
                                            ProjectWebcontentMessages.browserExtensionContribution_msg_noCompatibleCore,
                                            target.getName()),
                                        null));
                                    return;
                                }

                                ProjectModifier.CCSProjectModificationCommand cmd = new ProjectModifier.CCSProjectModificationCommand(
                                    project);
                                cmd.device = device;

                                CommonServiceCallback callback = new CommonServiceCallback();
                                // The modification gets all 10 progress units; its errors are
                                // merged into the summary status, not thrown.
                                ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback, progress.split(10));
                                if (callback.hasErrors())
                                    status.merge(callback.getMultiStatus());
                            } catch (Exception x) {
                                // Wrapping in InvocationTargetException is how an
                                // IRunnableWithProgress reports failure; the dialog rethrows it
                                // and the outer catch only logs it.
                                throw new InvocationTargetException(x);
                            } finally {
                                progress.done();
                            }
                        }
                    });
                } catch (Exception x) {
                    ProjectWebcontentPlugin.log(x);
                }

                // The dialog opens only when the combined severity is ERROR, so warnings or info
                // from the callback are not shown.
                if (status.getSeverity() == IStatus.ERROR) {
                    ErrorDialog.openError(CommonUIUtil.getActiveShell(), CommonProjectUIMessages.summaryDialog_title,
                        CommonProjectUIMessages.summaryDialog_msg_projectModification, status);
                }
            }
        });

        return null;
    }

    /**
     * Migrates the editor's project and every project it collaborates with to the target named in
     * targetData, using the per-script core and context entries when a project's script is listed,
     * then migrates the system file if a system project is among them. The board, device, package
     * and part values may each be absent (null).
     */
    private Object api_migrateProject2(Properties targetData, List<Properties> scriptDataList, SysConfigEditor editor) {
        final String targetId = targetData.getProperty("targetDBDeviceName");
        final String sysConfigBoard = targetData.getProperty("board");
        final String sysConfigDevice = targetData.getProperty("device");
        final String sysConfigPackage = targetData.getProperty("package");
        final String sysConfigPart = targetData.getProperty("part");
        final IProject project = getProject(editor);

        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                Target target = Target.findInstance(targetId);
                if (target == null) {
                    ErrorDialog.openError(CommonUIUtil.getActiveShell(), CommonProjectUIMessages.summaryDialog_title,
                        CommonProjectUIMessages.summaryDialog_msg_projectModification,
                        ProjectWebcontentPlugin.createStatus(IStatus.ERROR, 0,
                            NLS.bind(ProjectWebcontentMessages.browserExtensionContribution_msg_unknownTarget,
                                targetId),
                            null),
                        IStatus.ERROR);
                    return;
                }

                final MultiStatus status = new MultiStatus(ProjectWebcontentPlugin.PLUGIN_ID, 0,
                    CommonProjectUIMessages.summaryDialog_title);

                try {
                    new ProgressMonitorDialog(CommonUIUtil.getActiveShell()).run(true, false,
                        new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {

                            Set<IProject> collaboratingProjects = ProjectCoreUtils
                                .findAllCollaboratingProjects(project);
                            // Each collaborating project gets 2 units, one for modifying it and
                            // one for saving build info, and the system file gets 1; for 3
                            // projects that is 7.
                            SubMonitor progress = SubMonitor.convert(monitor,
                                ProjectWebcontentMessages.browserExtensionContribution_task_migratingProjects,
                                2 * collaboratingProjects.size() + 1);

                            IProject systemProject = null;
                            Map<IConfiguration, SystemSetupReader.Cpu> configurationsToCores = new LinkedHashMap<>();

                            for (IProject collaboratingProject : collaboratingProjects) {
                                progress.subTask(collaboratingProject.getName());
                                // setWorkRemaining(2) fixes the child's scale, so the two splits
                                // below each use half of this project's share.
                                SubMonitor progress_perProject = progress.split(2).setWorkRemaining(2);

                                try {
                                    String errorPrefix = NLS.bind(
                                        ProjectWebcontentMessages.browserExtensionContribution_msg_projectMigrationFailed,
                                        collaboratingProject.getName()) + ": ";
                                    // An inaccessible project is reported and skipped, and the
                                    // loop goes on with the others.
                                    if (!collaboratingProject.isAccessible()) {
                                        status.add(ProjectWebcontentPlugin.createStatus(IStatus.ERROR, 0,
                                            errorPrefix
                                                + ProjectWebcontentMessages.browserExtensionContribution_msg_projectNotAccessible,
                                            null));
                                        continue;
                                    }

                                    // If several projects are system projects, the last one
                                    // visited is used for the system-file step.
                                    if (ProjectCoreUtils.isSystemProject(collaboratingProject))
                                        systemProject = collaboratingProject;

                                    IFile scriptFile = null;
                                    String sysConfigContext = null;
                                    String coreId = null;

                                    // Find the current project's sysconfig file.
                                    if (scriptDataList != null)
                                        for (Properties scriptData : scriptDataList) {
                                            IPath scriptFilePath = Path.fromOSString(scriptData.getProperty("script"));
                                            scriptFile = CTIProjectCoreUtils.findFileInProject(scriptFilePath.toFile(),
                                                collaboratingProject);
                                            if (scriptFile != null) {
                                                sysConfigContext = scriptData.getProperty("context");
                                                coreId = scriptData.getProperty("core");
                                                break;
                                            }
                                        }

                                    RealDevice device;
                                    // A script-supplied core id decides the device directly;
                                    // otherwise the same ISA or family match as in the
                                    // single-project migration is used.
                                    if (coreId != null) {
                                        device = target.findDeviceByCoreId(coreId);
                                        if (device == null) {
                                            status.add(ProjectWebcontentPlugin.createStatus(IStatus.ERROR, 0,
                                                errorPrefix + NLS.bind(
                                                    ProjectWebcontentMessages.browserExtensionContribution_msg_unknownCore,
                                                    target.getName(), coreId),
                                                null));
                                            continue;
                                        }
                                    } else {
                                        ISA isa = ProjectCoreUtils.getISA(collaboratingProject);
                                        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(collaboratingProject);

                                        device = target.findDeviceByISAOrFamily(isa, isaFamily);
                                        if (device == null) {
                                            status.add(ProjectWebcontentPlugin.createStatus(IStatus.ERROR, 0,
                                                errorPrefix + NLS.bind(
                                                    ProjectWebcontentMessages.browserExtensionContribution_msg_noCompatibleCore,
                                                    target.getName()),
                                                null));
                                            continue;
                                        }
                                    }

                                    SystemSetupReader.Cpu newDeviceCore = null;

                                    // A core is looked up only on a real device, so for others
                                    // deviceCore stays null in the command and no entry is added
                                    // to configurationsToCores.
                                    if (device.isReal())
                                        newDeviceCore = device.findCoreById(coreId);

                                    ProjectModifier.CCSProjectModificationCommand cmd = new ProjectModifier.CCSProjectModificationCommand(
                                        collaboratingProject);
                                    cmd.device = device;

                                    cmd.deviceCore = newDeviceCore;

                                    CommonServiceCallback callback = new CommonServiceCallback();
                                    ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback, progress_perProject.split(1));

                                    // On failure a prefix entry naming the project is added ahead
                                    // of the merged details, and the SysConfig options of that
                                    // project are left untouched.
                                    if (callback.hasErrors()) {
                                        status.add(ProjectWebcontentPlugin.createStatus(IStatus.ERROR, 0, errorPrefix,
                                            null));
                                        status.merge(callback.getMultiStatus());
                                        continue;
                                    }

                                    boolean changesMade = false;

                                    // Configurations without a tool derived from the base
                                    // SysConfig tool are skipped; only the first matching tool is
                                    // changed.
                                    for (IConfiguration configuration : CTIProjectCoreUtils
                                        .getManagedProject(collaboratingProject).getConfigurations()) {

                                        ITool[] sysConfigTool = CTIProjectCoreUtils.getToolsByBaseId(
                                            configuration.getToolChain(),
                                            "com.ti.ccstudio.buildDefinitions.baseSysConfigTool"); //$NON-NLS-1$

                                        if (sysConfigTool.length == 0)
                                            continue;

                                        if (sysConfigBoard != null || sysConfigDevice != null ||
                                                sysConfigPackage != null || sysConfigPart != null) {

                                            if (sysConfigBoard != null) {
                                                IOption optBoard = CTIProjectCoreUtils.getOptionByTag(sysConfigTool[0],
                                                    "BOARD"); //$NON-NLS-1$
                                                // Each option is overwritten only if it already has
                                                // a value, so a configuration that never set BOARD,
                                                // DEVICE, PACKAGE or PART does not gain one.
                                                if (!optBoard.getStringValue().isEmpty()) {
                                                    CTIProjectCoreUtils.setBuildOption(sysConfigTool[0], optBoard,
                                                        sysConfigBoard);
                                                    changesMade = true;
                                                }
                                            }

                                            if (sysConfigDevice != null) {
                                                IOption optDevice = CTIProjectCoreUtils.getOptionByTag(sysConfigTool[0],
                                                    "DEVICE"); //$NON-NLS-1$
                                                if (!optDevice.getStringValue().isEmpty()) {
                                                    CTIProjectCoreUtils.setBuildOption(sysConfigTool[0], optDevice,
                                                        sysConfigDevice);
                                                    changesMade = true;
                                                }
                                            }

                                            if (sysConfigPackage != null) {
                                                IOption optPackage = CTIProjectCoreUtils.getOptionByTag(
                                                    sysConfigTool[0],
                                                    "PACKAGE"); //$NON-NLS-1$
                                                if (!optPackage.getStringValue().isEmpty()) {
                                                    CTIProjectCoreUtils.setBuildOption(sysConfigTool[0], optPackage,
                                                        sysConfigPackage);
                                                    changesMade = true;
                                                }
                                            }

                                            if (sysConfigPart != null) {
                                                IOption optPart = CTIProjectCoreUtils.getOptionByTag(sysConfigTool[0],
                                                    "PART"); //$NON-NLS-1$
                                                if (!optPart.getStringValue().isEmpty()) {
                                                    CTIProjectCoreUtils.setBuildOption(sysConfigTool[0], optPart,
                                                        sysConfigPart);
                                                    changesMade = true;
                                                }
                                            }
                                        }

                                        // Core mapping and context are applied only to
                                        // configurations that actually build the project's script;
                                        // for configurations that exclude it they are left out.
                                        if (scriptFile != null &&
                                                !CTIProjectCoreUtils.isExcludedFromBuild(scriptFile, configuration)) {
                                            if (newDeviceCore != null)
                                                configurationsToCores.put(configuration, newDeviceCore);

                                            if (sysConfigContext != null) {
                                                IOption optContext = CTIProjectCoreUtils.getOptionByTag(
                                                    sysConfigTool[0],
                                                    "CONTEXT"); //$NON-NLS-1$
                                                // CONTEXT follows the same rule as the other options
                                                // and is written only over an existing non-empty
                                                // value.
                                                if (!optContext.getStringValue().isEmpty()) {
                                                    CTIProjectCoreUtils.setBuildOption(sysConfigTool[0], optContext,
                                                        sysConfigContext);
                                                    changesMade = true;
                                                }
                                            }
                                        }
                                    }

                                    // Build info is saved only if some option changed, so
                                    // untouched projects are not rewritten.
                                    if (changesMade)
                                        CTIProjectCoreUtils.saveBuildInfo(collaboratingProject,
                                            progress_perProject.split(1));
                                } catch (Exception x) {
                                    throw new InvocationTargetException(x);
                                } finally {
                                    progress_perProject.done();
                                }
                            }

                            // Runs after the loop so configurationsToCores holds the mapping from
                            // every project before the system file is migrated; a project with no
                            // system file skips the step.
                            if (systemProject != null) {
                                progress.subTask(systemProject.getName());

                                try {
                                    IFile systemFile = SystemProjectSettings.findSystemFile(systemProject);
                                    if (systemFile != null)
                                        SystemProjectSettingsWriter.migrateSystemFile(systemFile,
                                            configurationsToCores, progress.split(1));
                                } catch (Exception x) {
                                    throw new InvocationTargetException(x);
                                }
                            }

                            progress.done();
                        }
                    });
                } catch (Exception x) {
                    ProjectWebcontentPlugin.log(x);
                }

                // matches(IStatus.ERROR) holds when the combined severity includes ERROR, so only
                // failures open the summary dialog.
                if (status.matches(IStatus.ERROR)) {
                    ErrorDialog.openError(CommonUIUtil.getActiveShell(), CommonProjectUIMessages.summaryDialog_title,
                        CommonProjectUIMessages.summaryDialog_msg_projectModification, status, IStatus.ERROR);
                }
            }
        });

        return null;
    }

    private Object api_openBrowser(String url, SysConfigEditor editor) {
        try {
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
        }

        return null;
    }

    private @Nullable String api_openBrowseFileDialog(@Nullable String title, @Nullable IPath filterPath,
            @Nullable Set<String> filterMask, final SysConfigEditor editor) {
        // One-element arrays carry values out of the Runnable, since an anonymous class cannot
        // assign the enclosing method's local variables.
        final @Nullable String[] selectedPath = new String[1];

        final @Nullable String f_title = title;
        final @Nullable IPath f_filterPath = filterPath;
        final @Nullable Set<String> f_filterMask = filterMask;

        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                String title = ProjectWebcontentMessages.selectFileDialog_title;
                if (f_title != null && !f_title.isEmpty())
                    title = f_title;

                // With no usable path argument the dialog starts at the project location.
                IPath filterPath = getProject(editor).getLocation();
                if (f_filterPath != null && !f_filterPath.isEmpty())
                    filterPath = f_filterPath;

                Set<String> filterMask = new LinkedHashSet<>();
                if (f_filterMask != null && !f_filterMask.isEmpty())
                    filterMask.addAll(f_filterMask);
                // "*.*" is always added last, so an unmasked call offers only that filter and a
                // masked call still lets the user pick any file.
                filterMask.add("*.*"); //$NON-NLS-1$

                FileDialog dialog = new FileDialog(CommonUIUtil.getActiveShell());
                dialog.setText(title);
                dialog.setFilterExtensions(filterMask.toArray(new String[filterMask.size()]));

                // A folder is used as the start folder and a file contributes its parent folder; a
                // path that does not exist sets no start folder and the dialog uses its own
                // default.
                File filterFile = filterPath.toFile();
                if (filterFile.isDirectory())
                    dialog.setFilterPath(filterPath.toOSString());
                else if (filterFile.isFile())
                    dialog.setFilterPath(filterPath.removeLastSegments(1).toOSString());

                // open returns the chosen absolute path, or null when the user cancels, which
                // becomes the page's result.
                selectedPath[0] = dialog.open();
            }
        });

        return selectedPath[0];
    }

    private @Nullable String api_openBrowseFolderDialog(@Nullable String title, @Nullable IPath filterPath,
            final SysConfigEditor editor) {
        final @Nullable String[] selectedPath = new String[1];

        final @Nullable String f_title = title;
        final @Nullable IPath f_filterPath = filterPath;

        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                String title = ProjectWebcontentMessages.selectFolderDialog_title;
                if (f_title != null && !f_title.isEmpty())
                    title = f_title;

                IPath filterPath = getProject(editor).getLocation();
                if (f_filterPath != null && !f_filterPath.isEmpty())
                    filterPath = f_filterPath;

                DirectoryDialog dialog = new DirectoryDialog(CommonUIUtil.getActiveShell());
                dialog.setMessage(title);
                // The start folder is set only when the path is an existing folder.
                if (filterPath.toFile().isDirectory())
                    dialog.setFilterPath(filterPath.toOSString());

                selectedPath[0] = dialog.open();
            }
        });

        return selectedPath[0];
    }

    private @Nullable Boolean api_takeOwnershipOfFiles(final Map<IPath, String> filePathsToContent,
            final SysConfigEditor editor) {
        // Stays null unless the user picks exactly one folder and every file is then written; it
        // is the only source of the true or false result.
        final IContainer[] destinationContainer = new IContainer[1];

        Display.getDefault().syncExec(new Runnable() {
            @SuppressWarnings("null")
            @Override
            public void run() {
                IProject project = getProject(editor);

                // Show the dialog.
                FolderSelectionDialog dialog = new FolderSelectionDialog(CommonUIUtil.getActiveShell(), project,
                    project, true);

                if (dialog.open() == Window.OK) {
                    if (dialog.getResult() != null && dialog.getResult().length == 1)
                        destinationContainer[0] = (IContainer) dialog.getResult()[0];

                    if (destinationContainer[0] != null) {
                        try {
                            // Resolve absolute output folder location.
                            IPath outputFolderLocation = getOutputFolderLocation(editor);

                            File destinationDirectory = destinationContainer[0].getLocation().toFile();
                            String error = null;

                            // All destinations are checked before anything is copied, so a single
                            // name clash stops the whole operation and no file is written.
                            for (IPath filePath : filePathsToContent.keySet()) {
                                File file = outputFolderLocation.append(filePath).toFile();
                                // Only the file name is kept, so the files land flat in the chosen
                                // folder; for example gen/ti/board.h becomes <folder>/board.h.
                                File destinationFile = new File(destinationDirectory, file.getName());

                                if (destinationFile.exists()) {
                                    error = NLS.bind(
                                        ProjectWebcontentMessages.browserExtensionContribution_msg_fileExists,
                                        destinationFile.getAbsoluteFile());
                                    break;
                                }
                            }

                            // Clearing the selection makes the method return false after the error
                            // dialog is shown.
                            if (error != null) {
                                MessageDialog.openError(CommonUIUtil.getActiveShell(),
                                    CommonUIMessages.messageBox_errorTitle, error);
                                destinationContainer[0] = null;
                                return;
                            }

                            new ProgressMonitorDialog(CommonUIUtil.getActiveShell()).run(true, false,
                                new IRunnableWithProgress() {
                                @Override
                                public void run(IProgressMonitor monitor)
                                        throws InvocationTargetException, InterruptedException {
                                    try {
                                        // One unit per file plus one for the include-path step.
                                        monitor.beginTask(
                                            ProjectWebcontentMessages.browserExtensionContribution_task_refactoringProjects,
                                            filePathsToContent.size() + 1);
                                        boolean anyHeaderFilesCopied = false;

                                        for (Entry<IPath, String> e : filePathsToContent.entrySet()) {
                                            // Resolve absolute file location.
                                            File file = outputFolderLocation.append(e.getKey()).toFile();
                                            String fileContent = e.getValue();

                                            File destinationFile = new File(destinationDirectory, file.getName());
                                            if (!destinationFile.getParentFile().exists())
                                                destinationFile.getParentFile().mkdirs();

                                            // Copy the product fragment to the destination directory with its file
                                            // name stripped of any prefixing slash.
                                            Files.copy(new ByteArrayInputStream(fileContent.getBytes("UTF-8")), //$NON-NLS-1$
                                                destinationFile.toPath());

                                            // Only C or C++ header content types set the flag;
                                            // copying source files alone leaves the include paths
                                            // as they are.
                                            if (CommonCorePlugin.isFileOfContentType(destinationFile.getName(),
                                                "org.eclipse.cdt.core.cHeader") //$NON-NLS-1$
                                                    || CommonCorePlugin.isFileOfContentType(destinationFile.getName(),
                                                        "org.eclipse.cdt.core.cxxHeader")) //$NON-NLS-1$
                                                anyHeaderFilesCopied = true;

                                            monitor.worked(1);
                                        }

                                        // Each configuration with a compiler tool and an
                                        // include-path option gets the chosen folder passed as a
                                        // path under ${PROJECT_ROOT}.
                                        if (anyHeaderFilesCopied) {
                                            IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
                                            if (mProject != null)
                                                for (IConfiguration configuration : mProject.getConfigurations()) {
                                                    ITool compilerTool = CTIProjectCoreUtils
                                                        .getCompilerTool(configuration.getToolChain());
                                                    if (compilerTool != null) {
                                                        IOption optIncludePath = ProjectCoreUtils
                                                            .getIncludePathOption(compilerTool);
                                                        if (optIncludePath != null)
                                                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                                                optIncludePath, "${PROJECT_ROOT}/" //$NON-NLS-1$
                                                                    + destinationContainer[0].getProjectRelativePath());
                                                    }
                                                }
                                        }
                                    } catch (Exception x) {
                                        throw new InvocationTargetException(x);
                                    } finally {
                                        monitor.done();
                                    }
                                }
                            });
                        } catch (Exception x) {
                            // Any failure, including one wrapped from the runnable, is logged and
                            // the selection cleared, so the page gets false.
                            ProjectWebcontentPlugin.log(x);
                            destinationContainer[0] = null;
                        }
                    }
                }
            }
        });

        if (destinationContainer[0] != null)
            // User elected to take ownership.
            return true;
        else
            // User canceled the operation, or the files could not be taken over.
            return false;
    }

    /**
     * Starts the command at once in redirect-file mode; with a callback, a system job waits for
     * the exit and calls window.<callback>(result), where the result JSON has exitCode and the
     * output and error keys only when non-empty. On any failure the callback is called with no
     * argument.
     */
    private Object api_spawn(String command, @Nullable String callback, SysConfigEditor editor, ITIBrowser browser) {
        try {
            final ProcessInfo pi = spawnCommand(command, editor);

            if (callback != null) {
                Job j = new Job("eclipseSpawn:" + editor.getEditorInput().getName()) { //$NON-NLS-1$
                    @SuppressWarnings("null")
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        try {
                            pi.waitFor();

                            JSONObject jsResult = new JSONObject();
                            jsResult.put("exitCode", pi.getExitCode()); //$NON-NLS-1$

                            String output = pi.getOutput();
                            if (!output.isEmpty())
                                jsResult.put("output", output); //$NON-NLS-1$
                            String error = pi.getErrors();
                            if (!error.isEmpty())
                                jsResult.put("error", error); //$NON-NLS-1$
                            // Disposing before calling back deletes the redirect files and drops
                            // the pid entry once their contents are in the result.
                            pi.dispose();

                            browser.execute(MessageFormat.format("window.{0}({1})", //$NON-NLS-1$
                                callback, jsResult.toString()));
                        } catch (Exception x) {
                            ProjectWebcontentPlugin.log(x);
                            browser.execute(MessageFormat.format("window.{0}()", callback)); //$NON-NLS-1$
                        }

                        return Status.OK_STATUS;
                    }
                };
                // A system job is not shown to the user in progress views.
                j.setSystem(true);
                j.schedule();
            }
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            if (callback != null)
                browser.execute(MessageFormat.format("window.{0}()", callback)); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Starts the command in streaming mode and returns its pid at once, or 0 if it could not
     * start, so the page can feed stdin with eclipseWriteToStdin. Chunks go to the stdout and
     * stderr callbacks as string literals while it runs, and the completion callback works as in
     * api_spawn.
     */
    private Object api_spawn2(String command, @Nullable String onComplete, @Nullable final String onStdout,
            @Nullable final String onStderr, SysConfigEditor editor, final ITIBrowser browser) {
        ProcessInfo.IOutputCallback stdoutCallback = null;
        ProcessInfo.IOutputCallback stderrCallback = null;
        long pid = 0;

        if (onStdout != null) {
            stdoutCallback = new ProcessInfo.IOutputCallback() {
                @Override
                public void onText(String text) {
                    // Each chunk is turned into a JavaScript string literal so newlines, tabs and
                    // backslashes survive inside the generated call.
                    browser.execute(MessageFormat.format("window.{0}({1})", //$NON-NLS-1$
                        onStdout, asStringLiteral(text)));
                }
            };
        }

        if (onStderr != null) {
            stderrCallback = new ProcessInfo.IOutputCallback() {
                @Override
                public void onText(String text) {
                    browser.execute(MessageFormat.format("window.{0}({1})", //$NON-NLS-1$
                        onStderr, asStringLiteral(text)));
                }
            };
        }

        try {
            final ProcessInfo pi = spawnCommand(command, stdoutCallback, stderrCallback, editor);
            pid = pi.getPid();

            if (onComplete != null) {
                Job j = new Job("eclipseSpawn2:" + editor.getEditorInput().getName()) { //$NON-NLS-1$
                    @SuppressWarnings("null")
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        try {
                            pi.waitFor();

                            JSONObject jsResult = new JSONObject();
                            jsResult.put("exitCode", pi.getExitCode()); //$NON-NLS-1$

                            String output = pi.getOutput();
                            if (!output.isEmpty())
                                jsResult.put("output", output); //$NON-NLS-1$
                            String error = pi.getErrors();
                            if (!error.isEmpty())
                                jsResult.put("error", error); //$NON-NLS-1$
                            pi.dispose();

                            browser.execute(MessageFormat.format("window.{0}({1})", //$NON-NLS-1$
                                onComplete, jsResult.toString()));
                        } catch (Exception x) {
                            ProjectWebcontentPlugin.log(x);
                            browser.execute(MessageFormat.format("window.{0}()", onComplete)); //$NON-NLS-1$
                        }

                        return Status.OK_STATUS;
                    }
                };
                j.setSystem(true);
                j.schedule();
            }
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            if (onComplete != null)
                browser.execute(MessageFormat.format("window.{0}()", onComplete)); //$NON-NLS-1$
        }

        return pid;
    }

    /**
     * Waits on the calling thread, builds the same exitCode, output and error JSON as the async
     * forms, and disposes before returning; failures give null.
     */
    private @Nullable String api_spawnSync(String command, SysConfigEditor editor) {
        try {
            ProcessInfo pi = spawnCommand(command, editor).waitFor();

            JSONObject jsResult = new JSONObject();
            jsResult.put("exitCode", pi.getExitCode()); //$NON-NLS-1$

            String output = pi.getOutput();
            if (!output.isEmpty())
                jsResult.put("output", output); //$NON-NLS-1$
            String error = pi.getErrors();
            if (!error.isEmpty())
                jsResult.put("error", error); //$NON-NLS-1$
            pi.dispose();

            return jsResult.toString();
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * A pid with no tracked process, already disposed or never started, is ignored without an
     * error.
     */
    private Object api_writeToStdin(long pid, String text, SysConfigEditor editor) {
        try {
            ProcessInfo pi = ProcessInfo.find(pid);
            if (pi != null)
                pi.writeToStdin(text);
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
        }

        return null;
    }

    private Object api_watchDirectory(IPath dirPath, String callback, SysConfigEditor editor) {
        editor.registerWatcher(dirPath, callback);
        return null;
    }

    /**
     * The path is matched against workspace files by location URI; only the first match is used,
     * and a path outside the workspace changes nothing.
     */
    private Object api_navigateToScript(IPath filePath, SysConfigEditor editor) {
        try {
            IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(filePath.toFile().toURI());
            if (files.length > 0) {
                editor.contextScriptFile = files[0];

                // Select and reveal the script in the navigator tree.
                editor.selectAndRevealInNavigator(files[0], false);
            }
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
        }

        return null;
    }

    /**
     * Sends the active configuration's build environment to the page as the window.eclipseEnv
     * object.
     */
    protected void initEnvironment(SysConfigEditor editor, ITIBrowser browser) {
        IConfiguration configuration = getBuildConfiguration(editor);

        @SuppressWarnings("null")
        Map<String, String> environment = CTIProjectCoreUtils.getEnvironmentAsMap(configuration);
        browser.execute("window.eclipseEnv = " + new JSONObject(environment).toString()); //$NON-NLS-1$
    }

    private IPath getSysConfigFilePath(SysConfigEditor editor) {
        return getSysConfigFile(editor).getLocation();
    }

    /**
     * Assumes the editor input is file-based; every project, path and configuration lookup in this
     * class starts from this file.
     */
    private IFile getSysConfigFile(SysConfigEditor editor) {
        return ((IFileEditorInput) editor.getEditorInput()).getFile();
    }

    private IProject getProject(SysConfigEditor editor) {
        return getSysConfigFile(editor).getProject();
    }

    private @Nullable IConfiguration getBuildConfiguration(SysConfigEditor editor) {
        return CTIProjectCoreUtils.getActiveBuildConfiguration(getProject(editor));
    }

    /**
     * Resolves the absolute folder SysConfig writes its output to for the design file, using the
     * file-level tool override if there is one. A relative output folder is appended to the build
     * directory; any failure or missing tool gives null.
     */
    private @Nullable IPath getOutputFolderLocation(SysConfigEditor editor) {
        IProject project = getProject(editor);

        try {
            final IConfiguration configuration = getBuildConfiguration(editor);
            if (configuration == null)
                return null;
            ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project, configuration);

            ITool sysConfigTool = CTIProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
            if (sysConfigTool == null)
                return null;

            // In case of a file-specific build tool, look it up accordingly.
            IResourceInfo resourceInfo = configuration.getResourceInfo(getSysConfigFile(editor).getProjectRelativePath(),
                false);
            if (resourceInfo instanceof IFileInfo) {
                IFileInfo fileInfo = (IFileInfo) resourceInfo;
                for (ITool tool : fileInfo.getTools())
                    if (tool.getSuperClass() == sysConfigTool) {
                        sysConfigTool = tool;
                        break;
                    }
            }

            IPath outputFolderLocation = SysConfigOutputNameProvider.getOutputFolderPath(sysConfigTool);
            if (!outputFolderLocation.isAbsolute())
                outputFolderLocation = CTIProjectCoreUtils.getBuildDirectory(configuration).append(outputFolderLocation);

            return outputFolderLocation;
        } catch (Exception x) {
            ProjectWebcontentPlugin.log(x);
            return null;
        }
    }

    /**
     * Compares a fresh argument string, built in the same API format as the cached one and without
     * touching the cache, with the baseline. It gives false when no baseline exists for this
     * project or the rebuild fails, and true only when the strings differ.
     */
    public boolean isRefreshNeeded(SysConfigEditor editor, ITIBrowser browser) {
        String lastCLIArgsString = projectToLastCLIArgsString.get(getProject(editor));
        if (lastCLIArgsString == null) {
            return false;
        }

        String newCLIArgsString = lastCLIArgsString_wasLegacyAPIUsed ? api_getCLIArgsString_legacy(editor, false)
            : api_getCLIArgsString(editor, browser, false);

        if (newCLIArgsString == null)
            return false;

        return !newCLIArgsString.equals(lastCLIArgsString);
    }

    /**
     * Builds the stats object the page reads: lastModified is in milliseconds since the epoch, and
     * size appears only for regular files.
     */
    private JSONObject getFileStats(File file) throws JSONException {
        JSONObject jsStats = new JSONObject();
        jsStats.put("name", file.getName()); //$NON-NLS-1$
        jsStats.put("isFile", file.isFile()); //$NON-NLS-1$
        jsStats.put("isDirectory", file.isDirectory()); //$NON-NLS-1$
        jsStats.put("lastModified", file.lastModified()); //$NON-NLS-1$

        if (file.isFile())
            jsStats.put("size", file.length()); //$NON-NLS-1$

        return jsStats;
    }

    private ProcessInfo spawnCommand(String command, SysConfigEditor editor) throws Exception {
        return spawnCommand(command, null, null, editor);
    }

    /**
     * Runs the command in the project's build directory with an environment made up only of the
     * configuration's variables. Without callbacks, output and errors go to randomly named files
     * in the project's ".transientFiles" working location; with at least one callback, both pipes
     * are read live.
     */
    private ProcessInfo spawnCommand(String command, ProcessInfo.IOutputCallback stdoutCallback,
            ProcessInfo.IOutputCallback stderrCallback, SysConfigEditor editor) throws Exception {
        IProject project = getProject(editor);
        IConfiguration configuration = getBuildConfiguration(editor);

        String[] javaCommand = ToolArgumentParser.tokenizeCommandForJavaExec(command);
        Map<String, String> env = getEnvironmentForJavaExec(configuration);
        IPath buildDirectoryLocation = CTIProjectCoreUtils.getBuildDirectory(configuration);

        File workingDir = buildDirectoryLocation.toFile();
        // The build directory may not exist before the first build; it is created and its parent
        // refreshed one level so the workspace knows about it.
        if (!workingDir.exists()) {
            workingDir.mkdirs();
            project.refreshLocal(IResource.DEPTH_ONE, null);
        }

        if (stdoutCallback == null && stderrCallback == null) {
            IPath transientFilesLocation = project.getWorkingLocation(".transientFiles"); //$NON-NLS-1$
            String randomName = CTIProjectCoreUtils.randomString();

            File redirectFile_stdout = transientFilesLocation.append(randomName + ".out").toFile(); //$NON-NLS-1$
            File redirectFile_stderr = transientFilesLocation.append(randomName + ".err").toFile(); //$NON-NLS-1$
            // deleteOnExit removes the files when the JVM exits if dispose never runs; dispose
            // deletes them earlier.
            redirectFile_stdout.deleteOnExit();
            redirectFile_stderr.deleteOnExit();

            ProcessBuilder pb = new ProcessBuilder(javaCommand);
            pb.redirectOutput(redirectFile_stdout);
            pb.redirectError(redirectFile_stderr);
            pb.directory(workingDir);
            // Clearing first means the child does not inherit Eclipse's own environment, only the
            // build environment.
            pb.environment().clear();
            pb.environment().putAll(env);

            return new ProcessInfo(pb.start(), redirectFile_stdout, redirectFile_stderr);
        } else {
            ProcessBuilder pb = new ProcessBuilder(javaCommand);
            pb.directory(workingDir);
            pb.environment().clear();
            pb.environment().putAll(env);

            return new ProcessInfo(pb.start(), stdoutCallback, stderrCallback);
        }
    }

    /**
     * Resolves a relative path against the active build directory, so "out/a.json" becomes <build
     * dir>/out/a.json; absolute paths are returned as they are.
     */
    private IPath asPath(String s, SysConfigEditor editor) {
        if (s == null)
            return null;

        IPath p = Path.fromOSString(s);
        if (!p.isAbsolute())
            // Resolve relative paths against the build directory.
            p = CTIProjectCoreUtils.getBuildDirectory(getBuildConfiguration(editor)).append(p);
        return p;
    }

    /**
     * Escapes backslash first so the backslashes added for \r, \n and \t are not escaped again;
     * for example a tab becomes the two characters \t before CTIProjectCoreUtils.quote is applied.
     */
    private String asStringLiteral(String s) {
        s = s.replaceAll("\\\\", "\\\\\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
        s = s.replaceAll("\r", "\\\\r"); //$NON-NLS-1$ //$NON-NLS-2$
        s = s.replaceAll("\n", "\\\\n"); //$NON-NLS-1$ //$NON-NLS-2$
        s = s.replaceAll("\t", "\\\\t"); //$NON-NLS-1$ //$NON-NLS-2$
        return CTIProjectCoreUtils.quote(s);
    }

    /**
     * The annotation marks the map as non-null for the process builder, which copies all of its
     * entries into the child's environment.
     */
    private static Map<String, String> getEnvironmentForJavaExec(IConfiguration configuration) {
        @SuppressWarnings("null")
        @NonNull
        Map<String, String> environment = CTIProjectCoreUtils.getEnvironmentAsMap(configuration);

        return environment;
    }

    /**
     * Writes nothing unless API-call tracing is on; the substring removes the square brackets
     * Arrays.toString adds, so [a, b] is traced as name(a, b).
     */
    private static void traceIncomingApiCall(String apiName, Object @Nullable [] arguments) {
        if (ProjectWebcontentTracing.TRACE__SYSCONFIG_API_CALLS) {
            String argumentList = Arrays.toString(arguments);
            argumentList = argumentList.substring(1, argumentList.length() - 1);
            ProjectWebcontentTracing.trace("Received API call: {0}({1})", apiName, argumentList); //$NON-NLS-1$
        }
    }
}

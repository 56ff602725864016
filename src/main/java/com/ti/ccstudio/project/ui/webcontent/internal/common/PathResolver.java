package com.ti.ccstudio.project.ui.webcontent.internal.common;

import com.ti.common.project.core.internal.resexplorer.ResourceExplorerBreadcrumbFileReader;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Decodes and resolves file locations so that they represent absolute filesystem path locations.
 */
public class PathResolver {
  
  /**
   * Shared single instance. The decoder stays empty until initialize() runs, so earlier calls to
   * decodePath only get the absolute and relative path handling.
   */
  public static final PathResolver INSTANCE = new PathResolver();
  private final Map<String, IPath> decoder; 
  private boolean isInitialized;
  
  
  /**
   * Private constructor to prevent instantiation outside this class.
   */
  private PathResolver() {
    decoder = new LinkedHashMap<String, IPath>();
  }
 
 /**
  * Initialize the PathResolver.
  * 
  * Loads the known tokens and their locations once; every token is
  * stored with a leading {@code @}.
  */
 public synchronized void initialize() {
   if (isInitialized) {
     return;
   }
   isInitialized = true;
   
   Map<String, IPath> locations = ResourceExplorerBreadcrumbFileReader
       .INSTANCE.getTokensToLocations();
   for (Map.Entry<String, IPath> e : locations.entrySet()) {
     String token = e.getKey();
     // Keys are normalized so "ccs" and "@ccs" both end up as "@ccs". If both forms are present,
     // the later entry overwrites the earlier one.
     if (!token.startsWith("@")) {
       token = "@" + token;
     }
     decoder.put(token, e.getValue());
   }
 }
  
  /**
   * Decodes the supplied file location and returns an IPath representing its full path
   * to the actual file. A leading known token is replaced by its location; otherwise
   * absolute paths are canonicalized if they exist and relative paths are resolved
   * against the workspace root.
   *  
   * @param pathString the file location to resolve.
   * @return resolved file location.
   */
  public IPath decodePath(String pathString) {
  
    for (String token : decoder.keySet()) {
      if (pathString.startsWith(token)) {
        // First matching token in insertion order wins, and the rest of the string is appended to
        // its location. For example, with "@ccs" mapped to /opt/ccs, "@ccs/tools/x" becomes
        // /opt/ccs/tools/x.
        return decoder.get(token).append(pathString.substring(token.length()));
      }
    }
    
    IPath path = Path.fromOSString(pathString);
    if (path.isAbsolute()) {
      try {
        File file = path.toFile();
        // Only existing files are canonicalized. An absolute path that does not exist is returned
        // as parsed.
        if (file.exists()) {
          path = Path.fromOSString(file.getCanonicalPath());
        }
      } catch (IOException e) {
      }
    } else {
      // A relative path is resolved against the workspace root location, e.g. "proj/src" becomes
      // <workspace>/proj/src. It is not canonicalized or checked for existence.
      path = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(path);
    }
    return path;
  }
  
}

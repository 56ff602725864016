/*
 * Checks the compilers route against the compiler folders under the ccs.compilers.path system
 * property, and the build-preferences route against a preference that the test sets. Compilers are
 * compared as a set of one-line strings, so the order of the answer does not matter. The
 * preference is removed in a finally block, so later tests see no leftover value even when an
 * assertion fails.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A12 compilers (tests/data/compilers, named by ccs.compilers.path in test.sh), A16 build preferences. */
public class IdeToolsTest {

    @Test
    public void compilersAreListedPerBuildToolFamily() throws Exception {
        String installed = new File(System.getProperty("ccs.compilers.path")).getAbsolutePath();
        Set<String> compilers = new HashSet<String>();
        JSONArray jsCompilers = new JSONArray(Http.get("/getCompilers").body);
        for (int i = 0; i < jsCompilers.length(); i++) {
            JSONObject c = jsCompilers.getJSONObject(i);
            // Each compiler becomes "family toolChain version vendor location", with '-' where the
            // answer has no vendor, as in both TI entries below.
            compilers.add(c.getString("family") + " " + c.getString("toolChain") + " " + c.getString("version") + " "
                    + c.optString("vendor", "-") + " " + c.getString("location"));
        }
        assertEquals(new HashSet<String>(Arrays.asList(
                "ARM GNU 9.2.1 GNU Arm Embedded " + installed + "/gcc-arm-none-eabi_9.2.1",
                "ARM TI 20.2.7.LTS - " + installed + "/ti-cgt-arm_20.2.7",
                "C2000 TI 22.6.1.LTS - " + installed + "/ti-cgt-c2000_22.6.1")), compilers);
    }

    @Test
    public void buildPreferencesGiveTheProductSourceLookupPath() throws Exception {
        // The instance-scope node of com.ti.common.project.core holds the value that the route is
        // expected to report.
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.ti.common.project.core");
        // Two folders joined with the platform path separator, ':' or ';'; the route must give
        // them back as a two-element JSON array.
        preferences.put("productSourceLookupPath", "/opt/sdk/source" + File.pathSeparator + "/home/user/packages");
        try {
            JSONObject jsPreferences = new JSONObject(Http.get("/getBuildPreferences").body);
            List<Object> expected = Arrays.asList("/opt/sdk/source", "/home/user/packages");
            assertEquals(expected, jsPreferences.getJSONArray("productSourceLookupPath").toList());
            // packagePath must carry the same two folders, in the same order.
            assertEquals(expected, jsPreferences.getJSONArray("packagePath").toList());
        } finally {
            preferences.remove("productSourceLookupPath");
        }
    }
}

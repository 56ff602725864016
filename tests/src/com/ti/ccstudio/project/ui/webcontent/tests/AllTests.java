/*
 * Gathers the ten webcontent test classes into one JUnit 4 suite, which runs them one after
 * another in the order listed here.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
    IdeRouteTest.class,
    ProjectCreateTest.class,
    ProjectImportTest.class,
    ProjectBuildTest.class,
    ProjectQueryTest.class,
    ProjectErrorsTest.class,
    IdeToolsTest.class,
    ProductsTest.class,
    MissingProductsTest.class,
    SysConfigEditorTest.class,
})
public class AllTests {
}

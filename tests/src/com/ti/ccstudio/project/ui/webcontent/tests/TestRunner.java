package com.ti.ccstudio.project.ui.webcontent.tests;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs AllTests once the workbench is up, when the system property "webcontent.tests.out" names the
 * result file: prints each failure and "N passed, N failed", writes that line to the file and closes
 * the workbench.
 */
public class TestRunner implements IStartup {

    @Override
    public void earlyStartup() {
        String out = System.getProperty("webcontent.tests.out");
        if (out == null) {
            return;
        }
        Result result = new JUnitCore().run(AllTests.class);
        StringBuilder report = new StringBuilder();
        for (Failure failure : result.getFailures()) {
            report.append("FAILED ").append(failure.getTestHeader()).append('\n').append(failure.getTrace()).append('\n');
        }
        report.append(result.getRunCount() - result.getFailureCount()).append(" passed, ")
                .append(result.getFailureCount()).append(" failed\n");
        System.out.print(report);
        try {
            Files.write(Paths.get(out), report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException x) {
            x.printStackTrace();
        }
        Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
    }
}

package com.ti.ccstudio.project.ui.webcontent.tests;

import java.io.File;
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
 * the workbench. Then RestartTest restarts the workbench: the counts so far wait in "<result
 * file>.restart", and the relaunched workbench runs RestartTest.AfterRestart and adds its counts.
 */
public class TestRunner implements IStartup {

    private int passed;
    private int failed;
    private final StringBuilder report = new StringBuilder();

    @Override
    public void earlyStartup() {
        String out = System.getProperty("webcontent.tests.out");
        if (out == null) {
            return;
        }
        File marker = new File(out + ".restart");
        try {
            if (marker.exists()) {
                String[] before = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).split("\n", 3);
                passed = Integer.parseInt(before[0]);
                failed = Integer.parseInt(before[1]);
                report.append(before[2]);
                marker.delete();
                run(RestartTest.AfterRestart.class);
            } else {
                run(AllTests.class);
                Files.write(marker.toPath(), (passed + "\n" + failed + "\n" + report).getBytes(StandardCharsets.UTF_8));
                // returns only when the workbench did not restart
                run(RestartTest.class);
                marker.delete();
            }
            report.append(passed).append(" passed, ").append(failed).append(" failed\n");
            System.out.print(report);
            Files.write(Paths.get(out), report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException x) {
            x.printStackTrace();
        }
        Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    private void run(Class<?> tests) {
        Result result = new JUnitCore().run(tests);
        for (Failure failure : result.getFailures()) {
            report.append("FAILED ").append(failure.getTestHeader()).append('\n').append(failure.getTrace()).append('\n');
        }
        passed += result.getRunCount() - result.getFailureCount();
        failed += result.getFailureCount();
    }
}

package com.ti.ccstudio.project.ui.webcontent.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/** Reaches dialogs the IDE opens while a request waits on another thread. Called off the UI thread. */
public class Ui {

    private static final ExecutorService requests = Executors.newCachedThreadPool();

    /** Sends a request on another thread, as a dialog it opens blocks it. */
    public static Future<Http> send(Callable<Http> request) {
        return requests.submit(request);
    }

    /** The visible shell with the title, waited for up to 30 s; null when none opened. */
    public static Shell shell(String title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Shell[] found = new Shell[1];
            Display.getDefault().syncExec(() -> {
                for (Shell shell : Display.getDefault().getShells()) {
                    if (shell.isVisible() && title.equals(shell.getText())) {
                        found[0] = shell;
                    }
                }
            });
            if (found[0] != null) {
                return found[0];
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Presses the button with the label, later on the UI thread (a dialog may run a nested loop). */
    public static void press(Shell shell, String label) {
        Display.getDefault().asyncExec(() -> {
            for (Control control : controls(shell)) {
                if (control instanceof Button && label.equals(((Button)control).getText())) {
                    control.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        });
    }

    /** The text of every tree item in the shell, a child's after its parent's. */
    public static List<String> treeItems(Shell shell) {
        List<String> texts = new ArrayList<String>();
        Display.getDefault().syncExec(() -> {
            for (Control control : controls(shell)) {
                if (control instanceof Tree) {
                    for (TreeItem item : ((Tree)control).getItems()) {
                        texts.add(item.getText());
                        for (TreeItem child : item.getItems()) {
                            texts.add(child.getText());
                        }
                    }
                }
            }
        });
        return texts;
    }

    private static List<Control> controls(Composite composite) {
        List<Control> controls = new ArrayList<Control>();
        for (Control control : composite.getChildren()) {
            controls.add(control);
            if (control instanceof Composite) {
                controls.addAll(controls((Composite)control));
            }
        }
        return controls;
    }
}

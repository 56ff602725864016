package com.ti.ccstudio.project.ui.webcontent.tests;

import static org.junit.Assert.fail;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** Requests that block on a dialog, and the dialog found and clicked from the test's thread. */
public class Dialogs {

    /** The GET, run on a thread of its own. */
    public static Future<Http> request(String routeAndQuery) {
        return Executors.newSingleThreadExecutor().submit(() -> Http.get(routeAndQuery));
    }

    /** The visible shell with that title, waited for up to 30 s. */
    public static Shell shell(String title) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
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
            Thread.sleep(200);
        }
        fail("no dialog '" + title + "'");
        return null;
    }

    /** The first control under the composite that passes the test (call on the UI thread). */
    @SuppressWarnings("unchecked")
    public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && test.test((T) child)) {
                return (T) child;
            }
            if (child instanceof Composite) {
                T found = find((Composite) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button with that text (call on the UI thread). */
    public static void click(Composite parent, String text) {
        Button button = find(parent, Button.class, b -> text.equals(b.getText()));
        if ((button.getStyle() & SWT.RADIO) != 0) {
            for (Control sibling : button.getParent().getChildren()) {
                if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
                    ((Button) sibling).setSelection(sibling == button);
                }
            }
        }
        button.notifyListeners(SWT.Selection, new Event());
    }
}

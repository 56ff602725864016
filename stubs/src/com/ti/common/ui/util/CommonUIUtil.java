// Stand-in for the host IDE's common UI helpers: active shell, layout helpers and a styled label provider.
package com.ti.common.ui.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CommonUIUtil {

    /** A styled label provider whose text and image come from a delegate. */
    public static class StyledLabelProvider extends DelegatingStyledCellLabelProvider {

        /** Supplies the styled text and image of each element. */
        public abstract static class AStyledLabelProviderDelegate extends LabelProvider
                implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

            @Override
            public abstract StyledString getStyledText(Object element);
        }

        public StyledLabelProvider(AStyledLabelProviderDelegate delegate) {
            super(delegate);
        }
    }

    private CommonUIUtil() {
    }

    /** The active workbench window's shell, else the display's active shell; may be null. */
    public static Shell getActiveShell() {
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window != null) {
                return window.getShell();
            }
        }
        Display display = Display.getCurrent();
        return display != null ? display.getActiveShell() : null;
    }

    /** Adds an empty row to a grid-layout composite (a blank label spanning all columns). */
    public static void createSpace(Composite parent) {
        Label space = new Label(parent, SWT.NONE);
        int columns = parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns : 1;
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(columns, 1), 1);
        gd.heightHint = 4;
        space.setLayoutData(gd);
    }

    /** Width hint for a push button: its preferred width, but at least the standard button width. */
    public static int computeWidthHint(Button button) {
        GC gc = new GC(button);
        int minWidth;
        try {
            gc.setFont(button.getFont());
            double charWidth = gc.getFontMetrics().getAverageCharacterWidth();
            minWidth = (int) Math.round(IDialogConstants.BUTTON_WIDTH * charWidth / 4);
        } finally {
            gc.dispose();
        }
        return Math.max(minWidth, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    }
}

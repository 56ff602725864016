// Stand-in for the host IDE's common project UI image registry: every path maps to a blank 16x16 placeholder.
package com.ti.common.project.ui.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class CommonProjectUIImages {

    private static final Map<String, Image> images = new HashMap<String, Image>();

    private CommonProjectUIImages() {
    }

    /** Returns a cached, fully transparent 16x16 image for the path. Must run on the UI thread. */
    public static synchronized Image getImage(String path) {
        Image image = images.get(path);
        if (image == null || image.isDisposed()) {
            PaletteData palette = new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 0) });
            ImageData data = new ImageData(16, 16, 1, palette);
            data.transparentPixel = 0;
            image = new Image(Display.getDefault(), data);
            images.put(path, image);
        }
        return image;
    }
}

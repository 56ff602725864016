// Stand-in for the host IDE's base discovery manager: keeps the listeners told when discovered items change.
package com.ti.common.project.core.internal.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ADiscoveryManager {

    public interface IDiscoveryListener {
        void itemsChanged();
    }

    private final List<IDiscoveryListener> listeners = new CopyOnWriteArrayList<IDiscoveryListener>();

    public void addListener(IDiscoveryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    protected void fireItemsChanged() {
        for (IDiscoveryListener listener : listeners) {
            listener.itemsChanged();
        }
    }

    /** The plain "key=value" descriptor file (java.util.Properties format), or null when there is none. */
    protected static Properties readDescriptor(File file) {
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException x) {
            return null;
        }
        return properties;
    }

    /** The folders a system property lists, File.pathSeparator between them. */
    protected static String[] getFolders(String systemProperty) {
        String value = System.getProperty(systemProperty, ""); //$NON-NLS-1$
        return value.isEmpty() ? new String[0] : value.split(File.pathSeparator);
    }
}

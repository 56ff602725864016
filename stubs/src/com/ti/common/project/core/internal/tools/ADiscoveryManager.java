// Stand-in for the host IDE's base discovery manager: keeps the listeners told when discovered items change.
package com.ti.common.project.core.internal.tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ADiscoveryManager {

    public interface IDiscoveryListener {
        void itemsChanged();
    }

    protected final List<IDiscoveryListener> listeners = new CopyOnWriteArrayList<IDiscoveryListener>();

    public void addListener(IDiscoveryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}

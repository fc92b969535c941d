/*
 * Closes every held resource and empties the pool. For each holder it sets the cleared flag,
 * closes its tagged values and its closeables, each while locking that collection, and then calls
 * onCleared. Only after all holders are handled is the map cleared, so the holders stay reachable
 * while their callbacks run.
 */
package app.launcher;

import java.io.Closeable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class ResourcePool {
    public final HashMap entries = new HashMap();

    public final void closeAll() {
        for (ResourceHolder resource : (Collection<ResourceHolder>) this.entries.values()) {
            resource.cleared = true;
            HashMap tagged = resource.taggedResources;
            if (tagged != null) {
                synchronized (tagged) {
                    for (Object value : resource.taggedResources.values()) {
                        ResourceHolder.closeResource(value);
                    }
                }
            }
            LinkedHashSet closeables = resource.closeables;
            if (closeables != null) {
                synchronized (closeables) {
                    Iterator iterator = resource.closeables.iterator();
                    while (iterator.hasNext()) {
                        ResourceHolder.closeResource((Closeable) iterator.next());
                    }
                }
            }
            resource.onCleared();
        }
        this.entries.clear();
    }
}

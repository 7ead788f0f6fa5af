/*
 * Keeps a set of listeners of a generic type for subclasses to notify, and implements the
 * Observable contract on top of it.
 */
package de.talrolor.haveltec.ilockit.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BaseObservable<ListenerType> implements Observable<ListenerType>{
        private Set<ListenerType> listeners = new HashSet<>();

        public void registerListener(ListenerType listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregisterListener(ListenerType listener) {
            listeners.remove(listener);
        }

        public void stopAllListeners() {
            listeners.clear();
        }

        public Set<ListenerType> getListeners() {
            // Returns a read-only copy, so callers can iterate it while listeners register or
            // unregister without disturbing the live set.
            return Collections.unmodifiableSet(new HashSet<>(listeners));
        }
}

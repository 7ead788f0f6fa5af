package de.talrolor.haveltec.ilockit.screens.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Toolbar activity that other components can observe.
 */
public class BaseObservableActivity<ListenerType> extends BaseActivity {

    private final Set<ListenerType> listeners = new HashSet<>();

    public void registerListener(ListenerType listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ListenerType listener) {
        listeners.remove(listener);
    }

    protected Set<ListenerType> getListeners() {
        return Collections.unmodifiableSet(new HashSet<>(listeners));
    }
}

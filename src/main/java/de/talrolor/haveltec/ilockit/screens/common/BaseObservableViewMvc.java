package de.talrolor.haveltec.ilockit.screens.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * MVC view that notifies registered listeners of UI events.
 */
public abstract class BaseObservableViewMvc<ListenerType> extends BaseViewMvc
        implements ObservableViewMvc<ListenerType> {

    private final Set<ListenerType> listeners = new HashSet<>();

    @Override
    public void registerListener(ListenerType listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(ListenerType listener) {
        listeners.remove(listener);
    }

    /**
     * A snapshot, so a listener may unregister while the caller iterates.
     */
    protected Set<ListenerType> getListeners() {
        return Collections.unmodifiableSet(new HashSet<>(listeners));
    }
}

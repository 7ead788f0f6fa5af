package de.talrolor.haveltec.ilockit.screens.common;

import java.util.Set;

import de.talrolor.haveltec.ilockit.common.BaseObservable;

/**
 * MVC view that notifies registered listeners of UI events.
 */
public abstract class BaseObservableViewMvc<ListenerType> extends BaseViewMvc
        implements ObservableViewMvc<ListenerType> {

    /**
     * All registration goes through this one object. Subclasses reach the set only through
     * getListeners.
     */
    private final BaseObservable<ListenerType> observable = new BaseObservable<>();

    /**
     * Registering twice or unregistering an unknown listener behaves as BaseObservable defines;
     * nothing extra is checked here.
     */
    @Override
    public void registerListener(ListenerType listener) {
        observable.registerListener(listener);
    }

    @Override
    public void unregisterListener(ListenerType listener) {
        observable.unregisterListener(listener);
    }

    /**
     * A snapshot, so a listener may unregister while the caller iterates.
     */
    protected Set<ListenerType> getListeners() {
        return observable.getListeners();
    }
}

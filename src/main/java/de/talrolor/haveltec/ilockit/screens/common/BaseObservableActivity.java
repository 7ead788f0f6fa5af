/*
 * Gives an activity a listener registry by delegating register, unregister and listener lookup to
 * one BaseObservable that the activity owns; subclasses read the registered listeners through
 * getListeners when they notify them.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import java.util.Set;

import de.talrolor.haveltec.ilockit.common.BaseObservable;

/**
 * Toolbar activity that other components can observe.
 */
public class BaseObservableActivity<ListenerType> extends BaseActivity {

    private final BaseObservable<ListenerType> observable = new BaseObservable<>();

    public void registerListener(ListenerType listener) {
        observable.registerListener(listener);
    }

    public void unregisterListener(ListenerType listener) {
        observable.unregisterListener(listener);
    }

    protected Set<ListenerType> getListeners() {
        return observable.getListeners();
    }
}

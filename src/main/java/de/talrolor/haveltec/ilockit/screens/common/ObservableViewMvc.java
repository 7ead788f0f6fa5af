package de.talrolor.haveltec.ilockit.screens.common;

/**
 * Generic interface for the a Observable MVC View
 *
 *
 * @see ViewMvc
 *
 */

public interface ObservableViewMvc<ListenerType> extends ViewMvc {
    /**
     * Registration contract used by views that notify controllers of UI events.
     */
    void registerListener(ListenerType listener);
    void unregisterListener(ListenerType listener);
}

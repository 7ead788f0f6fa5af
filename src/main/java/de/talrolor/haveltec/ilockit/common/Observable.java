/*
 * Contract for adding, removing and clearing listeners of one type.
 */
package de.talrolor.haveltec.ilockit.common;

public interface Observable<ListenerType> {
    void registerListener(ListenerType listener);
    void unregisterListener(ListenerType listener);
    void stopAllListeners();
}

/*
 * Holds a key fob's automation flags and reconnect interval as a mutable bean with no validation;
 * KeyFob keeps one instance, and because this class does not override equals or hashCode, KeyFob's
 * equality and hash treat two settings objects as equal only when they are the same instance.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

/**
 * Data model
 * Class used to store key fob settings
 */
public class KeyFobSettings {

    private boolean keyFobAutomode;
    private boolean keyFobAutoOpen;
    private boolean keyFobAutoClose;
    /**
     * Stored as given, with no unit or range check; KeyFob.initWithDefaults passes 0.
     */
    private int keyFobReconnectInterval;

    public KeyFobSettings(boolean keyFobAutomode, boolean keyFobAutoOpen, boolean keyFobAutoClose,
                          int keyFobReconnectInterval) {
        this.keyFobAutomode = keyFobAutomode;
        this.keyFobAutoOpen = keyFobAutoOpen;
        this.keyFobAutoClose = keyFobAutoClose;
        this.keyFobReconnectInterval = keyFobReconnectInterval;
    }

    public boolean isKeyFobAutomode() {
        return keyFobAutomode;
    }

    public boolean isKeyFobAutoOpen() {
        return keyFobAutoOpen;
    }

    public boolean isKeyFobAutoClose() {
        return keyFobAutoClose;
    }

    public int getKeyFobReconnectInterval() {
        return keyFobReconnectInterval;
    }

    /**
     * Setters change this object in place, so the change shows through every KeyFob holding this
     * same instance.
     */
    public void setKeyFobAutomode(boolean keyFobAutomode) {
        this.keyFobAutomode = keyFobAutomode;
    }

    public void setKeyFobAutoOpen(boolean keyFobAutoOpen) {
        this.keyFobAutoOpen = keyFobAutoOpen;
    }

    public void setKeyFobAutoClose(boolean keyFobAutoClose) {
        this.keyFobAutoClose = keyFobAutoClose;
    }

    public void setKeyFobReconnectInterval(int keyFobReconnectInterval) {
        this.keyFobReconnectInterval = keyFobReconnectInterval;
    }
}

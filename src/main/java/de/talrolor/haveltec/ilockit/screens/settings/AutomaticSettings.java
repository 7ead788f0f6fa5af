/*
 * Holds the automatic open and close flags, a reconnect value and open and close distances. The
 * two flags are turned into the two-bit automode code described below.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

/**
 * BYTE
 * bit 0-1 automode enum (0 - 3)
 */

public class AutomaticSettings {

    private boolean autoOpen;
    private boolean autoClose;
    private int automaticReconnect;
    private int distanceOpen;
    private int distanceClose;

    public AutomaticSettings(boolean autoOpen, boolean autoClose, int automaticReconnect, int distanceOpen, int distanceClose) {
        this.autoOpen = autoOpen;
        this.autoClose = autoClose;
        this.automaticReconnect = automaticReconnect;
        this.distanceOpen = distanceOpen;
        this.distanceClose = distanceClose;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public int getAutomaticReconnect() {
        return automaticReconnect;
    }

    public void setAutomaticReconnect(int automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public int getDistanceOpen() {
        return distanceOpen;
    }

    public void setDistanceOpen(int distanceOpen) {
        this.distanceOpen = distanceOpen;
    }

    public int getDistanceClose() {
        return distanceClose;
    }

    public void setDistanceClose(int distanceClose) {
        this.distanceClose = distanceClose;
    }

    /**
     * Instance form of the static mapping below, using this object's two flags.
     */
    public byte getAutomode() {
        return getAutomode(this.autoOpen, this.autoClose);
    }

    @Override
    public String toString() {
        return "AutomaticSettings{" +
                "autoOpen=" + autoOpen +
                ", autoClose=" + autoClose +
                ", automaticReconnect=" + automaticReconnect +
                ", distanceOpen=" + distanceOpen +
                ", distanceClose=" + distanceClose +
                '}';
    }

    /**
     * Both flags on give 3, only autoOpen gives 2, only autoClose gives 1 and both off give 0. So
     * bit 1 means autoOpen and bit 0 means autoClose. For example, autoOpen=true and
     * autoClose=false fail the first two tests and return 2.
     */
    public static byte getAutomode(boolean _autoOpen, boolean _autoClose) {
        return (byte) (_autoOpen && _autoClose ? 3 : !_autoOpen && _autoClose ? 1 : _autoOpen && !_autoClose ? 2 : 0);
    }
}

package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import java.util.Objects;

/**
 * A class for the key fob
 * Data model
 */
public class KeyFob {

    /**
     * Separate from id; only the full constructor and setKeyFobId set it, so other constructors
     * leave it 0.
     */
    private int keyFobId;

    private int id;
    private int serialNumber;
    /**
     * Stored as a signed byte, so a version above 127 reads back negative, e.g. 200 becomes -56.
     */
    private byte firmwareVersion;
    private boolean isKeyFobCH;
    private boolean isKeyFobFirmwareDownloaded;

    private KeyFobSettings keyFobSettings;

    /**
     * Defaults to false unless given to the full constructor or set later.
     */
    private boolean isKeyFobSetUp;

    /**
     * Creates a key fob without settings
     * @param serialNumber the serial number
     * @param firmwareVersion the firmware version
     * @param isKeyFobCH true - it is a CH key fob, false - it is a classical one
     */
    public KeyFob(int serialNumber, byte firmwareVersion, boolean isKeyFobCH) {
        // Leaves id and keyFobId at 0 and keyFobSettings null, so callers of getKeyFobSettings
        // must handle null.
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.isKeyFobCH = isKeyFobCH;
    }

    /**
     * Creates a key fob with its settings
     * @param id id
     * @param serialNumber the key fob serial number
     * @param firmwareVersion the key fob firmware version
     * @param isKeyFobCH key fob is of the CH type
     * @param keyFobSettings settings of the key fob
     */
    public KeyFob(int id,  int serialNumber, byte firmwareVersion, boolean isKeyFobCH,
                  KeyFobSettings keyFobSettings) {

        // keyFobId stays 0, and both firmware-downloaded and set-up flags stay false.
        this.id = id;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.isKeyFobCH = isKeyFobCH;
        this.keyFobSettings = keyFobSettings;
    }

    /**
     * Creates a key fob with all its fields
     * @param keyFobId key fob id
     * @param serialNumber the key fob serial number
     * @param firmwareVersion the key fob firmware version
     * @param isKeyFobCH key fob is of the CH type
     * @param keyFobSettings settings of the key fob
     */
    public KeyFob(int keyFobId, int id,  int serialNumber, byte firmwareVersion, boolean isKeyFobCH,
                  boolean isKeyFobFirmwareDownloaded, boolean isKeyFobSetUp, KeyFobSettings keyFobSettings) {
        this.keyFobId = keyFobId;
        this.id = id;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.isKeyFobCH = isKeyFobCH;
        this.isKeyFobFirmwareDownloaded = isKeyFobFirmwareDownloaded;
        this.isKeyFobSetUp = isKeyFobSetUp;
        this.keyFobSettings = keyFobSettings;
    }

    /**
     * Creates a KeyFob with the default parameters
     * @return new Keyfob initialized with the default parameters
     */
    public static KeyFob initWithDefaults() {
        // Defaults are id 123, serial 0, firmware 0, classic type, every setting off, reconnect
        // interval 0.
        return new KeyFob(0, 123, 0, (byte) 0,  false, false, false,
                new KeyFobSettings(false, false, false, 0));
    }

    public int getKeyFobId() {
        return keyFobId;
    }

    public void setKeyFobId(int keyFobId) {
        this.keyFobId = keyFobId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Serial number and firmware version have no setters, so they are fixed at construction.
     */
    public int getSerialNumber() {
        return serialNumber;
    }

    public byte getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean isKeyFobCH() {
        return isKeyFobCH;
    }

    /**
     * Returns the held instance, so its setters change this key fob's settings directly.
     */
    public KeyFobSettings getKeyFobSettings() {
        return keyFobSettings;
    }

    public boolean isKeyFobFirmwareDownloaded() {
        return isKeyFobFirmwareDownloaded;
    }

    public void setKeyFobFirmwareDownloaded(boolean keyFobFirmwareDownloaded) {
        isKeyFobFirmwareDownloaded = keyFobFirmwareDownloaded;
    }

    public boolean isKeyFobSetUp() {
        return isKeyFobSetUp;
    }

    public void setKeyFobSetUp(boolean keyFobSetUp) {
        isKeyFobSetUp = keyFobSetUp;
    }

    public void setKeyFobCH(boolean keyFobCH) {
        isKeyFobCH = keyFobCH;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Rejects null, and accepts subclasses as well.
        if (!(o instanceof KeyFob)) return false;
        KeyFob keyFob = (KeyFob) o;
        // Compares keyFobId, serial, firmware, type and settings; id and both status flags are
        // ignored. KeyFobSettings does not override equals, so settings match only when they are
        // the same instance.
        return keyFobId == keyFob.keyFobId &&
                serialNumber == keyFob.serialNumber &&
                firmwareVersion == keyFob.firmwareVersion &&
                isKeyFobCH == keyFob.isKeyFobCH &&
                Objects.equals(keyFobSettings, keyFob.keyFobSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyFobId, id, serialNumber, firmwareVersion, isKeyFobCH, keyFobSettings);
    }

    @Override
    public String toString() {
        // The id value is printed under the label lockMac.
        return "KeyFob{" +
                "keyFobId=" + keyFobId +
                ", lockMac='" + id + '\'' +
                ", serialNumber=" + serialNumber +
                ", firmwareVersion=" + firmwareVersion +
                ", isKeyFobCH=" + isKeyFobCH +
                ", isKeyFobFirmwareDownloaded=" + isKeyFobFirmwareDownloaded +
                ", keyFobSettings=" + keyFobSettings +
                '}';
    }
}

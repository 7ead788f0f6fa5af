/*
 * Holds one set of sound preferences: a numeric sound mode plus on or off flags for the locking,
 * unlocking and warning sounds, with plain getters and setters and a readable toString.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

public class SoundSettings {
    /**
     * Stored as given; this class checks no range, so what each value means is decided by the code
     * that reads it.
     */
    private int soundmode;
    private boolean lockingSound;
    private boolean unlockingSound;
    private boolean warningSound;

    public SoundSettings(int soundmode, boolean lockingSound, boolean unlockingSound, boolean warningSound) {
        this.soundmode = soundmode;
        this.lockingSound = lockingSound;
        this.unlockingSound = unlockingSound;
        this.warningSound = warningSound;
    }

    public int getSoundmode() {
        return soundmode;
    }

    public void setSoundmode(int soundmode) {
        this.soundmode = soundmode;
    }

    public boolean isLockingSound() {
        return lockingSound;
    }

    public void setLockingSound(boolean lockingSound) {
        this.lockingSound = lockingSound;
    }

    public boolean isUnlockingSound() {
        return unlockingSound;
    }

    public void setUnlockingSound(boolean unlockingSound) {
        this.unlockingSound = unlockingSound;
    }

    public boolean isWarningSound() {
        return warningSound;
    }

    public void setWarningSound(boolean warningSound) {
        this.warningSound = warningSound;
    }

    /**
     * Lists all four fields; for example, new SoundSettings(1, true, false, true) prints
     * SoundSettings{soundmode=1, lockingSound=true, unlockingSound=false, warningSound=true}.
     */
    @Override
    public String toString() {
        return "SoundSettings{" +
                "soundmode=" + soundmode +
                ", lockingSound=" + lockingSound +
                ", unlockingSound=" + unlockingSound +
                ", warningSound=" + warningSound +
                '}';
    }
}

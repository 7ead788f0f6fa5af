/*
 * Holds one lock's alarm options and packs them into the two bytes described below via the static
 * convertAlarmSettingsToByte. Instances are plain mutable holders.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

/**
 * Byte layout:
 *
 * byte 0 - alarm (0x01)
 * byte 1 - silent alarm (0x01) + 2^alarmSensibility + pre alarm (0x20)
 */

public class AlarmSettings {

    private boolean alarm;
    private boolean silentAlarm;
    private boolean preAlarm;
    private int alarmSensibility;

    public AlarmSettings(boolean alarm, boolean silentAlarm, boolean preAlarm, int alarmSensibility) {
        this.alarm = alarm;
        this.silentAlarm = silentAlarm;
        this.preAlarm = preAlarm;
        this.alarmSensibility = alarmSensibility;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isSilentAlarm() {
        return silentAlarm;
    }

    public void setSilentAlarm(boolean silentAlarm) {
        this.silentAlarm = silentAlarm;
    }

    public boolean isPreAlarm() {
        return preAlarm;
    }

    public void setPreAlarm(boolean preAlarm) {
        this.preAlarm = preAlarm;
    }

    public int getAlarmSensibility() {
        return alarmSensibility;
    }

    public void setAlarmSensibility(int alarmSensibility) {
        this.alarmSensibility = alarmSensibility;
    }

    @Override
    public String toString() {
        return "AlarmSettings{" +
                "alarm=" + alarm +
                ", silentAlarm=" + silentAlarm +
                ", preAlarm=" + preAlarm +
                ", alarmSensibility=" + alarmSensibility +
                '}';
    }

    /**
     * Byte 0 is 1 when alarm is on, else 0. Byte 1 is the sum of 1 for silent alarm, 32 for pre
     * alarm and 2 raised to alarmSensibility. For example, silent alarm on, pre alarm on and
     * sensibility 2 give 1 + 32 + 4 = 37. Math.pow returns a double that is narrowed to a byte, so
     * the sensibility must keep 2^n within a byte. A null argument throws NullPointerException
     * with a message.
     */
    public static byte[] convertAlarmSettingsToByte(AlarmSettings _alarmSettings) {
        if (_alarmSettings == null) throw new NullPointerException("AlarmSettings cannot be null!");
        byte[] thisByte = new byte[2];
        byte alarmByte;
        byte b1 = (byte) (_alarmSettings.isAlarm() ? 1 : 0);
        byte b2 = (byte) (_alarmSettings.isSilentAlarm() ? 1 : 0);
        byte b4 = (byte) (_alarmSettings.isPreAlarm() ? 32 : 0);
        byte b8 = (byte) (Math.pow(2, _alarmSettings.getAlarmSensibility()));


        alarmByte = (byte) (b4 + b8 + b2);
        thisByte[0] = b1;
        thisByte[1] = alarmByte;
        return thisByte;
    }
}

/*
 * Holds one position report for a device: its id, coordinates and the device's timestamp string,
 * and converts that string into the phone's own time zone on request.
 */
package de.talrolor.haveltec.ilockit.network.model;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

public class Cache {

    private long id;
    private String deviceId;
    private double latitude;
    private double longitude;
    private String deviceTime;
    private ZonedDateTime zdt;

    public Cache(String deviceId, double latitude, double longitude, String deviceTime) {
        this.deviceId = deviceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.deviceTime = deviceTime;
    }

    public Cache(long id, String deviceId, double latitude, double longitude, String deviceTime) {
        this.id = id;
        this.deviceId = deviceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.deviceTime = deviceTime;
    }

    public long getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDeviceTime() {
        return deviceTime;
    }

    public ZonedDateTime getZdt() {
        // Parses deviceTime as an ISO local date-time with no offset, reads it as UTC and shifts
        // it to the phone's default zone, so on a UTC+2 phone 10:00 becomes 12:00. A null or
        // non-ISO text makes the call throw.
        return ZonedDateTime.ofInstant(LocalDateTime.parse(deviceTime), ZoneOffset.UTC, ZonedDateTime.now().getZone());

    }
}

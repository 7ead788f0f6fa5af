/*
 * A value object for one logbook entry: its event kind, an optional lockstate code and lock error
 * code, the time it happened and optional coordinates. Each constructor fills only some fields and
 * leaves the rest null, so readers must allow for missing values.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import org.threeten.bp.ZonedDateTime;

public class Logbook implements Comparable<Logbook> {

    /**
     * These are the kinds of entries the logbook screen can list. The screen's filters work on
     * LOCKSTATE, LOCK_ERROR and ALARM.
     */
    public enum Event {
        LOCKSTATE,
        LOCK_ERROR,
        ALARM,
        GPS
    }

    private Event event;
    private Integer lockstate;
    private ZonedDateTime historyTime;
    private Double longitude;
    private Double latitude;
    private Integer lockstateError;

    public Logbook(Event event, ZonedDateTime historyTime) {
        this.event = event;
        this.historyTime = historyTime;
    }

    public Logbook(Event event, Integer lockstate, ZonedDateTime historyTime, Integer lockstateError) {
        this.event = event;
        this.lockstate = lockstate;
        this.historyTime = historyTime;
        this.lockstateError = lockstateError;
    }

    /**
     * This constructor sets only coordinates and the event, so historyTime stays null.
     */
    public Logbook(Event event, Double longitude, Double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Integer getLockstate() {
        return lockstate;
    }

    public ZonedDateTime getHistoryTime() {
        return historyTime;
    }

    public Integer getLockstateError() {
        return lockstateError;
    }

    public void setLockstateError(Integer lockstateError) {
        this.lockstateError = lockstateError;
    }

    /**
     * Entries are ordered ascending by historyTime, so both entries must have a time set.
     */
    @Override
    public int compareTo(Logbook o) {
        return getHistoryTime().compareTo(o.getHistoryTime());
    }
}

package de.talrolor.haveltec.ilockit.helper;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeParseException;

public class GpsSubscriptionLicenseHelper {

    /**
     * Valid only while the lock's expiry date (ISO text from the server, e.g.
     * 2021-05-03T22:30:00.000Z) lies after the given time; a missing or unreadable date is not
     * valid.
     */
    public static boolean isLockLicenseValid(Lock lock, ZonedDateTime time) {
        if (lock == null || lock.getExpireDate() == null || time == null) {
            return false;
        }
        try {
            // isAfter compares instants, so differing zones do not matter; an expiry equal to the
            // given time counts as not valid.
            return ZonedDateTime.parse(lock.getExpireDate()).isAfter(time);
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}

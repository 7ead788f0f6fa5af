/*
 * Decides whether set intervals have passed since stored epoch-millisecond timestamps. A zero
 * timestamp counts as "never recorded".
 */
package de.talrolor.haveltec.ilockit.helper;

import java.util.concurrent.TimeUnit;

public class TimeCheck {

    /**
     * Zero returns false, meaning no rating stored. Otherwise, a ratingTime of 1,000,000 plus
     * 1,209,600,000 ms (14 days) makes this true once now is at least 1,210,600,000, and that
     * boundary is included.
     */
    public boolean isMoreThan2WeeksAfterLatestRating(long ratingTime){
        if (ratingTime == 0) {
            return false;
        }

        return (ratingTime + TimeUnit.DAYS.toMillis(14)) <=
                System.currentTimeMillis();
    }

    /**
     * Unlike the other two checks, zero returns true here, so a missing update time counts as
     * overdue.
     */
    public boolean isMoreThan1WeekAfterLatestUpdate(long updateTime){
        if (updateTime == 0) {
            return true;
        }

        return (updateTime + TimeUnit.DAYS.toMillis(7)) <= System.currentTimeMillis();
    }

    /**
     * Zero returns false. Otherwise it is true once two days (172,800,000 ms) have passed since
     * firstInstallTime.
     */
    public boolean isMoreThan2DaysAfterInstallDate(long firstInstallTime){
        if (firstInstallTime == 0) {
            return false;
        }

        return (firstInstallTime + TimeUnit.DAYS.toMillis(2)) <= System.currentTimeMillis();
    }
}

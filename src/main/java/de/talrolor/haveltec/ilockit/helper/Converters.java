/*
 * Converts between epoch-millisecond timestamps and ThreeTen ZonedDateTime values in both
 * directions. The Room-annotated pair passes null straight through.
 */
package de.talrolor.haveltec.ilockit.helper;

import androidx.room.TypeConverter;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

/**
 * Times are stored as epoch milliseconds.
 */
public class Converters {

    @TypeConverter
    public static ZonedDateTime fromTimestampToZonedDateTime(Long timestamp) {
        return timestamp == null ? null : Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault());
    }

    /**
     * Unlike the Room converter, this one fixes the zone to UTC instead of the device zone and
     * takes a primitive, so null cannot be passed; the instant is the same, only the zone differs.
     */
    public static ZonedDateTime fromTimestampToZonedDateTimeUTC(long timestamp) {
        return Instant.ofEpochMilli(timestamp).atZone(ZoneOffset.UTC);
    }

    @TypeConverter
    public static Long zoneDateTimeToTimestamp(ZonedDateTime zonedDateTime) {
        return zonedDateTime == null ? null : zonedDateTime.toInstant().toEpochMilli();
    }
}

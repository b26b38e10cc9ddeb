package de.jensd.mqttfx.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * The local date and time in the system's default time zone as a {@link Date}.
     */
    public static Date asDate(LocalDateTime localDateTime) {
        // In a daylight-saving gap, atZone moves the time forward by the length of the gap.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}

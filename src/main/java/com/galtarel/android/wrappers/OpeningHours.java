/*
 * One opening-hours entry: an active flag plus from and till times kept as unparsed strings.
 */
package com.galtarel.android.wrappers;

public class OpeningHours {

    boolean isActive;
    String timeFrom;
    String timeTill;

    public boolean getIsActive() {
        return isActive;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public String getTimeTill() {
        return timeTill;
    }
}

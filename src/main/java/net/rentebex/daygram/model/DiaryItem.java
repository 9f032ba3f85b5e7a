/*
 * Holds one diary day: a year, month and day with a 1-based month, the entry text, and flagged and
 * pinned marks. Weekday names and a date string are derived from it through java.util.Calendar.
 */
package net.rentebex.daygram.model;

import java.io.Serializable;
import java.util.Calendar;

public class DiaryItem implements Serializable {
    private int year = 2015;
    private int month = 7;
    private int day = 16;
    private String text = "";
    private boolean flagged = false;
    private boolean pinned = false;

    /**
     * Both name tables are indexed by Calendar.DAY_OF_WEEK, which runs from SUNDAY = 1 to SATURDAY
     * = 7, so index 0 is a placeholder.
     */
    public static String[] shortDayNames = {"---", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    public static String[] longDayNames = {"---", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    public static String getTodayName() {
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        return longDayNames[dow];
    }

    public DiaryItem() {
        super();
    }

    public DiaryItem(int year, int month, int day) {
        this();
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDay() {
        return day;
    }

    public String getWeekdayName() {
        return longDayNames[getDayOfWeek()];
    }

    public String getShortWeekdayName() {
        return shortDayNames[getDayOfWeek()];
    }

    public int getDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // month is 1-based here while Calendar.MONTH is 0-based, so July (7) becomes 6. The
        // calendar is lenient by default, so an out-of-range day such as 32 rolls into the next
        // month instead of failing.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public int getMonth() {
        return month;
    }

    public String getText() {
        return text;
    }

    public int getYear() {
        return year;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isToday() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Adds 1 so the current month compares with the 1-based stored month; the comparison uses
        // the default time zone's current date.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return this.year == year && this.month == month && this.day == day;
    }

    @Override
    public String toString() {
        // Newlines become spaces, and text of 16 or more characters is cut to its first 16.
        String text = this.text.replaceAll("\\n", " ");
        if (text.length() >= 16) {
            text = text.substring(0, 16);
        }

        final StringBuilder sb = new StringBuilder("DiaryItem{");
        sb.append("year=").append(year);
        sb.append(", month=").append(month);
        sb.append(", day=").append(day);
        sb.append(", text=").append(text);
        sb.append('}');
        return sb.toString();
    }

    public static String formatDate(int year, int month, int day) {
        // Each field is zero-padded, so (5, 3, 9) gives "0005-03-09".
        return String.format("%04d-%02d-%02d", year, month, day);
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getDateString() {
        return formatDate(this.year, this.month, this.day);
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}

package mimeno;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A stored place: its name, coordinates and time zone, kept as text in the form of the city table
 * ("Delhi, IN;28:40;true;77:13;true;5.5"), and the sunrise and sunset computed from them.
 */
public final class Place {
    private static final long DAY_MILLIS = 86400000L;

    /**
     * Sun's zenith at sunrise and sunset, 90 degrees 50 minutes: refraction and the Sun's radius.
     */
    private static final double ZENITH = 90.0 + 50.0 / 60.0;

    public String name;
    /** "degrees:minutes" */
    public String latitude;
    public boolean north;
    /** "degrees:minutes" */
    public String longitude;
    public boolean east;
    /** Decimal hours from GMT, such as "5.5" or "-4.5". */
    public String timeZone;

    /**
     * An empty place for the add form.
     */
    public Place() {
        name = "";
        latitude = ":";
        north = true;
        longitude = ":";
        east = true;
        timeZone = "";
    }

    /**
     * Reads name;latitude;north;longitude;east;timeZone. Fields after these, such as the settings
     * of record 1, are ignored.
     */
    public Place(String record) {
        String[] fields = split(record, ';');
        name = fields[0];
        latitude = fields[1];
        north = fields[2].equals("true");
        longitude = fields[3];
        east = fields[4].equals("true");
        timeZone = fields[5];
    }

    /**
     * Places are equal when their names are equal exactly.
     */
    public boolean equals(Object other) {
        return other instanceof Place && name.equals(((Place) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Splits the text at every separator and keeps empty pieces: ":" gives two empty pieces.
     */
    public static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end = text.indexOf(separator);
        while (end != -1) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
            end = text.indexOf(separator, start);
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Returns the characters of text that are not in allowed, in their order, or null when there
     * are none.
     */
    public static String findInvalidChars(String text, String allowed) {
        StringBuffer invalid = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (allowed.indexOf(text.charAt(i)) == -1) {
                invalid.append(text.charAt(i));
            }
        }
        return invalid.length() == 0 ? null : invalid.toString();
    }

    public static String validateLatitude(String degrees, String minutes) {
        return validateCoordinate("Latitude", degrees, minutes, 90);
    }

    public static String validateLongitude(String degrees, String minutes) {
        return validateCoordinate("Longitude", degrees, minutes, 180);
    }

    /**
     * Null for whole degrees from 0 to maxDegrees and whole minutes from 0 to 59, otherwise the
     * message for the error alert.
     */
    private static String validateCoordinate(String label, String degrees, String minutes, int maxDegrees) {
        if (degrees.length() == 0 || minutes.length() == 0) {
            return label + " degrees and minutes cannot be left blank.";
        }
        try {
            int degreeValue = Integer.parseInt(degrees);
            int minuteValue = Integer.parseInt(minutes);
            if (degreeValue < 0 || degreeValue > maxDegrees) {
                return label + " degrees must be from 0 to " + maxDegrees + ".";
            }
            if (minuteValue < 0 || minuteValue > 59) {
                return label + " minutes must be from 0 to 59.";
            }
        } catch (NumberFormatException e) {
            return label + " must be given in whole numbers.";
        }
        return null;
    }

    /**
     * Null for a decimal number of hours from -12 to 14, such as "5.5", "-4.5" or "+3", otherwise
     * the message for the error alert.
     */
    public static String validateTimeZone(String text) {
        String failure = "Time zone must be a number of hours from -12 to 14, e.g. 5.5 or -4.5.";
        try {
            double hours = Double.parseDouble(text);
            if (hours < -12 || hours > 14) {
                return failure;
            }
        } catch (NumberFormatException e) {
            return failure;
        }
        return null;
    }

    /**
     * The month counts as Calendar.MONTH does, from 0 for January.
     */
    public static int daysInMonth(int month, int year) {
        switch (month) {
            case Calendar.FEBRUARY:
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * The place a new or reset store starts with.
     */
    public static Place defaultPlace() {
        return new Place("New Delhi;28:36;true;77:12;true;5.5");
    }

    /**
     * The fixed offset of timeZone: "5.5" gives GMT+05:30.
     */
    public TimeZone getTimeZone() {
        double hours = Double.parseDouble(timeZone);
        int minutes = (int) Math.floor(Math.abs(hours) * 60 + 0.5);
        int hourPart = minutes / 60;
        int minutePart = minutes % 60;
        return TimeZone.getTimeZone("GMT" + (hours < 0 ? "-" : "+") + (hourPart < 10 ? "0" : "")
                + hourPart + ":" + (minutePart < 10 ? "0" : "") + minutePart);
    }

    /**
     * Local midnight, in the place's zone, of the date's local day.
     */
    public long startOfDay(Date date) {
        Calendar local = Calendar.getInstance(getTimeZone());
        local.setTime(date);
        local.set(Calendar.HOUR_OF_DAY, 0);
        local.set(Calendar.MINUTE, 0);
        local.set(Calendar.SECOND, 0);
        local.set(Calendar.MILLISECOND, 0);
        return local.getTime().getTime();
    }

    /**
     * The instant of sunrise (true) or sunset (false) at the place on the date's local day.
     */
    public long dayStart(Date date, boolean sunrise) {
        Calendar local = Calendar.getInstance(getTimeZone());
        local.setTime(date);
        int day = local.get(Calendar.DAY_OF_MONTH);
        int month = local.get(Calendar.MONTH);
        int year = local.get(Calendar.YEAR);

        // The almanac's day of the year, with month counted from 1.
        int n1 = 275 * (month + 1) / 9;
        int n2 = (month + 1 + 9) / 12;
        int n3 = 1 + (year - 4 * (year / 4) + 2) / 3;
        int dayOfYear = n1 - n2 * n3 + day - 30;

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utc.set(Calendar.YEAR, year);
        utc.set(Calendar.MONTH, month);
        utc.set(Calendar.DAY_OF_MONTH, day);
        utc.set(Calendar.HOUR_OF_DAY, 0);
        utc.set(Calendar.MINUTE, 0);
        utc.set(Calendar.SECOND, 0);
        utc.set(Calendar.MILLISECOND, 0);

        double universalHours = calculate(this, dayOfYear, sunrise);
        long instant = utc.getTime().getTime() + TrigMath.toMillis(universalHours);
        // The universal hour is in 0..24; the event belongs to the local day, which may start or
        // end on another universal day. In New Delhi, sunrise at 23:53 UT is 05:23 of the next
        // local day.
        double localHours = universalHours + Double.parseDouble(timeZone);
        if (localHours >= 24) {
            instant -= DAY_MILLIS;
        } else if (localHours < 0) {
            instant += DAY_MILLIS;
        }
        return instant;
    }

    /**
     * The same as dayStart on the local day after the date's.
     */
    public long nextDayStart(Date date, boolean sunrise) {
        return dayStart(new Date(startOfDay(date) + DAY_MILLIS + DAY_MILLIS / 2), sunrise);
    }

    /**
     * The almanac's sunrise and sunset algorithm, with zenith 90 degrees 50 minutes.
     *
     * @param place the place, east and north positive
     * @param dayOfYear 1 for January 1
     * @param sunrise true for sunrise, false for sunset
     * @return the universal time of the event in decimal hours, from 0 to 24. Where the Sun stays
     *         up or down all day, the hour angle's cosine is clamped so that an hour is still
     *         returned.
     */
    static double calculate(Place place, int dayOfYear, boolean sunrise) {
        double latitudeDegrees = toDegrees(place.latitude, place.north);
        double longitudeHours = toDegrees(place.longitude, place.east) / 15;

        double t = dayOfYear + ((sunrise ? 6 : 18) - longitudeHours) / 24;
        // The Sun's mean anomaly and true longitude, in degrees.
        double m = 0.9856 * t - 3.289;
        double l = normalize(m + 1.916 * Math.sin(Math.toRadians(m)) + 0.020 * Math.sin(Math.toRadians(2 * m)) + 282.634, 360);

        // Right ascension, in the same quadrant as l, in hours.
        double ra = normalize(Math.toDegrees(TrigMath.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
        ra = ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90;
        ra = ra / 15;

        double sinDeclination = 0.39782 * Math.sin(Math.toRadians(l));
        double cosDeclination = Math.cos(TrigMath.asin(sinDeclination));
        double latitudeRadians = Math.toRadians(latitudeDegrees);
        double cosHourAngle = (Math.cos(Math.toRadians(ZENITH)) - sinDeclination * Math.sin(latitudeRadians))
                / (cosDeclination * Math.cos(latitudeRadians));
        if (cosHourAngle > 1) {
            cosHourAngle = 1;
        } else if (cosHourAngle < -1) {
            cosHourAngle = -1;
        }

        double hourAngle = TrigMath.acos(cosHourAngle);
        if (sunrise) {
            hourAngle = 360 - hourAngle;
        }
        hourAngle = hourAngle / 15;

        double localMeanTime = hourAngle + ra - 0.06571 * t - 6.622;
        return normalize(localMeanTime - longitudeHours, 24);
    }

    /**
     * "degrees:minutes" as signed decimal degrees.
     */
    private static double toDegrees(String coordinate, boolean positive) {
        String[] parts = split(coordinate, ':');
        double degrees = Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]) / 60.0;
        return positive ? degrees : -degrees;
    }

    private static double normalize(double value, double range) {
        return value - range * Math.floor(value / range);
    }
}

/*
 * Checks Place's sunrise and sunset times, the day they fall on, its fixed-offset time zones, the
 * place form's validators, field splitting and month lengths. Each sun test builds a local-noon
 * instant in the place's own zone with noon and passes it to dayStart. It then turns the result
 * into minutes of the day in a separate zone ID with localMinutes, and compares them within two
 * minutes using assertNear.
 */
package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Sunrise and sunset, the place form's checks and the calendar rules that the hours rest on.
 */
public class PlaceTest {

    /**
     * Minutes past local midnight of the instant, in the given fixed offset.
     */
    private static int localMinutes(long instant, String zone) {
        // A "GMT+hh:mm" ID gives a fixed offset with no summer time, so the published clock time
        // can be read directly.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
        calendar.setTimeInMillis(instant);
        // For example, 05:23 becomes 5 * 60 + 23 = 323.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private static long noon(Place place, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(place.getTimeZone());
        // Clearing first drops the current seconds and milliseconds, so the instant is exactly
        // 12:00:00.000 local time; month is Calendar's zero-based constant.
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    private static void assertNear(String what, int expectedMinutes, int actualMinutes) {
        // The tolerance is inclusive: with 323 expected, 325 passes and 326 fails. The message
        // prints minutes unpadded, so 05:03 shows as "5:3".
        assertTrue(what + ": " + actualMinutes / 60 + ":" + actualMinutes % 60, Math.abs(expectedMinutes - actualMinutes) <= 2);
    }

    @Test
    public void sunriseAndSunsetMatchPublishedTimes() {
        // Published local times (with summer time where the place keeps it).
        Object[][] cases = {
            {"New Delhi;28:36;true;77:12;true;5.5", "GMT+05:30", new int[] {2026, Calendar.JUNE, 21}, 5 * 60 + 23, 19 * 60 + 22},
            {"London, GB;51:30;true;0:07;false;0.0", "GMT+01:00", new int[] {2026, Calendar.JUNE, 21}, 4 * 60 + 43, 21 * 60 + 21},
            {"Sydney, AU;33:52;false;151:12;true;10.0", "GMT+11:00", new int[] {2026, Calendar.DECEMBER, 21}, 5 * 60 + 41, 20 * 60 + 5},
            {"New Delhi;28:36;true;77:12;true;5.5", "GMT+05:30", new int[] {2026, Calendar.DECEMBER, 21}, 7 * 60 + 9, 17 * 60 + 28}};
        // Each row holds the place string, the zone ID for reading the result, the date, and
        // sunrise and sunset in minutes. The zone ID differs from the place's last field where
        // summer time applies: London is +01:00 against 0.0, and Sydney is +11:00 against 10.0.
        for (int i = 0; i < cases.length; i++) {
            Place place = new Place((String) cases[i][0]);
            int[] date = (int[]) cases[i][2];
            Date day = new Date(noon(place, date[0], date[1], date[2]));
            String zone = (String) cases[i][1];
            // dayStart with true gives the sunrise instant, and with false the sunset.
            assertNear(place.name + " sunrise", ((Integer) cases[i][3]).intValue(), localMinutes(place.dayStart(day, true), zone));
            assertNear(place.name + " sunset", ((Integer) cases[i][4]).intValue(), localMinutes(place.dayStart(day, false), zone));
        }
    }

    @Test
    public void theDayIsTheLocalDayOfThePlace() {
        Place delhi = Place.defaultPlace();
        // 02:00 in New Delhi on 21 June is still 20 June in universal time; its sunrise is 21 June's.
        long early = noon(delhi, 2026, Calendar.JUNE, 21) - 10 * 3600000L;
        // early is 02:00 local on 21 June, which is 20:30 UTC on 20 June. Sunrise must still come
        // later that same local day.
        long sunrise = delhi.dayStart(new Date(early), true);
        assertEquals(delhi.startOfDay(new Date(early)), delhi.startOfDay(new Date(sunrise)));
        assertTrue(sunrise > early);

        long next = delhi.nextDayStart(new Date(early), true);
        long day = 86400000L;
        // The next sunrise must be one day later, within ±120000 ms (two minutes), and fall on the
        // following local day.
        assertTrue(next - sunrise > day - 120000L && next - sunrise < day + 120000L);
        assertEquals(delhi.startOfDay(new Date(early)) + day, delhi.startOfDay(new Date(next)));

        // Where the Sun does not set, an instant is still given on that day.
        Place tromso = new Place("Tromso, NO;69:40;true;18:56;true;1.0");
        Date midsummer = new Date(noon(tromso, 2026, Calendar.JUNE, 21));
        // At Tromso's midsummer the sunset call still returns an instant that falls on the same
        // local day.
        assertEquals(tromso.startOfDay(midsummer), tromso.startOfDay(new Date(tromso.dayStart(midsummer, false))));
    }

    @Test
    public void timeZonesAreFixedOffsets() {
        Place place = Place.defaultPlace();
        // 19800000 ms is 5.5 hours, and -16200000 ms is -4.5 hours; timeZone holds the offset as a
        // string of hours.
        assertEquals(19800000, place.getTimeZone().getRawOffset());
        place.timeZone = "-4.5";
        assertEquals(-16200000, place.getTimeZone().getRawOffset());
        // startOfDay of local noon is exactly 12 hours earlier, which is local midnight at the
        // fixed offset.
        assertEquals(noon(place, 2026, Calendar.JUNE, 21) - 12 * 3600000L, place.startOfDay(new Date(noon(place, 2026, Calendar.JUNE, 21))));
    }

    @Test
    public void theFormChecksNamesCoordinatesAndTimeZones() {
        // findInvalidChars returns null when every character is allowed, and otherwise returns the
        // rejected characters in order.
        assertNull(Place.findInvalidChars("new delhi, in", "abcdefghijklmnopqrstuvwxyz ,.-&()[]{}/<>1234567890"));
        assertEquals("!?", Place.findInvalidChars("a!b?", "ab"));

        // Validators return null when the input is accepted. Empty fields, 95 degrees, 61 minutes
        // and 181 degrees of longitude are all rejected.
        assertNull(Place.validateLatitude("90", "0"));
        assertNull(Place.validateLatitude("0", "59"));
        assertNotNull(Place.validateLatitude("", "10"));
        assertNotNull(Place.validateLatitude("10", ""));
        assertNotNull(Place.validateLatitude("95", "0"));
        assertNotNull(Place.validateLatitude("10", "61"));
        assertNull(Place.validateLongitude("180", "0"));
        assertNotNull(Place.validateLongitude("181", "0"));

        // Signed and fractional hours are accepted from -12 to 14 inclusive; 14.5 and -12.5 fall
        // outside.
        String[] valid = {"5.5", "-4.5", "+3", "14", "-12"};
        for (int i = 0; i < valid.length; i++) {
            assertNull(valid[i], Place.validateTimeZone(valid[i]));
        }
        String[] invalid = {"abc", "", "14.5", "-12.5"};
        for (int i = 0; i < invalid.length; i++) {
            assertNotNull(invalid[i], Place.validateTimeZone(invalid[i]));
        }
    }

    @Test
    public void splitKeepsEmptyPieces() {
        // Empty pieces at both ends are kept, so ":" yields two fields. String.split would drop
        // trailing empty pieces here.
        assertEquals(2, Place.split(":", ':').length);
        String[] fields = Place.split("Delhi, IN;28:40;true;77:13;true;5.5;0;13;8;8;1", ';');
        assertEquals(11, fields.length);
        assertEquals("5.5", fields[5]);
        assertEquals("1", fields[10]);
        assertEquals("", Place.split("a;;b", ';')[1]);
    }

    @Test
    public void monthsHaveTheirDays() {
        // February has 29 days in years divisible by 4, except century years not divisible by 400:
        // 1900 has 28 and 2000 has 29.
        assertEquals(29, Place.daysInMonth(Calendar.FEBRUARY, 2024));
        assertEquals(28, Place.daysInMonth(Calendar.FEBRUARY, 2026));
        assertEquals(28, Place.daysInMonth(Calendar.FEBRUARY, 1900));
        assertEquals(29, Place.daysInMonth(Calendar.FEBRUARY, 2000));
        assertEquals(30, Place.daysInMonth(Calendar.APRIL, 2026));
        assertEquals(31, Place.daysInMonth(Calendar.DECEMBER, 2026));
    }
}

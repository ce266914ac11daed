package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The 24 hours, the Rahu, Gulika and Yamakantaka periods and the lookups over them, as the wait
 * screen's task builds them, for New Delhi.
 */
public class HourScheduleTest {

    private static final String[] WEEKDAY_RULERS = {"Sun", "Moon", "Mars", "Mercury", "Jupiter", "Venus", "Saturn"};

    private MimeNo midlet;
    private Place delhi;

    @Before
    public void pauseTheApp() throws Exception {
        midlet = Emulator.fresh();
        // The worker is stopped so that only the test builds the hours.
        midlet.pauseApp();
        delhi = MimeNo.getPlaceStore(midlet).getCurrentPlace();
    }

    @After
    public void exit() {
        Emulator.stop();
    }

    private long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance(delhi.getTimeZone());
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    private HourLord[] build(long instant) {
        MimeNo.updateHourScheduleOf(midlet, delhi, new Date(instant));
        return (HourLord[]) Emulator.field(midlet, "hourLords");
    }

    private static int orderIndex(String name) {
        for (int i = 0; i < HourLord.HOUR_ORDER.length; i++) {
            if (HourLord.HOUR_ORDER[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void eachDayStartsWithItsRulerAndTheHoursFollowTheOrder() {
        // 21 June 2026 is a Sunday.
        for (int day = 0; day < 7; day++) {
            long noon = at(2026, Calendar.JUNE, 21 + day, 12);
            HourLord[] hours = build(noon);
            assertEquals(WEEKDAY_RULERS[day], hours[0].getName());
            for (int i = 1; i < 24; i++) {
                assertEquals((orderIndex(hours[i - 1].getName()) + 1) % 7, orderIndex(hours[i].getName()));
            }
            long sunrise = delhi.dayStart(new Date(noon), true);
            long sunset = delhi.dayStart(new Date(noon), false);
            assertEquals(sunrise, hours[0].getStart());
            assertEquals(sunset, hours[12].getStart());
            assertTrue(hours[11].isDay() && !hours[12].isDay());
            assertTrue(delhi.nextDayStart(new Date(sunset), true) - hours[23].getEnd() < 12);
            // Hours follow on without gaps, but for the few milliseconds that the division
            // leaves before sunset.
            for (int i = 1; i < 24; i++) {
                if (i != 12) {
                    assertEquals(hours[i - 1].getEnd(), hours[i].getStart());
                }
            }
            assertTrue(sunset - hours[11].getEnd() < 12);
        }
    }

    @Test
    public void beforeSunriseTheHoursAreThePreviousDays() {
        // 03:00 on Sunday 21 June belongs to Saturday's hours.
        HourLord[] hours = build(at(2026, Calendar.JUNE, 21, 3));
        assertEquals("Saturn", hours[0].getName());
        assertEquals(delhi.dayStart(new Date(at(2026, Calendar.JUNE, 20, 12)), true), hours[0].getStart());
        // Stepping back over the start of a month and of a year: 28 February 2026 is a Saturday,
        // 29 February 2024 a Thursday and 31 December 2025 a Wednesday.
        assertEquals("Saturn", build(at(2026, Calendar.MARCH, 1, 3))[0].getName());
        assertEquals("Jupiter", build(at(2024, Calendar.MARCH, 1, 3))[0].getName());
        assertEquals("Mercury", build(at(2026, Calendar.JANUARY, 1, 3))[0].getName());
    }

    private HourLord special(String name, boolean day) {
        HourLord[] specials = (HourLord[]) Emulator.field(midlet, "specialPeriods");
        for (int i = 0; i < specials.length; i++) {
            if (specials[i].getName().equals(name) && specials[i].isDay() == day) {
                return specials[i];
            }
        }
        throw new AssertionError(name);
    }

    private void assertPeriod(String name, double offset, long from, long length) {
        HourLord period = special(name, from == ((HourLord[]) Emulator.field(midlet, "hourLords"))[0].getStart());
        assertEquals(name, from + (long) Math.floor(length * offset), period.getStart());
        assertEquals(name, (long) Math.floor(length * 0.125), period.getEnd() - period.getStart());
    }

    @Test
    public void specialPeriodsStartAtTheirWeekdaysEighth() {
        // Sunday: Rahu at 7/8, Gulika at 6/8 and Yamakantaka at 4/8 of the day and of the night.
        HourLord[] hours = build(at(2026, Calendar.JUNE, 21, 12));
        long sunrise = hours[0].getStart();
        long sunset = hours[12].getStart();
        long next = delhi.nextDayStart(new Date(sunset), true);
        assertPeriod("Rahu", 0.875, sunrise, sunset - sunrise);
        assertPeriod("Gulika", 0.75, sunrise, sunset - sunrise);
        assertPeriod("YamaG", 0.5, sunrise, sunset - sunrise);
        assertPeriod("Rahu", 0.875, sunset, next - sunset);
        // Monday: Rahu at 1/8, Gulika at 5/8, Yamakantaka at 3/8.
        hours = build(at(2026, Calendar.JUNE, 22, 12));
        sunrise = hours[0].getStart();
        sunset = hours[12].getStart();
        assertPeriod("Rahu", 0.125, sunrise, sunset - sunrise);
        assertPeriod("Gulika", 0.625, sunrise, sunset - sunrise);
        assertPeriod("YamaG", 0.375, sunrise, sunset - sunrise);

        HourLord[] all = (HourLord[]) Emulator.field(midlet, "allPeriods");
        assertEquals(30, all.length);
        for (int i = 1; i < all.length; i++) {
            assertTrue(all[i - 1].getStart() <= all[i].getStart());
        }
    }

    @Test
    public void lookupsFindTheHourTheNextOneAndTheNearbyPeriod() {
        HourLord[] hours = build(at(2026, Calendar.JUNE, 21, 12));
        Date inFifth = new Date(hours[4].getStart() + 1000);
        assertSame(hours[4], midlet.getThisHourLord(inFifth));
        assertSame(hours[5], midlet.getNextHourLord(hours[4]));
        // After the last hour comes the next day's ruler, Monday's Moon.
        HourLord nextDay = midlet.getNextHourLord(hours[23]);
        assertEquals("Moon", nextDay.getName());
        assertEquals(hours[23].getEnd(), nextDay.getStart());

        HourLord yama = special("YamaG", true);
        assertSame(yama, midlet.getSpecialPlanetNearby(new Date(yama.getStart()), true));
        // Before it, the next period to come; forced into range, the next day's first one.
        assertSame(yama, midlet.getSpecialPlanetNearby(new Date(yama.getStart() - 1000), false));
        HourLord fallback = midlet.getSpecialPlanetNearby(new Date(yama.getStart() - 1000), true);
        assertTrue(fallback.getStart() >= hours[23].getEnd());
    }
}

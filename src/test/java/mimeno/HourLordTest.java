/*
 * Tests HourLord's text helpers on fixed instants in New Delhi's GMT+05:30 zone, and its list
 * images. The image test calls Emulator.ensureHost first, so that the lcdui image calls run inside
 * MicroEmulator.
 */
package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HourLordTest {

    private static final TimeZone DELHI = TimeZone.getTimeZone("GMT+05:30");

    @Test
    public void theInfoLineGainsADashOnceThePeriodBegins() {
        Calendar now = Calendar.getInstance(DELHI);
        now.clear();
        now.set(2026, Calendar.JUNE, 21, 14, 0);
        // The period starts at 14:20, twenty minutes after now, and lasts ninety minutes, to
        // 15:50.
        long start = now.getTimeInMillis() + 20 * 60000L;
        HourLord rahu = new HourLord("Rahu", start, start + 90 * 60000L, true);
        assertEquals("from 14:20", HourLord.planetInfo(rahu, now, false));
        // Once now reaches the start, the text becomes the range with the dash.
        now.setTimeInMillis(start);
        assertEquals("14:20 - 15:50", HourLord.planetInfo(rahu, now, false));
    }

    @Test
    public void namesDatesAndTimesAreWrittenOut() {
        assertEquals("05:07", HourLord.formatHourMinute(5, 7, false));
        assertEquals("21 Jun 2026", HourLord.formatDate(21, Calendar.JUNE, 2026));
        assertEquals("Sun", HourLord.dayName(Calendar.SUNDAY, false));
        assertEquals("Saturday", HourLord.dayName(Calendar.SATURDAY, true));
        Calendar noon = Calendar.getInstance(DELHI);
        noon.clear();
        // A minute before local midnight, so the date must still read as the 21st in the zone.
        noon.set(2026, Calendar.JUNE, 21, 23, 59);
        assertEquals("23:59", HourLord.formatTime(noon.getTimeInMillis(), DELHI, false));
        assertEquals("Sunday, 21 Jun 2026", HourLord.formatDay(noon.getTimeInMillis(), DELHI));

        String[] rulers = {"Sun", "Moon", "Mars", "Mercury", "Jupiter", "Venus", "Saturn"};
        // Each day moves three places along HOUR_ORDER: day 1 gives (3 + 3) % 7 = 6, the Moon.
        for (int day = 0; day < 7; day++) {
            assertEquals(rulers[day], HourLord.nameForIndex(day, false));
        }
        String[] names = {"sun", "MOON", "Mars", "mercury", "jupiter", "venus", "saturn", "rahu", "Gulika", "yamag"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], HourLord.describe(names[i]).length() > 0);
        }
    }

    @Test
    public void listImagesFollowTheListSettings() throws Exception {
        Emulator.ensureHost();
        HourLord current = new HourLord("Sun", 0, 1, true);
        HourLord other = new HourLord("Moon", 1, 2, true);
        HourLord[] periods = {current, other};
        // Sizes of 0 fall back to the default size, and with neither glyph nor name every image is
        // null.
        Image[] images = HourLord.buildImages(periods, 0, 0, current, null, false, false, false);
        assertNull(images[0]);
        assertNull(images[1]);
        images = HourLord.buildImages(periods, 0, 0, current, null, true, false, false);
        assertTrue(images[0].getWidth() > 0 && images[0].getHeight() > 0);
        assertNotNull(images[1]);
        // With currentOnlyName set and no nearby period, only the Sun gets a name, so the Moon has
        // no image.
        images = HourLord.buildImages(periods, 20, 10, current, null, false, true, true);
        assertEquals(20, images[0].getWidth());
        assertNull(images[1]);
    }
}

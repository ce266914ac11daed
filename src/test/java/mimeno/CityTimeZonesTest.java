/*
 * Checks the city table's lookups: findCities returns the names whose entries match a text in any
 * case, and findCityEntry returns a city's whole entry.
 */
package mimeno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CityTimeZonesTest {

    @Test
    public void searchMatchesAnyFieldInAnyCase() {
        assertArrayEquals(new String[] {"Lagos, NG"}, CityTimeZones.findCities("LaGoS"));
        // A zone such as 5.5 matches, so fields beyond the name are searched.
        assertTrue(Arrays.asList(CityTimeZones.findCities("5.5")).contains("Agra, IN"));
        assertEquals(0, CityTimeZones.findCities("no such city").length);
        String[] all = CityTimeZones.findCities("");
        assertEquals("Aba, NG", all[0]);
        assertEquals("Zunyi, CN", all[all.length - 1]);
    }

    @Test
    public void entriesAreFoundByTheirNamesStart() {
        assertEquals("Lagos, NG;6:27;true;3:23;true;1.0", CityTimeZones.findCityEntry("Lagos, NG"));
        // A lowercase part of the name gives an empty string.
        assertEquals("", CityTimeZones.findCityEntry("lagos"));
    }
}

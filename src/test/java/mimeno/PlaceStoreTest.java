/*
 * Tests PlaceStore directly on a store named "TestPlaces". Before each test that store is deleted
 * and opened again, so every test starts from the single default place. reopen() closes the store
 * and opens a new PlaceStore on the same name, so checks made after it see only what was written
 * to records. The tests cover the defaults, reading places and settings back, lookup by name,
 * reopening and recreating, refusal of a duplicate or the last place, and which place becomes
 * current after a removal.
 */
package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * PlaceStore's records: the current place and settings in record 1, one place in each other.
 */
public class PlaceStoreTest {

    private PlaceStore store;

    @Before
    public void openEmptyStore() throws Exception {
        Emulator.ensureHost();
        // deleteRecordStore throws RecordStoreNotFoundException when the store is absent, as on a
        // first run. That case is ignored.
        try {
            RecordStore.deleteRecordStore("TestPlaces");
        } catch (RecordStoreNotFoundException e) {
        }
        store = new PlaceStore();
        store.open("TestPlaces");
    }

    @After
    public void close() throws Exception {
        // The field is null when a test has already closed the store itself, so it is not closed
        // twice.
        if (store != null) {
            store.close();
        }
    }

    private PlaceStore reopen() throws Exception {
        store.close();
        store = new PlaceStore();
        store.open("TestPlaces");
        // The new store is returned so that a call can be chained on it.
        return store;
    }

    @Test
    public void aNewStoreHoldsNewDelhiAndTheDefaultSettings() throws Exception {
        assertEquals(1, store.getPlaceCount());
        assertEquals("New Delhi", store.getCurrentPlace().name);
        // Record 1 holds the current place's six fields followed by these settings.
        assertEquals("0;13;8;8;1", store.getSettings().toString());
        store.close();
        // Clearing the field keeps the After method from closing the store again while the raw
        // store is read.
        store = null;
        RecordStore records = RecordStore.openRecordStore("TestPlaces", false);
        assertEquals("New Delhi;28:36;true;77:12;true;5.5;0;13;8;8;1", new String(records.getRecord(1)));
        records.closeRecordStore();
    }

    @Test
    public void placesAndSettingsAreReadBackWithTheirFields() throws Exception {
        store.addPlace(new Place("Lima, PE;12:03;false;77:03;false;-5.0"));
        Settings settings = new Settings();
        // Stored as the string "4" and read back as the int 4.
        settings.listMode = "4";
        store.saveSettings(settings);
        // Both rewrite record 1, which keeps the settings just saved.
        store.selectPlace(store.findPlace("Lima, PE"));
        Place edited = new Place("Lima, PE;12:04;false;77:02;false;-5.5");
        store.updatePlace(edited);

        reopen();
        assertEquals("Lima, PE", store.getCurrentPlace().name);
        Place lima = store.findPlace("Lima, PE");
        assertEquals("12:04", lima.latitude);
        assertFalse(lima.north);
        assertEquals("77:02", lima.longitude);
        assertFalse(lima.east);
        assertEquals("-5.5", lima.timeZone);
        assertEquals(4, store.getSettings().getListMode());
    }

    @Test
    public void aPlaceIsFoundByItsWholeName() throws Exception {
        store.addPlace(new Place("Lima;12:03;false;77:03;false;-5.0"));
        // The newer record is listed first.
        store.addPlace(new Place("Lima, PE;12:03;false;77:03;false;-5.0"));
        store.updatePlace(new Place("Lima;12:04;false;77:02;false;-5.5"));
        // Only "Lima" changed to 12:04 while "Lima, PE" stayed at 12:03, so lookup matches the
        // whole name and not a prefix.
        assertEquals("12:04", reopen().findPlace("Lima").latitude);
        store.removePlace(store.findPlace("Lima"));

        reopen();
        assertNull(store.findPlace("Lima"));
        assertEquals("12:03", store.findPlace("Lima, PE").latitude);
    }

    @Test
    public void aClosedStoreOpensAgainAndAnOpenOneIsMadeAnew() throws Exception {
        store.addPlace(new Place("Lima, PE;12:03;false;77:03;false;-5.0"));
        store.close();
        // The same object opens again after close and still finds both places.
        store.open("TestPlaces");
        assertEquals(2, store.getPlaceCount());

        // recreate on an open store resets it to the single default place.
        store.recreate("TestPlaces");
        assertEquals(1, store.getPlaceCount());
        assertEquals("New Delhi", store.getCurrentPlace().name);
    }

    @Test
    public void aDuplicateNameIsRefused() throws Exception {
        try {
            // The default place is New Delhi, which is already present. The count of 1 after
            // reopening shows nothing was written.
            store.addPlace(Place.defaultPlace());
            fail("a second New Delhi was added");
        } catch (RecordStoreException e) {
        }
        assertEquals(1, reopen().getPlaceCount());
    }

    @Test
    public void theLastPlaceCannotBeRemoved() throws Exception {
        try {
            store.removePlace(store.getCurrentPlace());
            fail("the last place was removed");
        } catch (RecordStoreException e) {
            assertEquals("Last record cannot be removed.", e.getMessage());
        }
        assertEquals(1, reopen().getPlaceCount());
    }

    @Test
    public void removingTheCurrentPlaceMakesItsNeighbourCurrent() throws Exception {
        store.addPlace(new Place("Lima, PE;12:03;false;77:03;false;-5.0"));
        store.addPlace(new Place("Oslo, NO;59:55;true;10:45;true;1.0"));
        store.selectPlace(store.findPlace("Oslo, NO"));
        assertEquals("Oslo, NO", reopen().getCurrentPlace().name);

        // After reopening the places are listed newest first: Oslo, Lima, New Delhi.
        store.removePlace(store.findPlace("Oslo, NO"));
        // Removing the current Oslo makes Lima, next in newest-first order, current. Removing New
        // Delhi, which is not current, leaves Lima current.
        assertEquals("Lima, PE", store.getCurrentPlace().name);
        store.removePlace(store.findPlace("New Delhi"));
        assertEquals("Lima, PE", store.getCurrentPlace().name);

        reopen();
        assertEquals(1, store.getPlaceCount());
        assertEquals("Lima, PE", store.getCurrentPlace().name);
        assertNull(store.findPlace("Oslo, NO"));
    }
}

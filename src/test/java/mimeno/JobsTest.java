/*
 * Drives the whole app through the emulator, one test per job a user can do: starting, the hours
 * list, keys and alerts, display toggles, choosing, adding, editing and removing places, changing
 * the date, settings, exit and reset. Most tests begin with Emulator.fresh(), keep the running
 * midlet in a field, and act by sending commands and keys and then waiting for the screen that
 * should follow. A later Emulator.start() starts the app again, so a test can check what it read
 * back from its record store. The helpers below wrap the common routes to the hours list, the
 * places list and the place form.
 */
package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import unnamed.WaitScreen;

/**
 * One test for each job, run from the app's start in the emulator.
 */
public class JobsTest {

    /**
     * The app under test, replaced at each start. The helpers take their commands from it, so it
     * must be set before any of them is called.
     */
    private MimeNo midlet;

    @After
    public void exit() {
        // Runs after every test, passed or failed, so no app is left running into the next one.
        Emulator.stop();
    }

    /**
     * Returns the main canvas once it is the current screen. Tests call it again after dismissing
     * an alert so that the next key or command reaches the canvas and not the alert.
     */
    private MimeNoCanvas mainScreen() throws Exception {
        return (MimeNoCanvas) Emulator.waitFor(MimeNoCanvas.class);
    }

    /**
     * Minutes past midnight at which each "HH:MM - HH:MM" entry of the hours list starts.
     */
    private static int[] entryStarts(List list) {
        int[] starts = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String text = list.getString(i);
            // The pattern requires two-digit hours and minutes at the very start. The (?s) flag
            // lets the trailing .* run across line breaks, so an entry with a label or a second
            // line after the times still matches.
            assertTrue(text, text.matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d(?s).*"));
            // For example, "06:45 - 07:42" gives 6*60+45 = 405. substring(3, 5) skips the colon at
            // index 2.
            starts[i] = Integer.parseInt(text.substring(0, 2)) * 60 + Integer.parseInt(text.substring(3, 5));
        }
        return starts;
    }

    /**
     * Opens the hours list from the main screen, so the main canvas must be reachable.
     */
    private List showHoursList() throws Exception {
        Emulator.command(midlet.getHoursListCommand(), mainScreen());
        return (List) Emulator.waitFor(List.class);
    }

    @Test
    public void startShowsTheMainScreenOrTheHoursList() throws Exception {
        // On a default start the app shows the canvas in mode 8, with a ticker that begins with
        // the default place.
        midlet = Emulator.fresh();
        MimeNoCanvas canvas = mainScreen();
        assertEquals(8, canvas.getMode());
        assertTrue(canvas.getTicker().getString(), canvas.getTicker().getString().startsWith("New Delhi, "));

        // In the third settings group, the second startup choice is picked and then confirmed. The
        // app is stopped only after the "MimeNo" alert that follows Ok.
        Emulator.command(midlet.getSettingsCommand(), canvas);
        Form settings = (Form) Emulator.waitFor(Form.class);
        ((ChoiceGroup) settings.get(2)).setSelectedIndex(1, true);
        Emulator.command(midlet.getSettingsOkCommand(), settings);
        Emulator.waitForAlert("MimeNo");
        Emulator.stop();

        // With that choice stored, the next start opens straight to the 30-entry hours list
        // instead of the canvas.
        midlet = Emulator.start();
        List hours = (List) Emulator.waitFor(List.class);
        assertEquals(30, hours.size());

        // The form shows the stored start in the hours list, so Ok keeps it.
        Emulator.command(midlet.getSettingsCommand(), hours);
        settings = (Form) Emulator.waitFor(Form.class);
        assertTrue(((ChoiceGroup) settings.get(2)).isSelected(1));
        Emulator.command(midlet.getSettingsOkCommand(), settings);
        // Confirming the unchanged form from the hours list leaves startupMode at 16.
        assertEquals(16, midlet.startupMode);
    }

    @Test
    public void aStoreThatCannotBeReadIsMadeAnew() throws Exception {
        // Starts once and stops, so that the "Places" store exists. deleteRecordStore throws
        // RecordStoreNotFoundException for a store that does not exist.
        midlet = Emulator.fresh();
        Emulator.stop();
        // A place record with no settings part, as an interrupted first start leaves record 1.
        RecordStore.deleteRecordStore("Places");
        // Passing true creates the store empty, so the place added next gets record id 1, the
        // first id RMS hands out.
        RecordStore records = RecordStore.openRecordStore("Places", true);
        // Six fields: name, latitude, north flag, longitude, east flag and time zone. A full
        // record 1 carries the settings fields after these.
        byte[] place = "New Delhi;28:36;true;77:12;true;5.5".getBytes();
        records.addRecord(place, 0, place.length);
        records.closeRecordStore();

        // The app recovers with the same mode 8 and listMode 13 that a new store gives.
        midlet = Emulator.start();
        assertEquals(8, mainScreen().getMode());
        assertEquals(13, midlet.listMode);
        // Clearing the flag and then adding a place shows that the rebuilt store still accepts
        // writes and marks the data as changed.
        MimeNo.setDataChanged(midlet, false);
        MimeNo.getPlaceStore(midlet).addPlace(new Place("Testville;12:30;true;45:15;true;3.0"));
        assertTrue(MimeNo.isDataChanged(midlet));
    }

    @Test
    public void hoursListShowsThirtyEntriesInTimeOrder() throws Exception {
        midlet = Emulator.fresh();
        List hours = showHoursList();
        assertEquals(30, hours.size());
        // From one sunrise to the next, the entries pass midnight once.
        int[] starts = entryStarts(hours);
        // The entries are in time order, so a start smaller than the one before means midnight was
        // crossed. For example, 23:10 then 00:05 gives 1390 then 5, which counts once.
        int midnights = 0;
        for (int i = 1; i < starts.length; i++) {
            if (starts[i] < starts[i - 1]) {
                midnights++;
            }
            assertNotNull(hours.getImage(i));
        }
        assertEquals(1, midnights);

        // Selecting an entry opens an alert. Its title names the entry's planet and its text is
        // HourLord.describe of that title.
        hours.setSelectedIndex(0, true);
        Emulator.command(List.SELECT_COMMAND, hours);
        Alert alert = (Alert) Emulator.waitFor(Alert.class);
        assertEquals(HourLord.describe(alert.getTitle()), alert.getString());

        // The screen command goes back to the canvas in mode 8.
        Emulator.command(midlet.getScreenCommand(), hours);
        assertEquals(8, mainScreen().getMode());

        // Key 9 brings back the very same List object, so the list is kept rather than built
        // again.
        Emulator.key(Canvas.KEY_NUM9);
        assertSame(hours, Emulator.waitFor(List.class));
    }

    @Test
    public void keysShowThePlanetsHelpAndAbout() throws Exception {
        midlet = Emulator.fresh();
        // hourLords is a private field read by reflection. Key 1 shows the alert for its first
        // entry.
        HourLord[] hours = (HourLord[]) Emulator.field(midlet, "hourLords");
        Emulator.key(Canvas.KEY_NUM1);
        Alert alert = Emulator.waitForAlert(hours[0].getName());
        assertEquals(HourLord.describe(hours[0].getName()), alert.getString());
        Emulator.dismiss(alert);

        mainScreen();
        Emulator.key(Canvas.KEY_NUM2);
        // Key 2 shows the lord of the hour for the current time.
        alert = Emulator.waitForAlert(midlet.getThisHourLord(new Date()).getName());
        Emulator.dismiss(alert);

        // The main screen starts with the Hindu planet, so key 3 tells of the special period.
        mainScreen();
        Emulator.key(Canvas.KEY_NUM3);
        alert = (Alert) Emulator.waitFor(Alert.class);
        // The test maps the title "Yamakantaka" to the name "YamaG" before checking it and before
        // calling describe.
        String special = alert.getTitle().equals("Yamakantaka") ? "YamaG" : alert.getTitle();
        assertTrue(special, special.equals("Rahu") || special.equals("Gulika") || special.equals("YamaG"));
        assertEquals(HourLord.describe(special), alert.getString());
        Emulator.dismiss(alert);

        // Help is reached both by the command and by the star key. mainScreen() waits for the
        // canvas to return after each dismiss.
        Emulator.command(midlet.getHelpCommand(), mainScreen());
        Emulator.dismiss(Emulator.waitForAlert("Help"));
        mainScreen();
        Emulator.key(Canvas.KEY_STAR);
        Emulator.dismiss(Emulator.waitForAlert("Help"));
        Emulator.command(midlet.getAboutCommand(), mainScreen());
        // The About text begins with the application's name.
        assertTrue(Emulator.waitForAlert("About").getString().startsWith("Application: MimeNo."));
    }

    @Test
    public void togglesChangeTheModeAndKeyFiveTheAnimation() throws Exception {
        midlet = Emulator.fresh();
        // The canvas is final so that the lambdas below can read it.
        final MimeNoCanvas canvas = mainScreen();
        // Each toggle command changes the mode, which is asserted at once. The keys that restore
        // mode 8 are polled with waitUntil.
        Emulator.command(midlet.getToggleTextCommand(), canvas);
        assertEquals(4, canvas.getMode());
        Emulator.key(Canvas.KEY_NUM7);
        Emulator.waitUntil("key 7 shows the text", () -> canvas.getMode() == 8);
        Emulator.command(midlet.getTogglePlanetsCommand(), canvas);
        assertEquals(2, canvas.getMode());
        Emulator.key(Canvas.KEY_NUM8);
        Emulator.waitUntil("key 8 shows the Hindu planet", () -> canvas.getMode() == 8);

        // On a default start the animation is running, so its thread field is set.
        assertNotNull(Emulator.field(canvas, "animThread"));
        // Key 5 toggles the animation. Stopping clears both the animating flag and the thread
        // field, and pressing again sets both.
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.waitUntil("key 5 stops the animation", () -> !canvas.animating && Emulator.field(canvas, "animThread") == null);
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.waitUntil("key 5 starts the animation", () -> canvas.animating && Emulator.field(canvas, "animThread") != null);
    }

    /**
     * Opens the places list through the change-place command on the main canvas.
     */
    private List showPlaces() throws Exception {
        Emulator.command(midlet.getChangePlaceCommand(), mainScreen());
        return (List) Emulator.waitFor(List.class);
    }

    /**
     * Returns the first entry whose whole text equals the given one, or -1 if none does. Passing
     * -1 to setSelectedIndex throws IndexOutOfBoundsException.
     */
    private static int indexOf(List list, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void selectingAPlaceRebuildsTheHoursForIt() throws Exception {
        midlet = Emulator.fresh();
        // Lagos is written straight into the store before the list is opened, so the list already
        // holds it.
        Place lagos = new Place("Lagos, NG;6:27;true;3:24;true;1.0");
        MimeNo.getPlaceStore(midlet).addPlace(lagos);
        List places = showPlaces();
        places.setSelectedIndex(indexOf(places, "Lagos, NG"), true);
        // The ticker may show the time from when the place was selected or from when it is read.
        // Either minute is accepted, for example 10:59 or 11:00 across a minute boundary.
        long before = System.currentTimeMillis();
        Emulator.command(List.SELECT_COMMAND, places);
        Emulator.waitForSettled();

        // The ticker tells the time in the place just chosen.
        String ticker = mainScreen().getTicker().getString();
        String time = HourLord.formatTime(System.currentTimeMillis(), lagos.getTimeZone(), false);
        assertTrue(ticker, ticker.startsWith("Lagos, NG, " + HourLord.formatTime(before, lagos.getTimeZone(), false))
                || ticker.startsWith("Lagos, NG, " + time));
        HourLord[] hours = (HourLord[]) Emulator.field(midlet, "hourLords");
        long now = System.currentTimeMillis();
        // The first hour starts at today's sunrise if now is past it, else at the one a day
        // (86400000 ms) earlier. For example, at 05:00 before a 06:30 sunrise, yesterday's sunrise
        // is expected.
        long sunrise = lagos.dayStart(new Date(now), true);
        assertEquals(now >= sunrise ? sunrise : lagos.dayStart(new Date(now - 86400000L), true), hours[0].getStart());

        // After a restart, Lagos is still the current place.
        midlet = Emulator.start();
        assertEquals("Lagos, NG", MimeNo.getPlaceStore(midlet).getCurrentPlace().name);
        assertTrue(mainScreen().getTicker().getString().startsWith("Lagos, NG, "));
    }

    @Test
    public void aFailedComputationShowsItsMessageAndExits() throws Exception {
        midlet = Emulator.fresh();
        // The latitude degrees "x" cannot be parsed. The computation then fails on the WaitScreen,
        // which shows the parse exception's message.
        MimeNo.getPlaceStore(midlet).addPlace(new Place("Broken;x:00;true;1:00;true;1.0"));
        List places = showPlaces();
        places.setSelectedIndex(indexOf(places, "Broken"), true);
        Emulator.command(List.SELECT_COMMAND, places);
        final WaitScreen wait = (WaitScreen) Emulator.waitFor(WaitScreen.class);
        // Waits for the "Exit in" text first, so that the message is checked in its final form
        // before the app stops by itself.
        Emulator.waitUntil("the failure is shown", () -> ((String) Emulator.field(wait, "text")).indexOf("Exit in") != -1);
        assertTrue((String) Emulator.field(wait, "text"), ((String) Emulator.field(wait, "text")).startsWith("For input string: \"x\""));
        Emulator.waitUntil("the app exits", () -> !Emulator.isRunning());
    }

    private Form fillPlaceForm(String name, String latitude, String longitude, String timeZone) throws Exception {
        // Waits for the form, then fills the fields the midlet exposes. Each "deg:min" value is
        // split at its colon, for example "12:30" into "12" and "30", so the value must contain a
        // colon.
        Form form = (Form) Emulator.waitFor(Form.class);
        midlet.getPlaceNameField().setString(name);
        midlet.getLatitudeField().setString(latitude.substring(0, latitude.indexOf(':')));
        midlet.getLatitudeMinutesField().setString(latitude.substring(latitude.indexOf(':') + 1));
        midlet.getLongitudeField().setString(longitude.substring(0, longitude.indexOf(':')));
        midlet.getLongitudeMinutesField().setString(longitude.substring(longitude.indexOf(':') + 1));
        midlet.getTimeZoneField().setString(timeZone);
        return form;
    }

    @Test
    public void addingAPlaceChecksTheFormAndStoresIt() throws Exception {
        midlet = Emulator.fresh();
        PlaceStore store = MimeNo.getPlaceStore(midlet);
        List places = showPlaces();
        Emulator.command(midlet.getAddPlaceCommand(), places);
        // Each row gives name, latitude, longitude, zone and the expected message. A null message
        // means only the "Invalid Input" title is checked.
        String[][] invalid = {
            {"", "10:00", "20:00", "1", "Place name cannot be left blank."},
            {"Testville", "95:00", "20:00", "1", null},
            {"Testville", "10:00", "190:00", "1", null},
            {"Testville", "10:00", "20:00", "abc", null}};
        for (int i = 0; i < invalid.length; i++) {
            // The same form comes back after each rejection. Each refusal leaves only New Delhi in
            // the store.
            Form form = fillPlaceForm(invalid[i][0], invalid[i][1], invalid[i][2], invalid[i][3]);
            Emulator.command(midlet.getOkCommand(), form);
            Alert alert = Emulator.waitForAlert("Invalid Input");
            if (invalid[i][4] != null) {
                assertEquals(invalid[i][4], alert.getString());
            }
            Emulator.dismiss(alert);
            assertEquals(1, store.getPlaceCount());
        }

        Form form = fillPlaceForm("Testville", "12:30", "45:15", "-4.5");
        // Hemisphere index 1 on latitude is stored as north false. Longitude is left at its
        // default and stored as east true.
        midlet.getLatitudeHemisphere().setSelectedIndex(1, true);
        Emulator.command(midlet.getOkCommand(), form);
        Emulator.waitForAlert("Place Added");
        // The places list shown before the add now contains the new place.
        assertTrue(indexOf(places, "Testville") >= 0);

        // The place, with its negative fractional zone, is read back after a restart.
        midlet = Emulator.start();
        Place stored = MimeNo.getPlaceStore(midlet).findPlace("Testville");
        assertEquals("12:30", stored.latitude);
        assertFalse(stored.north);
        assertEquals("45:15", stored.longitude);
        assertTrue(stored.east);
        assertEquals("-4.5", stored.timeZone);
    }

    @Test
    public void editingAndRemovingPlaces() throws Exception {
        midlet = Emulator.fresh();
        // Testville is added so that two places remain after the edit.
        MimeNo.getPlaceStore(midlet).addPlace(new Place("Testville;12:30;true;45:15;true;3.0"));
        List places = showPlaces();
        places.setSelectedIndex(indexOf(places, "New Delhi"), true);
        Emulator.command(midlet.getEditPlaceCommand(), places);
        Form form = (Form) Emulator.waitFor(Form.class);
        assertEquals("New Delhi", midlet.getPlaceNameField().getString());
        assertEquals(TextField.UNEDITABLE, midlet.getPlaceNameField().getConstraints());
        // The form splits New Delhi's stored "28:36", so the minutes field shows "36".
        assertEquals("36", midlet.getLatitudeMinutesField().getString());
        midlet.getLatitudeMinutesField().setString("38");
        midlet.getTimeZoneField().setString("5.75");
        Emulator.command(midlet.getOkCommand(), form);
        Emulator.waitForAlert("Edit done!");

        midlet = Emulator.start();
        PlaceStore store = MimeNo.getPlaceStore(midlet);
        // Changing the minutes from 36 to 38 is stored as "28:38". The zone change shows on the
        // current place, which New Delhi is by default.
        assertEquals("28:38", store.findPlace("New Delhi").latitude);
        assertEquals("5.75", store.getCurrentPlace().timeZone);
        assertEquals(2, store.getPlaceCount());

        places = showPlaces();
        places.setSelectedIndex(indexOf(places, "Testville"), true);
        // Removal shrinks the list already shown, and findPlace on the store obtained before it
        // returns null.
        Emulator.command(midlet.getRemovePlaceCommand(), places);
        Emulator.waitForAlert("Place Removed");
        assertNull(store.findPlace("Testville"));
        assertEquals(1, places.size());

        // The "Place Removed" alert is dismissed first so the next command goes to the list.
        Emulator.dismiss((Alert) Emulator.current());
        places.setSelectedIndex(0, true);
        // With one place left, removal is refused with a "Failed" alert carrying the store's
        // message, and the count stays 1.
        Emulator.command(midlet.getRemovePlaceCommand(), places);
        assertEquals("Last record cannot be removed.", Emulator.waitForAlert("Failed").getString());
        assertEquals(1, store.getPlaceCount());
    }

    @Test
    public void addingACityFromTheList() throws Exception {
        midlet = Emulator.fresh();
        List places = showPlaces();
        Emulator.command(midlet.getAddFromListCommand(), places);
        Form search = (Form) Emulator.waitFor(Form.class);
        // The search "lagos" matches exactly one city, shown as "Lagos, NG". Selecting it stores
        // that city's latitude and zone.
        midlet.getSearchField().setString("lagos");
        Emulator.command(midlet.getOkCommand(), search);
        List cities = (List) Emulator.waitFor(List.class);
        assertEquals(1, cities.size());
        assertEquals("Lagos, NG", cities.getString(0));
        cities.setSelectedIndex(0, true);
        Emulator.command(List.SELECT_COMMAND, cities);
        Emulator.waitForAlert("Place Added");
        assertTrue(indexOf(places, "Lagos, NG") >= 0);
        Place lagos = MimeNo.getPlaceStore(midlet).findPlace("Lagos, NG");
        assertEquals("6:27", lagos.latitude);
        assertEquals("1.0", lagos.timeZone);
    }

    @Test
    public void changingTheDateComputesItsHours() throws Exception {
        midlet = Emulator.fresh();
        Emulator.command(midlet.getChangeDateCommand(), mainScreen());
        Form form = (Form) Emulator.waitFor(Form.class);
        // The chosen date is 30 days before now. The settings Ok command also confirms this date
        // form.
        long chosen = System.currentTimeMillis() - 30 * 86400000L;
        midlet.getDateField().setDate(new Date(chosen));
        Emulator.command(midlet.getSettingsOkCommand(), form);
        Emulator.waitForSettled();
        // The worker's clock runs on from the chosen date rather than going back to today.
        Thread.sleep(1500);
        Emulator.waitForSettled();

        // The hours run from a sunrise to the next and hold the chosen day at the time of day it
        // was chosen.
        HourLord[] hours = (HourLord[]) Emulator.field(midlet, "hourLords");
        // The 5000 ms margin allows for the worker's clock running on from the chosen time. The
        // window from the first hour's start to the end of hours[23] must contain it.
        assertTrue(hours[0].getStart() <= chosen + 5000 && chosen + 5000 < hours[23].getEnd());
    }

    private void applySettings(boolean[] mainScreen, boolean[] list, boolean[] startup) throws Exception {
        // The three choice groups are at form indexes 0, 1 and 2. setSelectedFlags throws
        // IllegalArgumentException if an array is shorter than its group, so the sizes used here
        // are 3, 4 and 2.
        Form form = (Form) Emulator.waitFor(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedFlags(mainScreen);
        ((ChoiceGroup) form.get(1)).setSelectedFlags(list);
        ((ChoiceGroup) form.get(2)).setSelectedFlags(startup);
        Emulator.command(midlet.getSettingsOkCommand(), form);
    }

    @Test
    public void settingsAreAppliedStoredAndReadBack() throws Exception {
        midlet = Emulator.fresh();
        Emulator.command(midlet.getSettingsCommand(), mainScreen());
        // Only the first main-screen flag and the third list flag are set. This gives mode 2, no
        // animation and listMode 4, and the hours entries end with their kind label and carry no
        // image.
        applySettings(new boolean[] {true, false, false}, new boolean[] {false, false, true, false}, new boolean[] {false, false});
        Emulator.dismiss(Emulator.waitForAlert("MimeNo"));
        Emulator.waitForSettled();
        assertEquals(2, mainScreen().getMode());
        assertFalse(mainScreen().animating);
        List hours = showHoursList();
        for (int i = 0; i < hours.size(); i++) {
            String entry = hours.getString(i);
            assertTrue(entry, entry.endsWith(" hour)") || entry.endsWith(" kaal)") || entry.endsWith("(Yamakantaka)"));
            assertNull(hours.getImage(i));
        }

        // After a restart, mode 2, listMode 4 and the first group's flags are read back.
        midlet = Emulator.start();
        assertEquals(2, mainScreen().getMode());
        assertEquals(4, midlet.listMode);
        Emulator.command(midlet.getSettingsCommand(), mainScreen());
        Form form = (Form) Emulator.waitFor(Form.class);
        boolean[] flags = new boolean[3];
        ((ChoiceGroup) form.get(0)).getSelectedFlags(flags);
        assertTrue(flags[0] && !flags[1] && !flags[2]);
    }

    @Test
    public void exitStoresTheSettingsAndResetClearsThem() throws Exception {
        midlet = Emulator.fresh();
        Emulator.command(midlet.getSettingsCommand(), mainScreen());
        // The Exit command alone stores these settings, as listMode 4 on the next start shows.
        applySettings(new boolean[] {true, true, true}, new boolean[] {false, false, true, false}, new boolean[] {false, false});
        Emulator.waitForSettled();
        Emulator.command(midlet.getExitCommand(), mainScreen());
        assertFalse(Emulator.isRunning());

        midlet = Emulator.start();
        assertEquals(4, midlet.listMode);
        Emulator.command(midlet.getSettingsCommand(), mainScreen());
        // This time the app exits by key 0 with the first list flag set, and the next start shows
        // listMode 1.
        applySettings(new boolean[] {true, true, true}, new boolean[] {true, false, false, false}, new boolean[] {false, false});
        Emulator.waitForSettled();
        Emulator.key(Canvas.KEY_NUM0);
        Emulator.waitUntil("key 0 exits", () -> !Emulator.isRunning());

        midlet = Emulator.start();
        assertEquals(1, midlet.listMode);
        MimeNo.getPlaceStore(midlet).addPlace(new Place("Testville;12:30;true;45:15;true;3.0"));
        Emulator.command(midlet.getResetCommand(), mainScreen());
        Alert reset = Emulator.waitForAlert("Reset");
        // Confirming reset stops the app and leaves no record stores, for which listRecordStores
        // returns null.
        Emulator.command(midlet.getResetOkCommand(), reset);
        assertFalse(Emulator.isRunning());
        assertNull(RecordStore.listRecordStores());

        // The next start rebuilds the defaults: one place, New Delhi, listMode 13 and mode 8.
        midlet = Emulator.start();
        PlaceStore store = MimeNo.getPlaceStore(midlet);
        assertEquals(1, store.getPlaceCount());
        assertEquals("New Delhi", store.getCurrentPlace().name);
        assertEquals(13, midlet.listMode);
        assertEquals(8, mainScreen().getMode());
    }
}

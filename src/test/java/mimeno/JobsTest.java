package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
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

/**
 * One test for each job, run from the app's start in the emulator.
 */
public class JobsTest {

    private MimeNo midlet;

    @After
    public void exit() {
        Emulator.stop();
    }

    private MimeNoCanvas mainScreen() throws Exception {
        return (MimeNoCanvas) Emulator.waitFor(MimeNoCanvas.class);
    }

    /**
     * The "HH:MM - HH:MM" start of each hours list entry, in minutes from the first entry's start,
     * counted past midnight.
     */
    private static int[] entryStarts(List list) {
        int[] starts = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String text = list.getString(i);
            int minutes = Integer.parseInt(text.substring(0, 2)) * 60 + Integer.parseInt(text.substring(3, 5));
            starts[i] = i > 0 && minutes < starts[i - 1] % 1440 ? minutes + 1440 * (starts[i - 1] / 1440 + 1) : minutes + 1440 * (i > 0 ? starts[i - 1] / 1440 : 0);
        }
        return starts;
    }

    private List showHoursList() throws Exception {
        Emulator.command(midlet.getHoursListCommand(), mainScreen());
        return (List) Emulator.waitFor(List.class);
    }

    @Test
    public void startShowsTheMainScreenOrTheHoursList() throws Exception {
        midlet = Emulator.fresh();
        MimeNoCanvas canvas = mainScreen();
        assertEquals(8, canvas.getMode());
        assertTrue(canvas.getTicker().getString(), canvas.getTicker().getString().startsWith("New Delhi, "));

        Emulator.command(midlet.getSettingsCommand(), canvas);
        Form settings = (Form) Emulator.waitFor(Form.class);
        ((ChoiceGroup) settings.get(2)).setSelectedIndex(1, true);
        Emulator.command(midlet.getSettingsOkCommand(), settings);
        Emulator.waitForAlert("MimeNo");
        Emulator.stop();

        midlet = Emulator.start();
        List hours = (List) Emulator.waitFor(List.class);
        assertEquals(30, hours.size());
    }

    @Test
    public void hoursListShowsThirtyEntriesInTimeOrder() throws Exception {
        midlet = Emulator.fresh();
        List hours = showHoursList();
        assertEquals(30, hours.size());
        int[] starts = entryStarts(hours);
        for (int i = 1; i < starts.length; i++) {
            assertTrue(hours.getString(i), starts[i] >= starts[i - 1]);
        }

        hours.setSelectedIndex(0, true);
        Emulator.command(List.SELECT_COMMAND, hours);
        Alert alert = (Alert) Emulator.waitFor(Alert.class);
        assertEquals(HourLord.describe(alert.getTitle()), alert.getString());

        Emulator.command(midlet.getScreenCommand(), hours);
        assertEquals(8, mainScreen().getMode());

        Emulator.key(Canvas.KEY_NUM9);
        assertSame(hours, Emulator.waitFor(List.class));
    }
}

/*
 * Builds each of the two canvases directly, without the app, flags the keypad as shown and taps
 * before any paint has laid out buttons. In both cases the tap must only clear the flag.
 */
package mimeno;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The on-screen keypad's first paint only shows "Please wait..."; its buttons are laid out on the
 * next paint.
 */
public class OnScreenKeypadTest {

    @BeforeClass
    public static void startHost() throws Exception {
        // Runs once for the class, before any canvas is constructed.
        Emulator.ensureHost();
    }

    @Test
    public void aTapBeforeTheButtonsAreLaidOutOnlyHidesTheKeypad() {
        MimeNoCanvas canvas = new MimeNoCanvas("MimeNo", 8, Calendar.getInstance(), false);
        Emulator.setField(canvas, "keypadShown", Boolean.TRUE);
        // No paint has run yet, so any point will do.
        canvas.pointerPressed(10, 10);
        assertEquals(Boolean.FALSE, Emulator.field(canvas, "keypadShown"));

        PlanetCanvas other = new PlanetCanvas("MimeNo", 8, Calendar.getInstance(), false);
        Emulator.setField(other, "keypadShown", Boolean.TRUE);
        other.pointerPressed(10, 10);
        assertEquals(Boolean.FALSE, Emulator.field(other, "keypadShown"));
    }
}

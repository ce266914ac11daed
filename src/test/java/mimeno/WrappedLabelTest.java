/*
 * Checks WrappedLabel's newline breaks and its empty scroll window when the title fills the
 * height. It also checks that bottom and centred alignment set originY inside the label's bounds.
 * As with ScrollableText, the tests read private vectors, fonts and originY through Emulator.field
 * by field name.
 */
package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class WrappedLabelTest {

    private static final String TEXT = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";

    @BeforeClass
    public static void startHost() throws Exception {
        // Fonts come from the emulated device.
        Emulator.ensureHost();
    }

    private static Vector lines(WrappedLabel label, String name) {
        return (Vector) Emulator.field(label, name);
    }

    @Test
    public void newlinesBreakShortAndWrappedText() {
        WrappedLabel label = new WrappedLabel(0, 0, 100, 1000, 4, 0, Font.getDefaultFont(), "Title", "short\nline", 0);
        // Here the newline splits the subtitle into two lines, "short" and "line".
        assertEquals(2, lines(label, "subtitleLines").size());
        assertEquals("line", lines(label, "subtitleLines").lastElement());

        label.setText("Title", "ab cd\n" + TEXT);
        assertEquals("ab cd", lines(label, "subtitleLines").firstElement());
    }

    @Test
    public void aTitleThatFillsTheHeightLeavesNoTextToScroll() {
        Font font = Font.getDefaultFont();
        WrappedLabel label = new WrappedLabel(0, 0, 100, font.getHeight(), 0, 0, font, "Title", TEXT, 0);
        assertFalse(label.canScrollDown());
        label.scrollDown();
        assertTrue(lines(label, "visibleSubtitleLines").isEmpty());
    }

    @Test
    public void centredAndBottomTextStaysWithinTheLabel() {
        WrappedLabel label = new WrappedLabel(0, 50, 100, 100, 0, 0, Font.getDefaultFont(), "Title", "text", 0);
        // block is the height of the title line plus the single line of "text". The label spans y
        // from 50 to 150.
        int block = ((Font) Emulator.field(label, "primaryFont")).getHeight()
                + ((Font) Emulator.field(label, "secondaryFont")).getHeight();

        label.setAlignment(Graphics.LEFT | Graphics.BOTTOM);
        // With bottom alignment the block ends at 150, so it starts at 150 - block.
        assertEquals(150 - block, ((Integer) Emulator.field(label, "originY")).intValue());

        label.setAlignment(Graphics.LEFT | Graphics.VCENTER);
        int top = ((Integer) Emulator.field(label, "originY")).intValue();
        // Centred, the space above (top - 50) and the space below (150 - top - block) may differ
        // by at most one pixel, which allows for integer halving.
        assertTrue(top + " for " + block, Math.abs((top - 50) - (150 - top - block)) <= 1);
    }
}

/*
 * Checks how ScrollableText wraps its text, moves its window of visible lines, and steps its font
 * size. The tests build the component with emulated device fonts, then inspect its line vectors
 * and fonts through Emulator.field by field name. Because these names are private fields, renaming
 * one breaks the tests. Most tests use a 100-pixel width and either a generous height or one cut
 * to fit the title and a set number of lines.
 */
package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollableTextTest {

    /**
     * The words are joined by single spaces, so rejoining the wrapped lines with one space
     * rebuilds TEXT exactly only if every break falls at a space and drops it.
     */
    private static final String TEXT = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";

    @BeforeClass
    public static void startHost() throws Exception {
        // Fonts come from the emulated device.
        Emulator.ensureHost();
    }

    private static Vector lines(ScrollableText text, String name) {
        return (Vector) Emulator.field(text, name);
    }

    private static String join(Vector lines) {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            joined.append(i == 0 ? "" : " ").append(lines.elementAt(i));
        }
        return joined.toString();
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidthAndAtNewlines() {
        Font font = Font.getDefaultFont();
        ScrollableText text = new ScrollableText(0, 0, 100, 1000, 4, 0, font, "Title", TEXT, 0);
        Vector lines = lines(text, "secondaryLines");
        assertTrue(lines.size() > 2);
        // Joining the lines back into TEXT proves that no word was split or lost.
        assertEquals(TEXT, join(lines));
        Font small = (Font) Emulator.field(text, "secondaryFont");
        for (int i = 0; i < lines.size(); i++) {
            // With width 100 and 4 as the fifth argument, each line's width in the secondary font
            // must not exceed 96.
            assertTrue((String) lines.elementAt(i), small.stringWidth((String) lines.elementAt(i)) <= 96);
        }
        assertEquals(1, lines(text, "primaryLines").size());

        text.setText("Title", "short\nline");
        assertEquals(1, lines(text, "secondaryLines").size());
        text.setText("Title", TEXT + "\nnext");
        lines = lines(text, "secondaryLines");
        // The newline forces "next" onto a line of its own at the end.
        assertEquals("next", lines.lastElement());
        text.setText("Title", "ab cd\n" + TEXT);
        // The newline ends the first line at "ab cd", even though more words would fit.
        assertEquals("ab cd", lines(text, "secondaryLines").firstElement());
    }

    @Test
    public void theWindowScrollsOverTheLinesThatDoNotFit() {
        Font font = Font.getDefaultFont();
        ScrollableText probe = new ScrollableText(0, 0, 100, 1000, 0, 0, font, "Title", TEXT, 0);
        // The probe exists only to measure the secondary font's height, which need not match the
        // font passed in.
        int lineHeight = ((Font) Emulator.field(probe, "secondaryFont")).getHeight();
        // Room for the title and two lines of text.
        ScrollableText text = new ScrollableText(0, 0, 100, font.getHeight() + 2 * lineHeight, 0, 0, font, "Title", TEXT, 0);
        Vector all = lines(text, "secondaryLines");
        assertEquals(2, lines(text, "visibleSecondaryLines").size());
        assertFalse(text.canScrollUp());

        // After all.size() - 2 steps the last line is visible. A further scrollDown leaves the
        // window where it is.
        for (int i = 0; i < all.size() - 2; i++) {
            assertTrue(text.canScrollDown());
            text.scrollDown();
        }
        assertFalse(text.canScrollDown());
        assertEquals(all.lastElement(), lines(text, "visibleSecondaryLines").lastElement());
        text.scrollDown();
        assertEquals(all.lastElement(), lines(text, "visibleSecondaryLines").lastElement());

        text.scrollUp();
        // One scrollUp from the bottom moves the window back a single line, so the third-from-last
        // line shows first.
        assertEquals(all.elementAt(all.size() - 3), lines(text, "visibleSecondaryLines").firstElement());
        assertTrue(text.canScrollUp());

        // When the title takes the whole height, no line of text shows and none scrolls in.
        ScrollableText full = new ScrollableText(0, 0, 100, font.getHeight(), 0, 0, font, "Title", TEXT, 0);
        assertFalse(full.canScrollDown());
        full.scrollDown();
        // A height equal to the title font's height leaves no room for text lines, so scrolling
        // down shows none.
        assertEquals(0, lines(full, "visibleSecondaryLines").size());
    }

    @Test
    public void resizingStepsTheFontAndRewraps() {
        ScrollableText text = new ScrollableText(0, 0, 100, 1000, 0, 0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), "Title", TEXT, 0);
        int mediumLines = lines(text, "secondaryLines").size();
        // Stepping down from medium gives small, and the secondary font becomes italic.
        text.resizeFont(-1);
        assertEquals(Font.SIZE_SMALL, ((Font) Emulator.field(text, "primaryFont")).getSize());
        assertEquals(Font.STYLE_ITALIC, ((Font) Emulator.field(text, "secondaryFont")).getStyle());
        text.resizeFont(-1);
        // Small is the lower bound, so a second step down changes nothing. Two steps up from small
        // then reach large with a plain primary font.
        assertEquals(Font.SIZE_SMALL, ((Font) Emulator.field(text, "primaryFont")).getSize());
        text.resizeFont(1);
        text.resizeFont(1);
        assertEquals(Font.SIZE_LARGE, ((Font) Emulator.field(text, "primaryFont")).getSize());
        assertEquals(Font.STYLE_PLAIN, ((Font) Emulator.field(text, "primaryFont")).getStyle());
        // A larger font wraps the same text into at least as many lines.
        assertTrue(lines(text, "secondaryLines").size() >= mediumLines);
    }
}

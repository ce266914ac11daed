package mimeno;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrollable text display component.
 */
final class WrappedLabel extends Area {
    
    /** The title */
    private String title;
    
    /** The secondary title */
    private String subtitle;    
    
    /** Reduced set of lines to scroll */
    private Vector visibleSubtitleLines;
    
    /** The current font for the title */
    private Font primaryFont;
    
    /** The secondary font */
    private Font secondaryFont;
    
    /** The text color */
    private int color;
    
    /** Number of lines in the subtitle */
    private int subtitleLineCount;
    
    /** Number of visible subtitle lines */
    private int visibleLineCount;
    
    /** The current scroll position */
    private int scrollIndex;
    
    /** Alignment in relation to the x-origin */
    private int alignFlags;
    
    /** Horizontal orientation margin */
    private int marginLeft;
    
    /** Vertical orientation margin */
    private int marginTop;
    
    /** The wrapped title text */
    private Vector titleLines;
    
    /** The wrapped subtitle text */
    private Vector subtitleLines;    
    
    /** The origin in the default coordinate system */
    private int originX, originY;
    
    /** Previous font size value */
    private int lastFontSize;
    
    
    /**
     * Create a new WrappedLabel, specifying labels, position,
     * dimensions, margins, font, and color.
     */    
    WrappedLabel(int x, int y, int width, int height, 
            int horizontalMargin, int verticalMargin, Font labelFont, 
            String primaryLabel, String secondaryLabel, int textColor) {
        
        super(x, y, width, height);
        marginLeft = horizontalMargin;
        marginTop = verticalMargin;
        primaryFont = plainFont(labelFont);
        alignFlags = (Graphics.LEFT | Graphics.TOP);
        title = primaryLabel;
        subtitle = secondaryLabel;
        color = textColor;
        secondaryFont = nextFont();
        titleLines = new Vector();
        subtitleLines = new Vector();       
        visibleSubtitleLines = new Vector();
        setText(title, subtitle);
        // alignFlags was just set to LEFT | TOP, so the left and top branches are always taken
        // here. setAlignment changes the alignment later.
        if (((alignFlags & Graphics.HCENTER) == Graphics.HCENTER)) {
            originX = x + this.width / 2;
            alignFlags = Graphics.HCENTER | Graphics.TOP;
        } else if (((alignFlags & Graphics.RIGHT) 
                == Graphics.RIGHT)) {
            originX = x + this.width;
            alignFlags = Graphics.RIGHT | Graphics.TOP;
        } else {
            originX = x;
            alignFlags = Graphics.LEFT | Graphics.TOP;
        }
        if ((alignFlags & Graphics.TOP) == Graphics.TOP) {
            originY = y;
        } else if (((alignFlags & Graphics.VCENTER) 
                == Graphics.VCENTER)) {
            originY = y + (titleLines.size() 
                    * primaryFont.getHeight() 
                    + visibleSubtitleLines.size()
                        * secondaryFont.getHeight()) / 2;
        } else if (((alignFlags & Graphics.BOTTOM) 
                == Graphics.BOTTOM)) {
            originY = y + this.height;
        } else {
            originY = y;
        }
    }
    
    /**
     * Wraps the given text into lines that fit the label width,
     * using newlines as hard breaks, and stores them in the given
     * vector.
     * 
     * @param lineArray the vector receiving the lines
     * @param text the text to wrap
     * @param font the font used for display
     */
    private void wrapText(Vector lineArray, String text, Font font) {
        // reset vector
        lineArray.removeAllElements();
        int lastSpaceIndex = 0;
        StringBuffer buffer = new StringBuffer();
        // Null text leaves the vector empty.
        if (text != null) {
            // Check if all the text will fit on a line as is
            if (font.stringWidth(text) < width - marginLeft && text.indexOf('\n') == -1) {
                // Text that fits and has no '\n' is kept whole.
                lineArray.addElement(text);
            } else {
                for (int i = 0; i < text.length(); i++) {
                    buffer.append(text.charAt(i));
                    // keep track of the last space index for 
                    // wrapping lines to a maximum width
                    if (text.charAt(i) == ' ') {
                        lastSpaceIndex = i;
                    }
                    // When the string exceeds the length of
                    // the line (or contains '\n') then add the 
                    // string to the list of lines.
                    if ((font.stringWidth(buffer.toString())
                        > width - marginLeft && i != lastSpaceIndex) 
                            || text.charAt(i) == '\n') {
                        // A space that overflows does not break the line (i == lastSpaceIndex), so
                        // a trailing space may run past the width. The overflowing or '\n'
                        // character is dropped from the buffer here.
                        buffer.deleteCharAt(buffer.length() - 1);
                        // At a forced new line, or if there is no
                        // space in the line (to prevent an empty
                        // vector item), break here; the word might
                        // not fit on a line
                        if (lastSpaceIndex == 0 || text.charAt(i) == '\n') {
                            lineArray.addElement(buffer.toString());
                        } else {
                            // Cut at the last space and resume after it. lastSpaceIndex indexes
                            // text while lastIndexOf works on the buffer; both point at the same
                            // space because lastSpaceIndex is reset with each new line.
                            String temp = buffer.toString();
                            lineArray.addElement(temp.substring(0,
                                temp.lastIndexOf(' ')));
                            // The character after the space is appended below, and the loop's i++
                            // continues after it. With "ab cd" overflowing at 'd', "ab" is stored
                            // and the buffer restarts with "c".
                            i = lastSpaceIndex + 1;
                        }
                        buffer.setLength(0);
                        // A space at text index 0 is treated like no space at all.
                        lastSpaceIndex = 0;
                        // if this isn't a forced new line then
                        // restart with this character
                        if (text.charAt(i) != '\n') {
                            buffer.append(text.charAt(i));
                        }
                    }
                }
                // Keeps the final partial line.
                if (buffer.length() > 0) {
                    lineArray.addElement(buffer.toString());
                }
            }
        }
    }
    
    /**
     * Drops bold or italic, so the title is always drawn plain.
     */
    private static Font plainFont(Font font) {
        return Font.getFont(font.getFace(), Font.STYLE_PLAIN,
                font.getSize());
    }
    
    /**
     * Derive the secondary font from the primary font: one size
     * smaller, or italic when the primary font is already small.
     * Font size constants are not ordered by value:
     * SIZE_SMALL=8, SIZE_MEDIUM=0 and SIZE_LARGE=16.
     */
    private Font nextFont() {
        int face = primaryFont.getFace();
        int size = primaryFont.getSize();
        int style = primaryFont.getStyle();
        if (size == Font.SIZE_LARGE) {
            size = Font.SIZE_MEDIUM;
        } else if (size == Font.SIZE_MEDIUM) {
            size = Font.SIZE_SMALL;
        } else if (size == Font.SIZE_SMALL) {
            style = Font.STYLE_ITALIC;
        } else {
            style = Font.STYLE_PLAIN;
        }
        return Font.getFont(face, style, size);
    }
    
    /**
     * Only the sign of increment matters: negative steps one size down, positive one size up,
     * clamped at small and large. An increment of 0 throws ArithmeticException. Nothing is
     * rewrapped when the size equals lastFontSize.
     */
    public final void changeFontSize(int increment) {
       
        int face = primaryFont.getFace();
        int size = primaryFont.getSize();
        int style = primaryFont.getStyle();

        int sign = increment / Math.abs(increment);
        
        switch (size) {
            case Font.SIZE_SMALL:
                if (sign == -1) {
                    size = Font.SIZE_SMALL;
                } else {
                    size = Font.SIZE_MEDIUM;
                }
                break;
            case Font.SIZE_MEDIUM:
                if (sign == -1) {
                    size = Font.SIZE_SMALL;
                } else {
                    size = Font.SIZE_LARGE;
                }
                break;
            case Font.SIZE_LARGE:
                if (sign == -1) {
                    size = Font.SIZE_MEDIUM;
                } else {
                    size = Font.SIZE_LARGE;
                }
                break;
        }
        if (size == lastFontSize) return;
        primaryFont = Font.getFont(face, style, size);
        primaryFont = plainFont(primaryFont);
        secondaryFont = nextFont();
        setText(title, subtitle);
    }
    
    public final String getTitle() {
        return title;
    }
    
    public final String getSubtitle() {
        return subtitle;
    }
    
    /**
     * Rewraps both texts and resets scrolling to the top. Lines are dropped from the end, subtitle
     * first, until the block fits in height - marginTop.
     */
    public final void setText(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        lastFontSize = primaryFont.getSize();
        int titleLineHeight = primaryFont.getHeight();
        int subtitleLineHeight = secondaryFont.getHeight();
        wrapText(titleLines, title, primaryFont);
        wrapText(subtitleLines, subtitle, secondaryFont);
        wrapText(visibleSubtitleLines, subtitle, secondaryFont);
        // Trimming only runs when both title and subtitle have lines.
        if (titleLines.size() > 0 && subtitleLines.size() > 0) {
            // With height 100, marginTop 4, one 20-pixel title line and 18-pixel subtitle lines, 4
            // subtitle lines stay visible: 20 + 4 * 18 = 92, and a fifth line gives 110.
            while (titleLines.size() * titleLineHeight
                    + visibleSubtitleLines.size() * subtitleLineHeight
                        > this.height - marginTop) {
                if (!visibleSubtitleLines.isEmpty()) {
                    visibleSubtitleLines.removeElementAt(
                            visibleSubtitleLines.size() - 1);
                } else if (!titleLines.isEmpty()) {
                    titleLines.removeElementAt(
                            titleLines.size() - 1);
                }
            }
        }
        // subtitleLines keeps every line for scrolling; visibleSubtitleLines is the window shown.
        subtitleLineCount = subtitleLines.size();
        visibleLineCount = visibleSubtitleLines.size();
        scrollIndex = 0;
    }
 
    /**
     * HCENTER wins over RIGHT, and TOP over VCENTER or BOTTOM. The drawing anchor stays at TOP;
     * vertical alignment only moves originY, placing the text in the height it leaves free. VCENTER
     * and BOTTOM use the current line count and are not updated by a later setText.
     */
    public final void setAlignment(int alignment) {
        if (((alignment & Graphics.HCENTER)
                == Graphics.HCENTER)) {
            originX = x + width / 2;
            alignFlags = Graphics.HCENTER | Graphics.TOP;
        } else if (((alignment & Graphics.RIGHT) 
                == Graphics.RIGHT)) {
            originX = x + width;
            alignFlags = Graphics.RIGHT | Graphics.TOP;
        } else {
            originX = x;
            alignFlags = Graphics.LEFT | Graphics.TOP;
        }
        if ((alignment & Graphics.TOP) == Graphics.TOP) {
            originY = y;
        } else if (((alignment & Graphics.VCENTER)
                == Graphics.VCENTER)) {
            originY = y + (height - marginTop - titleLines.size() 
                    * primaryFont.getHeight() 
                    - visibleSubtitleLines.size() 
                        * secondaryFont.getHeight()) / 2;
        } else if (((alignment & Graphics.BOTTOM)
                == Graphics.BOTTOM)) {
            originY = y + height - marginTop - titleLines.size()
                    * primaryFont.getHeight()
                    - visibleSubtitleLines.size()
                        * secondaryFont.getHeight();
        } else {
            originY = y;
        }
    }
    
    /**
     * The window of visibleLineCount lines starts at scrollIndex. With 10 lines and 4 visible,
     * scrollIndex runs from 0 to 6, and the last window shows lines 6 to 9.
     */
    public final boolean canScrollDown() {
        // With no subtitle line visible there is no window to scroll.
        return visibleLineCount > 0 && scrollIndex + visibleLineCount
                < subtitleLineCount;
    }
    
    public final boolean canScrollUp() {
        return scrollIndex > 0;
    }
    
    /**
     * Slides the window one line: drops the top line and appends the line at scrollIndex +
     * visibleLineCount - 1.
     */
    public final void scrollDown() {
        if (canScrollDown()) {
            scrollIndex++;
            visibleSubtitleLines.removeElementAt(0);
            visibleSubtitleLines.addElement(subtitleLines
                    .elementAt(scrollIndex 
                            + visibleLineCount - 1));
        }
    }

    /**
     * Mirror of scrollDown: drops the bottom line and inserts the line at scrollIndex on top.
     */
    public final void scrollUp() {
        if (canScrollUp()) {
            scrollIndex--;
            visibleSubtitleLines.removeElementAt(
                    visibleSubtitleLines.size() - 1);
            visibleSubtitleLines.insertElementAt(subtitleLines
                    .elementAt(scrollIndex), 0);
        }
    }
    
    /**
     * Paint the label text with its fonts and color.
     */
    public final void paint(Graphics g) {
        int prevColor;
        int textHeight;
        
        Font prevFont = g.getFont();
        // Set color and font.
        g.setFont(primaryFont);
        prevColor = g.getColor();
        g.setColor(color);
        // All drawing is relative to the origin plus the margins. The translation is undone at the
        // end so the caller's coordinates are unchanged.
        g.translate(originX, originY);
        // write title
        for (int i = 0; i < titleLines.size(); i++) {
            g.drawString((String)titleLines
                    .elementAt(i), marginLeft, marginTop
                        + i * primaryFont.getHeight(),
                        alignFlags);
        }
        // The subtitle starts below all visible title lines.
        textHeight = primaryFont.getHeight() * titleLines.size();
        g.setFont(secondaryFont);
        // write subtitle
        for (int i = 0; i < visibleSubtitleLines.size(); i++) {
            g.drawString((String)visibleSubtitleLines
                    .elementAt(i), marginLeft, marginTop
                        + textHeight + i
                            * secondaryFont.getHeight(), 
                    alignFlags);
        }
        g.setColor(prevColor);
        g.setFont(prevFont);
        g.translate(-originX, -originY);
    }
}

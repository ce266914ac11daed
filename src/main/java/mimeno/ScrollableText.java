/*
 * Lays out a primary text block and a scrollable secondary text block inside an Area, wrapping
 * each to width - padLeft. The constructor and setText wrap both texts, with the secondary font a
 * step smaller than the primary. They then trim secondary lines, and then primary lines, until the
 * stack fits height - padTop. scrollUp and scrollDown slide a window of visibleCount secondary
 * lines over the full wrapped list. paint draws the primary lines and then that window, placed by
 * the alignment flags, and resizeFont changes the primary size and rewraps.
 */
package mimeno;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScrollableText extends Area {

	private Font primaryFont;

	private String primaryText;

	private Vector primaryLines;

	private String secondaryText;

	private Vector secondaryLines;

	private Vector visibleSecondaryLines;

	private int padLeft;

	private int padTop;

	private int alignment;

	private StringBuffer chunk;

	private int scrollPos;

	private int lineCount;

	private int visibleCount;

	private Font secondaryFont;

	private int lastSize;

	private int textColor;

	/**
	 * Greedy word wrap: characters are appended to chunk until its width exceeds width - padLeft
	 * or a newline is met, then a line is emitted. For example, with room for "ab c" but not "ab
	 * cd", at 'd' the line "ab" is emitted and scanning restarts from 'c'. A line with no space
	 * since its start is cut mid-word. chunk must already be allocated, which setText does before
	 * calling this.
	 */
	private Vector wrapText(final String text, final Font font) {
		int i = 0;
		final Vector linesOfText = new Vector();
		if (text != null) {
			if (font.stringWidth(text) < width - padLeft) {
				linesOfText.addElement(text);
			} else {
				chunk.setLength(0); // clear
				i = 0;
				int lastSpaceIdx = 0;
				for (; i < text.length(); i++) {
					chunk.append(text.charAt(i));
					if (text.charAt(i) == ' ') {
						lastSpaceIdx = i;
					}

					// An overflowing space does not end the line; the break waits for the next
					// non-space character.
					if (((font.stringWidth(chunk.toString()) > (width - padLeft)) && (i != lastSpaceIdx))
							|| (text.charAt(i) == '\n')) {
						chunk.deleteCharAt(chunk.length() - 1);
						// At a newline, or with no space since the line start, the line ends here;
						// otherwise it is cut at its last space.
						if (lastSpaceIdx == 0 || text.charAt(i) == '\n') {
							linesOfText.addElement(chunk.toString());
						} else {
							final String tmp = chunk.toString();
							linesOfText.addElement(tmp.substring(0, tmp.lastIndexOf(' ')));
							// Resume just after the last space; the loop's i++ then moves past the
							// character appended below.
							i = lastSpaceIdx + 1;
						}
						chunk.setLength(0);
						lastSpaceIdx = 0;
						if (text.charAt(i) != '\n') {
							chunk.append(text.charAt(i));
						}
					}
				}
				if (chunk.length() > 0) {
					linesOfText.addElement(chunk.toString());
				}
			}
		}
		return linesOfText;
	}

	/**
	 * Returns a plain-style font with the same face and size.
	 */
	private static Font toPlainFont(final Font font) {
		return Font.getFont(font.getFace(), Font.STYLE_PLAIN, font.getSize());
	}

	/**
	 * One size below primaryFont: LARGE gives MEDIUM, MEDIUM gives SMALL, SMALL stays SMALL but
	 * italic.
	 */
	private Font nextFont() {
		final int currentFace = primaryFont.getFace();
		int currentSize = primaryFont.getSize();
		int currentStyle = primaryFont.getStyle();

		if (currentSize == Font.SIZE_LARGE) {
			currentSize = Font.SIZE_MEDIUM;
		} else if (currentSize == Font.SIZE_MEDIUM) {
			currentSize = Font.SIZE_SMALL;
		} else if (currentSize == Font.SIZE_SMALL) {
			currentStyle = Font.STYLE_ITALIC;
		} else {
			currentStyle = Font.STYLE_PLAIN;
		}

		return Font.getFont(currentFace, currentStyle, currentSize);
	}

	/**
	 * Only the sign of direction picks the step, so it must be nonzero, since zero divides by
	 * zero. The size moves one step between SMALL, MEDIUM and LARGE, clamped at both ends, and a
	 * size equal to lastSize returns early without rewrapping.
	 */
	public final void resizeFont(final int direction) {
		final int currentFace = primaryFont.getFace();
		int currentSize = primaryFont.getSize();
		final int currentStyle = primaryFont.getStyle();

		final int sign = direction / Math.abs(direction);

		if (currentSize == Font.SIZE_LARGE) {
			if (sign == -1) {
				currentSize = Font.SIZE_MEDIUM;
			} else {
				currentSize = Font.SIZE_LARGE;
			}
		} else if (currentSize == Font.SIZE_SMALL) {
			if (sign == -1) {
				currentSize = Font.SIZE_SMALL;
			} else {
				currentSize = Font.SIZE_MEDIUM;
			}
		} else if (currentSize == Font.SIZE_MEDIUM) {
			if (sign == -1) {
				currentSize = Font.SIZE_SMALL;
			} else {
				currentSize = Font.SIZE_LARGE;
			}
		}

		if (currentSize == lastSize)
			return;

		// Both fonts are rebuilt, and setText rewraps and resets scrolling to the top.
		primaryFont = toPlainFont(Font.getFont(currentFace, currentStyle, currentSize));

		secondaryFont = nextFont();

		setText(primaryText, secondaryText);
	}

	public final String getSecondaryText() {
		return secondaryText;
	}

	/**
	 * Wraps both texts and fits them to height - padTop. visibleSecondaryLines is wrapped
	 * separately so that trimming it leaves secondaryLines whole for scrolling.
	 */
	public final void setText(final String primaryText, final String secondaryText) {
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;

		lastSize = primaryFont.getSize();

		final int primaryHeight = primaryFont.getHeight();
		final int secondaryHeight = secondaryFont.getHeight();

		chunk = new StringBuffer();

		primaryLines = wrapText(primaryText, primaryFont);
		secondaryLines = wrapText(secondaryText, secondaryFont);
		visibleSecondaryLines = wrapText(secondaryText, secondaryFont);

		// Cut the visible lines array if necessary
		if ((primaryLines.size() > 0) && (secondaryLines.size() > 0)) {
			// Example: with height - padTop of 96, two primary lines of height 20 and five
			// secondary lines of height 15, the total is 40 + 75 = 115. Two secondary lines are
			// dropped to reach 85, giving visibleCount 3 and lineCount 5. Primary lines are
			// dropped only once no secondary line remains.
			while ((primaryLines.size() * primaryHeight + visibleSecondaryLines.size() * secondaryHeight) > (height - padTop)) {
				if (!visibleSecondaryLines.isEmpty()) {
					visibleSecondaryLines.removeElementAt(visibleSecondaryLines.size() - 1);
				} else if (!primaryLines.isEmpty()) {
					primaryLines.removeElementAt(primaryLines.size() - 1);
				}
			}
		}

		lineCount = secondaryLines.size();
		// The visible window is secondaryLines from scrollPos through scrollPos + visibleCount - 1.
		visibleCount = visibleSecondaryLines.size();

		scrollPos = 0;
	}

	public final void setAlignment(final int alignment) {
		this.alignment = alignment;
	}

	ScrollableText(final int x, final int y, final int width, final int height, final int padLeft, final int padTop,
			final Font pFont, final String primaryText, final String secondaryText, final int primaryColor) {
		super(x, y, width, height);

		this.padLeft = padLeft;
		this.padTop = padTop;

		this.primaryFont = toPlainFont(pFont);
		this.alignment = Graphics.LEFT | Graphics.TOP;

		this.primaryText = primaryText;
		this.secondaryText = secondaryText;

		this.textColor = primaryColor;

		// nextFont reads primaryFont and setText reads secondaryFont, so this order is required.
		this.secondaryFont = nextFont();

		setText(primaryText, secondaryText);
	}

	public final boolean canScrollDown() {
		// With no secondary line visible there is no window to scroll.
		if (visibleCount > 0 && scrollPos + visibleCount < lineCount) {
			return true;
		}
		return false;
	}

	public final boolean canScrollUp() {
		if (scrollPos > 0) {
			return true;
		}
		return false;
	}

	public final void scrollDown() {
		if (canScrollDown()) {
			scrollPos++;
			visibleSecondaryLines.removeElementAt(0);
			visibleSecondaryLines.addElement(secondaryLines.elementAt(scrollPos + visibleCount - 1));
		}
	}

	public final void scrollUp() {
		if (canScrollUp()) {
			scrollPos--;
			visibleSecondaryLines.removeElementAt(visibleSecondaryLines.size() - 1);
			// The line that re-enters at the top is secondaryLines at the new scrollPos.
			visibleSecondaryLines.insertElementAt(secondaryLines.elementAt(scrollPos), 0);
		}
	}

	public final void paint(final Graphics g) {
		final Font oldFont = g.getFont();
		g.setFont(primaryFont);

		final int oldColor = g.getColor();

		final int anchor;
		int xPos, yPos;

		// HCENTER is tested before RIGHT and LEFT, so it wins when several horizontal bits are
		// set; with no horizontal bit the text is drawn left-aligned.
		if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
			xPos = x + width / 2;
			anchor = Graphics.HCENTER | Graphics.TOP;
		} else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
			xPos = x + width;
			anchor = Graphics.RIGHT | Graphics.TOP;
		} else if ((alignment & Graphics.LEFT) == Graphics.LEFT) {
			xPos = x;
			anchor = Graphics.LEFT | Graphics.TOP;
		} else {
			xPos = x;
			anchor = Graphics.LEFT | Graphics.TOP;
		}

		// TOP takes precedence when several vertical bits are set; the text anchor always stays
		// TOP, so VCENTER and BOTTOM place the text block in the space it leaves free.
		if ((alignment & Graphics.TOP) == Graphics.TOP) {
			yPos = y;
		} else if ((alignment & Graphics.VCENTER) == Graphics.VCENTER) {

			yPos = y + (height - padTop - primaryLines.size() * primaryFont.getHeight() - visibleSecondaryLines.size() * secondaryFont.getHeight()) / 2;
		} else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
			yPos = y + height - padTop - primaryLines.size() * primaryFont.getHeight() - visibleSecondaryLines.size() * secondaryFont.getHeight();
		} else {
			yPos = y;
		}

		g.setColor(textColor);
		// Lines are drawn relative to the translated origin, using padLeft and padTop as offsets;
		// the translation, colour and font are restored at the end.
		g.translate(xPos, yPos);

		int i;
		for (i = 0; i < primaryLines.size(); i++) {
			g.drawString(primaryLines.elementAt(i).toString(), padLeft, padTop + i * primaryFont.getHeight(), anchor);
		}

		// Secondary lines start directly below the drawn primary lines.
		int totalHeight = primaryFont.getHeight() * primaryLines.size();

		g.setFont(secondaryFont);

		for (i = 0; i < visibleSecondaryLines.size(); i++) {
			g.drawString(visibleSecondaryLines.elementAt(i).toString(), padLeft, padTop + totalHeight + i
					* secondaryFont.getHeight(), anchor);
		}

		g.setColor(oldColor);
		g.setFont(oldFont);
		g.translate(-xPos, -yPos);
	}
}

package mimeno;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScrollableText extends Area {

	private Font f2;

	private String primaryText;

	private Vector primaryLines;

	private String secondaryText;

	private Vector secondaryLines;

	private Vector vitalSecondaryLines;

	private int padLeft;

	private int padTop;

	private int alignment;

	private StringBuffer chunk;

	private int scrollPos;

	private int lineCount;

	private int vitalCount;

	private Font f;

	private static boolean xxx = false;

	private int lastSize;

	private int textColor;

	/**
	 * Returns an empty Vector for null text; text narrower than width minus padLeft stays one
	 * line.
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

					// An overflowing space causes no break; the break falls on the next non-space
					// character or on a newline.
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
							// Rewinds so the words after the last space start the next line; the
							// loop increment then passes the character appended below.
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
	private static Font toPlainFont(final Font f) {
		return Font.getFont(f.getFace(), Font.STYLE_PLAIN, f.getSize());
	}

	/**
	 * One size below f2: LARGE gives MEDIUM, MEDIUM gives SMALL, SMALL stays SMALL but italic.
	 */
	private Font nextFont() {
		final int currentFace = f2.getFace();
		int currentPoint = f2.getSize();
		int currentStyle = f2.getStyle();

		if (currentPoint == Font.SIZE_LARGE) {
			currentPoint = Font.SIZE_MEDIUM;
		} else if (currentPoint == Font.SIZE_MEDIUM) {
			currentPoint = Font.SIZE_SMALL;
		} else if (currentPoint == Font.SIZE_SMALL) {
			currentStyle = Font.STYLE_ITALIC;
		} else {
			currentStyle = Font.STYLE_PLAIN;
		}

		return Font.getFont(currentFace, currentStyle, currentPoint);
	}

	public final void resizeFont(final int direction) {
		final int currentFace = f2.getFace();
		int currentPoint = f2.getSize();
		final int currentStyle = f2.getStyle();

		// Only the sign of direction counts; zero throws ArithmeticException.
		final int sig = direction / Math.abs(direction);

		if (currentPoint == Font.SIZE_LARGE) {
			if (sig == -1) {
				currentPoint = Font.SIZE_MEDIUM;
			} else {
				currentPoint = Font.SIZE_LARGE;
			}
		} else if (currentPoint == Font.SIZE_SMALL) {
			if (sig == -1) {
				currentPoint = Font.SIZE_SMALL;
			} else {
				currentPoint = Font.SIZE_MEDIUM;
			}
		} else if (currentPoint == Font.SIZE_MEDIUM) {
			if (sig == -1) {
				currentPoint = Font.SIZE_SMALL;
			} else {
				currentPoint = Font.SIZE_LARGE;
			}
		}

		// lastSize is the size at the last setText, so an unchanged or clamped size skips
		// rewrapping.
		if (currentPoint == lastSize)
			return;

		f2 = toPlainFont(Font.getFont(currentFace, currentStyle, currentPoint));

		f = nextFont();

		setText(primaryText, secondaryText);
	}

	public final String getSecondaryText() {
		return secondaryText;
	}

	public final void setText(final String pView, final String sView) {
		primaryText = pView;
		secondaryText = sView;

		lastSize = f2.getSize();

		final int f2Height = f2.getHeight();
		final int fHeight = f.getHeight();

		// Must precede wrapText, which builds lines in chunk.
		chunk = new StringBuffer();

		primaryLines = wrapText(primaryText, f2);
		secondaryLines = wrapText(secondaryText, f);
		// Wrapped separately so trimming the visible window leaves the full secondary list intact.
		vitalSecondaryLines = wrapText(secondaryText, f);

		// Cut the vital lines array if necessary
		if ((primaryLines.size() > 0) && (secondaryLines.size() > 0)) {
			// Drops trailing visible secondary lines first, then primary lines, until both fit in
			// height minus padTop.
			while ((primaryLines.size() * f2Height + vitalSecondaryLines.size() * fHeight) > (height - padTop)) {
				if (!vitalSecondaryLines.isEmpty()) {
					vitalSecondaryLines.removeElementAt(vitalSecondaryLines.size() - 1);
				} else if (!primaryLines.isEmpty()) {
					primaryLines.removeElementAt(primaryLines.size() - 1);
				}
			}
		}

		primaryLines.size();
		lineCount = secondaryLines.size();
		// The visible window is secondaryLines from scrollPos through scrollPos + vitalCount - 1.
		vitalCount = vitalSecondaryLines.size();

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

		this.f2 = toPlainFont(pFont);
		this.alignment = Graphics.LEFT | Graphics.TOP;

		this.primaryText = primaryText;
		this.secondaryText = secondaryText;

		this.textColor = primaryColor;

		// nextFont reads f2 and setText reads f, so this order is required.
		this.f = nextFont();

		setText(primaryText, secondaryText);
	}

	public final boolean canScrollDown() {
		// With no secondary line visible there is no window to scroll.
		if (vitalCount > 0 && scrollPos + vitalCount < lineCount) {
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
			vitalSecondaryLines.removeElementAt(0);
			// scrollPos is already advanced: with 3 visible lines, moving to 1 appends index 3,
			// the line just under the old window.
			vitalSecondaryLines.addElement(secondaryLines.elementAt(scrollPos + vitalCount - 1));
		}
	}

	public final void scrollUp() {
		if (canScrollUp()) {
			scrollPos--;
			vitalSecondaryLines.removeElementAt(vitalSecondaryLines.size() - 1);
			vitalSecondaryLines.insertElementAt(secondaryLines.elementAt(scrollPos), 0);
		}
	}

	public final void paint(final Graphics g) {
		final Font oldFont = g.getFont();
		g.setFont(f2);

		final int oldColor = g.getColor();

		final int anchor;
		int xPos, yPos;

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

			yPos = y + (height - padTop - primaryLines.size() * f2.getHeight() - vitalSecondaryLines.size() * f.getHeight()) / 2;
		} else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
			yPos = y + height - padTop - primaryLines.size() * f2.getHeight() - vitalSecondaryLines.size() * f.getHeight();
		} else {
			yPos = y;
		}

		g.setColor(textColor);
		g.translate(xPos, yPos);

		int i;
		for (i = 0; i < primaryLines.size(); i++) {
			g.drawString(primaryLines.elementAt(i).toString(), 0 + padLeft, 0 + padTop + i * f2.getHeight(), anchor);
		}

		int totalHeight = 0 + f2.getHeight() * primaryLines.size();

		g.setFont(f);

		for (i = 0; i < vitalSecondaryLines.size(); i++) {
			g.drawString(vitalSecondaryLines.elementAt(i).toString(), 0 + padLeft, 0 + padTop + totalHeight + i
					* f.getHeight(), anchor);
		}

		// Restores font, color and translation so the caller's Graphics state is unchanged.
		g.setColor(oldColor);
		g.setFont(oldFont);
		g.translate(-xPos, -yPos);
	}
}

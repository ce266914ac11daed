/*
 * Stand-in for the unnamed MIDP component library, which can't be had: a working replacement
 * written from what MimeNo calls.
 */
package unnamed;

/**
 * Text colour and horizontal alignment (Graphics.LEFT, HCENTER or RIGHT; any other value
 * centres) of a WaitScreen.
 */
public class ScreenStyle {
    int color = 0xFFFFFF;
    int alignment = 0;

    public void setColor(int color) {
        this.color = color;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }
}

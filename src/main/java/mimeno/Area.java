package mimeno;

import javax.microedition.lcdui.Image;

/**
 * A rectangle on the screen: the base of the text panels and the tap areas of the canvas.
 */
public class Area {
    public int x;
    public int y;
    public int width;
    public int height;

    public Area(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a copy of the image in which every pixel of the given colour is fully transparent.
     * The alpha of the colour is not compared, so 0xFF000000 masks all black pixels.
     */
    public static Image applyMask(Image image, int colour) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == (colour & 0xFFFFFF)) {
                pixels[i] = 0;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}

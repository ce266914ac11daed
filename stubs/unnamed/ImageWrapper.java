/*
 * Stand-in for the unnamed MIDP component library, which can't be had: a working replacement
 * written from what MimeNo calls.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds the image that an ImageRotator reads and returns.
 */
public class ImageWrapper {
    private final Image image;

    public ImageWrapper(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}

/*
 * Stand-in for the unnamed MIDP component library, which can't be had: a working replacement
 * written from what MimeNo calls.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Turns a picture clockwise by a set angle. The result is as large as the turned picture's
 * bounding box, and the corners that the picture does not cover are transparent.
 */
public class ImageRotator {
    private int angle;

    public void setAngle(int degrees) {
        this.angle = degrees;
    }

    public ImageWrapper rotate(ImageWrapper source) {
        Image image = source.getImage();
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        double radians = Math.toRadians(angle);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        int newWidth = (int) Math.ceil(Math.abs(width * cos) + Math.abs(height * sin));
        int newHeight = (int) Math.ceil(Math.abs(width * sin) + Math.abs(height * cos));
        int[] turned = new int[newWidth * newHeight];
        double centreX = width / 2.0;
        double centreY = height / 2.0;
        double newCentreX = newWidth / 2.0;
        double newCentreY = newHeight / 2.0;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                // Each target pixel takes the source pixel that the reverse turn lands on.
                double dx = x + 0.5 - newCentreX;
                double dy = y + 0.5 - newCentreY;
                int sourceX = (int) Math.floor(dx * cos + dy * sin + centreX);
                int sourceY = (int) Math.floor(-dx * sin + dy * cos + centreY);
                if (sourceX >= 0 && sourceX < width && sourceY >= 0 && sourceY < height) {
                    turned[y * newWidth + x] = pixels[sourceY * width + sourceX];
                }
            }
        }
        return new ImageWrapper(Image.createRGBImage(turned, newWidth, newHeight, true));
    }
}

package kmi.guiutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** An RGB raster to draw graphs on; every drawing call is clipped to the image. */
public class KImage {
    private BufferedImage _img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

    /** Makes a new black image of this size. */
    public void setSize(int width, int height) {
        _img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
    }

    /** Fills the w by h box at x, y with the colour 0xRRGGBB. */
    public void fill(int x, int y, int w, int h, int rgb) {
        Graphics2D g = graphics(rgb);
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /** Draws the outline of the w by h box at x, y (its last column is x + w - 1). */
    public void rectangle(int x, int y, int w, int h, int rgb) {
        Graphics2D g = graphics(rgb);
        g.drawRect(x, y, w - 1, h - 1);
        g.dispose();
    }

    /** Draws a line between the two points, both included. */
    public void line(int x1, int y1, int x2, int y2, int rgb) {
        Graphics2D g = graphics(rgb);
        g.drawLine(x1, y1, x2, y2);
        g.dispose();
    }

    /** The image drawn so far. */
    BufferedImage getImage() {
        return _img;
    }

    Graphics2D graphics(int rgb) {
        Graphics2D g = _img.createGraphics();
        g.setColor(new Color(rgb & 0xFFFFFF));
        return g;
    }
}

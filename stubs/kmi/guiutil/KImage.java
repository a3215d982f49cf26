package kmi.guiutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** An RGB drawing surface; colours are 0xRRGGBB. */
public class KImage {
    BufferedImage _img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

    public void setSize(int width, int height) {
        _img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
    }

    Graphics2D graphics(int rgb) {
        Graphics2D g = _img.createGraphics();
        g.setColor(new Color(rgb));
        return g;
    }

    public void fill(int x, int y, int width, int height, int rgb) {
        Graphics2D g = graphics(rgb);
        g.fillRect(x, y, width, height);
        g.dispose();
    }

    /** Outlines the area of the given size, its far edges included in it. */
    public void rectangle(int x, int y, int width, int height, int rgb) {
        Graphics2D g = graphics(rgb);
        g.drawRect(x, y, width - 1, height - 1);
        g.dispose();
    }

    public void line(int x1, int y1, int x2, int y2, int rgb) {
        Graphics2D g = graphics(rgb);
        g.drawLine(x1, y1, x2, y2);
        g.dispose();
    }
}

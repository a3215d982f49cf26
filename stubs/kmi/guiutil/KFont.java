package kmi.guiutil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Draws text on a KImage in a colour at a pixel height. Alignment to the point: 2 centred above,
 * 4 right, 5 centred below, 8 right and vertically centred, anything else left.
 */
public class KFont {
    private final KImage _image;
    private final int _rgb;
    private final int _height;
    private int _align = 0;

    /** @param width the character width, taken from the font itself here */
    public KFont(KImage image, int rgb, int height, int width) {
        _image = image;
        _rgb = rgb;
        _height = height;
    }

    public void setAlign(int align) {
        _align = align;
    }

    public void render(int x, int y, String text) {
        Graphics2D g = _image.graphics(_rgb);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, _height));
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(text);
        if (_align == 2 || _align == 5) x -= w / 2;
        else if (_align == 4 || _align == 8) x -= w;
        if (_align == 5) y += fm.getAscent();
        else if (_align == 8) y += fm.getAscent() / 2;
        g.drawString(text, x, y);
        g.dispose();
    }
}

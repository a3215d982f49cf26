package kmi.guiutil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

/** Writes text on a KImage in one colour, capitals the given number of pixels high. */
public class KFont {
    private final KImage _img;
    private final int _rgb;
    private final Font _font;
    private final int _size;
    private int _align;

    /**
     * @param align where the text's box sits against the point given to render: align % 3 is 0
     *              left, 1 right, 2 centred; align / 3 is 0 bottom, 1 top, 2 centred with the text
     *              turned a quarter left (an axis label read upwards)
     */
    public KFont(KImage img, int rgb, int size, int align) {
        _img = img;
        _rgb = rgb;
        _size = size;
        _align = align;
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
        FontRenderContext frc = new FontRenderContext(null, false, false);
        double cap = f.createGlyphVector(frc, "H").getVisualBounds().getHeight();
        _font = f.deriveFont((float)(size * size / cap));
    }

    public void setAlign(int align) {
        _align = align;
    }

    /** Draws the text with its box aligned to x, y as the alignment code says. */
    public void render(int x, int y, String text) {
        Graphics2D g = _img.graphics(_rgb);
        g.setFont(_font);
        int w = g.getFontMetrics().stringWidth(text);
        int h = _align % 3;
        int v = _align / 3;
        if (v >= 2) {
            g.rotate(-Math.PI / 2, x, y);
            g.drawString(text, x - w / 2, y + (h == 0 ? _size : h == 1 ? 0 : _size / 2));
        } else {
            int left = h == 0 ? x : h == 1 ? x - w : x - w / 2;
            g.drawString(text, left, v == 0 ? y : y + _size);
        }
        g.dispose();
    }
}

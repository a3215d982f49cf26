package kmi.guiutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Encodes a KImage as PNG bytes through javax.imageio. */
public class PngEncoder {
    private final KImage _img;
    private final int _level;

    /**
     * @param alpha 0: no alpha channel (a KImage has none)
     * @param level deflate level, 0 (none) to 9 (smallest)
     */
    public PngEncoder(KImage img, int alpha, int level) {
        _img = img;
        _level = Math.max(0, Math.min(9, level));
    }

    /** @return the PNG file's bytes, or null if encoding failed */
    public byte[] pngEncode() {
        ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(1f - _level / 9f);
            w.setOutput(ios);
            w.write(null, new IIOImage(_img.getImage(), null, null), p);
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        finally {
            w.dispose();
        }
        return out.toByteArray();
    }
}

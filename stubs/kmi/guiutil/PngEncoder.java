package kmi.guiutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Encodes a KImage as PNG through javax.imageio. */
public class PngEncoder {
    private final KImage _image;

    /** The alpha mode and compression level are left to javax.imageio. */
    public PngEncoder(KImage image, int alphaMode, int compression) {
        _image = image;
    }

    /** @return the PNG bytes, or null if it could not be encoded */
    public byte[] pngEncode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            return ImageIO.write(_image._img, "png", out) ? out.toByteArray() : null;
        }
        catch (IOException e) {
            return null;
        }
    }
}

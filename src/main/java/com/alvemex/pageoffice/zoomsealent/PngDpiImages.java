/*
 * Re-encodes image bytes as a PNG carrying a pixel-size entry computed from a DPI value. A second,
 * independent method reverses a byte-level scrambling applied on top of Base64 text. The PNG path
 * takes a registered PNG writer and merges the size into its default metadata through the standard
 * tree. It then decodes the input with ImageIO and writes it to memory.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class PngDpiImages {
    public static byte[] toPngWithDpi(byte[] image, int dpi) throws IOException {
        ImageWriter pngWriter;
        ImageWriteParam pngParams;
        IIOMetadata metadata;

        // Find a PNG writer
        Iterator<ImageWriter> i = ImageIO.getImageWritersByFormatName("png");
        // Only the first writer whose default metadata is editable in the standard format is used,
        // because the method returns from inside the loop.
        while (i.hasNext()) {
            pngWriter = (ImageWriter) i.next();

            pngParams = (ImageWriteParam) pngWriter.getDefaultWriteParam();
            metadata = pngWriter.getDefaultImageMetadata(
                    ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB),
                    pngParams);

            if (metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported()) {
                continue;
            }

            double INCH_2_CM = 2.54;
            // The same value goes into both axes; for example a dpi of 254 gives 254 / 10 / 2.54 =
            // 10.0.
            double pixelsPerMillimeter = dpi * 1d / 10 / INCH_2_CM;
            IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
            horiz.setAttribute("value", Double.toString(pixelsPerMillimeter));
            IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
            vert.setAttribute("value", Double.toString(pixelsPerMillimeter));
            IIOMetadataNode dim = new IIOMetadataNode("Dimension");
            dim.appendChild(horiz);
            dim.appendChild(vert);
            IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
            root.appendChild(dim);
            metadata.mergeTree("javax_imageio_1.0", root);

            ByteArrayOutputStream ba = new ByteArrayOutputStream();

            ImageOutputStream ios = null;
            try {
                ios = ImageIO.createImageOutputStream(ba);
                pngWriter.setOutput(ios);
                // The input may be in any format an installed ImageIO reader recognises; it is
                // decoded fully before being rewritten as PNG.
                BufferedImage bi = ImageIO.read(new ByteArrayInputStream(image));
                pngWriter.write(metadata, new IIOImage(bi, null, metadata), pngParams);
            } finally {
                try {
                    // Failures while closing are ignored, so only reading or writing errors reach
                    // the caller.
                    ios.close();
                } catch (IOException e) {
                }
            }

            image = ba.toByteArray();
            return image;
        }

        // Null means no PNG writer offered editable standard metadata, including when none is
        // registered.
        return null;
    }


    /**
     * Returns an empty string when Base64 decoding throws; otherwise the output has as many bytes
     * as the decoded input.
     */
    public static String decodeScrambledBase64(String encoded) {
        byte[] b64Bytes;
        try {
            b64Bytes = Base64.decodeBase64(encoded);
        } catch (Exception ex) {
            return "";
        }

        //还原后的字节数组
        byte[] decoded = new byte[b64Bytes.length];

        // Odd positions get 2 added, even positions are XORed with 0x49 and then get 3 added, with
        // the byte cast wrapping; for example 0x7F at position 1 becomes 0x81.
        for (int i = 0; i < b64Bytes.length; i++) {
            if (i % 2 != 0) {
                decoded[i] = (byte) (b64Bytes[i] + 2);
            } else {
                decoded[i] = (byte) (((b64Bytes[i]) ^ 0x49) + 3);
            }
        }

        return new String(decoded, StandardCharsets.UTF_8);
    }
}

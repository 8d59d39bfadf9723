/*
 * Renders text as a black-and-white JavaFX QR code by letting ZXing build a bit matrix and copying
 * it pixel by pixel.
 */
package org.sydaRio.util;

import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

public class QRUtil {
    /**
     * Requested width and height; the image takes the matrix's actual size.
     */
    private static final int SIZE = 250;

    /**
     * Black on white QR code of text, SIZE pixels square.
     */
    public static Image buildFXImage(String text) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 keeps non-ASCII text intact, and MARGIN 1 leaves a one-module quiet border.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException e) {
            // Text that cannot be encoded, for example text too long for a QR code, surfaces as an
            // unchecked exception.
            throw new IllegalArgumentException(e);
        }
        WritableImage image = new WritableImage(matrix.getWidth(), matrix.getHeight());
        PixelWriter writer = image.getPixelWriter();
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                writer.setColor(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return image;
    }
}

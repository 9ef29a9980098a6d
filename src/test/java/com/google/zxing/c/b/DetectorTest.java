/*
 * Tests a on synthetic pictures. image renders a DataMatrixWriter symbol as a scaled BitMatrix
 * with a blank margin. The tests then expect four points and bits that ZXing's Decoder reads back
 * to the encoded text, or a NotFoundException for an empty matrix.
 */
package com.google.zxing.c.b;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The Data Matrix grid detector on symbols made by ZXing's writer, and on an image with none.
 */
public class DetectorTest {

    /**
     * The symbol scaled up and set on a white margin, as a binarized camera picture would hold it.
     */
    private static BitMatrix image(String text, SymbolShapeHint shape) {
        BitMatrix symbol = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0,
                Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, shape));
        // Six pixels per module and a 20 px blank border, so a 10x10 symbol becomes a 100x100
        // image.
        int scale = 6;
        int margin = 20;
        BitMatrix image = new BitMatrix(symbol.getWidth() * scale + 2 * margin,
                symbol.getHeight() * scale + 2 * margin);
        for (int y = 0; y < symbol.getHeight(); y++) {
            for (int x = 0; x < symbol.getWidth(); x++) {
                if (symbol.get(x, y)) {
                    // setRegion blackens a scale-by-scale square for each set module.
                    image.setRegion(margin + x * scale, margin + y * scale, scale, scale);
                }
            }
        }
        return image;
    }

    @Test
    public void squareAndRectangularGridsAreSampledAndRead() throws Exception {
        // Forcing each shape covers square and rectangular symbols alike, and the text names the
        // shape, so the two cases decode to different strings.
        for (SymbolShapeHint shape : new SymbolShapeHint[]{SymbolShapeHint.FORCE_SQUARE, SymbolShapeHint.FORCE_RECTANGLE}) {
            DetectorResult result = new a(image("Grid " + shape, shape)).a();
            assertEquals(4, result.getPoints().length);
            assertEquals("Grid " + shape, new Decoder().decode(result.getBits()).getText());
        }
    }

    @Test
    public void imageWithoutAGridIsNotFound() throws Exception {
        // A new BitMatrix has no set bits, so this 60x60 image is all white.
        a detector = new a(new BitMatrix(60, 60));
        assertThrows(NotFoundException.class, detector::a);
    }
}

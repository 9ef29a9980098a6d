/*
 * Reads a Data Matrix symbol in two steps. The bitmap's black matrix goes to a, and the bits of
 * the DetectorResult it returns go to ZXing's Data Matrix Decoder. The Result pairs the decoded
 * text and raw bytes with that DetectorResult's points.
 */
package com.google.zxing.c;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.c.b.a;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;

import java.util.Map;

/**
 * Reads a Data Matrix symbol: the grid is found and sampled by the project's detector
 * {@link a}, and the sampled bits are decoded by ZXing's Data Matrix decoder.
 */
public final class DataMatrixReader implements Reader {

    /**
     * One Decoder per reader, reused on every call, so reset has nothing to clear.
     */
    private final Decoder decoder = new Decoder();

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        // Same as decoding with no hints.
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        // Nothing is caught here: binarizer, a or decoder failures reach the caller unchanged, and
        // CaptureHandler treats them as a failed frame.
        DetectorResult detectorResult = new a(image.getBlackMatrix()).a();
        DecoderResult decoderResult = decoder.decode(detectorResult.getBits());
        // The format is fixed at DATA_MATRIX.
        return new Result(decoderResult.getText(), decoderResult.getRawBytes(),
                detectorResult.getPoints(), BarcodeFormat.DATA_MATRIX);
    }

    @Override
    public void reset() {
    }
}

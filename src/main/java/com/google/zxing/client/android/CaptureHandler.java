/*
 * Runs the scan loop between the main thread and a decode thread. The constructor builds the
 * readers from the formats and hints, starts the decode thread and registers this handler with the
 * camera controller. A restart_preview message asks the camera for one frame for decodeHandler.
 * The decode thread turns and decodes that frame, then posts decode_failed or decode_succeeded
 * back to this handler on the main looper. A failure asks for the next frame at once, while a
 * success goes to the activity and the loop waits for the next restart_preview.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.c.DataMatrixReader;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the scan loop on the main thread: asks the camera for a frame when the preview (re)starts
 * or a frame fails, decodes each frame on its own thread and hands a result to the activity.
 */
public final class CaptureHandler extends Handler {

    /**
     * The one-dimensional formats, used alone when decodeMode is CaptureActivity.a_3.
     */
    private static final Set<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
            BarcodeFormat.CODABAR);
    /**
     * The two-dimensional formats, used alone when decodeMode is CaptureActivity.b.
     */
    private static final Set<BarcodeFormat> TWO_D_FORMATS = EnumSet.of(
            BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC,
            BarcodeFormat.PDF_417);

    /**
     * Bundle keys for the thumbnail and its scale, carried with decode_succeeded from the decode
     * thread to handleMessage.
     */
    private static final String BARCODE_BITMAP = "barcode_bitmap";
    private static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private final CaptureActivity activity;
    private final CaptureActivity.CameraController cameraController;
    /**
     * Full hints, given to the Data Matrix reader; MultiFormatReader gets a copy with its own
     * POSSIBLE_FORMATS.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Null when Data Matrix is the only format asked for, just as dataMatrixReader is null when
     * Data Matrix isn't asked for; decode(BinaryBitmap) tries whichever exist.
     */
    private MultiFormatReader multiFormatReader;
    private Reader dataMatrixReader;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;

    public CaptureHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                          Map<DecodeHintType, ?> baseHints, String characterSet,
                          CaptureActivity.CameraController cameraController, int decodeMode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraController = cameraController;

        // Copied into this handler's own map, so the later puts leave the caller's map unchanged.
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // With no formats given, the decode mode chooses them.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = formatsOf(decodeMode);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }

        // Data Matrix goes through the project's own detector; MultiFormatReader reads the rest.
        Set<BarcodeFormat> otherFormats = EnumSet.noneOf(BarcodeFormat.class);
        otherFormats.addAll(decodeFormats);
        // For example, formats {QR_CODE, DATA_MATRIX} give a Data Matrix reader plus a
        // MultiFormatReader limited to QR_CODE, while {DATA_MATRIX} alone leaves multiFormatReader
        // null.
        if (otherFormats.remove(BarcodeFormat.DATA_MATRIX)) {
            dataMatrixReader = new DataMatrixReader();
        }
        if (!otherFormats.isEmpty()) {
            // A copy, so that hints keeps the full format list for the Data Matrix reader.
            Map<DecodeHintType, Object> otherHints = new EnumMap<>(hints);
            otherHints.put(DecodeHintType.POSSIBLE_FORMATS, otherFormats);
            multiFormatReader = new MultiFormatReader();
            multiFormatReader.setHints(otherHints);
        }

        // Frames are decoded on this thread so the main thread stays free; its Looper exists only
        // once start has run.
        decodeThread = new HandlerThread("DecodeThread");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Only R.id.decode messages carry a PreviewFrame; any other message is ignored.
                if (message.what == R.id.decode) {
                    decode((PreviewFrame) message.obj);
                }
            }
        };
        // The loop only begins when a restart_preview message reaches this handler.
        cameraController.setRestartHandler(this);
    }

    /**
     * Any mode other than a_3 or b gets the union of both sets, 13 formats in all.
     */
    private static Collection<BarcodeFormat> formatsOf(int decodeMode) {
        if (decodeMode == CaptureActivity.a_3) {
            return ONE_D_FORMATS;
        }
        if (decodeMode == CaptureActivity.b) {
            return TWO_D_FORMATS;
        }
        Set<BarcodeFormat> both = EnumSet.copyOf(ONE_D_FORMATS);
        both.addAll(TWO_D_FORMATS);
        return both;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            // The frame is delivered to decodeHandler as an R.id.decode message, and the
            // viewfinder is redrawn.
            cameraController.requestPreviewFrame(decodeHandler, R.id.decode);
            activity.drawViewfinder();
        } else if (message.what == R.id.decode_succeeded) {
            Bundle bundle = message.getData();
            // No new frame is requested here; scanning resumes only with the next restart_preview.
            activity.handleDecode((Result) message.obj, (Bitmap) bundle.getParcelable(BARCODE_BITMAP),
                    bundle.getFloat(BARCODE_SCALED_FACTOR));
        } else if (message.what == R.id.decode_failed) {
            // A failed frame asks for the next one at once, so at most one frame is requested at a
            // time.
            cameraController.requestPreviewFrame(decodeHandler, R.id.decode);
        }
    }

    /**
     * Stops the scan loop: pauses the preview, ends the decode thread and drops what is pending.
     */
    public void quitSynchronously() {
        // The preview is paused before the thread quits, and only then are the messages the decode
        // thread may have posted removed.
        cameraController.pausePreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for a decode in progress to end.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue shutting down
        }
        // Dropping these keeps a late result from reaching the activity, and a late failure from
        // asking for another frame after shutdown.
        removeMessages(R.id.restart_preview);
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    /**
     * Runs on the decode thread: turns the frame upright, crops it to the framing rectangle and
     * decodes it.
     */
    private void decode(PreviewFrame frame) {
        int width = frame.width;
        int height = frame.height;
        // Only 90 and 270 swap the sides; any orientation other than 90, 180 or 270 is copied as
        // it is.
        boolean quarterTurn = frame.orientation == 90 || frame.orientation == 270;
        int uprightWidth = quarterTurn ? height : width;
        int uprightHeight = quarterTurn ? width : height;
        // Holds exactly width times height bytes, so the row padding in frame.data is left behind.
        byte[] upright = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index;
                switch (frame.orientation) {
                    case 90:
                        // A clockwise quarter turn: source (x, y) lands in row x, column
                        // height-1-y. For a 640x480 frame, uprightWidth is 480, so source (0, 0)
                        // goes to index 479, the top-right corner of the 480x640 picture.
                        index = x * uprightWidth + (height - 1 - y);
                        break;
                    case 180:
                        index = (height - 1 - y) * uprightWidth + (width - 1 - x);
                        break;
                    case 270:
                        // The counter-clockwise quarter turn: source (x, y) lands in row
                        // width-1-x, column y.
                        index = (width - 1 - x) * uprightWidth + y;
                        break;
                    default:
                        index = y * uprightWidth + x;
                }
                // Source rows are rowStride bytes apart; with rowStride 704 and width 640, the
                // last 64 bytes of each row are never read.
                upright[index] = frame.data[y * frame.rowStride + x];
            }
        }

        // A null source counts as a failed frame, the same as a frame with no barcode.
        PlanarYUVLuminanceSource source = activity.buildLuminanceSource(upright, uprightWidth, uprightHeight);
        Result result = source == null ? null : decode(new BinaryBitmap(new HybridBinarizer(source)));
        if (result == null) {
            sendEmptyMessage(R.id.decode_failed);
            return;
        }
        // The thumbnail is rendered on the decode thread, so the main thread only receives a
        // finished Bitmap.
        int thumbnailWidth = source.getThumbnailWidth();
        int thumbnailHeight = source.getThumbnailHeight();
        Bitmap thumbnail = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
        thumbnail.setPixels(source.renderThumbnail(), 0, thumbnailWidth, 0, 0, thumbnailWidth, thumbnailHeight);
        // obtainMessage targets this handler, so the result arrives in handleMessage on the main
        // thread.
        Message message = obtainMessage(R.id.decode_succeeded, result);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BARCODE_BITMAP, thumbnail);
        // Thumbnail width over source width; for example, a 400-pixel-wide source with a 200-pixel
        // thumbnail gives 0.5.
        bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbnailWidth / source.getWidth());
        message.setData(bundle);
        message.sendToTarget();
    }

    private Result decode(BinaryBitmap bitmap) {
        // MultiFormatReader goes first, and Data Matrix is tried only when that reader finds
        // nothing or doesn't exist.
        if (multiFormatReader != null) {
            try {
                return multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException e) {
                // not one of the other formats
            } finally {
                // reset runs after every attempt, successful or not, so no reader state carries
                // over to the next frame.
                multiFormatReader.reset();
            }
        }
        if (dataMatrixReader != null) {
            try {
                // Not found, checksum and format errors are all ReaderExceptions, and each simply
                // means this frame failed.
                return dataMatrixReader.decode(bitmap, hints);
            } catch (ReaderException e) {
                // no Data Matrix either
            }
        }
        // The caller turns null into decode_failed.
        return null;
    }
}

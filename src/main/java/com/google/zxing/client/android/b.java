package com.google.zxing.client.android;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The beep played when the live preview yields a barcode.
 */
final class b {

    private static final int BEEP_DURATION_MS = 150;

    private final Activity a;
    private ToneGenerator b;

    b(Activity activity) {
        this.a = activity;
    }

    /**
     * Prepares the beep; the volume keys then control its stream.
     */
    synchronized void a() {
        a.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (b == null) {
            b = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
     * Plays a short beep.
     */
    synchronized void b() {
        if (b != null) {
            b.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        }
    }
}

/*
 * Plays the success beep. prepare must run first: it creates the tone generator on the music
 * stream that playBeep uses, and points the activity's volume keys at that stream.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The beep played when the live preview yields a barcode.
 */
final class BeepManager {

    private static final int BEEP_DURATION_MS = 150;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    BeepManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Prepares the beep; the volume keys then control its stream.
     */
    synchronized void prepare() {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Only one generator is made, however often prepare is called.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
     * Plays a short beep.
     */
    synchronized void playBeep() {
        // Before prepare, a beep is silently skipped.
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        }
    }
}

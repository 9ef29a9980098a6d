/*
 * Drives the scanner activity the way a host game would, under Robolectric, and prints what comes
 * back. A receiver on the game activity collects barcode broadcasts into a list. Each picture is
 * fed to the camera preview callback until a new entry appears or a deadline passes. After the
 * pictures, the test shows an accepted and a refused result message, then closes the scanner.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game's part under Robolectric: opens the scanner, shows it the given pictures
 * through Robolectric's camera, and prints what the game receives. Run it with
 * mvn -B test -Dtest=GameHostExample -Dimages=a.png,b.png -Dmode=2 -Dstatus="Point at a code"
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    /**
     * Barcode texts in arrival order; the feed loop detects a new result by comparing this list's
     * size with its size before that picture.
     */
    private final List<String> received = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.setupActivity(Activity.class);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits two actions, so anything other than a barcode is the close
                // broadcast and is only printed.
                if ("com.zxing.scanner.BARCODE_RECEIVED".equals(intent.getAction())) {
                    received.add(intent.getStringExtra("BARCODE_RECEIVED"));
                } else {
                    System.out.println("close broadcast: " + intent.getAction());
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.zxing.scanner.BARCODE_RECEIVED");
        filter.addAction("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside the app.
        game.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // A missing property falls back to the default, but a non-numeric mode makes parseInt
        // throw.
        CaptureActivity.showScanner(game, System.getProperty("status", "Point at a code"),
                Integer.parseInt(System.getProperty("mode", "2")));
        CaptureActivity scanner = CameraFeed.launch(game).get();
        System.out.println("status shown: " + ((TextView) scanner.findViewById(R.id.status_view)).getText());

        Camera camera = CameraFeed.camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // With no images property, split yields one empty string, which the isEmpty check skips,
        // so no frames are fed.
        for (String path : System.getProperty("images", "").split(",")) {
            if (path.isEmpty()) {
                continue;
            }
            byte[] frame = CameraFeed.frame(ImageIO.read(new File(path)), size.width, size.height);
            int before = received.size();
            // The loop repeats the same frame roughly every 20 ms for up to 5 seconds, about 250
            // attempts. It idles the main looper each time so queued broadcasts reach the
            // receiver.
            long end = System.currentTimeMillis() + 5000L;
            while (received.size() == before && System.currentTimeMillis() < end) {
                shadowOf(camera).invokePreviewCallback(frame);
                Thread.sleep(20L);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(path + ": " + (received.size() > before
                    ? "BARCODE_RECEIVED " + received.get(before) : "no barcode received"));
            // Advancing the main looper clock by two seconds runs tasks queued for that span
            // before the next picture starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        TextView message = scanner.findViewById(R.id.result_message_view);
        CaptureActivity.showResultMessage(true, "Code accepted");
        // The 400 ms advance runs queued main-thread tasks due in that time before the text and
        // ARGB colour are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        System.out.printf("result message: %s, colour #%08X%n", message.getText(), message.getCurrentTextColor());
        CaptureActivity.showResultMessage(false, "Code refused");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        System.out.printf("result message: %s, colour #%08X%n", message.getText(), message.getCurrentTextColor());

        CaptureActivity.closeScanner();
        // Idling lets the close broadcast reach the receiver before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

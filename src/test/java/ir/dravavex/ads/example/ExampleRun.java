/*
 * Launches ExampleActivity and, once its dialog appears, acts as device and user: gives focus,
 * prepares a clip of dravavex.length ms (default 2000), steps playback in 100 ms moves while
 * running the same looper time, completes it and clicks Close. If the activity finishes first, as
 * on a load failure, these steps are skipped.
 */
package ir.dravavex.ads.example;

import static ir.dravavex.ads.DravavexInterstitialAdTest.child;
import static ir.dravavex.ads.DravavexInterstitialAdTest.focus;
import static ir.dravavex.ads.DravavexInterstitialAdTest.prepare;
import static ir.dravavex.ads.DravavexInterstitialAdTest.video;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs the example against the ad server (see the README), playing the device's part and Close. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Waits up to 100 rounds of 100 ms, about 10 s, for the dialog or for finish().
        for (int i = 0; i < 100 && !activity.isFinishing() && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        if (ShadowDialog.getLatestDialog() != null) {
            int length = Integer.getInteger("dravavex.length", 2000);
            focus(true);
            MediaPlayer player = prepare(length);
            // With a length of 2000 this seeks 20 times, from 100 through 2000.
            for (int position = 100; position <= length; position += 100) {
                video().seekTo(position);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            shadowOf(video()).getOnCompletionListener().onCompletion(player);
            child(1).performClick();
        }
        // Events go out on the client's thread.
        Thread.sleep(1000);
    }
}

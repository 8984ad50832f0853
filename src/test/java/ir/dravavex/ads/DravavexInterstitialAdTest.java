/*
 * Tests DravavexInterstitialAd with the real DravavexAdsClient under Robolectric. The class is
 * both load Callback and Listener, so every failure reason and listener call is appended to calls
 * in order, and a loaded ad lands in ad. The server answers /ad from the status and body fields,
 * records each /event query in events, and sends the bytes clip for every other path. Helpers act
 * for the device: show loads a fresh ad and opens it, focus sets window focus, prepare hands the
 * VideoView a prepared MediaPlayer, and play advances and completes playback.
 */
package ir.dravavex.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

/** Drives the real wrapper and client against a small HTTP server on port 0. */
@RunWith(RobolectricTestRunner.class)
public class DravavexInterstitialAdTest
        implements DravavexInterstitialAd.Listener, DravavexAdsClient.Callback<DravavexInterstitialAd> {

    /**
     * A well-formed video ad with a one-hour ttl; tests make variants by replace, where video
     * matches only the format value and 3600 only the ttl.
     */
    private static final String VIDEO = "{\"id\":\"a1\",\"format\":\"video\",\"test\":true,"
            + "\"destination\":\"https://example.com/shop\",\"media\":\"/media/clip\",\"ttl\":3600}";

    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * events is appended on the HTTP server's thread while the test thread reads it, hence the
     * copy-on-write lists.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Read by the handler on each request, so a test changes them between loads.
     */
    private int status = 200;
    private String body = VIDEO;
    private Activity activity;
    private DravavexAdsClient client;
    private DravavexInterstitialAd ad;

    @Before
    public void setUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/event")) events.add(exchange.getRequestURI().getQuery());
            // Every path other than /ad, including /media/clip and /event, gets 200 with the body
            // clip.
            byte[] out = (path.equals("/ad") ? body : "clip").getBytes();
            int code = path.equals("/ad") ? status : 200;
            // A length of -1 tells HttpExchange there is no body, which a 204 must not have.
            exchange.sendResponseHeaders(code, code == 204 ? -1 : out.length);
            if (code != 204) exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = new DravavexAdsClient(activity, "http://127.0.0.1:" + server.getAddress().getPort());
        client.setConsent(true);
    }

    @Override public void onSuccess(DravavexInterstitialAd loaded) { ad = loaded; }
    @Override public void onOpened() { calls.add("opened"); }
    @Override public void onVideoCompleted() { calls.add("completed"); }
    @Override public void onClosed() { calls.add("closed"); }
    @Override public void onFailure(DravavexAdsClient.AdError error) { calls.add(error.reason); }

    /**
     * Polls up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so callbacks
     * the client posted can run; if the condition still fails, the test fails.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Clears ad and notes the size of calls, so it waits for either a new ad or a new failure
     * reason; after a failure ad stays null.
     */
    private void load() throws InterruptedException {
        int before = calls.size();
        ad = null;
        DravavexInterstitialAd.load(client, "home", this);
        waitFor(() -> ad != null || calls.size() > before);
    }

    private void show() throws InterruptedException {
        load();
        ad.show(activity, this);
    }

    /**
     * Moves playback to 500 ms and runs 1 s of main-looper time before completion, so the
     * completion follows playback that has advanced.
     */
    private void play(MediaPlayer player) {
        video().seekTo(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(video()).getOnCompletionListener().onCompletion(player);
    }

    private boolean cacheEmpty() {
        return activity.getCacheDir().list().length == 0;
    }

    // The device's part, which ExampleRun plays too. Views: label, close, video, resume, sound, visit.
    public static View child(int index) {
        // The dialog's content holds one ViewGroup, whose children are the ad's views in a fixed
        // order.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    public static VideoView video() {
        return (VideoView) child(2);
    }

    public static void focus(boolean hasFocus) {
        // The window attaches on the main looper's first traversal.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(hasFocus);
        // Idled again so work posted by the focus change has run before the caller checks the
        // video.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MediaPlayer prepare(int duration) throws Exception {
        String path = shadowOf(video()).getVideoPath();
        // ShadowMediaPlayer needs media info registered for the path before prepare; the duration
        // is in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Calls the VideoView's own prepared listener, as the device would when preparing ends.
        shadowOf(video()).getOnPreparedListener().onPrepared(player);
        return player;
    }

    @Test
    public void loadReleasesANonVideoAd() throws Exception {
        // Only the format becomes banner; fetch still downloads the media, so the empty cache
        // shows the file was deleted when the ad was refused.
        body = VIDEO.replace("video", "banner");
        load();
        assertEquals(asList("VIDEO_REQUIRED"), calls);
        assertTrue(cacheEmpty());
    }

    @Test
    public void loadFailuresPassThrough() throws Exception {
        status = 204;
        load();
        status = 500;
        load();
        status = 200;
        // Valid JSON without the other fields fails in fetch before the temp file is made, giving
        // BAD_RESPONSE and no file.
        body = "{\"id\":\"a1\"}";
        load();
        client.setConsent(false);
        load();
        assertEquals(asList("NO_FILL", "NETWORK_ERROR", "BAD_RESPONSE", "NO_CONSENT"), calls);
        assertTrue(cacheEmpty());
    }

    @Test
    public void canShowAdOnlyOnceAndWhileTheAdIsValid() throws Exception {
        // A ttl of 1 s puts expiry 1000 ms after load; advancing exactly 1000 ms reaches it, and
        // valid() needs the clock strictly below it.
        body = VIDEO.replace("3600", "1");
        load();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(ad.canShowAd());

        load();
        // A fresh ad whose media file is gone cannot be shown either.
        for (File file : activity.getCacheDir().listFiles()) file.delete();
        assertFalse(ad.canShowAd());
    }

    @Test
    public void showOpensTheDialogOnlyOnce() throws Exception {
        show();
        assertEquals(View.GONE, child(3).getVisibility());
        // A second show is not ready: it only notifies, and the shown ad stays open.
        ad.show(activity, this);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(asList("opened", "AD_NOT_READY"), calls);
    }

    @Test
    public void playReportsStartOnceThenCompletion() throws Exception {
        show();
        focus(true);
        MediaPlayer player = prepare(5000);
        assertTrue(video().isPlaying());
        // Completion before playback advanced does not count.
        shadowOf(video()).getOnCompletionListener().onCompletion(player);
        play(player);
        waitFor(() -> events.size() == 3);
        // impression and start each appear once, although completion fired twice.
        assertEquals(asList("ad=a1&type=impression", "ad=a1&type=start", "ad=a1&type=complete"), events);
        assertEquals(asList("opened", "completed"), calls);
    }

    @Test
    public void playbackFailuresCloseTheAd() throws Exception {
        show();
        // The first ad's 120001 ms clip is refused; each later show() loads a new ad, because
        // show() calls load().
        prepare(120001);
        show();
        shadowOf(video()).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        show();
        // The third ad is never prepared; after 15 s of looper time the expected calls end with a
        // timeout and closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(asList("opened", "VIDEO_NOT_SUPPORTED", "closed", "opened", "VIDEO_PLAYBACK_FAILED",
                "closed", "opened", "VIDEO_PREPARE_TIMEOUT", "closed"), calls);
    }

    @Test
    public void pauseAndResume() throws Exception {
        show();
        MediaPlayer player = prepare(5000);
        // Without window focus the video waits for Resume.
        assertFalse(video().isPlaying());
        child(3).performClick();
        assertTrue(video().isPlaying());
        assertEquals(View.GONE, child(3).getVisibility());
        focus(false);
        assertFalse(video().isPlaying());
        assertEquals(View.VISIBLE, child(3).getVisibility());

        child(3).performClick();
        play(player);
        // After the video has completed, pause then resume leaves it stopped.
        ad.pause();
        ad.resume();
        assertFalse(video().isPlaying());
    }

    @Test
    public void soundButtonFlipsTheVolumeBeforeAndAfterPrepare() throws Exception {
        show();
        // One click before prepare leaves the player at volume 1 once prepared, so the chosen
        // sound applies when the player arrives; a second click sets 0.
        child(4).performClick();
        MediaPlayer player = prepare(5000);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        child(4).performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
    }

    @Test
    public void visitReportsTheClickPausesAndOpensTheDestination() throws Exception {
        show();
        focus(true);
        MediaPlayer player = prepare(5000);
        // Visit reports click right after the impression and pauses the video.
        child(5).performClick();
        assertFalse(video().isPlaying());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/shop", intent.getDataString());
        // Resumed later, the video reports start but no second impression.
        child(3).performClick();
        play(player);
        waitFor(() -> events.size() == 4);
        assertEquals(asList("ad=a1&type=impression", "ad=a1&type=click", "ad=a1&type=start", "ad=a1&type=complete"),
                events);
    }

    @Test
    public void closeReleasesEverythingOnce() throws Exception {
        show();
        VideoView video = video();
        // Close is clicked and then close() is called again; the asserts require one onClosed, a
        // stopped video and an empty cache.
        child(1).performClick();
        ad.close();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertTrue(cacheEmpty());
        assertEquals(asList("opened", "closed"), calls);
    }

    @Test
    public void withdrawnConsentClosesTheAdAndStopsReports() throws Exception {
        show();
        // Withdrawing consent runs the revoke the shown ad registered, which dismisses the dialog
        // and calls onClosed.
        client.setConsent(false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(asList("opened", "closed"), calls);

        // A ReadyAd built directly, with no server round trip, is enough for report, which uses
        // only its id.
        DravavexAdsClient.ReadyAd ready = new DravavexAdsClient.ReadyAd(new JSONObject(VIDEO), activity.getCacheDir());
        client.report(ready, "click", null);
        client.setConsent(true);
        client.report(ready, "start", null);
        // One worker sends in order, so a click sent without consent would come first.
        waitFor(() -> !events.isEmpty());
        assertEquals(asList("ad=a1&type=start"), events);
    }
}

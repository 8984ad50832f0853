/*
 * Wraps a video ad from DravavexAdsClient as a one-shot full-screen dialog that reports playback
 * events back to the client. load rejects non-video ads. show builds the dialog, arms a 15-second
 * prepare timeout and sets the video path. onPrepared checks the clip, then either starts it or
 * waits for Resume, and hands off to a poller that reports impression and start once playback
 * advances. Failures after show, the close button, dismissal and a client revoke all end in
 * close(), which releases the video, dialog and ad once.
 */
package ir.dravavex.ads;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

public final class DravavexInterstitialAd implements AutoCloseable {

    public interface Listener {
        void onOpened();
        void onVideoCompleted();
        void onClosed();
        void onFailure(DravavexAdsClient.AdError error);
    }

    private final DravavexAdsClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    private DravavexAdsClient.ReadyAd ad;
    private Listener listener;

    private Dialog dialog;
    private VideoView video;
    private Button resume;
    private MediaPlayer engine;
    /**
     * Starts true, so playback begins silent; onPrepared applies whatever value the sound button
     * has set by then.
     */
    private boolean muted = true;
    /**
     * Set once show passes its checks. It makes canShowAd false so an instance shows at most once,
     * and it decides whether fail() closes and whether onClosed fires.
     */
    private boolean used;
    private boolean closed;
    private boolean started;
    private boolean impressed;
    private boolean completed;

    /**
     * Registered with the client in the constructor and unregistered in close(), so running it
     * from the client tears this ad down.
     */
    private final Runnable revoke = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    private DravavexInterstitialAd(DravavexAdsClient client, DravavexAdsClient.ReadyAd ad) {
        this.client = client;
        this.ad = ad;
        client.onRevoke(revoke);
    }

    public static void load(
            final DravavexAdsClient client,
            String placement,
            final DravavexAdsClient.Callback<DravavexInterstitialAd> callback
    ) {
        client.load(placement, new DravavexAdsClient.Callback<DravavexAdsClient.ReadyAd>() {
            @Override public void onSuccess(DravavexAdsClient.ReadyAd loaded) {
                if (!loaded.format.equals("video")) {
                    // No wrapper will own a non-video ad, so it is released here before reporting
                    // VIDEO_REQUIRED.
                    loaded.close();
                    callback.onFailure(new DravavexAdsClient.AdError("VIDEO_REQUIRED"));
                    return;
                }
                callback.onSuccess(new DravavexInterstitialAd(client, loaded));
            }
            @Override public void onFailure(DravavexAdsClient.AdError error) {
                callback.onFailure(error);
            }
        });
    }

    public boolean canShowAd() {
        // ad is checked for null before ad.valid() is called, and close() nulls it, so a closed
        // instance never reaches valid().
        return !closed && !used && client.hasConsent() && ad != null && ad.valid();
    }

    public void show(Activity activity, Listener listener) {
        // Not ready only notifies: fail() would close an ad that an earlier show put on screen.
        if (!canShowAd() || activity == null || activity.isFinishing()) {
            if (listener != null) listener.onFailure(new DravavexAdsClient.AdError("AD_NOT_READY"));
            return;
        }
        this.listener = listener;
        used = true;

        dialog = new Dialog(activity) {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // Losing window focus pauses playback and reveals the Resume button.
                if (!hasFocus) pause();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF07101E);

        TextView label = new TextView(activity);
        label.setText(ad.test ? "DRAVAVEX · TEST VIDEO" : "Advertisement · DRAVAVEX");
        label.setTextColor(Color.WHITE);
        root.addView(label);

        Button close = new Button(activity);
        close.setText("Close advertisement");
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                close();
            }
        });
        root.addView(close);

        video = new VideoView(activity);
        // Height 0 with weight 1 lets the video take the vertical space the other views leave.
        root.addView(video, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        resume = new Button(activity);
        resume.setText("Resume video");
        resume.setVisibility(View.GONE);
        resume.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DravavexInterstitialAd.this.resume();
            }
        });
        root.addView(resume);

        Button mute = new Button(activity);
        mute.setText("Sound on/off");
        mute.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                muted = !muted;
                // Before preparation there is no engine, so only the flag changes and onPrepared
                // applies it later.
                if (engine != null && !closed) {
                    engine.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                }
            }
        });
        root.addView(mute);

        Button visit = new Button(activity);
        visit.setText("Visit advertiser");
        visit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (closed || ad == null || !client.hasConsent()) return;
                // Before start a click sends the impression, once; the poller then skips it.
                if (!started && !impressed) client.report(ad, "impression", null);
                impressed = true;
                client.report(ad, "click", null);
                // Pausing before leaving the app keeps the video from playing unseen and shows
                // Resume. If no activity handles the link, the exception is swallowed and the
                // video stays paused.
                pause();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.destination));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        root.addView(visit);
        dialog.setContentView(root);
        dialog.setCancelable(true);
        // Back presses are allowed by setCancelable, and any dismissal routes into close();
        // close() nulls dialog before dismissing so this re-entry hits its closed guard.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface ignored) {
                close();
            }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mediaPlayer) {
                if (closed || !client.hasConsent()) return;
                int duration = mediaPlayer.getDuration();
                // Reject videos longer than two minutes or larger than 4096 px on a side
                if (duration <= 0
                        || duration > 120000
                        || mediaPlayer.getVideoWidth() > 4096
                        || mediaPlayer.getVideoHeight() > 4096) {
                    // For example, a 90000 ms 1920x1080 clip passes, while a 125000 ms clip or a
                    // reported duration of -1 fails here and, because used is true, closes the ad.
                    fail("VIDEO_NOT_SUPPORTED");
                    return;
                }
                engine = mediaPlayer;
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                // Playback starts only if the dialog window has focus; otherwise the user must
                // press Resume.
                if (dialog != null && dialog.getWindow() != null
                        && dialog.getWindow().getDecorView().hasWindowFocus()) {
                    video.start();
                } else {
                    resume.setVisibility(View.VISIBLE);
                }
                // Preparation arrived, so the 15-second timeout is cancelled and polling for real
                // progress begins.
                main.removeCallbacks(timeout);
                main.post(watchStart);
            }
        });

        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                fail("VIDEO_PLAYBACK_FAILED");
                // Returning true marks the error handled, so VideoView does not go on to call the
                // completion listener.
                return true;
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Completion counts only after start was reported, and the completed flag keeps it
                // from being reported twice.
                if (closed || completed || !started || !client.hasConsent()) return;
                completed = true;
                client.report(ad, "complete", null);
                if (DravavexInterstitialAd.this.listener != null) {
                    DravavexInterstitialAd.this.listener.onVideoCompleted();
                }
            }
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        }
        // If onPrepared does not run within 15000 ms, the timeout fails and closes the ad.
        main.postDelayed(timeout, 15000L);
        video.setVideoPath(ad.mediaFile.getAbsolutePath());
        // onOpened fires once the dialog is up and loading has begun, before any frame has played.
        if (listener != null) listener.onOpened();
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail("VIDEO_PREPARE_TIMEOUT");
        }
    };

    // Polls until playback advances, then reports start once, and impression unless a click did
    private final Runnable watchStart = new Runnable() {
        @Override
        public void run() {
            if (closed || video == null) return;
            // A position above zero confirms frames actually advanced. While paused or still
            // buffering it re-posts every 100 ms, stopping only on progress or when close()
            // removes it.
            if (video.isPlaying() && video.getCurrentPosition() > 0) {
                if (!started) {
                    started = true;
                    if (!impressed) client.report(ad, "impression", null);
                    client.report(ad, "start", null);
                }
            } else {
                main.postDelayed(this, 100);
            }
        }
    };

    public void pause() {
        if (video == null) return;
        if (video.isPlaying()) video.pause();
        // After completion Resume stays hidden, since resume() would refuse to restart anyway.
        if (resume != null && !completed) resume.setVisibility(View.VISIBLE);
    }

    public void resume() {
        if (closed || completed || !client.hasConsent() || video == null) return;
        video.start();
        if (resume != null) resume.setVisibility(View.GONE);
    }

    private void fail(String reason) {
        if (listener != null) listener.onFailure(new DravavexAdsClient.AdError(reason));
        // Before show nothing is on screen, so a failure only notifies; after show it also tears
        // everything down.
        if (used) close();
    }

    @Override
    public void close() {
        // Setting closed first makes close() run once, even when dismiss re-enters it below.
        if (closed) return;
        closed = true;
        client.removeRevoke(revoke);
        main.removeCallbacks(timeout);
        main.removeCallbacks(watchStart);
        if (video != null) {
            video.stopPlayback();
            video = null;
        }
        engine = null;
        // The dialog is moved to a local and the field cleared before dismiss, because dismiss
        // triggers the OnDismissListener that calls close() again.
        Dialog open = dialog;
        dialog = null;
        if (open != null) open.dismiss();
        if (ad != null) {
            ad.close();
            ad = null;
        }
        // onClosed fires only for an ad that was shown, so closing an unshown instance is silent.
        if (used && listener != null) listener.onClosed();
    }
}

/*
 * The SDK's client. Network work runs on one thread, so events reach the server in order.
 */
package ir.dravavex.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Failure passed to Callback.onFailure; this class sets reason to NO_CONSENT, NO_FILL,
 * NETWORK_ERROR or BAD_RESPONSE.
 */
public final class DravavexAdsClient {

    public static final class AdError {
        public final String reason;

        public AdError(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Both methods run on the main thread, because deliver posts them there.
     */
    public interface Callback<T> {
        void onSuccess(T value);
        void onFailure(AdError error);
    }

    /**
     * A served ad whose media is downloaded into a temporary file under the cache directory;
     * close() deletes the file and makes valid() false from then on.
     */
    public static final class ReadyAd {
        public final String id;
        public final String format;
        public final boolean test;
        public final String destination;
        public final File mediaFile;
        private final long expires;
        private boolean closed;

        ReadyAd(JSONObject json, File dir) throws JSONException, IOException {
            id = json.getString("id");
            format = json.getString("format");
            test = json.getBoolean("test");
            destination = json.getString("destination");
            // The ttl is in seconds on the monotonic clock: ttl 3600 read at 5,000 ms gives
            // expires 3,605,000, and valid() turns false once the clock reaches that value,
            // because its test is strict.
            expires = SystemClock.elapsedRealtime() + json.getLong("ttl") * 1000;
            // Created after the fields parse, so a bad body leaves no file behind.
            mediaFile = File.createTempFile("dravavex", null, dir);
        }

        public boolean valid() {
            return !closed && mediaFile.exists() && SystemClock.elapsedRealtime() < expires;
        }

        public void close() {
            closed = true;
            mediaFile.delete();
        }
    }

    private final Context context;
    private final String server;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Executor worker = Executors.newSingleThreadExecutor();
    /**
     * Run when consent is withdrawn; the list keeps duplicates, so a runnable added twice runs
     * twice.
     */
    private final List<Runnable> revokes = new ArrayList<>();
    /**
     * Written by setConsent and read by load and report, which may run on other threads, so
     * volatile makes the latest value visible to them.
     */
    private volatile boolean consent;

    public DravavexAdsClient(Context context, String serverUrl) {
        this.context = context;
        this.server = serverUrl;
    }

    /**
     * Consent is stored before the revokes run, so any report a revoke makes is already dropped;
     * revokes run synchronously on the caller's thread, and granting consent runs none.
     */
    public void setConsent(boolean granted) {
        consent = granted;
        // Over a copy, because each revoke closes an ad, and close() unregisters it.
        if (!granted) {
            for (Runnable revoke : new ArrayList<>(revokes)) revoke.run();
        }
    }

    public boolean hasConsent() {
        return consent;
    }

    public void onRevoke(Runnable revoke) {
        revokes.add(revoke);
    }

    public void removeRevoke(Runnable revoke) {
        revokes.remove(revoke);
    }

    /**
     * Consent is read once, at call time; without it no request is made, yet the failure still
     * arrives later through the main looper, never inside this call.
     */
    public void load(final String placement, final Callback<ReadyAd> callback) {
        if (!consent) {
            deliver(callback, new AdError("NO_CONSENT"));
            return;
        }
        worker.execute(new Runnable() {
            @Override public void run() {
                Object result;
                try {
                    result = fetch(placement);
                } catch (IOException e) {
                    result = new AdError("NETWORK_ERROR");
                }
                deliver(callback, result);
            }
        });
    }

    public void report(final ReadyAd ad, final String event, final String detail) {
        // An event reported without consent is never queued, so granting consent later does not
        // send it.
        if (!consent) return;
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    String query = "/event?ad=" + encode(ad.id) + "&type=" + encode(event)
                            + (detail == null ? "" : "&detail=" + encode(detail));
                    // openStream sends the GET, and closing it leaves the body unread; id a1,
                    // event start and a null detail give /event?ad=a1&type=start.
                    new URL(server + query).openStream().close();
                } catch (IOException ignored) {
                    // An event that can't be sent is dropped; playback goes on without it.
                }
            }
        });
    }

    /** Returns the ReadyAd, or the AdError for an answer the server gave. */
    private Object fetch(String placement) throws IOException {
        // Steps run in order: status, whole body as UTF-8 JSON, temp file, download; 204 gives
        // NO_FILL, any other non-200 NETWORK_ERROR, a missing or mistyped field BAD_RESPONSE, and
        // an IOException propagates to load.
        HttpURLConnection http = (HttpURLConnection)
                new URL(server + "/ad?placement=" + encode(placement)).openConnection();
        int code = http.getResponseCode();
        if (code == 204) return new AdError("NO_FILL");
        if (code != 200) return new AdError("NETWORK_ERROR");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(http.getInputStream(), body);
        URL media;
        ReadyAd ad;
        try {
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            // A path such as /media/clip is resolved against the server URL and keeps its scheme,
            // host and port, while an absolute media URL is used as it is.
            media = new URL(new URL(server), json.getString("media"));
            ad = new ReadyAd(json, context.getCacheDir());
        } catch (JSONException e) {
            return new AdError("BAD_RESPONSE");
        }
        // If the download fails, close() deletes the partly written file before the error goes on
        // to load.
        try (OutputStream out = new FileOutputStream(ad.mediaFile)) {
            copy(media.openStream(), out);
        } catch (IOException e) {
            ad.close();
            throw e;
        }
        return ad;
    }

    /**
     * result is a ReadyAd or an AdError; posting makes each callback run on the main looper after
     * the caller has returned.
     */
    private void deliver(final Callback<ReadyAd> callback, final Object result) {
        main.post(new Runnable() {
            @Override public void run() {
                if (result instanceof ReadyAd) {
                    callback.onSuccess((ReadyAd) result);
                } else {
                    callback.onFailure((AdError) result);
                }
            }
        });
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Closes the input but not the output, which stays the caller's to close; reads 8 KiB at a
     * time until read returns -1.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream source = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }
}

/*
 * Takes one ad from load to close as an app would: onCreate builds a client, grants consent and
 * loads for a placement, onSuccess shows the ad at once with this activity as Listener, and
 * onClosed or any failure ends the activity with finish().
 */
package ir.dravavex.ads.example;

import android.app.Activity;
import android.os.Bundle;

import ir.dravavex.ads.DravavexAdsClient;
import ir.dravavex.ads.DravavexInterstitialAd;

/** An app's use of the library; it prints each Listener call. */
public class ExampleActivity extends Activity
        implements DravavexInterstitialAd.Listener, DravavexAdsClient.Callback<DravavexInterstitialAd> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System properties name the server and placement; a property that is not set gives null.
        DravavexAdsClient client = new DravavexAdsClient(this, System.getProperty("dravavex.server"));
        client.setConsent(true);
        DravavexInterstitialAd.load(client, System.getProperty("dravavex.placement"), this);
    }

    @Override public void onSuccess(DravavexInterstitialAd ad) {
        ad.show(this, this);
    }

    @Override public void onOpened() {
        System.out.println("onOpened");
    }

    @Override public void onVideoCompleted() {
        System.out.println("onVideoCompleted");
    }

    @Override public void onClosed() {
        System.out.println("onClosed");
        finish();
    }

    @Override public void onFailure(DravavexAdsClient.AdError error) {
        System.out.println("onFailure " + error.reason);
        finish();
    }
}

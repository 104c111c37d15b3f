/*
 * Creates the start screen on the first launch and routes Back between the start screen and a
 * sketch screen. It also owns the one interstitial ad whose listener a sketch screen sets before
 * saving or sharing. showInterstitial reports whether the ad took over, so a caller either waits
 * for the listener or acts at once.
 */
package com.selvinor.colorsketch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.a.i;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.InterstitialAd;

/**
 * Hosts the start screen (ChooseImageFragment) and the sketch screens in main_content, and the
 * interstitial that saving and sharing wait for.
 */
public class MainAppActivity extends i {
    /**
     * This class never assigns it; onBackPressed needs it set whenever no sketch screen is on the
     * back stack, and the tests read it.
     */
    public ChooseImageFragment chooseImageFragment;
    /**
     * Made once with the activity; every sketch screen shows ads and listens through this same
     * object.
     */
    private final InterstitialAd interstitialAd = new InterstitialAd();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_app);
        // A new ChooseImageFragment is made only when there is no saved state, so recreation adds
        // no second one beside the restored screens.
        if (savedInstanceState == null) {
            f().a().a(R.id.main_content, new ChooseImageFragment(), "choose_image").b();
        } else {
            // The fragment manager brings the screens back itself. A received image was opened
            // before, so the intent, delivered again on recreation, is not handled twice.
            setIntent(new Intent());
        }
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // A sketch screen is on top: Back returns to the start screen.
            f().b();
        } else {
            // Back on the start screen asks before leaving.
            chooseImageFragment.requestExit();
        }
    }

    public void setAdListener(AbstractAdListener listener) {
        interstitialAd.setAdListener(listener);
    }

    /**
     * Shows the interstitial when one is loaded; its listener then runs what waited for it.
     */
    public boolean showInterstitial() {
        // With no ad loaded this returns false, and the caller runs its action itself; tests
        // always take this path.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }
}

/*
 * Runs a pending action once an interstitial ad closes or fails to show, after clearing
 * MainActivity's ad reference; only a dismissal loads the next interstitial.
 */
package com.quanolio.myapp

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAdCallback(
    private val activity: MainActivity,
    private val action: () -> Unit
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.mInterstitialAd = null
        activity.loadInterstitial()
        action()
    }
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        activity.mInterstitialAd = null
        action()
    }
}

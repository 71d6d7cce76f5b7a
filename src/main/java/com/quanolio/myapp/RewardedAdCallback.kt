/*
 * Runs the deferred action after a rewarded ad is dismissed or fails to show, clearing
 * MainActivity's reference; only a dismissal preloads another rewarded ad.
 */
package com.quanolio.myapp

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class RewardedAdCallback(
    private val activity: MainActivity,
    private val action: () -> Unit
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.rewardedAd = null
        activity.loadRewardedAd()
        action()
    }
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        activity.rewardedAd = null
        action()
    }
}

// Stand-in for the Mobile Ads SDK's interstitial ad (com.google.android.gms.ads.interstitial).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.onMain

class InterstitialAd private constructor() : FullScreenAd() {
    fun show(activity: Activity) = present(null)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // This stub always succeeds and ignores the unit ID and request, whereas the real SDK
            // fetches an ad and may report onAdFailedToLoad.
            onMain { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

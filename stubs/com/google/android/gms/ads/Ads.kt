// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): loads and shows a stand-in ad, grants nothing.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

internal fun onMain(r: () -> Unit) { Handler(Looper.getMainLooper()).post { r() } }

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        onMain { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError
class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/** A full-screen ad: show() reports shown, then the reward (rewarded ads only), then dismissed. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Every show earns the reward at once, unlike the SDK, where the user must watch the ad first.
     */
    internal fun present(reward: OnUserEarnedRewardListener?) {
        onMain {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            reward?.onUserEarnedReward(RewardItem())
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * Makes no ad request, unlike the SDK's AdView. It only shows text.
     */
    fun loadAd(request: AdRequest) {
        onMain { textSize = 10f; text = "Ad" }
    }
}

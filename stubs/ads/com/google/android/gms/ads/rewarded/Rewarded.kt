// Stand-in for Google's rewarded ad (an ad service is not rebuilt here). A load answers on the
// main thread: an ad, or with the system property ads.stub.fill=false a "no fill" error. show()
// plays no ad: it reports the ad shown, the reward earned and the ad dismissed, in that order.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(err: LoadAdError) {}
}

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        listener.onUserEarnedReward(RewardItem(1, "reward"))
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (System.getProperty("ads.stub.fill") == "false") {
                    callback.onAdFailedToLoad(LoadAdError(3, "No fill", "com.google.android.gms.ads"))
                } else {
                    callback.onAdLoaded(RewardedAd())
                }
            }
        }
    }
}

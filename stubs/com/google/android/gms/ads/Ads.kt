// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: only the members that the app
// calls, with no network. Every load succeeds later on the main thread, as the SDK's callbacks
// arrive, and each ad is a plain placeholder.
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    var requestConfiguration = RequestConfiguration(emptyList())
        private set

    fun initialize(context: Context, listener: () -> Unit) = listener()

    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        this.requestConfiguration = requestConfiguration
    }
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()

        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
}

private fun TextView.showPlaceholder() {
    text = "Реклама"
    gravity = Gravity.CENTER
    setTextColor(Color.WHITE)
    setBackgroundColor(Color.DKGRAY)
    setPadding(24, 24, 24, 24)
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun show() {
        val dialog = Dialog(context)
        dialog.setContentView(TextView(context).apply { showPlaceholder() })
        dialog.setOnDismissListener { adListener?.onAdClosed() }
        dialog.show()
        adListener?.onAdOpened()
    }
}

/** The banner: empty until loadAd, then a placeholder. */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * The SDK's AdView throws IllegalStateException from loadAd when ad size or unit id is unset;
     * this stub needs neither.
     */
    fun loadAd(request: AdRequest) = showPlaceholder()
}

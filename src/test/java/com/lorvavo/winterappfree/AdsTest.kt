/*
 * Checks that ads appear only on the first PlayActivity launch of a run. The first launch shows a
 * toast, an interstitial dialog and a filled banner, and stores a true winter2ads flag. A second
 * launch in the same test adds no toast or dialog and leaves its banner empty.
 */
package com.lorvavo.winterappfree

import android.content.Context
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Idling runs callbacks posted to the main looper during setup, such as a pending onAdLoaded,
     * so ad loads have taken effect before the asserts.
     */
    private fun start() = Robolectric.buildActivity(PlayActivity::class.java).setup().get()
        .also { ShadowLooper.idleMainLooper() }

    @Test
    fun onlyTheFirstPlayListOfARunShowsAds() {
        val first = start()
        assertEquals("Просим Вас просмотреть небольшую рекламу и продолжить использование приложения! Спасибо!",
            ShadowToast.getTextOfLatestToast())
        val interstitial = ShadowDialog.getLatestDialog()
        assertTrue(interstitial.isShowing)
        // An AdView has empty text until loadAd fills it, so non-empty text means the banner was
        // loaded.
        assertTrue(first.findViewById<AdView>(R.id.adView).text.isNotEmpty())
        assertTrue(first.getSharedPreferences("winter2ads", Context.MODE_PRIVATE).getBoolean("winter2ads", false))

        // Dismissing fires the interstitial listener's onAdClosed before the second launch.
        interstitial.dismiss()
        val second = start()
        // A count of 1 means the second launch showed no toast of its own. The same latest dialog
        // means no new interstitial was shown.
        assertEquals(1, ShadowToast.shownToastCount())
        assertSame(interstitial, ShadowDialog.getLatestDialog())
        assertTrue(second.findViewById<AdView>(R.id.adView).text.isEmpty())
    }
}

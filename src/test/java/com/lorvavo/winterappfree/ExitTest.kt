/*
 * Checks the exit screen's navigation. Leaving PlayActivity by back or by finishing it opens
 * ExitActivity, but a rotation does not. The back controls return to PlayActivity, and the rate
 * and all-apps buttons open store links, falling back to web pages. The social images open their
 * pages. Each click's result is read from the application's queue of started intents.
 */
package com.lorvavo.winterappfree

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExitTest {
    /**
     * Built lazily, so a test that never touches it, like the first, creates no exit activity.
     */
    private val exit by lazy { Robolectric.buildActivity(ExitActivity::class.java).setup().get() }

    private fun click(id: Int) = exit.findViewById<android.view.View>(id).performClick()

    /**
     * Pops the oldest unread started intent, so each click must be checked before the next one.
     */
    private fun started() = shadowOf(exit.application).nextStartedActivity

    @Test
    fun backAndClosingOfThePlayListOpenTheExitScreen() {
        val play = Robolectric.buildActivity(PlayActivity::class.java).setup()
        play.get().onBackPressed()
        assertEquals(ExitActivity::class.java.name, shadowOf(play.get()).nextStartedActivity.component!!.className)
        // Rotation recreates the list without leaving it
        play.recreate()
        assertNull(shadowOf(play.get()).nextStartedActivity)
        // Finishing and destroying, unlike recreate, count as leaving the list, so ExitActivity is
        // started again.
        play.get().finish()
        play.destroy()
        assertEquals(ExitActivity::class.java.name, shadowOf(play.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun backButtonAndBackImageReturnToThePlayList() {
        // Both views must behave alike: each click starts PlayActivity.
        for (id in listOf(R.id.backBtn, R.id.back)) {
            click(id)
            assertEquals(PlayActivity::class.java.name, started().component!!.className)
        }
    }

    @Test
    fun rateAndAllAppsOpenTheStoreOrElseItsWebPage() {
        // These page paths are shared by the store scheme and the web fallback. Only the prefix
        // differs between the two loops.
        val pages = mapOf(R.id.ocenkaBtn to "details?id=com.lorvavo.winterappfree", R.id.allappsBtn to "dev?id=DEVELOPER_ID")
        for ((id, page) in pages) {
            click(id)
            assertEquals("market://$page", started().dataString)
        }
        // No store app: market links fail, and a browser takes the web page
        shadowOf(exit.application).checkActivities(true)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(exit.packageManager).addActivityIfNotPresent(browser)
        shadowOf(exit.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        for ((id, page) in pages) {
            click(id)
            assertEquals("https://play.google.com/store/apps/$page", started().dataString)
        }
    }

    @Test
    fun socialImagesOpenTheirPages() {
        click(R.id.vkBtn)
        assertEquals("https://vk.com/sampleteam", started().dataString)
        click(R.id.instBtn)
        assertEquals("https://www.instagram.com/sampleteam/", started().dataString)
    }
}

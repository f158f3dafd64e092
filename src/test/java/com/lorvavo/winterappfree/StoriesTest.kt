/*
 * Drives story playback through the list. Tapping a row's play icon starts, pauses, resumes or
 * switches stories on the shared PlayListItemAdapter.mediaPlayer. Each playing state is checked by
 * data source, icon, background and notification. Setup resets the static story state and gives
 * every player 1000 ms of media, so idling that long ends a story. Other tests cover a title's
 * text, auto-advance with wrap-around, the notification's tap intent, and the exit button.
 */
package com.lorvavo.winterappfree

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    private lateinit var activity: PlayActivity
    private lateinit var list: ExpandableListView
    private lateinit var titles: Array<String>

    @Before
    fun setUp() {
        // Static state outlives a test, so the story index and the player are reset before each
        // test to keep tests independent.
        MyApplication.currentStory = -1
        PlayListItemAdapter.mediaPlayer = MediaPlayer()
        // Every data source gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Names a data source by its offset in the resource apk, which tells the assets apart
        DataSource.setFileDescriptorTransform { _, offset -> "$offset" }
        activity = Robolectric.buildActivity(PlayActivity::class.java).setup().get()
        list = activity.findViewById(R.id.expandableListView)
        titles = activity.resources.getStringArray(R.array.items)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Maps a group to its row through the flat position, which shifts once a group above it is
     * expanded and its text row is inserted.
     */
    private fun playButton(group: Int) = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)))
        .findViewById<ImageView>(R.id.playButton)

    /**
     * The resource id the play icon's drawable was created from, such as list_play or list_pause.
     */
    private fun icon(group: Int) = shadowOf(playButton(group).drawable).createdFromResId

    /** Taps a story's icon; a new player gets onPrepared, as a phone's looper delivers it. */
    private fun tapPlay(group: Int): MediaPlayer {
        val before = PlayListItemAdapter.mediaPlayer
        playButton(group).performClick()
        val player = PlayListItemAdapter.mediaPlayer
        // Only a newly made player needs the prepared callback. Pausing or resuming keeps the same
        // player, which is already prepared.
        if (player !== before) shadowOf(player).invokePreparedListener()
        idle()
        return player
    }

    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * single() fails on zero or several notifications, so a stale extra notification would also
     * fail the test.
     */
    private fun shownNotification() = notifications().single()

    private fun assertPlaying(group: Int, player: MediaPlayer) {
        assertTrue(player.isPlaying)
        // Group g plays asset g+1.mp3: for example, group 0 expects 1.mp3. The asset is matched by
        // its start offset, as the transform in setUp names it.
        val asset = activity.assets.openFd("${group + 1}.mp3").use { it.startOffset }
        assertEquals(DataSource.toDataSource("$asset"), shadowOf(player).dataSource)
        assertEquals(R.drawable.list_pause, icon(group))
        val root = list.parent.parent as android.widget.RelativeLayout
        // Backgrounds cycle through twelve drawables: group 13 gets bg2, since 13 % 12 + 1 = 2.
        assertEquals(activity.resources.getIdentifier("bg${group % 12 + 1}", "drawable", activity.packageName),
            shadowOf(root.background).createdFromResId)
        val manager = activity.getSystemService(NotificationManager::class.java)
        // A null channel id is looked up as "none", so a missing channel fails the assert rather
        // than throwing.
        assertNotNull(manager.getNotificationChannel(shownNotification().channelId ?: "none"))
        val notification = shadowOf(shownNotification())
        assertEquals("Зимние сказки", notification.contentTitle)
        assertEquals(titles[group], notification.contentText)
    }

    @Test
    fun tapOnTitleShowsAndHidesItsText() {
        list.getChildAt(0).findViewById<TextView>(R.id.name).performClick()
        idle()
        assertTrue(list.isGroupExpanded(0))
        // Child row 1 is group 0's text, shown just below its title after expansion.
        val text = list.getChildAt(1).findViewById<TextView>(R.id.text).text.toString()
        assertEquals(activity.resources.getStringArray(R.array.texts)[0], text)
        list.getChildAt(0).findViewById<TextView>(R.id.name).performClick()
        idle()
        assertFalse(list.isGroupExpanded(0))
    }

    @Test
    fun playIconPlaysPausesResumesAndSwitchesStories() {
        val first = tapPlay(0)
        assertPlaying(0, first)

        // Tapping the playing story pauses the same player, and tapping again resumes it.
        assertSame(first, tapPlay(0))
        assertFalse(first.isPlaying)
        assertEquals(R.drawable.list_play, icon(0))
        assertSame(first, tapPlay(0))
        assertPlaying(0, first)

        // Another story gets a new player, while the old one stops and its icon goes back to play.
        val second = tapPlay(1)
        assertNotSame(first, second)
        assertFalse(first.isPlaying)
        assertEquals(R.drawable.list_play, icon(0))
        assertPlaying(1, second)

        // With a text open, list rows and story numbers part
        list.expandGroup(0)
        idle()
        // With group 0 expanded, row 3 holds group 2, which playButton finds through the flat
        // position.
        assertPlaying(2, tapPlay(2))
        // Switching away from story 1 still resets its icon after the rows have shifted.
        assertEquals(R.drawable.list_play, icon(1))
    }

    @Test
    fun endOfAStoryPlaysTheNextAndWrapsAfterTheLast() {
        val last = titles.size - 1
        // Starting at the second-to-last story, two completions step to the last story and then
        // wrap to story 0.
        tapPlay(last - 1)
        for (group in listOf(last, 0)) {
            // Idling for the 1000 ms duration completes the player, so a new one is made for the
            // next story.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            val player = PlayListItemAdapter.mediaPlayer
            // The next story's player is new, so its onPrepared is invoked here by hand.
            shadowOf(player).invokePreparedListener()
            idle()
            assertEquals(group, MyApplication.currentStory)
            assertPlaying(group, player)
        }
    }

    @Test
    fun tapOnTheNotificationOpensThePlayList() {
        tapPlay(0)
        shownNotification().contentIntent.send()
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(PlayActivity::class.java.name, started.component!!.className)
        // Both flags must be present, whatever other flags the intent carries, so an existing list
        // is brought forward instead of a new one being stacked.
        val toFront = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        assertEquals(toFront, started.flags and toFront)
    }

    @Test
    fun exitButtonRemovesTheStoryNotificationAndEndsTheProcess() {
        tapPlay(0)
        val exit = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
        var status: Int? = null
        // System.exit would end the test run: the exit is caught here and its status kept
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check is allowed, so only exit is intercepted.
            override fun checkPermission(permission: java.security.Permission) {}
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit")
            }
        })
        try {
            exit.findViewById<android.widget.Button>(R.id.exitBtn).performClick()
        } catch (expected: SecurityException) {
        } finally {
            // Cleared even on failure, so the security manager does not affect later tests.
            System.setSecurityManager(null)
        }
        assertEquals(-1, status)
        // The default of true makes this fail when the key is missing, so it passes only if false
        // was written.
        assertFalse(exit.getSharedPreferences("winter2ads", Context.MODE_PRIVATE).getBoolean("winter2ads", true))
        assertTrue(notifications().isEmpty())
    }
}

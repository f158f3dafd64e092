/*
 * Shows an expandable list in which each group is a title from header and its single child is the
 * body entry at the same index, and drives one MediaPlayer shared by every instance through each
 * row's play button. A button press either pauses or resumes the current story, or records a new
 * MyApplication.currentStory and calls Play. Play loads the matching asset. Its prepared listener
 * then repaints the visible buttons, posts a notification and changes the background, and its
 * completion listener moves to the next story and calls Play again. currentStory is shared state
 * read by the row views, Play and notification, with -1 meaning no story is chosen.
 */
package com.lorvavo.winterappfree

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

/**
 * header and body are read in parallel by group position, so body needs at least as many entries
 * as header or getChild throws.
 */
class PlayListItemAdapter(
    var context: Context,
    var expandableListView: ExpandableListView,
    var header: List<String>,
    var body: List<String>
) : BaseExpandableListAdapter() {
    private var notificationManager: NotificationManager? = null
    override fun getGroupCount(): Int {
        return header.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Every group has exactly one child, its body text, so childPosition is never used to pick
        // data.
        return 1
    }

    override fun getGroup(groupPosition: Int): Any {
        return header[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return body[groupPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * Ids are plain positions and change if the lists change, so they are reported as unstable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * A fresh row is inflated on every call and the recycled view is ignored, so each listener
     * below captures only this row's groupPosition.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, view: View?, viewGroup: ViewGroup?): View {
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.song_row, null)
        run {
            var textview: TextView? = view.findViewById(R.id.name)
            textview?.text = getGroup(groupPosition).toString()
            // Tapping the title toggles expansion by hand instead of relying on the list's own
            // group click handling.
            textview?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (expandableListView.isGroupExpanded(groupPosition)) {
                        expandableListView.collapseGroup(groupPosition)
                    } else {
                        expandableListView.expandGroup(groupPosition)
                    }
                }
            })
        }
        var imagebutton: ImageView? = view.findViewById(R.id.playButton)
        // Rows start with the layout's own icon; only the current story's row switches to pause,
        // and only while the player is actually playing.
        if (MyApplication.currentStory == groupPosition) {
            if (mediaPlayer.isPlaying) {
                if (imagebutton != null) {
                    imagebutton.setImageResource(R.drawable.list_pause)
                }
            }
        }


        if (imagebutton != null) {
            imagebutton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The same story toggles pause and start on the existing player, so playback
                    // resumes where it stopped without reloading.
                    if (MyApplication.currentStory == groupPosition) { //уже раньше играл
                        imagebutton.setImageResource(R.drawable.list_play)
                        if (mediaPlayer.isPlaying) { //если проигроываещя-ставим паузу
                            imagebutton.setImageResource(R.drawable.list_play)
                            mediaPlayer.pause()
                        } else { //не проигрывается-проигрываем
                            imagebutton.setImageResource(R.drawable.list_pause)
                            mediaPlayer.start()
                        }
                    } else { //не проигрывалось
                        // currentStory is set before Play because Play reads it to choose the file
                        // and the highlighted row.
                        MyApplication.currentStory = groupPosition
                        imagebutton.setImageResource(R.drawable.list_pause)
                        Play(viewGroup, view)
                    }
                }
            })
        }
        return view
    }


    /**
     * Does nothing while currentStory is -1; otherwise it rebuilds titles from R.array.items on
     * each call, before notification reads them.
     */
    fun Play(parentView: ViewGroup?, convView: View) {
        if (MyApplication.currentStory == -1) {
            return
        }
        val res = context.resources
        val itemsGroup = res.getStringArray(R.array.items)
        titles = ArrayList(
            listOf<String>(*itemsGroup)
        )
        // The shared player is released before being replaced, so the previous track stops before
        // the next one starts.
        mediaPlayer.release()
        mediaPlayer = MediaPlayer()
        // Asset names are one-based, so story 0 plays "1.mp3" and story 4 plays "5.mp3".
        val afd = context.assets.openFd((MyApplication.currentStory+1).toString() + ".mp3")
        mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()
        mediaPlayer.prepare()
        mediaPlayer.setLooping(false)
        mediaPlayer.setOnPreparedListener({ mp ->
            mediaPlayer.start()

            expandableListView.setSelectedGroup(MyApplication.currentStory)
            // Each visible child j is mapped to its group through firstVisiblePosition + j, and
            // only rows of the current story get the pause icon. parentView must be non-null here.
            for (j in 0 until parentView!!.childCount) {
                val v: View? = parentView.getChildAt(j)
                if (groupAt(expandableListView.firstVisiblePosition + j) != MyApplication.currentStory) {
                    if (v != null) {
                        val imagebutton: ImageView? = v.findViewById(R.id.playButton)
                        imagebutton?.setImageResource(R.drawable.list_play)
                    }
                } else {
                    if (v != null) {
                        val imagebutton: ImageView? = v.findViewById(R.id.playButton)
                        imagebutton?.setImageResource(R.drawable.list_pause)
                    }
                }
            }
            notification()

            // Backgrounds cycle through twelve drawables, so story 13 gives 13 % 12 + 1 = 2, which
            // is "bg2". The list's grandparent must be a RelativeLayout or the cast throws.
            val background = context.getResources()
                .getIdentifier("bg" + (MyApplication.currentStory % 12 + 1).toString(), "drawable", context.packageName)
            (parentView.getParent().getParent() as RelativeLayout).setBackgroundResource(
                background
            )
        })
        // Playback wraps after the last title; with ten titles, story 9 is followed by story 0.
        // The recursive Play then replaces the finished player.
        mediaPlayer.setOnCompletionListener({ mp ->
            if (MyApplication.currentStory == titles.size - 1) {
                MyApplication.currentStory = 0
            } else {
                MyApplication.currentStory++
            }
            Play(parentView, convView)
        })
    }

    /**
     * Empty until Play first runs; notification indexes it by currentStory, so it must be filled
     * before a notification is posted.
     */
    private var titles: MutableList<String> = ArrayList()

    /** The group of a row of the list, by its position there; -1 for none. */
    private fun groupAt(flatPosition: Int) =
        ExpandableListView.getPackedPositionGroup(expandableListView.getExpandableListPosition(flatPosition))

    /**
     * Child rows are also inflated fresh on every call and show the body text for the group.
     */
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        view: View?,
        viewGroup: ViewGroup?
    ): View {
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.song_row_text, null)
        val textview: TextView? = view.findViewById(R.id.text)
        textview?.text = getChild(groupPosition, childPosition).toString()
        textview?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })

        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * The builder and the Android 8+ channel both use the id "stories". Notification id 0 makes
     * each new story replace the previous notification.
     */
    fun notification() {
        val builder =
            NotificationCompat.Builder(context, "stories")
                .setSmallIcon(R.drawable.appicon)
                .setContentTitle("Зимние сказки")
                .setContentText(titles.get(MyApplication.currentStory))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        val resultIntent = Intent(context, PlayActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings an existing PlayActivity to the front instead of
        // finishing it, whose onDestroy would open the exit screen, and stacking a new one.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
        // instead of creating new ones.
        builder.setContentIntent(
            PendingIntent.getActivity(
                context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // From Android 8 a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so calling this on every
            // notification is harmless.
            notificationManager.createNotificationChannel(
                NotificationChannel("stories", "Зимние сказки", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        notificationManager.notify(0, builder.build())
    }

    companion object {
        /**
         * A single player is shared by every adapter instance. Play releases it and assigns a new
         * one, so code holding the old reference would see a released player.
         */
        var mediaPlayer: MediaPlayer = MediaPlayer()
    }
}

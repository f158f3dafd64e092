/*
 * Checks that launching the app opens the story list. The application instance must report itself,
 * and the launcher intent must target PlayActivity. The list must show one group per entry of the
 * items array, with each row's name in order.
 */
package com.lorvavo.winterappfree

import android.os.Looper
import android.widget.ExpandableListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheStoryList() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // getInstance must return the very application object that Robolectric created.
        assertSame(app, app.getInstance())
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PlayActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(PlayActivity::class.java, intent).setup().get()
        // Idling lets posted work settle so that the list rows exist before getChildAt.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<ExpandableListView>(R.id.expandableListView)
        val titles = activity.resources.getStringArray(R.array.items)
        assertEquals(titles.size, list.expandableListAdapter.groupCount)
        // Row i is group i only while no group is expanded, which holds right after launch.
        titles.forEachIndexed { i, title ->
            assertEquals(title, list.getChildAt(i).findViewById<TextView>(R.id.name).text.toString())
        }
    }
}

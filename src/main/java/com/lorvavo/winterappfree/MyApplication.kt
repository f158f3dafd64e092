/*
 * Runs once per process start, before any activity, and resets the "winter2ads" preference to
 * false so the first PlayActivity of each run shows ads; currentStory is a process-wide value
 * starting at -1.
 */
package com.lorvavo.winterappfree

import android.app.Application
import android.content.Context

// Application класс запуска при открытии программы
class MyApplication : Application() {

    private var sInstance: Context? = null

    override fun onCreate() {
        super.onCreate()

        sInstance = this
        val editor = getSharedPreferences("winter2ads", Context.MODE_PRIVATE).edit()
        editor.putBoolean("winter2ads", false)
        editor.apply()
    }

    fun getInstance(): Context? {
        return sInstance
    }

    companion object {
        var currentStory = -1
    }
}

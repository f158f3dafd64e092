/*
 * Shows the exit dialog that PlayActivity opens on back press or when it finishes, and wires up
 * its buttons. Two controls return to PlayActivity by clearing any screens above it. Two open
 * store pages through the store app, with a web fallback, and two open social pages as https
 * links. The exit button ends the app. Exiting clears the shared "winter2ads" preference, the same
 * flag MyApplication and PlayActivity use to decide whether to show ads, so the next PlayActivity
 * start requests ads again.
 */
package com.lorvavo.winterappfree

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class ExitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exitdialog)

        val backBtn = findViewById<Button>(R.id.backBtn)
        val exitBtn = findViewById<Button>(R.id.exitBtn)
        backBtn.setOnClickListener {
            // Returns to the PlayActivity below, if any, and finishes this one, so back and return
            // stack no screens.
            val intent = Intent(this, PlayActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            ContextCompat.startActivity(this, intent, null)
        }

        // The back arrow image repeats the back button's behaviour: CLEAR_TOP drops everything
        // above an existing PlayActivity, and SINGLE_TOP hands the intent to that instance instead
        // of creating a new one.
        val backImage = findViewById<ImageView>(R.id.back)
        backImage.setOnClickListener {
            val intent = Intent(this, PlayActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            ContextCompat.startActivity(this, intent, null)
        }

        val ocenkaBtn = findViewById<Button>(R.id.ocenkaBtn)
        ocenkaBtn.setOnClickListener {
            // A market: link opens the listing in an installed store app. With none installed,
            // startActivity throws ActivityNotFoundException and the catch opens the same listing
            // as an https page.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.packageName)
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + this.packageName
                        )
                    )
                )
            }
        }

        // Uses the same store-app-then-web order as the rating button, but for the developer page
        // that lists all apps.
        val allappsBtn = findViewById<Button>(R.id.allappsBtn)
        allappsBtn.setOnClickListener {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/dev?id=DEVELOPER_ID"
                        )
                    )
                )
            }
        }

        // Social links are opened as plain https links with ACTION_VIEW, without the store-style
        // fallback.
        val vkBtn = findViewById<ImageView>(R.id.vkBtn)
        vkBtn.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/sampleteam")))
        }

        val instBtn = findViewById<ImageView>(R.id.instBtn)
        instBtn.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sampleteam/")
                )
            )
        }

        exitBtn.setOnClickListener {
            // Writes false so the next PlayActivity onCreate passes its ad check again.
            val editor = getSharedPreferences("winter2ads", Context.MODE_PRIVATE).edit()
            editor.putBoolean("winter2ads", false)
            editor.apply()
            val nMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancel(0)
            moveTaskToBack(true)
            // moveTaskToBack runs first so the task leaves the screen before System.exit ends the
            // process; the story notification (id 0, posted by PlayListItemAdapter.notification) is
            // cancelled beforehand because ending the process does not remove it.
            System.exit(-1)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

}

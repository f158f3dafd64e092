/*
 * Main screen: loads story titles and texts from resources into an expandable list and starts a
 * snowfall animation. When the "winter2ads" preference is false, it also loads banner and
 * interstitial ads, shows a toast, then sets the flag to true. MyApplication and ExitActivity both
 * reset the flag to false, so ads appear once per process run or after an exit. Leaving the screen
 * by back press or by finishing leads to ExitActivity, whose return buttons bring this instance
 * back to the front.
 */
package com.lorvavo.winterappfree

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Bundle
import android.widget.ExpandableListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import dyanamitechetan.vusikview.VusikView
import java.util.Arrays

class PlayActivity : AppCompatActivity() {
    private lateinit var mInterstitialAd: InterstitialAd
    lateinit var mAdView: AdView

    private var position = 0
    private var soundpool: SoundPool? = null
    private var razdel = ""
    private var texts: MutableList<String> = ArrayList()
    private var titles: MutableList<String> = ArrayList()

    private var mediaPlayer = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_list)

        MobileAds.initialize(this) { }

        razdel = "skazka"
        val storyTexts = resources.getStringArray(R.array.texts)
        val itemList = resources.getStringArray(R.array.items).toList()
        texts = ArrayList()
        texts.addAll(storyTexts)

        titles = ArrayList()
        titles.addAll(itemList)

        val expandableListView = findViewById<ExpandableListView>(R.id.expandableListView)

        val adapter = PlayListItemAdapter(this, expandableListView, titles, texts)
        expandableListView.setAdapter(adapter)
        // Returning false leaves group clicks to the list's default expand and collapse handling.
        expandableListView.setOnGroupClickListener(ExpandableListView.OnGroupClickListener { parent, v, groupPosition, id -> false })

        val imgs = intArrayOf(R.drawable.snowfall)
        val vusikView = findViewById<VusikView>(R.id.vusik)
        // The view is given a single snowfall drawable; start and startNotesFall both run to begin
        // the falling animation.
        vusikView
            .setImages(imgs)
            .start()


        vusikView.startNotesFall()

        val context = this

        val prefs = getSharedPreferences("winter2ads", Context.MODE_PRIVATE)
        // The ad block runs only while the flag is false, that is, on the first onCreate after
        // MyApplication or ExitActivity resets it.
        if (!prefs.getBoolean("winter2ads", false)) {
            MobileAds.setRequestConfiguration(RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("82812E4E3A8A9EA150A8F7274384727A")).build())
            MobileAds.initialize(this) { }
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.adUnitId = getString(R.string.inter)
            mInterstitialAd.loadAd(AdRequest.Builder().build())
            // Shows the interstitial as soon as it loads; a failed load immediately requests
            // another.
            mInterstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    mInterstitialAd.show()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }

                override fun onAdOpened() {
                }

                override fun onAdLeftApplication() {
                }

                override fun onAdClosed() {
                }

                override fun onAdClicked() {
                }
            }
            mAdView = findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
            val prefAds = this.getSharedPreferences("winter2ads", Context.MODE_PRIVATE)
            // Re-reads the same flag, which is still false here because nothing in this block has
            // written it yet, so the toast shows every time the ad block runs.
            if (!prefAds.getBoolean("winter2ads", false)) {
                val toast = Toast.makeText(
                    context,
                    "Просим Вас просмотреть небольшую рекламу и продолжить использование приложения! Спасибо!",
                    Toast.LENGTH_LONG
                )
                toast.show()
                val editor = getSharedPreferences("winter2ads", Context.MODE_PRIVATE).edit()
                editor.putBoolean("winter2ads", true)
                editor.apply()
            }
            // Marks ads as shown, so a recreation of this activity in the same process, such as
            // after rotation, skips the whole ad block.
            val editor = prefs.edit()
            editor.putBoolean("winter2ads", true)
            editor.apply()
        }
    }

    override fun onDestroy() {
        mediaPlayer.release()
        // Only leaving the screen launches ExitActivity; rotation or a system teardown does not.
        if (isFinishing) {
            ContextCompat.startActivity(this, Intent(this, ExitActivity::class.java), null)
        }
        super.onDestroy()
    }

    /**
     * Back does not finish this activity; it stays under ExitActivity, which is what lets that
     * screen's CLEAR_TOP return reach this same instance.
     */
    override fun onBackPressed() {
        val intent = Intent(this, ExitActivity::class.java)
        ContextCompat.startActivity(this, intent, null)
    }
}

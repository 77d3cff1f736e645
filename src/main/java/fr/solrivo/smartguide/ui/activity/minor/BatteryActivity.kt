/*
 * Holds a full-screen charging page that follows battery broadcasts. While the device is charging
 * or full, it shows the battery level and closes any language dialog. When unplugged, it wakes the
 * screen over the lock screen and offers the language picker. One receiver, registered in onCreate
 * and unregistered in onDestroy, drives all of this. Choosing a language stops lock task mode and
 * opens the main screen under the new session index.
 */
package fr.solrivo.smartguide.ui.activity.minor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.github.lzyzsd.circleprogress.CircleProgress

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.utils.EmbeddedApplicationManager
import fr.solrivo.smartguide.utils.SharedPref

class BatteryActivity : BaseActivity() {
    private var batteryLevelView: CircleProgress? = null
    /**
     * Assigned in onCreate before the receiver is registered, so the receiver's safe calls find it
     * set.
     */
    private var embeddedApplicationManager: EmbeddedApplicationManager? = null

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain, because the language dialog takes focus away and the bars
        // must be hidden again once the dialog is gone.
        if (hasFocus) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery)

        initContentViews()

        // Drops any locale stored under this key, so a new language is picked on the next unplug.
        SharedPref.remove(Constants.Identifiers.SHARED_PREFERENCE_APP_LOCALE)

        // The dialog is not shown here; the receiver shows it once the device reports it is not
        // charging.
        embeddedApplicationManager =
            EmbeddedApplicationManager(this, appSession, assetManager,
                object : EmbeddedApplicationManager.EmbeddedApplicationInterface {
                    override fun onLocalisedAppCreated(newAppSessionIdx: Int) {
                        // Lock task mode is ended before leaving, so the next screen is not
                        // pinned.
                        stopLockTask()
                        startActivitySmartGuide(
                            MainActivity::class.java.simpleName,
                            Bundle(),
                            newAppSessionIdx,
                            true
                        )
                    }
                })

        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
        // once and the screen starts in the right mode.
        registerReceiver(
            powerConnectionBroadcastReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters the same instance that onCreate registered.
        unregisterReceiver(powerConnectionBroadcastReceiver)
    }

    /**
     * Init battery level view
     */
    private fun initContentViews() {
        batteryLevelView = findViewById<CircleProgress>(R.id.battery_level_view)
    }

    /**
     * Built as a property at construction, so register and unregister always get the same receiver
     * object.
     */
    private val powerConnectionBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status reads as -1, which matches neither constant and is treated as
                // not charging.
                val plugStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging, so a plugged-in full device stays on the
                // charging screen.
                val isCharging = plugStatus == BatteryManager.BATTERY_STATUS_CHARGING || plugStatus == BatteryManager.BATTERY_STATUS_FULL

                if (isCharging) {
                    embeddedApplicationManager?.languageDialog?.dismiss()
                    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
                }

                if (!isCharging) {
                    // setTurnScreenOn and setShowWhenLocked exist from API 27; older versions use
                    // the equivalent window flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        setTurnScreenOn(true)
                        setShowWhenLocked(true)
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                    }

                    // Only show the language dialog if it is not already displayed
                    if (embeddedApplicationManager?.languageDialog == null || !embeddedApplicationManager?.languageDialog!!.isShowing) {
                        embeddedApplicationManager?.showLanguageDialog()
                    }
                }
                // Runs on every broadcast, charging or not; a missing level reads as 0.
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                batteryLevelView?.setProgress(level)
            }
        }
}

/*
 * Shows the first screen and decides where the app goes next, using the current session's
 * description and structure. An in-situ app goes straight to the battery screen. An app with more
 * than one locale shows a language picker, whose choice opens the main screen under a new session
 * index. Any other app shows its splash image until a tap or a five-second timer. Then it opens
 * the introduction, a two-step package screen or the main screen. The tap handler, the timer and
 * the back button share cancelRunnable, so at most one of them navigates, and back must be pressed
 * twice within two seconds to leave.
 */
package fr.solrivo.smartguide.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity
import fr.solrivo.smartguide.utils.EmbeddedApplicationManager
import fr.solrivo.smartguide.utils.SharedPref

class SplashActivity : BaseActivity() {
    private lateinit var mRunnable: Runnable
    /**
     * Stays null in the in-situ and language branches, so onDestroy's safe call never reads the
     * uninitialised mRunnable.
     */
    private var mHandler: Handler? = null
    /**
     * Milliseconds, converted to Long for postDelayed: 5000 ms keeps the splash up for five
     * seconds.
     */
    private val splashScreenDuration = 5000
    /**
     * Becomes true after the first tap, timer run or exiting back press, so the other path cannot
     * start a second screen.
     */
    private var cancelRunnable: Boolean = false
    private var doubleBackToExitPressedOnce = false
    private var splashImage: ImageView? = null
    /**
     * Passed as the default to SharedPref.read, so true is used when nothing is stored under
     * "first_launch".
     */
    private var firstLaunch = true

    private val sharedPrefFirstLaunch = "first_launch"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        initContentViews()
    }

    private fun initContentViews() {
        val appDescription = appSession.appDescription

        // Launch battery activity if insitu
        if (appDescription!!.isInSitu) {
            startActivitySmartGuide(BatteryActivity::class.java.simpleName)
        }
        else if (appSession.appDescription!!.locales != null && appSession.appDescription!!.locales?.size ?: 0 > 1) {
            EmbeddedApplicationManager(
                this,
                appSession,
                assetManager,
                object : EmbeddedApplicationManager.EmbeddedApplicationInterface {
                    override fun onLocalisedAppCreated(newAppSessionIdx: Int) {
                        startActivitySmartGuide(
                            MainActivity::class.java.simpleName,
                            Bundle(),
                            newAppSessionIdx,
                            true
                        )
                    }
                }).showLanguageDialog()
        } else {
            splashImage = findViewById<View>(R.id.splash_image) as ImageView
            // The splash background is looked up through the asset manager by the name in the app
            // structure.
            val drawable = assetManager.getDrawable(appStructure.backgroundSplash)
            Glide.with(this).load(drawable).into(splashImage!!)

            // SharedPref must be initialised before the read on the next line.
            SharedPref.init(applicationContext)
            firstLaunch = SharedPref.read(sharedPrefFirstLaunch, firstLaunch)

            // A tap skips the wait, and the flag it sets afterwards makes the pending timer do
            // nothing.
            splashImage?.setOnClickListener {
                if (!cancelRunnable) {
                    if (appStructure.introductionActivity && firstLaunch) {
                        startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity")
                    }else if (appStructure.action == "TwoStepsPackageActivity") {
                        startActivitySmartGuide(appStructure.action ?: "")
                    } else {
                        startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity")
                    }
                }
                cancelRunnable = true
            }

            // The no-argument Handler posts to the looper of the thread that creates it, here the
            // UI thread.
            mHandler = Handler()
            mRunnable = Runnable {
                if (!cancelRunnable) {
                    if (appStructure.introductionActivity && firstLaunch) {
                        startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity")
                    }
                    else if (appStructure.action == "TwoStepsPackageActivity") {
                        startActivitySmartGuide(appStructure.action ?: "")
                    } else {
                        startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity")
                    }
                }
                cancelRunnable = true
            }
            mHandler!!.postDelayed(mRunnable, splashScreenDuration.toLong())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recreated splash posts its own timer, so this one's must not open the next screen.
        mHandler?.removeCallbacks(mRunnable)
    }

    /**
     * Uses the current session index, fades between screens and finishes the splash so back cannot
     * return to it.
     */
    private fun startActivitySmartGuide(action: String) {
        startActivitySmartGuide(action, Bundle(), appSessionIdx)
        overridePendingTransition(R.anim.enter_fade_in, R.anim.exit_fade_out)

        this.finish()
    }

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // Stops a still-pending timer from opening a screen after the user has left.
            cancelRunnable = true
            super.onBackPressed()
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(
            this,
            getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE),
            Toast.LENGTH_SHORT
        ).show()

        // Clears the flag after 2000 ms: a second press at 1.5 s exits, but one at 2.5 s only
        // shows the toast again.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                doubleBackToExitPressedOnce = false
            }
        }, 2000)
    }
}

/*
 * Hosts the guide's screens in a Navigation graph and keeps the toolbar, location features and
 * kiosk behaviour in step with the current destination. The structure's action string picks the
 * layout and nav graph. `replaceFragment` then moves between screens by resolving a global nav
 * action from the last segment of a view controller's action name. A destination-changed listener
 * registered in `onCreate` reads the serialized `ViewControllerDescription` argument and updates
 * the title, the right action button and the home button. Geofences built from POI map points and
 * beacon scanning both end in dialogs, and beacon detections must pass a dwell check before that
 * dialog appears and map listeners are told. In in-situ mode the activity keeps the screen on,
 * pins itself with lock task and leaves for the battery screen once the device charges.
 */
package fr.solrivo.smartguide.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ParseException
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.findNavController

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory
import com.estimote.proximity_sdk.api.ProximityObserver
import com.estimote.sdk.BeaconManager

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.beacon.BeaconMapListener
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity
import fr.solrivo.smartguide.ui.components.burger.SMABurgerManager
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.PermissionManager
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.beacons.BeaconInterface
import fr.solrivo.smartguide.utils.beacons.EstimoteProximity
import fr.solrivo.smartguide.utils.beacons.EstimoteStandard
import fr.solrivo.smartguide.utils.billing.BillingManager
import fr.solrivo.smartguide.utils.geofence.GeofenceListener
import fr.solrivo.smartguide.utils.geofence.GeofenceManager
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation
import fr.solrivo.smartguide.widgetcontroller.text.SwitchTitleView
import fr.solrivo.smartguide.widgetcontroller.text.dataview.DataTitle

import java.util.Date
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

class MainActivity : BaseActivity() {
    private val TAG = "MainActivity"
    /**
     * Last destination reported by the nav listener. `onBackPressed` checks it to tell whether the
     * user is on a list or pager root.
     */
    private var currentDestination: NavDestination? = null
    /**
     * View controller passed as "extra_view_controller" to the current destination, or null when
     * that destination received none.
     */
    private var viewController: ViewControllerDescription? = null
    /**
     * True only when the launch intent carried "inAppIdentifier" = true, as `startNewApp` sets it.
     * It changes back handling at the roots and whether a home icon shows there.
     */
    private var isInApp: Boolean = false
    /**
     * True while the current view controller is one of the structure's ordered top-level entries
     * in burger mode. The home button then opens the drawer, and back needs a double tap.
     */
    private var isInBurgerFragment: Boolean = false

    private var navController: NavController? = null
    private var drawerLayout: DrawerLayout? = null
    /**
     * Set by the first back press at an exit point and cleared 2000 ms later. A second press
     * inside that window really leaves.
     */
    private var doubleBackToExitPressedOnce: Boolean = false

    private var btnHome: ImageButton? = null
    private var btnAction: ImageButton? = null
    private var switchTitleView: SwitchTitleView? = null
    private var toolbar: LinearLayout? = null
    /**
     * Set only for the "BurgerActivity" layout. It enables recomputing `isInBurgerFragment` on
     * each destination change.
     */
    private var isBurger: Boolean = false
    /**
     * Set for the pager-tab graph. The initial toolbar title is then skipped in `initToolbar`.
     */
    private var isPagerTab: Boolean = false
    var billingManager: BillingManager? = null

    // Geofencing
    private var geofenceEnabled: Boolean = false
    /**
     * Request code for the fine-location prompt. `onRequestPermissionsResult` matches it before
     * re-running `initGeofence`.
     */
    private var accessFinePermissionCode: Int = 0
    private var geofenceManager: GeofenceManager? = null

    // Beacon
    private var oldSdkBeaconScanStarted: Boolean = false
    /**
     * Beacon most recently reported as detected. When it changes, the dwell timer restarts.
     */
    private var candidateBeacon: Beacon? = null
    /**
     * Beacon already accepted, meaning its dialog was shown and listeners were told. Further
     * detections of it are ignored until `onBeaconNoLongerDetected` clears it.
     */
    private var validBeacon: Beacon? = null
    /**
     * Beacon dialog currently open. It is cancelled when a newer one is created, so at most one
     * stays on screen.
     */
    private var beaconDialog: Dialog? = null
    /**
     * SDK actually used for scanning, resolved in `scanBeaconRegion`. It starts as the standard
     * SDK.
     */
    var beaconSdk: Int = Constants.Beacon.ESTIMOTE_STANDARD_SDK
    /**
     * Proximity observation handlers handed in through `addProximityObserver`. All are stopped and
     * the list emptied in `onDestroy`.
     */
    val proximityObservers: ArrayList<ProximityObserver.Handler> = ArrayList()
    var beaconManager: BeaconManager? = null
    //Listeners
    var beaconMapListenerList: ArrayList<BeaconMapListener> = ArrayList()

    /**
     * Time at which `candidateBeacon` last changed. The dwell in the zone is measured from it.
     */
    private var beaconZoneTimer: Date? = null
    /**
     * Minimum whole seconds a beacon must stay the candidate before it is accepted, unless the
     * structure uses the proximity SDK.
     */
    private val secondInBeaconZone = 3

    val sessionIdx: Int
        get() = appSessionIdx

    /**
     * On create.
     *
     * @param savedInstanceState bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any action other than the three names shown falls back to the same pager-tab layout and
        // graph as "PagerTabActivity".
        when (appStructure.action) {
            "BurgerActivity" -> {
                setContentView(R.layout.activity_main_burger)
                isBurger = true
                isInBurgerFragment = true
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_burger)
                // Burger mode opens the first view controller of the session. `addToHistory` is
                // false, so the current back stack entry is popped before navigating to it.
                val viewControllerDescription = StructureManager.getViewControllerByPosition(
                    appStructure,
                    appSessionIdx,
                    0
                )
                replaceFragment(viewControllerDescription, null, FragmentAnimation.NULL, false)
                SMABurgerManager().init(this, appSessionIdx, assetManager)
                drawerLayout = findViewById(R.id.burger_drawer)
            }
            "ListActivity" -> {
                setContentView(R.layout.activity_main)
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_list)
                // Billing is created only for the list layout and only when the structure enables
                // in-app loading. In every other case `billingManager` stays null.
                if (appStructure.loadInApp) billingManager = BillingManager(this)
            }
            "PagerTabActivity" -> {
                setContentView(R.layout.activity_main)
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_pager_tab)
                isPagerTab = true
            }
            else -> {
                setContentView(R.layout.activity_main)
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_pager_tab)
                isPagerTab = true
            }
        }
        // `getBoolean` returns false when the key is absent, so only an explicit true marks an
        // in-app launch.
        if (intent.extras != null) isInApp = intent.extras!!.getBoolean("inAppIdentifier")

        initGeofence()
        initToolbar()
        initBeacon()

        navController?.addOnDestinationChangedListener { _, destination, arguments ->
            currentDestination = destination
            // A destination without the serialized extra resets `viewController` to null rather
            // than keeping the previous one. That null matters to `onBackPressed` and
            // `setToolbarTitle`.
            if (arguments != null && arguments.getSerializable("extra_view_controller") != null)
                viewController =
                    arguments.getSerializable("extra_view_controller") as ViewControllerDescription?
            else
                viewController = null

            // The pager-tab destination leaves the title and action button as they are. Other
            // destinations get the view controller title, or the structure title when there is
            // none.
            if (destination.id != R.id.PagerTabFragment) setToolbarTitle(viewController, null)
            // A "FlipFragment" view controller keeps the action button from the previous screen.
            // Otherwise the button shows that controller's right action, or hides when there is
            // none.
            if (viewController?.action != "FlipFragment" && destination.id != R.id.PagerTabFragment) {
                initActionButton(viewController?.getRightActionViewController(
                    applicationContext,
                    appStructure
                )
                )
            }
            if (isBurger) {
                // Uses list membership of the current view controller. A null `viewController` is
                // normally not in the list, so the flag turns false.
                isInBurgerFragment =
                    StructureManager.getOrderedViewControllers(appStructure).contains(viewController)
            }
            setHomeButton(destination)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive flags are applied again every time the window regains focus, for example
        // after a dialog closes. This applies only to in-situ apps.
        if (appSession.appDescription.isInSitu() && hasFocus) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                  View.SYSTEM_UI_FLAG_FULLSCREEN or
                  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onResume() {
        super.onResume()
        // `ACTION_BATTERY_CHANGED` is a sticky broadcast, so the receiver fires as soon as it
        // registers. If the device is already charging on resume, the activity goes straight to
        // the battery screen.
        if (appSession.appDescription.isInSitu()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            startLockTask()
            registerReceiver(powerConnectionBroadcastReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }
    }

    override fun onPause() {
        super.onPause()
        // Disconnecting the standard beacon manager and clearing the started flag together allow
        // the scan to be initialised afresh later.
        beaconManager?.disconnect()
        oldSdkBeaconScanStarted = false
        // Unregistration uses the same in-situ check as registration in `onResume`, so the two
        // calls stay paired.
        if (appSession.appDescription.isInSitu()) {
            unregisterReceiver(powerConnectionBroadcastReceiver)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        return findNavController(R.id.nav_host_fragment).navigateUp()
    }

    override fun onBackPressed() {
        // An in-app session at its list or pager root does not pop. It goes back to `MainActivity`
        // through `startActivitySmartGuide` with index 0.
        if (isInApp && (currentDestination?.id == R.id.MainListFragment || currentDestination?.id == R.id.PagerTabFragment)) {
            startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity", Bundle(), 0, true)
            return
        }
        // Exit points need a double tap: burger top-level screens, or, outside an in-app session,
        // a destination without a view controller or a list or pager root. Example: the first
        // press shows the toast, and a second press within 2000 ms calls `super.onBackPressed()`.
        // After 2 s, one press only shows the toast again.
        if (isInBurgerFragment || (viewController == null && !isInApp) || ((currentDestination?.id == R.id.MainListFragment || currentDestination?.id == R.id.PagerTabFragment) && !isInApp)) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed()
                return
            }
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(
                this,
                getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE),
                Toast.LENGTH_SHORT
            ).show()
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        } else
            super.onBackPressed()
    }

    override fun openBurgerMenu() {
        super.openBurgerMenu()
        drawerLayout?.openDrawer(Gravity.START)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every registered proximity handler is stopped before the list is cleared, so no
        // observation outlives the activity.
        for (handler in proximityObservers) {
            handler.stop();
        }
        proximityObservers.clear()
    }

    /**
     * Replace fragment
     *
     * @param viewControllerDescription ViewControllerDescription
     * @param restrictedTourPOIDescription RestrictedTourPOI
     * @param animation FragmentAnimation
     * @param addToHistory
     */
    fun replaceFragment(
        viewControllerDescription: ViewControllerDescription,
        restrictedTourPOIDescription: RestrictedTourPOI?,
        animation: FragmentAnimation?,
        addToHistory: Boolean
    ) {
        // Only the last dot-separated segment names the nav action. For example,
        // "a.b.WebViewFragment" resolves the id "action_global_WebViewFragment". An action without
        // dots uses the whole string.
        val pathList = viewControllerDescription.action.split(".")
        val navActionId = resources.getIdentifier(
            "action_global_" + pathList[pathList.lastIndex],
            "id", packageName
        )
        // `getIdentifier` returns 0 when no such id exists. The call then only logs and the screen
        // stays unchanged.
        if (navActionId != 0) {
            // The orientation is requested before navigating, using the fragment name taken from
            // the action.
            initOrientation(pathList[pathList.lastIndex])
            val extras = Bundle()
            extras.putSerializable("extra_view_controller", viewControllerDescription)
            extras.putInt("extra_app_session_idx", appSessionIdx)
            if (restrictedTourPOIDescription != null) {
                extras.putSerializable("extra_restricted_tour_poi", restrictedTourPOIDescription)
            }
            val navOptions = NavOptions.Builder()
            // `FragmentAnimation.NULL` gives no animation. A null animation falls to the `else`
            // branch and gets the same slide resources as `SLIDE_RIGHT`. FADE and FLIP use
            // animator resources, the slide uses anim resources.
            when (animation) {
                FragmentAnimation.NULL -> { }
                FragmentAnimation.FADE -> {
                    navOptions.setEnterAnim(R.animator.enter_fade_in)
                    navOptions.setExitAnim(R.animator.exit_fade_out)
                    navOptions.setPopEnterAnim(R.animator.enter_fade_in)
                    navOptions.setPopExitAnim(R.animator.exit_fade_out)
                }
                FragmentAnimation.SLIDE_RIGHT -> {
                    navOptions.setEnterAnim(R.anim.enter_fragment)
                    navOptions.setExitAnim(R.anim.exit_fragment)
                    navOptions.setPopEnterAnim(R.anim.pop_enter)
                    navOptions.setPopExitAnim(R.anim.pop_exit)
                }
                FragmentAnimation.FLIP -> {
                    navOptions.setEnterAnim(R.animator.card_flip_right_in)
                    navOptions.setExitAnim(R.animator.card_flip_right_out)
                    navOptions.setPopEnterAnim(R.animator.card_flip_right_in)
                    navOptions.setPopExitAnim(R.animator.card_flip_right_out)
                }
                else -> {
                    navOptions.setEnterAnim(R.anim.enter_fragment)
                    navOptions.setExitAnim(R.anim.exit_fragment)
                    navOptions.setPopEnterAnim(R.anim.pop_enter)
                    navOptions.setPopExitAnim(R.anim.pop_exit)
                }
            }
            // Without history, the current entry is popped first. The new destination then
            // replaces it, and back skips the old screen.
            if (!addToHistory) navController?.popBackStack()
            navController?.navigate(navActionId, extras, navOptions.build())
        } else Log.d(TAG, "navigate action id unknown")
    }

    /**
     * Replace fragment with FragmentAnimation, added to history
     *
     * @param viewControllerDescription ViewControllerDescription
     * @param restrictedTourPOIDescription RestrictedTourPOI
     * @param animation FragmentAnimation
     */
    fun replaceFragment(
        viewControllerDescription: ViewControllerDescription,
        restrictedTourPOIDescription: RestrictedTourPOI?,
        animation: FragmentAnimation
    ) {
        // Same as the full form with `addToHistory` true.
        replaceFragment(viewControllerDescription, restrictedTourPOIDescription, animation, true)
    }

    /**
     * Replace fragment with a restricted tour POI
     *
     * @param viewControllerDescription ViewControllerDescription
     * @param restrictedTourPOIDescription RestrictedTourPOI
     */
    fun replaceFragment(
        viewControllerDescription: ViewControllerDescription,
        restrictedTourPOIDescription: RestrictedTourPOI
    ) {
        // A null animation means the default slide from the full form, and the screen is added to
        // history.
        replaceFragment(viewControllerDescription, restrictedTourPOIDescription, null, true)
    }

    /**
     * Replace fragment
     *
     * @param viewControllerDescription ViewControllerDescription
     */
    fun replaceFragment(viewControllerDescription: ViewControllerDescription) {
        // No restricted tour POI, the default slide animation, and the screen is added to history.
        replaceFragment(viewControllerDescription, null, null, true)
    }

    /**
     * Init orientation.
     *
     * @param orientationName nom du fragment
     */
    private fun initOrientation(orientationName: String) {
        // Only these media, map and web fragments follow the structure's orientation: 0 lets the
        // user rotate, 1 locks portrait and any other value locks landscape. Every other fragment
        // name forces portrait.
        if (orientationName == "WebViewFragment" || orientationName ==  "VideoFragment" || orientationName == "MapboxFragment" || orientationName == "MapFragment" || orientationName == "MapGPSFragment" || orientationName == "MapBeaconFragment" || orientationName == "POIFullScreenFragment" || orientationName == "POIWebViewFragment") {
            // Orientation selon la structure
            if (appStructure.orientation == 0) {
                // Mode portrait et paysage actif
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
            else if (appStructure.orientation == 1) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else {
                // Mode en paysage
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } else {
            // Mode en portrait
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Set toolbar title
     *
     * @param viewControllerDescription ViewControllerDescription
     * @param key String
     */
    fun setToolbarTitle(viewControllerDescription: ViewControllerDescription?, key: String?) {
        // The title is chosen by priority. An explicit key wins, then the view controller title
        // except for "FlipFragment", which leaves the title unchanged, then the structure title
        // when both are null.
        when {
            key != null -> {
                switchTitleView?.setTitle(DataTitle(key, 0, 0))
            }
            viewControllerDescription != null -> {
                if (viewControllerDescription.action != "FlipFragment") switchTitleView?.setTitle(
                    DataTitle(
                        viewControllerDescription.getTitle(applicationContext),
                        0,
                        0
                    )
                )
            }
            else -> switchTitleView?.setTitle(DataTitle(appStructure.title, 0, 0))
        }
    }

    /**
     * Set home button
     *
     * @param destination NavDestination
     */
    private fun setHomeButton(destination: NavDestination) {
        // At a list or pager root, the home icon shows only for in-app sessions whose assets
        // contain "ic_home.png", and a click acts as back. Otherwise it is hidden but keeps its
        // old listener.
        if (destination.id == R.id.MainListFragment || destination.id == R.id.PagerTabFragment) {
            if (isInApp && assetManager.getDrawable("ic_home.png") != null) {
                val drawable = assetManager.getDrawable("ic_home.png")
                this.btnHome?.setImageDrawable(drawable?.density(5))
                this.btnHome?.setOnClickListener { onBackPressed() }
                this.btnHome?.visibility = View.VISIBLE
            } else {
                this.btnHome?.visibility = View.INVISIBLE
            }

        } else {
            // Elsewhere the button always shows. It opens the drawer on burger top-level screens
            // with a tinted burger icon, and otherwise acts as back with the back icon. If the
            // asset is missing, the previous icon stays.
            if (isInBurgerFragment) {
                if (assetManager.getDrawable("ic_burger.png") != null) {
                    val drawable = assetManager.getDrawable("ic_burger.png")
                    this.btnHome?.setImageDrawable(drawable.filter(appSession.COLOR_TINT_ICON)?.density(5))
                }
                this.btnHome?.setOnClickListener { openBurgerMenu() }
                this.btnHome?.visibility = View.VISIBLE
            } else {
                if (assetManager.getDrawable("ic_back.png") != null) {
                    val drawable = assetManager.getDrawable("ic_back.png")
                    this.btnHome?.setImageDrawable(drawable?.density(5))
                }
                this.btnHome?.setOnClickListener { onBackPressed() }
                this.btnHome?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Init action button
     *
     * @param iconFilename String optionnal
     * @param onActionClickListener onClick
     */
    private fun initActionButton(iconFilename: String?, onActionClickListener: View.OnClickListener?) {
        // The view is looked up on every call. An action is shown only when both an icon name and
        // a listener are given; otherwise the button is hidden, made unclickable and its image is
        // removed.
        this.btnAction = findViewById(R.id.btn_action)
        if (this.btnAction != null) {
            if (iconFilename != null && onActionClickListener != null) {
                this.btnAction?.isClickable = true
                this.btnAction?.visibility = View.VISIBLE
                this.btnAction?.background = assetManager.getStateListDrawable()
                    .pressed(appSession.COLOR_TINT_SELECTED)
                    .focused(appSession.COLOR_TINT_SELECTED)
                    .selected(appSession.COLOR_TINT_SELECTED)
                    .inverse(appSession.BACKGROUND_NAVBAR) as Drawable
                this.btnAction?.setImageDrawable(assetManager.getDrawable(iconFilename) as Drawable?)
                this.btnAction?.scaleType = ImageView.ScaleType.FIT_CENTER
                this.btnAction?.setOnClickListener(onActionClickListener)
            } else {
                this.btnAction?.visibility = View.INVISIBLE
                this.btnAction?.isClickable = false
                this.btnAction?.setImageDrawable(null)
            }
        }
    }

    /**
     * InitActionButton
     *
     * @param rightActionViewController ViewControllerDescription
     */
    fun initActionButton(rightActionViewController: ViewControllerDescription?) {
        // The icon comes from the view controller, and a click opens that controller with
        // `replaceFragment`'s defaults. A null controller hides the button the same way as the
        // private overload.
        this.btnAction = findViewById(R.id.btn_action)
        if (this.btnAction != null && rightActionViewController != null) {
            initActionButton(
                rightActionViewController.getIconFile(this),
                View.OnClickListener { replaceFragment(rightActionViewController) }
            )
        } else {
            this.btnAction?.visibility = View.INVISIBLE
            this.btnAction?.isClickable = false
            this.btnAction?.setImageDrawable(null)
        }
    }

    /**
     * initToolbar
     */
    private fun initToolbar() {
        this.toolbar = findViewById(R.id.toolbar)
        switchTitleView = this.toolbar?.findViewById<SwitchTitleView>(R.id.title)
        this.btnHome = findViewById(R.id.btn_home)
        // The home button gets the pressed, focused and selected tint over the navbar colour, and
        // a back icon when that asset exists. This is its initial state before `setHomeButton`
        // runs.
        if (this.btnHome != null) {
            this.btnHome?.background = assetManager.getStateListDrawable()
                .pressed(appSession.COLOR_TINT_SELECTED)
                .focused(appSession.COLOR_TINT_SELECTED)
                .selected(appSession.COLOR_TINT_SELECTED)
                .inverse(appSession.BACKGROUND_NAVBAR) as Drawable
            if (assetManager.getDrawable("ic_back.png") != null) {
                val drawable = assetManager.getDrawable("ic_back.png")
                this.btnHome?.setImageDrawable(drawable?.density(5))
            }
            this.btnHome?.scaleType = ImageView.ScaleType.FIT_CENTER
            this.btnHome?.setOnClickListener { onBackPressed() }
        }
        // `BACKGROUND_NAVBAR` is either a colour starting with "#" or an image name. For
        // "navbar.png", `theme[0]` is "navbar", and the background loads "navbar_landscape.png" or
        // "navbar_portrait.png" depending on the orientation at creation.
        if (appSession.BACKGROUND_NAVBAR.startsWith("#")) {
            this.toolbar?.background =
                assetManager.getColorDrawable(appSession.BACKGROUND_NAVBAR)
        } else {
            val theme = appSession.BACKGROUND_NAVBAR.split(".".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val themeName = if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) (theme[0] + "_landscape.png") else (theme[0] + "_portrait.png")
            this.toolbar?.background = assetManager.getDrawable(themeName) as Drawable?
        }
        if (this.switchTitleView != null) {
            this.switchTitleView?.initData(assetManager)
            this.switchTitleView?.TITLE_SWITCH_TEXT_COLOR = appSession.COLOR_TITLE
            this.switchTitleView?.TITLE_SWITCH_TEXT_FONT = appSession.FONT_TITLE
            this.switchTitleView?.DROP_DOWN_TITLE_COLOR = appSession.COLOR_DROP_DOWN_TITLE
            this.switchTitleView?.BACKGROUND_DROPDOWN_COLOR = appSession.COLOR_BACKGROUND_DROP_DOWN_TITLE
            this.switchTitleView?.DROP_DOWN_COLOR_DIVIDER = appSession.COLOR_DIVIDER_DROP_DOWN
            this.switchTitleView?.DROP_DOWN_COLOR_VALIDATE = appSession.COLOR_DROP_DOWN_VALIDATE
            this.switchTitleView?.COLOR_SPINNER_ON_OFF = appSession.COLOR_SPINNER_ON_OFF
            // The base title size of 16 is passed through the structure-based correction before it
            // is applied.
            this.switchTitleView?.TITLE_FONT_SIZE = Utils.getCorrectedTitleFontSize(
                16,
                appStructure
            ).toFloat()
            if (!isPagerTab) this.switchTitleView?.setTitle(
                DataTitle(
                    appStructure.title,
                    0,
                    0
                )
            )
        }
    }

    /**
     * BeaconInterface
     */
    internal val beaconInterface: BeaconInterface = object : BeaconInterface {
        // Beacons are accepted only after they stay the candidate long enough. Example with the
        // standard SDK: A is first seen at 0 s, so the timer resets and 0 < 3 returns. A seen
        // again at 3 s is accepted, `validBeacon` becomes A, the dialog shows and listeners are
        // told. Later reports of A return early. With the proximity SDK the first report is
        // accepted.
        override fun onBeaconDetected(currentBeacon: Beacon) {
            if (candidateBeacon != currentBeacon) {
                beaconZoneTimer = Date()
                candidateBeacon = currentBeacon
            }
            // `TimeUnit.convert` truncates, so 2999 ms counts as 2 s. A null timer falls back to
            // now, giving 0.
            val timeInZone = TimeUnit.SECONDS.convert(Date().time - (beaconZoneTimer?.time?:Date().time), TimeUnit.MILLISECONDS)
            if (validBeacon == candidateBeacon || (appStructure.beaconSdk != Constants.Beacon.ESTIMOTE_PROXIMITY_SDK && timeInZone < secondInBeaconZone)) return
            validBeacon = candidateBeacon
            // The dialog appears only for a non-empty message text. Map listeners are notified for
            // every accepted beacon, with or without a dialog.
            if (currentBeacon.message_text != null && currentBeacon.message_text.isNotEmpty()) {
                val smaDialog = SMADialog(this@MainActivity)
                smaDialog.cancelableOnTouchOutside(false)
                smaDialog.setCustomlayout(R.layout.dialog_2_buttons, object : SMADialogListener {
                    override fun onCreate(dialog: Dialog) {
                        // Any earlier beacon dialog is cancelled before this one is recorded, so
                        // only the newest stays open.
                        beaconDialog?.cancel()
                        beaconDialog = dialog
                        val background = dialog.findViewById(R.id.dialog_background) as LinearLayout
                        background.background = assetManager.getColorDrawable(appSession.BACKGROUND_DIALOG_BACKGROUND)
                        val msg = dialog.findViewById(R.id.dialog_message) as TextView
                        msg!!.text = currentBeacon.message_text
                        // Set Font
                        msg.typeface = assetManager.getTypeFace(appSession.FONT_DIALOG_TEXT)
                        msg.setTextColor(Color.parseColor(appSession.COLOR_DIALOG_TEXT))

                        // Show title if available
                        if (currentBeacon.message_title != null && currentBeacon.message_title.isNotEmpty()) {
                            val title = dialog.findViewById(R.id.dialog_title) as TextView
                            title!!.visibility = View.VISIBLE
                            title.text = currentBeacon.message_title
                            // Set Font
                            title.typeface = assetManager.getTypeFace(appSession.FONT_DIALOG_TEXT)
                            title.setTextColor(Color.parseColor(appSession.COLOR_DIALOG_TEXT))
                        }

                        // Buttons
                        val buttonLeft= dialog.findViewById(R.id.dialog_button_left) as Button
                        buttonLeft.text = getString(R.string.WORDING_CANCEL)
                        buttonLeft.setTextColor(
                            assetManager.getStateListColor()
                                .selected(appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED)
                                .inverse(appSession.COLOR_DIALOG_BUTTON_TEXT))
                        buttonLeft.setOnClickListener { beaconDialog?.cancel() }
                        val buttonRight = dialog.findViewById(R.id.dialog_button_right) as Button
                        // The right button appears only when the beacon has both a label and a
                        // URL. A click opens the URL in a web view controller, then closes the
                        // dialog.
                        if (currentBeacon.button_text != null && currentBeacon.button_url != null) {
                            buttonRight.setTextColor(
                                assetManager.getStateListColor()
                                    .selected(appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED)
                                    .inverse(appSession.COLOR_DIALOG_BUTTON_TEXT))
                            buttonRight.text = currentBeacon.button_text
                            buttonRight.setOnClickListener {
                                replaceFragment(
                                    StructureManager.getWebViewController(
                                        this@MainActivity,
                                        currentBeacon.button_url,
                                        "",
                                        false
                                    )
                                )
                                beaconDialog?.cancel()
                            }
                        } else {
                            buttonRight.visibility = View.GONE
                        }
                    }
                })
                smaDialog.show()
            }
            for (beaconMapListener in beaconMapListenerList)
                beaconMapListener.onBeaconDetected(currentBeacon)
        }

        // With the standard SDK, any exit clears both beacons. With the proximity SDK, only the
        // exit of the beacon whose tag matches the candidate does. Clearing lets the same beacon
        // trigger a dialog again. Any other `beaconSdk` value clears nothing.
        override fun onBeaconNoLongerDetected(currentBeacon: Beacon?) {
            var beaconPriorityOver = false
            when (beaconSdk) {
                Constants.Beacon.ESTIMOTE_STANDARD_SDK ->
                    beaconPriorityOver = true
                Constants.Beacon.ESTIMOTE_PROXIMITY_SDK ->
                    if (candidateBeacon != null && candidateBeacon!!.estimote_tag == currentBeacon!!.estimote_tag)
                        beaconPriorityOver = true
            }
            if (beaconPriorityOver) {
                candidateBeacon = null
                validBeacon = null
                for (beaconMapListener in beaconMapListenerList)
                    beaconMapListener.noBeaconDetected()
            }
        }
    }

    /**
     * initGeofence
     */
    private fun initGeofence() {
        // This first pass only finds out whether any map point has a positive geofencing radius.
        // The nested breaks stop at the first one.
        for (poi in appContent.pois) {
            for (mapPoint in poi.map_points) {
                if (mapPoint.geofencing_radius > 0) {
                    geofenceEnabled = true
                    break
                }
            }
            if (geofenceEnabled)
                break
        }
        if (geofenceEnabled) {
            // Without fine location, the permission is requested and nothing is registered yet. A
            // grant re-enters this method through `onRequestPermissionsResult`.
            if (!PermissionManager.isAccessFineGranted(this)) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    accessFinePermissionCode
                )
            } else {
                geofenceManager = GeofenceManager(this)
                // The shared listener list on `GeofenceManager` is emptied before adding this
                // activity's listener, so repeated setup does not stack listeners.
                GeofenceManager.geofenceListenerList.clear()
                for (poi in appContent.pois) {
                    for (mapPoint in poi.map_points) {
                        if (mapPoint.geofencing_radius > 0) {
                            // One geofence is added per qualifying map point, with the request id
                            // "poi:" plus the POI index. A POI with two such points registers the
                            // same id twice.
                            geofenceManager?.addGeofenceEnter(
                                "poi:" + poi.idx,
                                mapPoint.map_lat,
                                mapPoint.map_lng,
                                mapPoint.geofencing_radius
                            )
                            geofenceEnabled = true
                        }
                    }
                }
                geofenceManager?.addGeofenceListener(object : GeofenceListener {
                    override fun onLocationEnter(details: String) {
                        var poi: POI? = null
                        // For example, "poi:12" splits into ["poi", "12"] and looks up POI 12.
                        // Details without the prefix, or an unknown index, show nothing.
                        if (details.startsWith("poi:")) {
                            try {
                                poi = appContent.getPOI(Integer.parseInt(details.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]))
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }

                        }
                        if (poi != null) {
                            // The dialog is built in a runnable posted to the main looper, so it
                            // is created on the UI thread.
                            Handler(mainLooper).post(PoiEnterRunnable(this@MainActivity, poi.title, poi))
                        }
                    }

                    override fun onLocationExit(geofencingResult: String) {}
                })
                geofenceManager?.init()
            }
        }
    }

    /**
     * On request permissions result
     *
     * @param requestCode Int
     * @param permissions Array<out String>
     * @param grantResults IntArray
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the location request code with a first result of granted restarts geofence setup. A
        // denial leaves geofencing off.
        if (requestCode == accessFinePermissionCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initGeofence()
        }
    }

    /**
     * InitBeacon
     */
    private fun initBeacon() {
        // The beacons come from the content itself or, failing that, from the session's beacon
        // region. Otherwise scanning stays off and only a debug line is logged.
        if (appSession.appDescription != null && appContent != null && appContent.beacons != null &&
            !appContent.beacons.isEmpty()) {
            // Beacons du contenu
            scanBeaconRegion()
        } else if (appContent != null && appSession.beaconRegion != null &&
            !appSession.beaconRegion.beacons.isEmpty()) {
            // Beacons de la région de la session
            appContent.beacons = appSession.beaconRegion.beacons
            if (appContent.beacons[0].proximity_uuid == null &&
                appSession.beaconRegion.proximity_uuid != null) {
                appContent.beacons[0].proximity_uuid =
                    appSession.beaconRegion.proximity_uuid
            }
            if (appContent.beacons[0].major == null && appSession.beaconRegion.major != null) {
                appContent.beacons[0].major = appSession.beaconRegion.major
            }
            appSession.beaconRegion = null
            scanBeaconRegion()
        } else {
            LoggerFactory.getLogger(AppSession::class.java).debug("Scan beacon disabled for this session")
        }
    }

    /**
     * Scan Beacon Region
     */
    fun scanBeaconRegion() {
        // An explicit structure setting wins. Failing that, having both an app id and an app token
        // selects the proximity SDK. Otherwise `beaconSdk` keeps its current value, which starts
        // as the standard SDK.
        when {
            appStructure.beaconSdk == Constants.Beacon.ESTIMOTE_STANDARD_SDK -> beaconSdk = Constants.Beacon.ESTIMOTE_STANDARD_SDK
            appStructure.beaconSdk == Constants.Beacon.ESTIMOTE_PROXIMITY_SDK -> beaconSdk = Constants.Beacon.ESTIMOTE_PROXIMITY_SDK
            MainApp.estimoteAppToken != null && MainApp.estimoteAppId != null -> beaconSdk = Constants.Beacon.ESTIMOTE_PROXIMITY_SDK
        }
        // The scan starts at once only when Bluetooth, the access permission and location are all
        // available. Otherwise the requirements wizard starts it after fulfilment, and missing
        // requirements or errors leave scanning off.
        if (PermissionManager.isBluetoothEnable() && PermissionManager.isAccessPermissionGranted(this) && PermissionManager.isLocationEnable(this)) {
            initBeaconScanner()
        } else {
            val requirementsWizard = RequirementsWizardFactory.createEstimoteRequirementsWizard()
            requirementsWizard.fulfillRequirements(this,
                onRequirementsFulfilled = { this.initBeaconScanner() },
                onRequirementsMissing    = { _ -> },
                onError                  = { _ -> }
            )
        }
    }

    /**
     * Init Beacon Scanner
     */
    private fun initBeaconScanner() {
        // Setup runs on a new thread. The standard SDK's `init` is posted back to the UI thread,
        // and the started flag is set right after posting. The proximity SDK is initialised on the
        // worker thread, and each call creates a new instance.
        Thread {
            when (beaconSdk) {
                Constants.Beacon.ESTIMOTE_STANDARD_SDK -> {
                    if (!oldSdkBeaconScanStarted) {
                        val estimote = EstimoteStandard()
                        runOnUiThread {
                            estimote.init(
                                this@MainActivity,
                                appContent,
                                appSession.appDescription,
                                beaconInterface
                            )
                        }
                        oldSdkBeaconScanStarted = true
                    }
                }
                Constants.Beacon.ESTIMOTE_PROXIMITY_SDK -> {
                    val estimote = EstimoteProximity()
                    estimote.init(
                        this@MainActivity,
                        appContent,
                        beaconInterface,
                        MainApp.estimoteAppId,
                        MainApp.estimoteAppToken
                    )
                }
            }
        }.start()
    }

    /**
     * AddBeaconMapListener
     */
    fun addBeaconMapListener(beaconMapListener: BeaconMapListener) {
        // A listener already in the list is not added again, so each one receives a detection
        // once.
        if (!beaconMapListenerList.contains(beaconMapListener)) {
            beaconMapListenerList.add(beaconMapListener)
        }
    }

    /**
     * RemoveBeaconMapListener
     */
    fun removeBeaconMapListener(beaconMapListener: BeaconMapListener) {
        if (beaconMapListenerList.contains(beaconMapListener)) {
            beaconMapListenerList.remove(beaconMapListener)
        }
    }

    /**
     * AddProximityObserver
     */
    fun addProximityObserver(proximityObserver: ProximityObserver.Handler) {
        // Handlers added here are stopped in `onDestroy`.
        proximityObservers.add(proximityObserver)
    }

    /**
     * Exposes the beacon currently being timed or accepted, which may not yet be valid.
     */
    fun getCandidateBeacon(): Beacon? = candidateBeacon

    /**
     * StartLocalApp
     */
    fun startLocalApp(packageGuid: String?) {
        // Does nothing for a null GUID, a missing local package list or a GUID with no match. The
        // first matching package starts with app type index 1.
        if (packageGuid == null) {
            return
        }
        val listPackage = SMAPackageManager.getInstance(this).simpleLocalPackageDescriptionList ?: return
        for (packageHeader in listPackage) {
            if (packageHeader.guid == packageGuid) {
                startNewApp(1, packageHeader.package_unique_id)
                return
            }
        }
    }

    /**
     * StartNewApp
     */
    private fun startNewApp(appTypeIndex: Int, packageDirectory: String) {
        // Any session already held for this index is removed before the new one is added, so each
        // index has one session.
        if (MainApp.getSession(appTypeIndex) != null) {
            MainApp.appSessionList.remove(MainApp.getSession(appTypeIndex))
        }
        // The session path is the package folder name, a "/" and the package directory.
        MainApp.appSessionList.add(
            MainApp.getNewSession(
                appTypeIndex,
                SMAPackageManager.getInstance(this).getPackageFolder()?.name + "/" + packageDirectory,
                3,
                application
            )
        )
        val arguments = Bundle()
        // The "inAppIdentifier" extra makes the new `MainActivity` treat its roots as in-app, so
        // back there returns through the host.
        arguments.putBoolean("inAppIdentifier", true)
        startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity", arguments, appTypeIndex)
    }

    private val powerConnectionBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // A missing status reads as -1 and is ignored. Both charging and full count as
            // connected power.
            val state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            if (state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL) {
                // The language is reset to the first locale, or "en" when it is null. Lock task is
                // released before the battery screen opens.
                updateLanguage(appSession.appDescription.locales[0]?: "en")
                stopLockTask()
                startActivitySmartGuide(BatteryActivity::class.java.simpleName, Bundle(), 0, true)
            }
        }
    }

    protected fun initDesign() {}
}

/*
 * Shows the map with a tile image over the beacon zone the user is in, driven by beacon callbacks
 * from MainActivity. On start it restores a tile from the activity's candidate beacon, listens for
 * Bluetooth and location-provider changes, and asks MainActivity to scan only once access
 * permission, Bluetooth and location are all on. While any of these is missing, a permission text
 * view is shown that opens a dialog offering each missing item. While resumed the fragment is a
 * beacon listener, and each detection swaps the tile and may add a callout or filter pins.
 * currentBeacon is cleared on stop and when no matching beacon is seen, and initTile restores a
 * tile only while it is null.
 */
package fr.solrivo.smartguide.ui.fragment

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.beacon.BeaconMapListener
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.PermissionManager

import java.util.Date

class MapBeaconFragment : MapFragment(), BeaconMapListener {

    private val TAG = "BeaconMapFragment"

    /**
     * Request code checked in onActivityResult; a cancelled result with this code clears the
     * current beacon and its tile.
     */
    protected val REQUEST_ENABLE_BT = 1

    //CONFIG
    protected var currentBeacon: Beacon? = null
    /**
     * Read from the view controller description in initMapMode; the default 1 equals MODE_TILES,
     * and only MODE_TILES_AND_CALLOUT adds a callout in setNewTile.
     */
    protected var beaconTracking = 1
    /**
     * When true, setNewTile limits the visible pins to the detected beacon's POIs.
     */
    protected var hidePoiNotDetected: Boolean = false
    /**
     * Kept so the dialog's row click handlers can cancel it before launching a request.
     */
    internal var permissionDialog: SMADialog? = null

    protected var appDescription: AppDescription? = null

    /**
     * Re-runs the permission check on each Bluetooth state or location provider change, so
     * scanning starts and the hint hides as soon as everything is enabled.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                checkPermissionsToStartScan()
            }
            if (LocationManager.PROVIDERS_CHANGED_ACTION == action) {
                checkPermissionsToStartScan()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // appSession must already be set here; the !! throws otherwise.
        this.appDescription = appSession!!.appDescription
        initMapMode()
    }

    override fun onStart() {
        super.onStart()

        // Runs before the permission check so a tile for the activity's candidate beacon shows
        // without waiting for a new detection.
        initTile()
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered here and unregistered in onStop, so the receiver only acts while the fragment
        // is started.
        activity?.registerReceiver(broadcastReceiver, intentFilter)
        val intentProviderLocation = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        activity?.registerReceiver(broadcastReceiver, intentProviderLocation)
        checkPermissionsToStartScan()

    }

    /**
     * The click listener is attached on every call, so tapping the hint opens the dialog whatever
     * the outcome of the check below.
     */
    private fun checkPermissionsToStartScan() {
        val permissionTextView = activity?.findViewById<TextView>(R.id.permission_textview)

        permissionTextView?.setOnClickListener { showPermissionDialog() }

        // activity must be attached when this runs from the receiver or a permission result; the
        // !! throws otherwise.
        if (PermissionManager.isAccessPermissionGranted(activity!!) && PermissionManager.isBluetoothEnable() && PermissionManager.isLocationEnable(activity!!)) {
            if (permissionTextView != null && permissionTextView.visibility == View.VISIBLE) permissionTextView.visibility = View.GONE
            (activity as MainActivity).scanBeaconRegion()
        } else {
            permissionTextView?.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).removeBeaconMapListener(this)
    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(broadcastReceiver)
        // With no current beacon, the next initTile removes the tile and may restore it from the
        // candidate beacon.
        currentBeacon = null
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).addBeaconMapListener(this)
    }

    // BEACON METHOD
    override fun onBeaconDetected(beacon: Beacon) {
        // A beacon counts only if the loaded content holds it and it belongs to the tour on
        // screen; a beacon with tour_idx 3 while currentTour.idx is 2 takes the else branch.
        if (appContent != null && appContent!!.beacons.contains(beacon) && beacon.tour_idx == currentTour?.idx) {
            mapView?.removeTilesView()
            // All pins are restored first because setNewTile may filter them again.
            mapView?.showAllPins()
            setNewTile(beacon)
        } else {
            currentBeacon = null
            mapView?.removeTilesView()
            mapView?.showAllPins()
        }
    }

    override fun noBeaconDetected() {
        currentBeacon = null
        mapView?.removeTilesView()
        mapView?.showAllPins()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Only a cancelled request is handled; the tile is removed but pins stay as they are.
            if (resultCode == Activity.RESULT_CANCELED) {
                currentBeacon = null
                mapView?.removeTilesView()
            }
        }
    }

    /**
     * Called from onCreate, so arguments and the tracking mode are read before onStart uses them.
     */
    fun initMapMode() {
        (activity as MainActivity).addBeaconMapListener(this)
        arguments?.let {
            // The argument must hold a ViewControllerDescription, or the cast throws.
            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription
        }
        if (viewController?.getDescription(resourceString(R.string.map_beacon_tracking_mode)) != null) {
            // The stored value must be an Int for this cast.
            beaconTracking = viewController?.getDescription(resourceString(R.string.map_beacon_tracking_mode)) as Int
        }
        if (appStructure != null && appStructure!!.isHidePoiNotDetected) {
            hidePoiNotDetected = true
        }
    }

    /**
     * Adds the first tile image found for the beacon's layer, named layer_size_01.png, then
     * applies the callout and pin filter.
     */
    fun setNewTile(beacon: Beacon) {
        // Tile sizes tried in order: 6, 12, 25, 50, 100
        var i = 6
        while (i <= 100) {
            // Doubling 12 gives 24, which is bumped to 25 so the sequence goes on 50, 100, and 200
            // ends the loop.
            if (i == 24) {
                i++
                continue
            }
            // If no size has an image, no tile is added, but the callout and pin filter below
            // still run.
            if (assetManager!!.getDrawable(beacon.map_layer_name + "_" + i + "_01.png") != null) {
                mapView?.addTileView(assetManager!!.getDrawable(beacon.map_layer_name + "_" + i + "_01.png")!!)
                break
            }
            i *= 2
        }

        // Only the first POI index of the beacon gets a callout.
        if (beaconTracking == MODE_TILES_AND_CALLOUT && beacon.pois_idx != null && beacon.pois_idx!!.isNotEmpty() && appContent != null) {
            val poi = appContent!!.getPOI(beacon.pois_idx!![0])

            if (poi != null && currentTour != null) {
                // The POI is placed on the current tour's map; a POI with no point on that map
                // gets no callout.
                val mapPoint = poi.mapPoint(currentTour!!.map_idx)
                if (mapPoint != null) {
                    val poiCoordinates = doubleArrayOf(mapPoint.map_x, mapPoint.map_y)
                    mapView?.showCallout(poi.idx, activity, poiCoordinates, poi.titleCartel, true)
                }
            }
        }
        if (hidePoiNotDetected) {
            mapView?.showSomePinsOnly(beacon.pois_idx)
        }
    }

    fun initTile() {
        val activity = activity as MainActivity
        val candidateBeacon = activity.getCandidateBeacon()
        // Leaves an existing current beacon's tile untouched; a candidate from another tour leaves
        // the map with no tile.
        if (currentBeacon == null) {
            mapView?.removeTilesView()
            if (candidateBeacon != null && currentTour?.idx == candidateBeacon.tour_idx) {
                currentBeacon = candidateBeacon
                setNewTile(candidateBeacon)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Any switch to landscape is answered by forcing portrait.
        if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Both the location access and Bluetooth request codes re-run the check, so the scan
            // can start right after the user answers.
            Constants.Permissions.ACCESS_FINE_PERMISSION_ID, Constants.Permissions.BLUETOOTH_PERMISSION_ID -> {
                checkPermissionsToStartScan()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Each requirement has a hidden row in the layout, and only the ones missing when the dialog
     * is created are made visible and clickable.
     */
    private fun showPermissionDialog() {
        permissionDialog = null

        permissionDialog = SMADialog(activity)
            .cancelableOnTouchOutside(true)
            .setCustomlayout(R.layout.dialog_permissions_selection, object : SMADialogListener {
                override fun onCreate(dialog: Dialog) {
                    val manager = PermissionManager()
                    if (!PermissionManager.isBluetoothEnable()) {
                        dialog.findViewById<View>(R.id.dialog_bluetooth).visibility = View.VISIBLE
                        dialog.findViewById<View>(R.id.dialog_bluetooth).setOnClickListener {
                            // Each row cancels the dialog before starting its request.
                            permissionDialog!!.cancel()
                            manager.requestBluetooth(activity!!)
                        }
                    }

                    if (!PermissionManager.isAccessPermissionGranted(activity!!.applicationContext)) {
                        dialog.findViewById<View>(R.id.dialog_location_permission).visibility = View.VISIBLE
                        dialog.findViewById<View>(R.id.dialog_location_permission).setOnClickListener {
                            permissionDialog!!.cancel()
                            // The fragment is passed along with the activity;
                            // onRequestPermissionsResult above re-checks on
                            // ACCESS_FINE_PERMISSION_ID.
                            manager.requestAccessPermissions(activity!!, this@MapBeaconFragment)
                        }
                    }

                    if (!PermissionManager.isLocationEnable(activity!!.applicationContext)) {
                        dialog.findViewById<View>(R.id.dialog_location).visibility = View.VISIBLE
                        dialog.findViewById<View>(R.id.dialog_location).setOnClickListener {
                            permissionDialog!!.cancel()
                            manager.requestLocation(activity!!)
                        }
                    }
                }
            })
            .show()
    }

    companion object {

        /**
         * Sets no arguments, so initMapMode reads no view controller from them and beaconTracking
         * keeps its default.
         */
        fun newInstance(): MapBeaconFragment {
            return MapBeaconFragment()
        }
    }


    private var beaconZoneTimer: Date? = null
    /**
     * Compared with beaconTracking; only MODE_TILES_AND_CALLOUT changes what setNewTile does.
     */
    protected val MODE_TILES = 1
    protected val MODE_TILES_AND_CALLOUT = 2
}

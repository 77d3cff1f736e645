package fr.solrivo.smartguide.utils

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogAction
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener

class PermissionManager {

    @TargetApi(Build.VERSION_CODES.M)
    /**requestAccessPermissions
     * Utilisé pour demander les autorisations d'accès aux données de localisation
     *
     * */
    fun requestAccessPermissions(activityContext: Activity, fragmentContext: Fragment) {

        if (!isAccessPermissionGranted(activityContext)) {
            // The request code tells this result apart from the Bluetooth permission request in the
            // fragment's permission callback. Only fine location is requested, but the request is
            // skipped when coarse alone is already granted.
            fragmentContext.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Constants.Permissions.ACCESS_FINE_PERMISSION_ID)
        }

    }

    /**
     * Utilisé pour activer la localisation
     * Si la localisation n'est pas activée, une boîte de dialogue s'affichera permettant de demander l'activation du GPS
     *
     */
    fun requestLocation(activityContext: Activity) {
        // Only the GPS provider counts, so with network-only location the dialog still appears.
        if (!isLocationEnable(activityContext)) {
            SMADialog(activityContext)
                .cancelableOnTouchOutside(true)
                .setCustomlayout(R.layout.dialog_enable_gps,
                    object : SMADialogListener {
                        override fun onFinishAction(context: Context, action: SMADialogAction) {
                            if (action == SMADialogAction.POSITIVE) {

                                // Above KitKat this opens the location settings screen; KitKat and
                                // below get the wireless settings screen.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                    activityContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                } else {
                                    activityContext.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                                }

                            }
                        }
                    })
                .show()
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    /**requestBluetoothPermission
     * Utilisé pour demander les autorisations BLE nécessaires à l'utilisation du BLE sous Android 6
     */
    fun requestBluetoothPermission(activityContext: Activity, fragmentContext: Fragment) {
        if (!isBluetoothPermissionGranted(activityContext)) {
            // Its value, 1, is also used by the enable-Bluetooth intent, but that result goes to
            // onActivityResult, not the permission callback.
            fragmentContext.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH), Constants.Permissions.BLUETOOTH_PERMISSION_ID)
        }
    }

    /**requestBluetooth
     * Utilisé pour activer le BLE
     *
     * */
    fun requestBluetooth(activityContext: Activity) {

        if (!isBluetoothEnable()) {
            // The system prompt's result comes back to the activity's onActivityResult with code
            // 1. This also runs when the device has no adapter, since isBluetoothEnable returns
            // false then.
            activityContext.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
        }

    }

    /**
     * Fonction regroupant les requetes
     */
    fun requestAllPermissions(activityContext: Activity, fragmentContext: Fragment) {

        // Runtime permission requests go out only on this branch, before the enable prompts. Both
        // enable prompts run at every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestBluetoothPermission(activityContext, fragmentContext)
            requestAccessPermissions(activityContext, fragmentContext)
            requestBluetooth(activityContext)
            requestLocation(activityContext)
        } else {
            requestBluetooth(activityContext)
            requestLocation(activityContext)
        }

    }

    companion object {

        /**isAccessPermissionGranted
         * Fonction testant l'autorisation d'accèder à la localisation
         * @return true ou false
         */
        fun isAccessPermissionGranted(context: Context): Boolean {
            // True if either fine or coarse location is granted.
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED}

        /**isBluetoothPermissionGranted
         * Fonction testant l'autorisation BLE
         *
         * @return true ou false
         */
        fun isBluetoothPermissionGranted(context: Context): Boolean {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }

        /**isBluetoothEnable
         * Fonction testant quant à elle si le BLE est activée
         *
         * @return true ou false
         */
        fun isBluetoothEnable(): Boolean {

            // A device with no Bluetooth adapter reports Bluetooth as disabled.
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false

            return if (adapter.isEnabled) {
                true
            } else {
                false
            }

        }

        /**
         * Fonction testant si la localisation est activée
         *
         * @return true if LOCATION is enable
         */
        fun isLocationEnable(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Network-based location is ignored; only the GPS provider decides the result.
            return if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                true
            } else false
        }

        /**
         * Stricter than isAccessPermissionGranted: coarse location alone returns false.
         */
        fun isAccessFineGranted(context: Context): Boolean {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

    }
}

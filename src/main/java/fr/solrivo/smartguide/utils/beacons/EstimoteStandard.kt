/*
 * Ranges beacons with the older Estimote SDK inside one region, built from the first app beacon's
 * UUID and major, and maps ranged beacons to app beacons by minor. The BeaconManager is stored on
 * MainActivity, so the context must be one. Ranging begins only after the service-ready callback
 * from connect.
 */
package fr.solrivo.smartguide.utils.beacons

import android.content.Context

import com.estimote.sdk.Beacon
import com.estimote.sdk.BeaconManager
import com.estimote.sdk.Region

import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.ui.activity.MainActivity

import java.util.UUID

class EstimoteStandard {

    fun init(
        activityContext: Context,
        appContent: AppContent,
        appDescription: AppDescription,
        beaconInterface: BeaconInterface
    ) {

        val beaconManager = BeaconManager(activityContext)
        (activityContext as MainActivity).beaconManager = beaconManager
        // Scans for 500 ms and then waits 2000 ms, with the same timing in background and
        // foreground.
        beaconManager.setBackgroundScanPeriod(500, 2000)
        beaconManager.setForegroundScanPeriod(500, 2000)

        beaconManager.setRangingListener(object : BeaconManager.RangingListener {
            override fun onBeaconsDiscovered(region: Region, beacons: List<Beacon>) {

                if (!beacons.isEmpty()) {

                    // Only the first ranged beacon in each result is matched. Every app beacon
                    // sharing its minor is reported as detected.
                    val beacon = beacons[0]

                    for (appBeacon in appContent.beacons!!) {
                        if (appBeacon.minor == beacon.minor) {
                            beaconInterface.onBeaconDetected(appBeacon)
                        }
                    }

                } else {
                    // An empty result reports loss with null, because there is no specific beacon
                    // to name.
                    beaconInterface.onBeaconNoLongerDetected(null)
                }


            }

        })


        // This needs a non-empty beacons list and a parseable UUID string, or it throws. A null
        // minor matches any minor under that UUID and major.
        val region = Region(
            "BEACON_REGION",
            UUID.fromString(appContent.beacons!![0].proximity_uuid),
            appContent.beacons!![0].major,
            null
        )

        // Ranging starts once the Estimote service is bound
        beaconManager.connect(object : BeaconManager.ServiceReadyCallback {
            override fun onServiceReady() {
                beaconManager.startRanging(region)
            }
        })

    }

}

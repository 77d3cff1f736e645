/*
 * Starts Estimote Proximity SDK observation of one zone for each tagged beacon in the app content,
 * and forwards zone enter and exit events to the given BeaconInterface on the UI thread. The
 * context must be a MainActivity. Before building anything, it stops and clears the observer
 * handlers that MainActivity holds, so calling init again replaces the earlier scan instead of
 * adding to it. A single observer is built once, then starts observing each zone, and each
 * returned handler is handed back to MainActivity so that the next init can stop it.
 */
package fr.solrivo.smartguide.utils.beacons

import android.content.Context

import com.estimote.proximity_sdk.api.EstimoteCloudCredentials
import com.estimote.proximity_sdk.api.ProximityObserverBuilder
import com.estimote.proximity_sdk.api.ProximityZoneBuilder

import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.ui.activity.MainActivity

import timber.log.Timber

class EstimoteProximity {

    /**EstimoteProximity.init
     * Activation du scan Estimote Proximity Sdk
     */
    fun init(activityContext: Context, appContent: AppContent, beaconInterface: BeaconInterface,
             appId: String, appToken: String) {


        (activityContext as MainActivity).proximityObservers.forEach { it.stop() }
        // Clearing after stopping leaves the list holding only the handlers that this call adds.
        activityContext.proximityObservers.clear()

        val cloudCredentials = EstimoteCloudCredentials(appId, appToken)
        val proximityObserverBuilder = ProximityObserverBuilder(activityContext, cloudCredentials)
            .onError { Timber.e(it) }

        proximityObserverBuilder.withLowPowerMode()
        proximityObserverBuilder.withTelemetryReportingDisabled()

        val proximityObserver = proximityObserverBuilder.build()

        // The beacons list must be non-null here. An empty list starts no zones.
        for (beacon in appContent.beacons!!) {

            // Beacons without a tag get no zone and are never reported by this path.
            if (beacon.estimote_tag != null) {

                val zone = ProximityZoneBuilder().forTag(beacon.estimote_tag!!)
                // A custom radius wins when present. Otherwise the zone uses the SDK's far range.
                var zoneBuilder = if (beacon.estimote_radius != null) {
                    zone.inCustomRange(beacon.estimote_radius!!)
                } else {
                    zone.inFarRange()
                }

                // Posting through runOnUiThread makes the listener run on the UI thread for both
                // enter and exit.
                zoneBuilder.onEnter {
                    (activityContext!! as MainActivity).runOnUiThread {
                        beaconInterface.onBeaconDetected(beacon)
                    }
                }

                zoneBuilder.onExit {
                    (activityContext!! as MainActivity).runOnUiThread {
                        beaconInterface.onBeaconNoLongerDetected(beacon)
                    }
                }

                (activityContext as MainActivity).addProximityObserver(
                    proximityObserver.startObserving(zoneBuilder.build())
                )

            }
        }

    }

}

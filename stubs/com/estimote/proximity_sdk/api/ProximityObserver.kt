// Stand-in for the Estimote beacon SDKs (com.estimote.*), a device service that is not served here: only the
// members the project calls. No radio is scanned: beacons come and go only when the device side (a test, a try)
// calls the listeners the project registered.
package com.estimote.proximity_sdk.api

class ProximityObserver {

    interface Handler {
        fun stop()
    }

    /** The zones being observed; a zone is entered or left when the device side calls its actions. */
    val observedZones = ArrayList<ProximityZone>()

    fun startObserving(zone: ProximityZone): Handler {
        observedZones.add(zone)
        return object : Handler {
            override fun stop() {
                observedZones.remove(zone)
            }
        }
    }
}

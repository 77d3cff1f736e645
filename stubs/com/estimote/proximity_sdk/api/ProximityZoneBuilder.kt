// Stand-in for the Estimote beacon SDKs (com.estimote.*), a device service that is not served here: only the
// members the project calls. No radio is scanned: beacons come and go only when the device side (a test, a try)
// calls the listeners the project registered.
package com.estimote.proximity_sdk.api

class ProximityZoneContext(val tag: String)

class ProximityZone(val tag: String, val onEnter: (ProximityZoneContext) -> Unit, val onExit: (ProximityZoneContext) -> Unit)

class ProximityZoneBuilder {
    private var tag = ""
    private var onEnter: (ProximityZoneContext) -> Unit = {}
    private var onExit: (ProximityZoneContext) -> Unit = {}

    fun forTag(tag: String): ProximityZoneBuilder {
        this.tag = tag
        return this
    }

    fun inCustomRange(meters: Double): ProximityZoneBuilder {
        return this
    }

    fun inFarRange(): ProximityZoneBuilder {
        return this
    }

    fun onEnter(action: (ProximityZoneContext) -> Unit): ProximityZoneBuilder {
        onEnter = action
        return this
    }

    fun onExit(action: (ProximityZoneContext) -> Unit): ProximityZoneBuilder {
        onExit = action
        return this
    }

    fun build(): ProximityZone = ProximityZone(tag, onEnter, onExit)
}

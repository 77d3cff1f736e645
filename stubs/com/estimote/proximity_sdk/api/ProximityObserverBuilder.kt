// Stand-in for the Estimote beacon SDKs (com.estimote.*), a device service that is not served here: only the
// members the project calls. No radio is scanned: beacons come and go only when the device side (a test, a try)
// calls the listeners the project registered.
package com.estimote.proximity_sdk.api

import android.content.Context

class ProximityObserverBuilder(private val context: Context, private val credentials: EstimoteCloudCredentials) {
    private var onError: (Throwable) -> Unit = {}

    fun onError(onError: (Throwable) -> Unit): ProximityObserverBuilder {
        this.onError = onError
        return this
    }

    fun withLowPowerMode(): ProximityObserverBuilder = this

    fun withTelemetryReportingDisabled(): ProximityObserverBuilder = this

    fun build(): ProximityObserver = ProximityObserver()
}

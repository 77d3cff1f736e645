// Stand-in for the Estimote beacon SDKs (com.estimote.*), a device service that is not served here: only the
// members the project calls. No radio is scanned: beacons come and go only when the device side (a test, a try)
// calls the listeners the project registered.
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import android.app.Activity
import android.bluetooth.BluetoothAdapter

/** Checks that the device can scan beacons: here only Bluetooth being on is checked. */
class RequirementsWizard {
    fun fulfillRequirements(activity: Activity, onRequirementsFulfilled: () -> Unit, onRequirementsMissing: (List<String>) -> Unit, onError: (Throwable) -> Unit) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null && adapter.isEnabled) onRequirementsFulfilled() else onRequirementsMissing(listOf("bluetooth"))
    }
}

object RequirementsWizardFactory {
    @JvmStatic
    fun createEstimoteRequirementsWizard(): RequirementsWizard = RequirementsWizard()
}

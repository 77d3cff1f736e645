// Stand-in for the Estimote beacon SDKs (com.estimote.*), a device service that is not served here: only the
// members the project calls. No radio is scanned: beacons come and go only when the device side (a test, a try)
// calls the listeners the project registered.
package com.estimote.proximity_sdk.api

class EstimoteCloudCredentials(val appId: String, val appToken: String)

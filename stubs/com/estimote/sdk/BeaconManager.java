// Stand-in for the Estimote beacon SDKs (com.estimote.*), a device service that is not served here: only the
// members the project calls. No radio is scanned: beacons come and go only when the device side (a test, a try)
// calls the listeners the project registered.
package com.estimote.sdk;

import android.content.Context;

import java.util.List;

public class BeaconManager {

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private RangingListener rangingListener;
    private Region rangedRegion;
    private boolean connected = false;

    public BeaconManager(Context context) {
    }

    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        connected = true;
        callback.onServiceReady();
    }

    public void startRanging(Region region) {
        if (connected) rangedRegion = region;
    }

    public void disconnect() {
        connected = false;
        rangedRegion = null;
    }
}

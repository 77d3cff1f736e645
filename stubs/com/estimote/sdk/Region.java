// Stand-in for the Estimote beacon SDKs (com.estimote.*), a device service that is not served here: only the
// members the project calls. No radio is scanned: beacons come and go only when the device side (a test, a try)
// calls the listeners the project registered.
package com.estimote.sdk;

import java.util.UUID;

public class Region {
    private final Integer major;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.major = major;
    }

    public Integer getMajor() {
        return major;
    }
}

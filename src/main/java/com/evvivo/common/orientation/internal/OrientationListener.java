package com.evvivo.common.orientation.internal;

public interface OrientationListener {

    /**
     * @param value the display rotation, one of Surface.ROTATION_*
     */
    void onIntEvent(int value);
}

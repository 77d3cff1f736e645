/*
 * Integer codes handed to listeners and callbacks on failure; the values themselves are what
 * client code receives, so changing one changes what listeners see.
 */
package com.evvivo.tracker.internal;

/**
 * Error codes reported to tracker and cloud recognition listeners and callbacks.
 */
public class ErrorCodes {

    public static final int ERROR_TRACKER_INITIALIZATION = 1160;
    public static final int ERROR_LOADING_TARGETS = 1161;

    public static final int ERROR_CLOUD_RECOGNITION_FAILED = 1190;
    public static final int ERROR_CLOUD_RECOGNITION_INITIALIZATION = 1191;

    public static final int ERROR_RECOGNITION_UNSUPPORTED = 1220;

    public static final int ERROR_UNSUPPORTED_CONFIGURATION = 300;
    public static final int ERROR_UNSUPPORTED_ACTION = 301;
    public static final int ERROR_INVALID_CONFIGURATION = 51;

}

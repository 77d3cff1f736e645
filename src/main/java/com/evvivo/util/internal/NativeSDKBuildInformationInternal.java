package com.evvivo.util.internal;

import com.evvivo.common.util.SDKBuildInformation;

/**
 * The build information that the native core holds.
 */
public class NativeSDKBuildInformationInternal implements SDKBuildInformation {

    public native String getSDKVersion();
}

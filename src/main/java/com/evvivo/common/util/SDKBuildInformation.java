/*
 * Declares an empty public interface that the SDK exposes for its build information.
 */
package com.evvivo.common.util;

import com.evvivo.common.annotations.internal.SdkPublicApi;

@SdkPublicApi
public interface SDKBuildInformation {
}

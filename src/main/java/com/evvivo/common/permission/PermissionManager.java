package com.evvivo.common.permission;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * The permissions the SDK needs.
 */
@SdkPublicApi
public interface PermissionManager {
}

package com.evvivo.common.plugins;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * The plugins registered with the native core.
 */
@SdkPublicApi
public interface PluginManager {
}

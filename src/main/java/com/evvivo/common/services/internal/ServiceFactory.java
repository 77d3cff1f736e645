package com.evvivo.common.services.internal;

import androidx.annotation.Nullable;

import com.evvivo.common.Service;

public interface ServiceFactory {

    /**
     * @return the service of that name, null for an unknown name
     */
    @Nullable
    Service createService(String serviceName);
}

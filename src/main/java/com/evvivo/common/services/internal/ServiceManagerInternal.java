/*
 * Keeps a name-keyed registry of Service objects made by a ServiceFactory and moves each through
 * its lifecycle. initService creates and registers a service. startService and stopService switch
 * it on and off, and teardownService stops it if needed, tears it down and removes it from the
 * registry. Every call after initService looks the service up by name in the shared map, so a name
 * that was never initialized, or was already torn down, only logs an error. getService hands the
 * registered instance to other code.
 */
package com.evvivo.common.services.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.Service;
import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.debug.internal.DebugConfig;

import java.util.HashMap;
import java.util.Map;

@InternalAnnotation
public class ServiceManagerInternal {

    private static final String TAG = "ServiceManagerInternal";
    @NonNull
    private final ServiceFactory serviceProvider;
    @NonNull
    private final Map<String, Service> services = new HashMap<>();

    public ServiceManagerInternal(@NonNull ServiceFactory serviceProvider) {
        this.serviceProvider = serviceProvider;
    }


    @InternalAnnotation
    private long initService(@NonNull String serviceName, long nativePointer) {
        Service service = serviceProvider.createService(serviceName);

        if (service == null) {
            DebugConfig.error(TAG, "initService: Service with name " + serviceName + " could not be initialized.");

            return 0;
        }

        services.put(serviceName, service);

        return service.initialize(nativePointer);
    }


    @InternalAnnotation
    @SuppressWarnings("WeakerAccess")
    private boolean startService(@NonNull String serviceName) {
        Service service = services.get(serviceName);

        if (service == null) {
            DebugConfig.error(TAG, "startService: Service with name " + serviceName + " is not registered.");

            return false;
        }

        if (service.isStarted()) {
            DebugConfig.warning(TAG, "startService: Service with name " + serviceName + " is already started.");

            return false;
        }

        boolean result = (service.start());

        if (!result) {
            DebugConfig.error(TAG, "startService: Service with name " + serviceName + " could not be started.");
        }

        return result;
    }


    @InternalAnnotation
    @SuppressWarnings("WeakerAccess")
    private void stopService(@NonNull String serviceName) {
        Service service = services.get(serviceName);

        if (service == null) {
            DebugConfig.error(TAG, "stopService: Service with name " + serviceName + " is not registered.");

            return;
        }

        if (!service.isStarted()) {
            DebugConfig.warning(TAG, "stopService: Service with name " + serviceName + " is not started.");

            return;
        }

        service.stop();
    }


    @InternalAnnotation
    @SuppressWarnings("WeakerAccess")
    private void teardownService(@NonNull String serviceName) {
        Service service = services.get(serviceName);

        if (service == null) {
            DebugConfig.error(TAG, "teardownService: Service with name " + serviceName + " is not registered.");

            return;
        }

        if (service.isStarted()) {
            DebugConfig.info(TAG, "teardownService: Service with name " + serviceName + " will be stopped before teardown.");

            service.stop();
        }

        service.teardown();

        services.remove(serviceName);
    }


    @Nullable
    public <T extends Service> T getService(@NonNull String serviceName) {
        return (T) services.get(serviceName);
    }

}

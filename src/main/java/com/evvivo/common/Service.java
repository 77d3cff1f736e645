package com.evvivo.common;

/**
 * A device service that the native core creates, starts, stops and tears down by name through the
 * service manager.
 */
public interface Service {

    enum ServiceState {
        STARTED,
        STOPPED
    }

    /**
     * @return the native handle of the service
     */
    long initialize(long nativePtr);

    boolean start();

    boolean isStarted();

    void stop();

    void teardown();
}

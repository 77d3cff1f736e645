/*
 * Holds the render loop's running flag as a single process-wide instance, readable from any
 * thread.
 */
package com.evvivo.common.rendering.internal;

/**
 * Whether the SDK's render loop runs.
 */
public enum RenderLoopController {
    INSTANCE;

    private volatile boolean running = false;

    public boolean isRunning() {
        return running;
    }

    /**
     * Package-private, so code in this package sets the flag, as RenderLoop does.
     */
    void setRunning(boolean running) {
        this.running = running;
    }
}

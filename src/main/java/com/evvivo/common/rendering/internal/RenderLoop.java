/*
 * Schedules frames on the main thread. start sets the shared running flag and posts run, which
 * calls requestRender and then re-posts itself after frameMillis. stop clears the flag and drops
 * the pending post.
 */
package com.evvivo.common.rendering.internal;

import android.os.Handler;
import android.os.Looper;

import com.evvivo.common.rendering.RenderSurfaceView;

/**
 * Asks the surface view for a frame at a fixed rate while started.
 */
public class RenderLoop implements Runnable {

    private final RenderSurfaceView view;
    private final long frameMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RenderLoop(RenderSurfaceView view, int fps) {
        this.view = view;
        // Integer division, so fps must be non-zero: 30 gives 33 ms, about 30.3 frames a second,
        // and any fps above 1000 gives 0 ms.
        this.frameMillis = 1000L / fps;
    }

    public void start() {
        RenderLoopController.INSTANCE.setRunning(true);
        // Drops any pending post so a second start does not create a second frame chain.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        RenderLoopController.INSTANCE.setRunning(false);
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        view.requestRender();
        handler.postDelayed(this, frameMillis);
    }
}

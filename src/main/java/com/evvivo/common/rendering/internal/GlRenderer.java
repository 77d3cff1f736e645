/*
 * Connects a GLSurfaceView render thread to a native renderer and an ordered list of listeners.
 * The surface callbacks call the native renderer first and then every listener in the order they
 * were added. The extension passed to the constructor becomes the first listener. Unless separated
 * updates are on, each drawn frame also runs onUpdate, so logic and drawing advance together.
 * onPause and destroy run their native call on a helper thread and block until it ends. onResume
 * and onPause also switch the shared RenderLoopController running flag.
 */
package com.evvivo.common.rendering.internal;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Process;

import com.evvivo.common.rendering.RenderExtension;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This renderer relays calls to its inner render extensions and invokes accordingly
 * the native rendering functionality of the SDK.
 */
public class GlRenderer implements GLSurfaceView.Renderer, RenderExtension {

    /**
     * Listeners are called in the order they were added. A listener added twice is called twice,
     * and removeListener drops only its first occurrence.
     */
    private List<RendererListener>   listeners;

    private final NativeRenderer nativeRenderer;
    /**
     * Not final because useSeparatedRenderAndLogicUpdates can switch it on later. Nothing here
     * switches it back off.
     */
    private boolean         separatedUpdates;
    private final Context   context;

    public GlRenderer(NativeRenderer nativeRenderer, RenderExtension extension, Context context, boolean separatedUpdates) {
        this.context = context;
        this.separatedUpdates = separatedUpdates;
        listeners = new ArrayList<>();
        this.nativeRenderer = nativeRenderer;
        // addListener skips null, so the constructor accepts a null extension.
        addListener(extension);
    }

    public NativeRenderer getNativeRenderer() {
        return nativeRenderer;
    }

    public void addListener(RendererListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Runs the native destroy on a new thread and waits for it. The isAlive check skips the join
     * when that thread has already ended.
     */
    public void destroy() {
        Thread pauseAndDestroy = new Thread(new Runnable() {
            @Override
            public void run() {
                if (nativeRenderer != null) {
                    nativeRenderer.destroy();
                }
            }
        });

        try {
            pauseAndDestroy.start();
            if (pauseAndDestroy.isAlive()) {
                pauseAndDestroy.join();
            }
        } catch (InterruptedException e) {
            // Only an interrupt of the waiting thread gets here, and it is rethrown as an
            // unchecked exception.
            throw new RuntimeException("Could not join pause/destroy thread in Evvivo SDK _renderService view, please check life-cycle calls");
        }
    }

    public void removeListener(RendererListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clear color and depth with a transparent default color before native rendering.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClearDepthf(1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // With separated updates the caller must drive onUpdate itself. Otherwise logic runs
        // before the native draw, so each frame shows the state it just computed.
        if (!this.separatedUpdates) {
            this.onUpdate();
        }
        nativeRenderer.onDrawFrame();
        for(RendererListener listener : listeners){
            listener.onDrawFrame(gl);
        }
    }

    @Override
    public void onPause() {
        // The loop flag is cleared before the native pause starts, while onResume sets it before
        // the native resume.
        RenderLoopController.INSTANCE.setRunning(false);
        Thread onPause = new Thread(new Runnable() {
            @Override
            public void run() {
                if(nativeRenderer != null) {
                    nativeRenderer.onPause();
                }
            }
        });
        onPause.start();

        try {
            if (onPause.isAlive()) {
                onPause.join();
            }
        } catch (InterruptedException e) {
            // An interrupt is only printed, and onPause may then return before the native pause
            // has finished.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Under external rendering the caller's resume and pause are the render loop's.
        RenderLoopController.INSTANCE.setRunning(true);
        nativeRenderer.onResume();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The context must be an Activity, or this cast throws a ClassCastException. The native
        // side receives the display's Surface.ROTATION_* constant together with the new size.
        nativeRenderer.onSurfaceChanged(width, height, ((Activity)context).getWindowManager().getDefaultDisplay().getRotation());
        for(RendererListener listener : listeners){
            listener.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // This lowers the priority of the GL thread that delivers this callback, and the change
        // lasts for the following frames.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
        nativeRenderer.onSurfaceCreated();
        for(RendererListener listener : listeners){
            listener.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onUpdate() {
        nativeRenderer.onUpdate();
        for (RendererListener renderExtension : listeners) {
            renderExtension.onUpdate();
        }
    }

    @Override
    public void useSeparatedRenderAndLogicUpdates() {
        this.separatedUpdates = true;
    }

}

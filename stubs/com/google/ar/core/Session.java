// Stand-in for ARCore (com.google.ar.core), a device service that these machines lack: only the members the
// project calls, acting as a device whose ARCore supports nothing and tracks nothing.
package com.google.ar.core;

import android.content.Context;

public class Session {

    public Session(Context context) {
    }

    public boolean isSupported(Config config) {
        return false;
    }

    public void configure(Config config) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void close() {
    }

    public Frame update() {
        return new Frame();
    }

    public void setCameraTextureName(int textureName) {
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
    }
}

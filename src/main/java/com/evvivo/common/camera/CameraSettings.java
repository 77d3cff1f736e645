/*
 * Holds the public camera enums and can't be instantiated. In the camera code shown, DEFAULT is
 * treated as the back camera when a camera is chosen.
 */
package com.evvivo.common.camera;

import com.evvivo.common.annotations.internal.SdkPublicApi;

@SdkPublicApi
public final class CameraSettings {

    private CameraSettings() {}

    @SdkPublicApi
    public enum CameraPosition {
        DEFAULT,
        BACK,
        FRONT
    }

    @SdkPublicApi
    public enum CameraFocusMode {
        CONTINUOUS,
        ONCE,
        OFF
    }

    /**
     * The preview resolution asked for; AUTO lets the SDK choose.
     */
    @SdkPublicApi
    public enum CameraResolution {
        SD_640x480(640, 480),
        HD_1280x720(1280, 720),
        FULL_HD_1920x1080(1920, 1080),
        /**
         * AUTO carries the same 1280x720 as HD_1280x720, so getWidth and getHeight can't tell the
         * two apart.
         */
        AUTO(1280, 720);

        private final int width;
        private final int height;

        CameraResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

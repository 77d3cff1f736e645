package com.evvivo;

import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.startup.StartupConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The startup configuration of the SDK: licence key, camera and rendering.
 */
@SdkPublicApi
public class NativeStartupConfiguration extends StartupConfiguration {

    private String licenseKey = "";
    private final String origin = "ORIGIN_DEFAULT";
    private final List<RenderSettings.RenderingAPI> renderingAPI = new ArrayList<>();
    private final int textureId = 0;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * The rendering APIs the SDK may use, in order of preference; empty lets it choose.
     */
    public List<RenderSettings.RenderingAPI> getRenderingAPI() {
        return renderingAPI;
    }

    /**
     * The OpenGL texture the camera frames go to.
     */
    public int getTextureId() {
        return textureId;
    }
}

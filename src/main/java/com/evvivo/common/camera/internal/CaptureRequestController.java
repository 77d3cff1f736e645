/*
 * Lets camera2 code obtain a possibly null capture request builder and submit a built
 * CaptureRequest.
 */
package com.evvivo.common.camera.internal;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

interface CaptureRequestController {

    @Nullable
    CaptureRequest.Builder getRequestBuilder();
    void submitRequest(@NonNull CaptureRequest request);
}

/*
 * Holds the cloud recognition server region as a string, starting at the europe constant. The
 * setter accepts any non-null string, including values other than the two constants, and rejects
 * null with IllegalArgumentException, so the getter never returns null.
 */
package com.evvivo.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.annotations.internal.SdkPublicApi;

@SdkPublicApi
@InternalAnnotation
public final class CloudRecognitionServiceConfiguration {

    @SdkPublicApi
    @InternalAnnotation
    public static final String SERVER_URL_EUROPE = "europe";

    @SdkPublicApi
    @InternalAnnotation
    public static final String SERVER_URL_AMERICAS = "americas";

    @NonNull
    private String mcloudRecognitionServerURL = SERVER_URL_EUROPE;

    @SdkPublicApi
    public CloudRecognitionServiceConfiguration() {
    }

    @SdkPublicApi
    @NonNull
    public String getcloudRecognitionServerURL() {
        return mcloudRecognitionServerURL;
    }

    @SdkPublicApi
    public void setCloudRecognitionServerURL(@Nullable String cloudRecognitionServerURL) {
        if (cloudRecognitionServerURL == null) {
            throw new IllegalArgumentException("Parameter cloudRecognitionServerURL may not be null.");
        }

        this.mcloudRecognitionServerURL = cloudRecognitionServerURL;
    }

}

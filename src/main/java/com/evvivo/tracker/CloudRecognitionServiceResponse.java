/*
 * Carries an immutable recognized flag plus two string maps. The maps are kept as the given
 * HashMap objects, not copied, and are returned as those same objects through the Map interface. A
 * caller that changes a returned map therefore changes this response, and a null argument is
 * returned as null.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of a cloud recognition: whether a target was recognised, its information
 * (name, ...) and its metadata.
 */
@SdkPublicApi
public class CloudRecognitionServiceResponse {

    private final boolean recognized;
    private final HashMap<String, String> targetInformations;
    private final HashMap<String, String> metadata;

    public CloudRecognitionServiceResponse(boolean recognized, HashMap<String, String> targetInformations, HashMap<String, String> metadata) {
        this.recognized = recognized;
        this.targetInformations = targetInformations;
        this.metadata = metadata;
    }

    public boolean isRecognized() {
        return recognized;
    }

    public Map<String, String> getTargetInformations() {
        return targetInformations;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}

package com.evvivo.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.annotations.internal.SdkPublicApi;

import java.util.HashMap;

/**
 * Configuration object for a {@link ImageTracker}.
 */
@SdkPublicApi
public final class ImageTrackerConfiguration {

    /**
     * Defines extended range options for image target tracking.<br>
     * <br>
     * See {@link #setImageRecognitionRangeExtension(ImageRecognitionRangeExtension)}
     */
    @SdkPublicApi
    public enum ImageRecognitionRangeExtension {
        /**
         * Extended range is enabled.
         */
        @SdkPublicApi ON,
        /**
         * Extended range is disabled.
         */
        @SdkPublicApi OFF,
        /**
         * Extended range is decided automatically. This is the default value.
         */
        @SdkPublicApi AUTO
    }

    /**
     * Null by default. The array is stored and returned by reference, not copied.
     */
    @Nullable
    private String[] mExtendedTargets = null;

    @NonNull
    private ImageRecognitionRangeExtension mImageRecognitionRangeExtension = ImageRecognitionRangeExtension.AUTO;

    /**
     * Always at least 1, because the setter rejects lower values.
     */
    private int mMaximumNumberOfConcurrentlyTrackableTargets = 1;

    /**
     * Never negative; 0 is accepted.
     */
    private int mDistanceChangedThreshold = 10;

    /**
     * Never null, because the setter rejects null. The setter and the getter share the caller's
     * map, so changes made to it after the call show here.
     */
    @NonNull
    private HashMap<String, Integer> mPhysicalTargetImageHeights = new HashMap<>();

    @SdkPublicApi
    public ImageTrackerConfiguration() {
    }

    /**
     * Returns the distance change threshold.<br>
     * <br>
     * See {@link #setDistanceChangedThreshold(int)}
     *
     * @return distance changed threshold as an int
     */
    @SdkPublicApi
    public int getDistanceChangedThreshold() {
        return mDistanceChangedThreshold;
    }

    /**
     * Returns the extended targets names.<br>
     * <br>
     * See {@link ImageTrackerConfiguration#setExtendedTargets(String[])}
     *
     * @return array of extended targets names
     */
    @SdkPublicApi
    @Nullable
    public String[] getExtendedTargets() {
        // This is the same array passed to setExtendedTargets, so later edits to it are visible
        // here.
        return mExtendedTargets;
    }

    /**
     * Returns the extended image recognition range setting. {@link ImageRecognitionRangeExtension#AUTO} is the default option.
     *
     * @see ImageRecognitionRangeExtension
     * See {@link #setImageRecognitionRangeExtension(ImageRecognitionRangeExtension)}
     */
    @SdkPublicApi
    @NonNull
    public ImageRecognitionRangeExtension getImageRecognitionRangeExtension() {
        return mImageRecognitionRangeExtension;
    }

    /**
     * Get configured number of concurrent target trackings.<br>
     * <br>
     * See {@link #setMaximumNumberOfConcurrentlyTrackableTargets(int)}
     *
     * @return number of concurrent target trackings
     */
    @SdkPublicApi
    public int getMaximumNumberOfConcurrentlyTrackableTargets() {
        return mMaximumNumberOfConcurrentlyTrackableTargets;
    }

    /**
     * Returns the physical target image heights.<br>
     * <br>
     * See {@link #setPhysicalTargetImageHeights(HashMap)}
     *
     * @return physical target image heights
     */
    @SdkPublicApi
    @NonNull
    public HashMap<String, Integer> getPhysicalTargetImageHeights() {
        // Returns the stored map itself, so editing it changes this configuration.
        return mPhysicalTargetImageHeights;
    }

    /**
     * Sets the distance change threshold for the individual target images. The default value is {@code 10}.
     *
     * @param distanceChangedThreshold distance change threshold to set
     * @throws IllegalArgumentException
     *         When the parameter {@code "distanceChangedThreshold"} is < 0.
     */
    @SdkPublicApi
    public void setDistanceChangedThreshold(final int distanceChangedThreshold) {
        // The check runs before the assignment, so a rejected value leaves the previous threshold
        // in place.
        if (distanceChangedThreshold < 0) {
            throw new IllegalArgumentException("distanceChangedThreshold has to be greater or equal than 0.");
        }

        this.mDistanceChangedThreshold = distanceChangedThreshold;
    }

    /**
     * Sets the extended targets names. The default value is {@code null}.
     *
     * @param imageRecognitionConfiguration array of target names
     */
    @SdkPublicApi
    public void setExtendedTargets(@Nullable String[] imageRecognitionConfiguration) {
        mExtendedTargets = imageRecognitionConfiguration;
    }

    /**
     * Set the extended image recognition range setting. {@link ImageRecognitionRangeExtension#AUTO} is the default option.
     *
     * @param imageRecognitionRangeExtension to set.
     *
     * @see ImageRecognitionRangeExtension
     * See {@link #getImageRecognitionRangeExtension()}
     *
     * @throws IllegalArgumentException
     *         When the parameter {@code "imageRecognitionRangeExtension"} is {@code null}.
     */
    @SdkPublicApi
    public void setImageRecognitionRangeExtension(@Nullable ImageRecognitionRangeExtension imageRecognitionRangeExtension) {
        // Null is rejected so the getter can stay non-null. AUTO stays until it is replaced.
        if (imageRecognitionRangeExtension == null) {
            throw new IllegalArgumentException("imageRecognitionRangeExtension may not be null");
        }
        mImageRecognitionRangeExtension = imageRecognitionRangeExtension;

    }

    /**
     * Sets the number of concurrent target trackings. Minimum value is one. The default value is {@code 1}.
     *
     * @param maximumNumberOfConcurrentlyTrackableTargets
     *         number of maximum concurrent target recognitions
     * @throws IllegalArgumentException
     *         When the parameter {@code "maximumNumberOfConcurrentlyTrackableTargets"} is < 1.
     */
    @SdkPublicApi
    public void setMaximumNumberOfConcurrentlyTrackableTargets(int maximumNumberOfConcurrentlyTrackableTargets) {
        // Values of 0 or below throw, and the previous count is kept.
        if (maximumNumberOfConcurrentlyTrackableTargets < 1) {
            throw new IllegalArgumentException("MaximumNumberOfConcurrentlyTrackableTargets has to be at least 1.");
        }
        this.mMaximumNumberOfConcurrentlyTrackableTargets = maximumNumberOfConcurrentlyTrackableTargets;
    }

    /**
     * Sets the physical target image heights.<br>
     * <br>
     * The default value is an empty {@code HashMap}.
     *
     * @param physicalTargetImageHeights
     *            {@code HashMap} with target names as keys and their heights as values.
     * @throws IllegalArgumentException
     *             When the parameter {@code "physicalTargetImageHeights"} is {@code null}.
     */
    @SdkPublicApi
    public void setPhysicalTargetImageHeights(@Nullable HashMap<String, Integer> physicalTargetImageHeights) {
        // Keys and values are not checked, so null entries in the map pass through.
        if (physicalTargetImageHeights == null) {
            throw new IllegalArgumentException("physicalTargetImageHeights may not be null");
        }
        this.mPhysicalTargetImageHeights = physicalTargetImageHeights;
    }
}

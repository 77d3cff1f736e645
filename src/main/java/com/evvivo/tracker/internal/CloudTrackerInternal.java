/*
 * Couples a cloud recognition service with a local image tracker behind the CloudTracker
 * interface. The constructor creates the service, and once it is initialized an image tracker fed
 * by that service is built and listeners are told loading finished. The recognize and
 * startContinuousRecognition methods send responses through responseToJson and then trackingData,
 * which parses the string back into a JSONObject for every listener. The recognitionInterval field
 * remembers the active continuous interval, so continuous recognition can be paused when a target
 * is lost and restarted when one is recognized, unless deactivateContinuousRecognitionHandling has
 * been called.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.tracker.CloudRecognitionService;
import com.evvivo.tracker.CloudRecognitionServiceInitializationCallback;
import com.evvivo.tracker.CloudRecognitionServiceListener;
import com.evvivo.tracker.CloudRecognitionServiceResponse;
import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.CloudTrackerEventListener;
import com.evvivo.tracker.ContinuousCloudRecognitionServiceInterruptionListener;
import com.evvivo.tracker.ImageTarget;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerConfiguration;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.Tracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudTrackerInternal extends BaseTrackerInternal<CloudTracker, CloudTrackerEventListener>
  implements CloudTracker, ImageTrackerListener {

  private final String collectionId;
  private final String authenticationToken;
  private TrackerManagerInternal trackerManager;
  private CloudRecognitionService cloudRecognitionService;

  private ImageTracker imageTracker;

  /**
   * Null means no continuous recognition was requested; startContinuousRecognition sets it,
   * stopContinuousRecognition clears it, and pausing or resuming leaves it unchanged. The cast
   * truncates, so a timeout of 2.7 is stored as 2 and a later resume restarts with 2.0.
   */
  private Integer recognitionInterval = null;
  /**
   * Only ever switched off in this class; once false, lost and recognized events no longer pause
   * or resume continuous recognition.
   */
  private boolean continuousHandlingEnabled = true;

  public CloudTrackerInternal(TrackerManagerInternal trackerManager, final String authenticationToken,
                              final String collectionId, final String[] extendedTargets) {
    super(Tracker.TrackingType.Tracking_2D);

    this.authenticationToken = authenticationToken;
    this.collectionId = collectionId;

    this.trackerManager = trackerManager;
    cloudRecognitionService = this.trackerManager.createCloudRecognitionService(this.authenticationToken, this.collectionId, new CloudRecognitionServiceInitializationCallback() {
      @Override
      public void onError(int errorCode, String errorMessage) {
        errorLoading(errorMessage);
      }

      @Override
      public void onInitialized() {
        // A configuration is built only when at least one extended target name is given; a null or
        // empty array passes null.
        ImageTrackerConfiguration imageTrackerConfiguration = null;
        if(extendedTargets != null && extendedTargets.length > 0) {
          imageTrackerConfiguration = new ImageTrackerConfiguration();
          imageTrackerConfiguration.setExtendedTargets(extendedTargets);
        }

        imageTracker = CloudTrackerInternal.this.trackerManager.createImageTracker(cloudRecognitionService, CloudTrackerInternal.this, imageTrackerConfiguration);
        // Loading completion is announced here because onTargetsLoaded below does nothing.
        trackerFinishedLoading();
      }
    });
  }

  /**
   * Produces an object with a "targetInfo" member and a "metadata" member, each copying its string
   * map entry by entry. A response with one target information entry and no metadata gives
   * {"targetInfo":{key:value},"metadata":{}}. On JSONException the literal "{}" is returned
   * instead.
   */
  private String responseToJson(CloudRecognitionServiceResponse response) {
    try {
      JSONObject jsonObject = new JSONObject();

      JSONObject targetInformationObject = new JSONObject();
      for (Map.Entry<String, String> targetInformation : response.getTargetInformations().entrySet()) {
        targetInformationObject.put(targetInformation.getKey(), targetInformation.getValue());
      }

      JSONObject metadataObject = new JSONObject();
      for(Map.Entry<String, String> metadata : response.getMetadata().entrySet()) {
        metadataObject.put(metadata.getKey(), metadata.getValue());
      }

      jsonObject.put("targetInfo", targetInformationObject);
      jsonObject.put("metadata", metadataObject);

      return jsonObject.toString();
    } catch (JSONException e) {
      // fall back to an empty JSON object
      return "{}";
    }
  }

  /**
   * Stops the service only while an interval is remembered, and keeps that interval so
   * resumeContinuousRecognition can restart it.
   */
  private void pauseContinuousRecognition() {
    if(recognitionInterval != null) {
      cloudRecognitionService.stopContinuousRecognition();
    }
  }

  /**
   * Restarts with the remembered interval, which registers new interruption and response listeners
   * on the service.
   */
  private void resumeContinuousRecognition() {
    if(recognitionInterval != null) {
      startContinuousRecognition((double) recognitionInterval);
    }
  }

  /**
   * Both pause and resume affect only continuous cloud recognition, not the image tracker.
   */
  public void pauseTracking() {
    pauseContinuousRecognition();
  }

  public void resumeTracking() {
    resumeContinuousRecognition();
  }

  protected void continuousInterruptionEncountered(double timeout) {
    for (int i = 0; i < mListeners.size(); i++) {
      mListeners.get(i).onRecognitionInterruption(this, timeout);
    }
  }

  @Override
  public void deactivateContinuousRecognitionHandling() {
    continuousHandlingEnabled = false;
  }

  @Override
  protected void destroyTracker() {
    if(null != cloudRecognitionService) {
      trackerManager.destroyCloudRecognitionService(cloudRecognitionService);
    }

    if(null != imageTracker) {
      trackerManager.destroyImageTracker(imageTracker);
    }
  }

  /**
   * Reached both from a failed service initialization and from the image tracker's target loading
   * error; the numeric code is not passed on.
   */
  protected void errorLoading(String reason) {
    for (int i = 0; i < mListeners.size(); i++) {
      mListeners.get(i).onTrackerLoadingError(this, reason);
    }
  }

  @Override
  public String getAuthenticationToken() {
    return authenticationToken;
  }

  @Override
  public String getCollectionId() {
    return collectionId;
  }

  @Override
  public void onErrorLoadingTargets(ImageTracker tracker, int responseCode, String responseMessage) {
    errorLoading(responseMessage);
  }

  @Override
  public void onExtendedTrackingQualityChanged(ImageTracker tracker, ImageTarget target, int oldQuality, int newQuality) {
    updatedExtendedTrackingQuality(target.getName(), oldQuality, newQuality);
  }

  @Override
  public void onImageLost(ImageTracker tracker, ImageTarget target) {
    targetLost(target.getName());
  }

  @Override
  public void onImageRecognized(ImageTracker tracker, ImageTarget target) {
    targetRecognized(target.getName());
  }

  @Override
  public void onImageTracked(ImageTracker tracker, ImageTarget target) {
    RecognizedTarget recognizedTarget = new RecognizedTarget();
    recognizedTarget.setName(target.getName());
    recognizedTarget.setProjectionMatrix(target.getProjectionMatrix());
    recognizedTarget.setViewMatrix(target.getViewMatrix());
    recognizedTarget.setModelViewProjectionMatrix(target.getModelViewProjectionMatrix());
    recognizedTarget.setDistanceToTarget(target.getDistanceToTarget());
    recognizedTarget.setTargetPositionInCameraFrame(target.getTargetPositionInCameraFrame());
    tracking(recognizedTarget);
  }

  @Override
  public void onTargetsLoaded(ImageTracker tracker) {
  }

  protected void recognitionFailed(int responseCode, String responseMessage) {
    for(int i = 0; i < mListeners.size(); i++) {
      mListeners.get(i).onRecognitionFailed(this, responseCode, responseMessage);
    }
  }

  /**
   * Single request: errors go to recognitionFailed and responses go through responseToJson into
   * trackingData.
   */
  @Override
  public void recognize() {
    cloudRecognitionService.recognize(new CloudRecognitionServiceListener() {
      @Override
      public void onError(int responseCode, String responseMessage) {
        recognitionFailed(responseCode, responseMessage);
      }

      @Override
      public void onResponse(CloudRecognitionServiceResponse response) {
        trackingData(response.isRecognized(), responseToJson(response));
      }
    });
  }

  @Override
  public void startContinuousRecognition(double timeout) {
    cloudRecognitionService.startContinuousRecognition(timeout, new ContinuousCloudRecognitionServiceInterruptionListener() {
      @Override
      public void onInterruption(int reason) {
        continuousInterruptionEncountered(reason);
      }
    }, new CloudRecognitionServiceListener() {
      @Override
      public void onError(int responseCode, String responseMessage) {
        recognitionFailed(responseCode, responseMessage);
      }

      @Override
      public void onResponse(CloudRecognitionServiceResponse response) {
        trackingData(response.isRecognized(), responseToJson(response));
      }
    });

    // Recorded only after the service call returns, so pause and resume then act on this interval.
    recognitionInterval = (int) timeout;
  }

  @Override
  public void stopContinuousRecognition() {
    // Pausing must come before clearing, because pauseContinuousRecognition does nothing once the
    // interval is null.
    pauseContinuousRecognition();
    recognitionInterval = null;
  }

  @Override
  public void stopExtendedTracking() {
    trackerManager.stopExtendedTracking();
  }

  @Override
  protected void targetLost(String name) {
    // The inherited handling runs first, then continuous recognition is paused if automatic
    // handling is still on.
    super.targetLost(name);

    if(continuousHandlingEnabled) {
      pauseContinuousRecognition();
    }
  }

  @Override
  protected void targetRecognized(String name) {
    super.targetRecognized(name);
    if(continuousHandlingEnabled) {
      resumeContinuousRecognition();
    }
  }

  protected void trackerFinishedLoading() {
    for(int i = 0; i < mListeners.size(); i++) {
      mListeners.get(i).onTrackerFinishedLoading(this);
    }
  }

  /**
   * Listeners receive nothing when rawData fails to parse; because responseToJson falls back to
   * "{}", they can receive an empty object.
   */
  protected void trackingData(boolean recognized, String rawData) {
    try {
      JSONObject jsonData = new JSONObject(rawData);
      for(int i = 0; i < mListeners.size(); i++) {
        mListeners.get(i).onRecognitionSuccessful(CloudTrackerInternal.this, recognized, jsonData);
      }
    } catch (JSONException e) {
      // parsing failed so do not do anything
    }
  }


}

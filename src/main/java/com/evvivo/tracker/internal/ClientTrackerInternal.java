/*
 * Wraps a target collection and one image or object tracker behind the ClientTracker interface.
 * The constructor asks the tracker manager to load the collection at collectionPath. When loading
 * finishes, the callback builds an image tracker for the 2D tracking type, or an object tracker
 * for any other type, and registers this instance as its listener. Tracker callbacks are then
 * turned into name-based events and RecognizedTarget snapshots for the inherited helpers. Loading
 * errors and completion go out to every registered ClientTrackerEventListener, and destroyTracker
 * releases through the same manager whatever was created.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.ClientTrackerEventListener;
import com.evvivo.tracker.ImageTarget;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerConfiguration;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.ObjectTarget;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;
import com.evvivo.tracker.TargetCollectionResourceLoadingCallback;
import com.evvivo.tracker.Tracker;

public class ClientTrackerInternal extends BaseTrackerInternal<ClientTracker, ClientTrackerEventListener>
  implements ClientTracker, ImageTrackerListener, ObjectTrackerListener {

  /**
   * Kept so the same path can be reported to listeners when either tracker finishes loading its
   * targets.
   */
  private final String collectionPath;
  private TrackerManagerInternal trackerManager;
  private TargetCollectionResource targetCollection;

  /**
   * At most one of these two is assigned, and only after the collection has loaded; both stay null
   * before that or after a load error.
   */
  private ImageTracker imageTracker;
  private ObjectTracker objectTracker;

  public ClientTrackerInternal(TrackerManagerInternal trackerManager, final Tracker.TrackingType type,
                               String collectionPath, final String[] extendedTargets) {
    super(type);

    this.collectionPath = collectionPath;
    this.trackerManager = trackerManager;

    // The callback may run after the constructor returns; a collection loading error goes to
    // errorLoading and no tracker is created.
    targetCollection = this.trackerManager.createTargetCollectionResource(this.collectionPath, new TargetCollectionResourceLoadingCallback() {
      @Override
      public void onError(int errorCode, String errorMessage) {
        errorLoading(errorMessage);
      }

      @Override
      public void onFinish() {
        // Any tracking type other than Tracking_2D falls through to the object tracker branch,
        // which always gets a null configuration.
        if (mTrackingType == Tracker.TrackingType.Tracking_2D) {
          ImageTrackerConfiguration imageTrackerConfiguration = null;
          // A configuration is built only when at least one extended target name is given; a null
          // or empty array passes a null configuration.
          if(extendedTargets != null && extendedTargets.length > 0) {
            imageTrackerConfiguration = new ImageTrackerConfiguration();
            imageTrackerConfiguration.setExtendedTargets(extendedTargets);
          }

          imageTracker = ClientTrackerInternal.this.trackerManager.createImageTracker(targetCollection, ClientTrackerInternal.this, imageTrackerConfiguration);
        } else {
          objectTracker = ClientTrackerInternal.this.trackerManager.createObjectTracker(targetCollection, ClientTrackerInternal.this, null);
        }
      }
    });
  }

  @Override
  protected void destroyTracker() {
    // Each resource is checked separately because loading may have failed or not yet finished,
    // leaving some of them null.
    if (null != targetCollection) {
      trackerManager.destroyTargetCollectionResource(targetCollection);
    }

    if (null != imageTracker) {
      trackerManager.destroyImageTracker(imageTracker);
    }

    if (null != objectTracker) {
      trackerManager.destroyObjectTracker(objectTracker);
    }
  }

  /**
   * Shared by collection loading failures and both trackers' target loading failures; only the
   * message reaches listeners, and the numeric code is dropped.
   */
  protected void errorLoading(String reason) {
    for (int i = 0; i < mListeners.size(); i++) {
      mListeners.get(i).onErrorLoading(this, reason);
    }
  }

  @Override
  public void onErrorLoadingTargets(ImageTracker tracker, int responseCode, String responseMessage) {
    errorLoading(responseMessage);
  }

  @Override
  public void onErrorLoadingTargets(ObjectTracker tracker, int responseCode, String responseMessage) {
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

  /**
   * Builds a fresh RecognizedTarget for each tracked event, copying the three matrices, the
   * distance and the camera-frame position.
   */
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
  public void onObjectLost(ObjectTracker tracker, ObjectTarget target) {
    targetLost(target.getName());
  }

  @Override
  public void onObjectRecognized(ObjectTracker tracker, ObjectTarget target) {
    targetRecognized(target.getName());
  }

  /**
   * Object targets get a distance fixed at 0 and no camera-frame position, unlike image targets.
   */
  @Override
  public void onObjectTracked(ObjectTracker tracker, ObjectTarget target) {
    RecognizedTarget recognizedTarget = new RecognizedTarget();
    recognizedTarget.setName(target.getName());
    recognizedTarget.setProjectionMatrix(target.getProjectionMatrix());
    recognizedTarget.setViewMatrix(target.getViewMatrix());
    recognizedTarget.setModelViewProjectionMatrix(target.getModelViewProjectionMatrix());
    recognizedTarget.setDistanceToTarget(0);
    tracking(recognizedTarget);
  }

  /**
   * Both overloads report the path given at construction, not anything read from the tracker.
   */
  @Override
  public void onTargetsLoaded(ImageTracker tracker) {
    trackerFinishedLoading(collectionPath);
  }

  @Override
  public void onTargetsLoaded(ObjectTracker tracker) {
    trackerFinishedLoading(collectionPath);
  }

  /**
   * Delegates to the manager rather than to this instance's own tracker.
   */
  @Override
  public void stopExtendedTracking() {
    trackerManager.stopExtendedTracking();
  }

  protected void trackerFinishedLoading(String collectionPath) {
    for (int i = 0; i < mListeners.size(); i++) {
      mListeners.get(i).onTrackerFinishedLoading(this, collectionPath);
    }
  }
}

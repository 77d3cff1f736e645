/*
 * Shows a camera screen that recognizes images and opens the matching POI page. initContentViews,
 * run from onCreateView, takes an optional license key from the view controller arguments, asks
 * for camera permission, starts the Evvivo SDK with the back camera, and loads a tracker.wtc
 * target collection whose path comes from the session asset manager. Once the collection has
 * loaded, an image tracker is created with this fragment as its listener. The SDK's
 * onRenderExtensionCreated callback builds the renderer, surface view and driver, which onResume
 * and onPause then resume, pause, start and stop. onImageRecognized turns the target name into a
 * POI index and replaces the screen with that POI's view controller.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvivo.NativeStartupConfiguration;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.ImageTarget;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;
import com.evvivo.tracker.TargetCollectionResourceLoadingCallback;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.evvivo.CustomSurfaceView;
import fr.solrivo.smartguide.utils.evvivo.Driver;
import fr.solrivo.smartguide.utils.evvivo.GLRenderer;

import java.util.Objects;

import org.slf4j.LoggerFactory;

/**
 * Hosts the Evvivo SDK with external rendering. The SDK calls onRenderExtensionCreated, which
 * builds the GL surface view and the driver that the lifecycle methods below rely on.
 */
public class EvvivoFragment extends BaseFragment implements ImageTrackerListener, ExternalRendering {

	/**
	 * Because this field is static, a key taken from one fragment's view controller stays in place
	 * for every later instance in the same process, until another non-empty key replaces it.
	 */
	private static String MY_SDK_LICENSE_KEY = "YOUR_EVVIVO_LICENSE_KEY";
	private static String TAG = "EvvivoFragment";

	private EvvivoSDK mEvvivoSDK;
	private GLRenderer mGLRenderer;
	/**
	 * These are set in onRenderExtensionCreated, not in initContentViews, and onResume and onPause
	 * call mView and mDriver, so those calls depend on that callback having run first.
	 */
	private CustomSurfaceView mView;
	private Driver mDriver;

	/**
	 * Kept in a field so the onFinish callback can pass the loaded collection to
	 * createImageTracker; onDestroy clears it.
	 */
	private TargetCollectionResource mTargetCollectionResource;

	protected View view;
	protected ViewControllerDescription viewController;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate( R.layout.fragment_evvivo, container, false );
        // view must be assigned before this runs, because onRenderExtensionCreated looks up
        // ar_layout inside it.
        initContentViews();
		initDesign(getClass().getSimpleName());
        return view;
    }

    @Override
	protected void initDesign(String viewName) {

	}

	@Override
	protected void initContentViews() {
		Bundle args = getArguments();
		// Without arguments nothing is set up: no SDK, tracker or render view is created.
		if (args != null){
			viewController = (ViewControllerDescription) args.getSerializable("extra_view_controller");
			// The key is replaced only when the view controller holds a non-null, non-empty value
			// under the name given by the evvivo_license_key string resource; otherwise the
			// current static value is used.
			if (viewController.getDescription(resourceString(R.string.evvivo_license_key)) != null && !"".equals(viewController.getDescription(resourceString(R.string.evvivo_license_key)))){
				MY_SDK_LICENSE_KEY = (String) viewController.getDescription(resourceString(R.string.evvivo_license_key));
			}

			//Step 1) check CAMERA permission
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
				// The permission request is asynchronous and uses request code 0, so SDK setup
				// below goes on without waiting for the user's answer.
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);
			}

			//Step 2) create EvvivoSDK instance with 'new EvvivoSDK(this)'
			mEvvivoSDK = new EvvivoSDK(this);

			//Step 3) use NativeStartupConfiguration class for configuring the SDK and call EvvivoSDK.onCreate method
			NativeStartupConfiguration startupConfiguration = new NativeStartupConfiguration();
			startupConfiguration.setLicenseKey(MY_SDK_LICENSE_KEY);

			// Explicitly specify to use the back-facing camera for capturing images.
			startupConfiguration.setCameraPosition(CameraSettings.CameraPosition.BACK);

			// Let the SDK choose the camera resolution.
			startupConfiguration.setCameraResolution(CameraSettings.CameraResolution.AUTO);

			mEvvivoSDK.onCreate(getActivity().getApplicationContext(), this.getActivity(), startupConfiguration);
			String evvivo_tracker_file = "";
			// Picks the storage root prefix from the asset manager's default storage type: 1 gives
			// assets, 2 external public, 3 external private and 4 OBB, and any other value falls
			// back to the assets suffix.
			switch (assetManager.getDefaultStorageType()) {
				case 1 :
					evvivo_tracker_file += assetManager.getAssetsSuffix();
					break;
				case 2 :
					evvivo_tracker_file += assetManager.getExternalPublicStorageSuffix();
					break;
				case 3 :
					evvivo_tracker_file += assetManager.getExternalPrivateStorageSuffix();
					break;
				case 4 :
					evvivo_tracker_file += assetManager.getObbSuffix();
					break;
				default:
					evvivo_tracker_file += assetManager.getAssetsSuffix();
					break;
			}
			// The final path is the root suffix, then the extension directory, then tracker.wtc;
			// for example, type 1 gives getAssetsSuffix() + getExtensionDirectory() +
			// "tracker.wtc".
			evvivo_tracker_file += assetManager.getExtensionDirectory();

			Log.d(TAG,"url loaded WTC : " + evvivo_tracker_file + "tracker.wtc");
			LoggerFactory.getLogger(EvvivoFragment.class).debug("url loaded WTC : " + evvivo_tracker_file + "tracker.wtc");

			mTargetCollectionResource = mEvvivoSDK.getTrackerManager().createTargetCollectionResource(evvivo_tracker_file + "tracker.wtc", new TargetCollectionResourceLoadingCallback() {
				@Override
				public void onError(final int errorCode, final String errorMessage) {
					// On failure no image tracker is created, so no recognition callbacks arrive;
					// the error is only logged.
					Log.e(TAG,"Failed to load target collection resource. Reason: " + errorMessage);
					LoggerFactory.getLogger(EvvivoFragment.class).error("Failed to load target collection resource. Reason: " + errorMessage);
				}

				@Override
				public void onFinish() {
					Log.d(TAG,"Success loading collections");
					LoggerFactory.getLogger(EvvivoFragment.class).debug("Success loading collections");
					// The tracker is created only after the collection has finished loading; this
					// fragment receives its onTargetsLoaded, onImageRecognized and related
					// callbacks.
					mEvvivoSDK.getTrackerManager().createImageTracker(mTargetCollectionResource,EvvivoFragment.this,null);
				}
			});
		}
	}

	//Step 4) call EvvivoSDK lifecycle methods
	@Override
	public void onResume() {
		super.onResume();
		// The SDK, the surface view and the driver are resumed together here, and onPause pauses
		// them in the same order.
		mEvvivoSDK.onResume();
		mView.onResume();
		mDriver.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		mEvvivoSDK.onPause();
		mView.onPause();
		mDriver.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The cache is cleared before the SDK shuts down; the fields are then nulled so the
		// fragment drops its references to the SDK, the GL objects and the layout.
		mEvvivoSDK.clearCache();
		mEvvivoSDK.onDestroy();
		mEvvivoSDK = null;
		mDriver = null;
		view = null;
		mGLRenderer = null;
		mView = null;
		mTargetCollectionResource = null;
	}

	@Override
	public void onRenderExtensionCreated(final RenderExtension renderExtension) {
		Log.d(TAG,"GLView added");
		LoggerFactory.getLogger(EvvivoFragment.class).debug("GLView added");

		// create the renderer for our external rendering
		mGLRenderer = new GLRenderer(renderExtension);

		// create our custom SurfaceView and pass the renderer to it
		mView = new CustomSurfaceView(getActivity().getApplicationContext(), mGLRenderer);
		// The driver wraps mView and is started and stopped from onResume and onPause.
		mDriver = new Driver( mView, 12 );

		// add the view to the AR container
		((LinearLayout) view.findViewById(R.id.ar_layout)).addView(mView);
	}

	@Override
	public void onTargetsLoaded(final ImageTracker imageTracker) {
		Log.d(TAG,"Image tracker loaded");
		LoggerFactory.getLogger(EvvivoFragment.class).debug("Image tracker loaded");
	}

	@Override
	public void onErrorLoadingTargets(final ImageTracker imageTracker, final int errorCode, final String errorMessage) {
		Log.d(TAG,"Unable to load image tracker. Reason: " + errorMessage);
		LoggerFactory.getLogger(EvvivoFragment.class).debug("Unable to load image tracker. Reason: " + errorMessage);
	}

	@Override
	public void onImageRecognized(final ImageTracker imageTracker, final ImageTarget imageTarget) {
		Log.d(TAG,"Image recognized : " + imageTarget.getName());
		LoggerFactory.getLogger(EvvivoFragment.class).debug("Image recognized : " + imageTarget.getName());
		// target names carry the POI index after the first '_'
		if (imageTarget.getName() != null && imageTarget.getName().split("_").length >= 2){
			Log.d(TAG,"poi : " + imageTarget.getName().split("_")[1]);
			LoggerFactory.getLogger(EvvivoFragment.class).debug("poi : " + imageTarget.getName().split("_")[1]);
			try {
				// For a target named "poi_12" the split gives ["poi", "12"], so POI 12 opens;
				// "poi_12_a" also opens 12, "poi" alone fails the length check, and "poi_x" throws
				// NumberFormatException, which is caught and printed.
				int POI_IDX = Integer.parseInt(imageTarget.getName().split("_")[1]);
				// The POI comes from appContent, and its title, player_type, tour_idx and idx then
				// feed StructureManager.getPOIViewController.
				RestrictedTourPOI poi = new RestrictedTourPOI(appContent.getPOI(POI_IDX),0);
				// The fragment swap is posted to the UI thread instead of being done inside the
				// tracker callback.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((MainActivity)Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity(),poi.title, poi.player_type,poi.tour_idx,poi.idx));
					}
				});
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tracking, loss and quality changes are ignored; only recognition leads to navigation.
	 */
	@Override
	public void onImageTracked(final ImageTracker imageTracker, final ImageTarget imageTarget) {

	}

	@Override
	public void onImageLost(final ImageTracker imageTracker, final ImageTarget imageTarget) {
	}

	@Override
	public void onExtendedTrackingQualityChanged(final ImageTracker imageTracker, final ImageTarget imageTarget, final int oldTrackingQuality, final int newTrackingQuality) {

	}

}

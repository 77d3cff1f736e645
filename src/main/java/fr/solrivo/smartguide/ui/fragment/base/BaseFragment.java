/*
 * Base for the app's fragments: it binds each one to an application session and offers helpers for
 * launching activities. onCreate calls initSession, which takes the session index from the
 * arguments or from the hosting MainActivity and copies that session's structure, content and
 * asset manager into fields for subclasses. It then adds a favorites tour built from the stored
 * favorites. Subclasses supply initDesign and initContentViews. The launch helpers pass the
 * session index along in the intent extras, and the newActivityLaunched flag, cleared in onResume,
 * blocks repeated launches until the fragment resumes again.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.Favorites;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.ArrayList;

import org.slf4j.LoggerFactory;

public abstract class BaseFragment extends Fragment {

	private final String TAG = "BaseFragment";
	public SMAAssetManager assetManager;
	/**
	 * Stays 0 when neither the arguments nor a MainActivity host supply an index.
	 */
	protected int appSessionIdx = 0;
	protected AppSession appSession;
	protected AppStructure appStructure;
	protected AppContent appContent;
	protected boolean newActivityLaunched = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initSession();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag here lets startActivitySmartGuide launch again; while it is true,
		// further calls are ignored, so a double tap opens only one activity.
		if (newActivityLaunched){
			newActivityLaunched = false;
		}
	}

	protected abstract void initDesign(String viewName);

	protected abstract void initContentViews();

	/**
	 * Returns null instead of a string when the id names a resource of another type, such as a
	 * layout.
	 */
	protected String resourceString(int id) {
		if (getResources().getResourceTypeName(id).equals("string"))
			return getResources().getString(id);

		return null;

	}

    public void initSession() {
        Bundle arguments = getArguments();
        // extra_app_session_idx is the same key the launch helpers below write into the intent
        // extras.
        if (arguments != null && arguments.getSerializable("extra_app_session_idx") != null){
			appSessionIdx = (Integer) arguments.getSerializable("extra_app_session_idx");
        }else if (getActivity() instanceof MainActivity) {
			appSessionIdx = ((MainActivity) getActivity()).getSessionIdx();
		}
		Log.d(TAG,"appSessionIdx : " + appSessionIdx);
		LoggerFactory.getLogger(BaseFragment.class).debug("appSessionIdx : " + appSessionIdx);
		appSession = MainApp.getSession(appSessionIdx);
		appStructure = appSession.appStructure;
		appContent = appSession.appContent;
		assetManager = appSession.assetManager;

		// Runs last because initFavorites needs appContent to be set.
		initFavorites();
	}

    public void startActivitySmartGuide(Class className, Bundle extras) {
		startActivitySmartGuide(className, extras, appSessionIdx);
	}

    protected void startActivitySmartGuide(Class className, Bundle extras, int session_idx) {
		if (!newActivityLaunched){

			newActivityLaunched = true;

			Intent intent = new Intent(getActivity(), className);
			// This writes into the caller's Bundle, so the extras object that was passed in also
			// gains the session index.
			extras.putInt("extra_app_session_idx", session_idx);
			intent.putExtras(extras);
			startActivity(intent);
		}
	}
    /**
     * Skips the newActivityLaunched guard and sets FLAG_ACTIVITY_NO_HISTORY, so the started
     * activity is not kept in the back stack once the user leaves it.
     */
    public void startActivitySmartGuideNoHistory(Class className, Bundle extras) {

        Intent intent = new Intent(getActivity(), className);
        extras.putInt("extra_app_session_idx", appSessionIdx);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

	protected void startActivitySmartGuide(String className, Bundle extras, int session_idx) {
		try {
			// If the name does not resolve to a class, the stack trace is printed and no activity
			// starts.
			startActivitySmartGuide(Class.forName(className), extras, session_idx);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void initFavorites(){
		String favorites = Favorites.getFavorites(getActivity().getApplicationContext());
		if (favorites.isEmpty()){
			Log.e("Favorites","No content found");
		}else{
			String[] favorites_content = favorites.split("/");
			Tour favorite_tour = null;
			// A tour with idx -1 marks the favorites tour; if one already exists nothing is
			// rebuilt, so repeated calls add at most one such tour.
			for (Tour tour :  appContent.tours){
				if (tour.idx == -1){
					favorite_tour = tour;
					break;
				}
			}
			if (favorite_tour == null) {
				favorite_tour = new Tour();
				favorite_tour.pois_idx = new ArrayList<>();
				favorite_tour.idx = -1;
				favorite_tour.title = "Favorites";
				favorite_tour.summary = "Favorite POIs";
				// each entry is "<prefix>:<poi idx>"
				for (String favorite : favorites_content) {
					if (!favorite.isEmpty()) {
						String[] favorite_element = favorite.split(":");
						// For stored favorites "a:3/b:7" the entries give POI indices 3 and 7; an
						// index for which getPOI returns null is skipped, and the empty entry left
						// by a trailing "/" is ignored.
						POI poi = appContent.getPOI(Integer.parseInt(favorite_element[1]));
						if (poi != null) favorite_tour.pois_idx.add(poi.idx);
					}
				}
				appContent.tours.add(favorite_tour);
			}
		}
	}



}

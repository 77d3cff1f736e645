/*
 * Turns an AppStructure into ordered view controller descriptions, fragments, menu rows and
 * titles, and builds ViewControllerDescription objects for single screens. Ordering comes from
 * getOrderedViewControllers, which several list builders call first, so their output follows
 * structure.viewControllers. Fragments are created by reflection from the class name ActionFinder
 * returns for a description's action. The description and session index go into the argument
 * Bundle under extra_view_controller and extra_app_session_idx. The screen builders fill a fresh
 * descriptions map whose keys are mostly string resources, so code reading those descriptions must
 * look them up with the same resources.
 */
package fr.solrivo.smartguide.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.Constants;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.widgetcontroller.text.dataview.DataTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StructureManager {

    private static String TAG = "StructureManager";

	/**
	 * This method contains the business rule that allow to order the view controller descriptions
	 * according to their declaration order in the application structure.
	 * 
	 * @return The ordered list of view controller descriptions
	 */
	public static List<ViewControllerDescription> getOrderedViewControllers(
			AppStructure structure) {
		List<ViewControllerDescription> viewControllerDescriptions = new ArrayList<>();
		
		// For each index in structure.viewControllers, in order, appends every description whose
		// idx matches. An index with no description adds nothing, and descriptions sharing an idx
		// are all added. The cost is indices times descriptions.
		for (int viewControllerIndex : structure.viewControllers) {
			for (ViewControllerDescription description : structure.viewControllerDescriptions) {
				if (description.getIdx() == viewControllerIndex) {
					viewControllerDescriptions.add(description);
				}
			}
		}
		
		return viewControllerDescriptions;
	}

	public static ViewControllerDescription
			getViewControllerByPosition(AppStructure structure, int sessionIdx, int position) {
		// Rebuilds the ordered list on every call; position must be in 0..size-1, or get throws
		// IndexOutOfBoundsException.
		List<ViewControllerDescription> descriptions = getOrderedViewControllers(structure);
		return descriptions.get(position);
	}

	/**
	 * Creates a list of fragments that represent the current application screens, that is to say
	 * the navigation menu and the default main view controller for example
	 * 
	 * @return The list of fragments
	 */
	public static List<Fragment> getFragmentList(AppStructure structure, int appSessionIdx) {
		List<Fragment> fragments = new ArrayList<>();
        List<ViewControllerDescription> viewControllers = getOrderedViewControllers(structure);

            for (ViewControllerDescription description : viewControllers) {
                // The action's class must have an accessible no-argument constructor for
                // newInstance. A class that cannot be found or instantiated is logged and skipped,
                // so the result can be shorter than the ordered list and later positions shift
                // down.
                try {
                    Fragment fragment = (Fragment) Class.forName(ActionFinder.getInstance()
                            .getAction(description.getAction())).newInstance();

                    // The session index and the description travel in the fragment arguments under
                    // the two extra_ keys.
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_app_session_idx", appSessionIdx);
                    bundle.putSerializable("extra_view_controller", description);
                    fragment.setArguments(bundle);

                    fragments.add(fragment);
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
		return fragments;
	}

	public static List<Fragment> getOrderedFragmentChildren(
			ViewControllerDescription parent, Activity activity, int appSessionIdx, AppStructure structure) {
		List<Fragment> fragments = new ArrayList<>();
		// Children come from the parent's own ordering, which needs the activity and structure.
		// Creation and skipping of failed classes work as in getFragmentList.
		List<ViewControllerDescription> viewControllers = parent
				.getOrderedViewControllerChildren(activity, structure);
		
		for (ViewControllerDescription description : viewControllers) {
			try {
				Fragment fragment = (Fragment) Class.forName(ActionFinder.getInstance()
						.getAction(description.getAction())).newInstance();
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("extra_view_controller", description);
				bundle.putInt("extra_app_session_idx", appSessionIdx);
				fragment.setArguments(bundle);
				
				fragments.add(fragment);
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				e.printStackTrace();
			} 
		}
		
		return fragments;
	}
	
	/**
	 * Builds one DataTitle per ordered top-level description, and each gets its description idx
	 * and 0. How the title is chosen depends on the action's class name.
	 */
	public static List<DataTitle> getDataTitleList(Context context, AppStructure structure){
		List<DataTitle> dataTitles = new ArrayList<DataTitle>();
		List<ViewControllerDescription> viewControllers = getOrderedViewControllers(structure);
		
		for (ViewControllerDescription description : viewControllers){
			List<String> dataList = new ArrayList<String>();
			// Containers without children list fall back to their own title
			if(description.getAction().equals("fr.solrivo.smartguide.ui.fragment.ToggleFragment")
					&& description.getDescription(context.getResources().getString(R.string.default_view_controllers))!= null){
					// The entry is cast unchecked to a list of child indices. Each child must
					// exist in the structure, because the looked-up description is dereferenced
					// directly.
					List<Integer> viewControllerIdxChilds = (List<Integer>) description.getDescription(context.getResources().getString(R.string.default_view_controllers));
					for (Integer idx : viewControllerIdxChilds){
						dataList.add((String) structure
								.getViewControllerDescription(idx).getDescription(context.getResources().getString(R.string.default_title)));
					}
					// No children gives no entry; several give a DataTitle holding the whole list;
					// one gives a DataTitle with that single string. For example, children [4, 7]
					// give both titles, while [4] gives just the title of 4.
					if(dataList.size()==0){
						continue;
					}
					else if(dataList.size()>1){
						dataTitles.add(new DataTitle(dataList, description.getIdx(), 0));
					}else{
						String title = "";
						if(dataList.size()==1){title = dataList.get(0);}
						dataTitles.add(new DataTitle(title, description.getIdx(), 0));
					}
				
			}else if(description.getAction().equals("fr.solrivo.smartguide.ui.fragment.container.FlipFragment")
					&& description.getDescription(context.getResources().getString(R.string.default_view_controllers))!= null){
					List<Integer> viewControllerIdxChilds = (List<Integer>) description.getDescription(context.getResources().getString(R.string.default_view_controllers));
					// Every child is still looked up even though only the first title is kept, so
					// every index must exist.
					for (Integer idx : viewControllerIdxChilds){
						dataList.add((String) structure
						.getViewControllerDescription(idx).getDescription(context.getResources().getString(R.string.default_title)));
					}
					// Only the first child's title is used. An empty child list leaves the entry
					// out, as for a toggle switcher.
					if (!dataList.isEmpty()) {
						dataTitles.add(new DataTitle(dataList.get(0), description.getIdx(), 0));
					}
			}else if(description.getAction().equals("fr.solrivo.smartguide.ui.fragment.SwitcherFragment")
					&& description.getDescription(context.getResources().getString(R.string.default_view_controllers))!= null){
					List<Integer> viewControllerIdxChilds = (List<Integer>) description.getDescription(context.getResources().getString(R.string.default_view_controllers));
					// Same lookup as the flip case; every child index must exist.
					for (Integer idx : viewControllerIdxChilds){
						dataList.add((String) structure
						.getViewControllerDescription(idx).getDescription(context.getResources().getString(R.string.default_title)));
					}
					// Only the first child's title is used. An empty child list leaves the entry
					// out, as for a toggle switcher.
					if (!dataList.isEmpty()) {
						dataTitles.add(new DataTitle(dataList.get(0), description.getIdx(), 0));
					}
			}else if(description.getAction().equals("fr.solrivo.smartguide.ui.fragment.ToggleSwitcherFragment")
					&& description.getDescription(context.getResources().getString(R.string.default_view_controllers))!= null){
					// For this action the entry is a list of groups of indices rather than a flat
					// list.
					List<List<Integer>> matrixViewControllers = (List<List<Integer>>) description.getDescription(context.getResources().getString(R.string.default_view_controllers));
					int size = matrixViewControllers.size();
					int i =0;
					// Use the titles of the first non-empty group
					while (dataList.size()==0 && i < size){
						if(matrixViewControllers.get(i).size()>0){
							for (Integer idx : matrixViewControllers.get(i)){
								dataList.add((String) structure
								.getViewControllerDescription(idx).getDescription(context.getResources().getString(R.string.default_title)));
							}
						}
						i++;
					}
					// The outcomes match the toggle case: nothing, a DataTitle with a list, or one
					// with a single string.
					if(dataList.size()==0){
						continue;
					}
					else if(dataList.size()>1){
						dataTitles.add(new DataTitle(dataList, description.getIdx(), 0));
					}else if (dataList.size()==1){
						dataTitles.add(new DataTitle(dataList.get(0), description.getIdx(), 0));
					}
			}else{
				// Any other action, including the containers above when their children entry is
				// missing, uses the description's own default_title.
				dataTitles.add(new DataTitle(description.getDescription(context.getResources()
						.getString(R.string.default_title)), description.getIdx(), 0));
			}
		}
		
		return dataTitles;
	}

	public static List<SMADataView> getMenuDataList(Context context, AppStructure structure) {
		List<SMADataView> menuDataViews = new ArrayList<SMADataView>();
		List<ViewControllerDescription> viewControllers = getOrderedViewControllers(structure);

		int index = 0;
		// Builds one list_row_menu row per ordered description, with its icon, title and idx as
		// id. "index" holds the 0-based position in the ordered list; for example, the third row
		// gets 2.
		for (ViewControllerDescription description : viewControllers) {

			SMADataView dataView = new SMADataView(R.layout.list_row_menu);

			dataView.setImage(description.getIconFile(context));

			dataView.setTitle(description.getTitle(context));
			dataView.setId(description.getIdx());
			dataView.setInt("index", index);
			menuDataViews.add(dataView);
			index ++;
		}
		return menuDataViews;
	}
	
	public static List<ViewControllerDescription> getRightActionViewControllers(Context ctx, AppStructure structure){
		List<ViewControllerDescription> viewControllers = new ArrayList<ViewControllerDescription>();
		// Gives one element per structure.viewControllers index, in that order. It holds the
		// description named by that entry's default_right_action_id, or null when there is none,
		// so positions match the top-level order. The id is cast to int, so it must be stored as
		// an Integer, and each top-level index must resolve to a description.
		for (int idx: structure.viewControllers){
			ViewControllerDescription vcDescription = structure.getViewControllerDescription(idx);
			if(vcDescription.getDescription(ctx.getResources()
				.getString(R.string.default_right_action_id)) != null){
				viewControllers.add(structure.getViewControllerDescription((int) vcDescription.getDescription(ctx.getResources()
						.getString(R.string.default_right_action_id))));
			}else{
				viewControllers.add(null);
			}
		}
		
		return viewControllers;
	}
	
	public static List<ViewControllerDescription> getLeftActionViewControllers(Context ctx, AppStructure structure){
		List<ViewControllerDescription> viewControllers = new ArrayList<ViewControllerDescription>();
		// Unlike the right-hand version, this walks all viewControllerDescriptions in stored
		// order, not the top-level index list, so positions follow that list. Null marks a
		// description without a left action.
		for (ViewControllerDescription vcDescription: structure.viewControllerDescriptions){
			if(vcDescription.getDescription(ctx.getResources()
					.getString(R.string.default_left_action_id)) != null){
				viewControllers.add(structure.getViewControllerDescription((int) vcDescription.getDescription(ctx.getResources()
						.getString(R.string.default_left_action_id))));
			}else{
				viewControllers.add(null);
			}
		}
		return viewControllers;
	}

    /**
     * Builds a WebViewFragment description holding url, title and isLandscapeMode under
     * resource-named keys. The boolean goes under the webiew_load_in_fragment key.
     */
    public static ViewControllerDescription getWebViewController(Context context, String url, String title, boolean isLandscapeMode){

        ViewControllerDescription viewController = new ViewControllerDescription();
        viewController.action = "fr.solrivo.smartguide.ui.fragment.WebViewFragment";
        viewController.descriptions = new HashMap();
        viewController.descriptions.put(context.getResources()
                .getString(R.string.webview_url), url);
        viewController.descriptions.put(context.getResources()
                .getString(R.string.default_title), title);
        viewController.descriptions.put(context.getResources()
              .getString(R.string.webiew_load_in_fragment),isLandscapeMode);

        return viewController;
    }

	/**
	 * Holds the same three entries as getWebViewController but targets GameWebViewFragment.
	 */
	public static ViewControllerDescription getGameWebViewController(Context context, String url, String title, boolean isLandscapeMode){

		ViewControllerDescription viewController = new ViewControllerDescription();
		viewController.action = "fr.solrivo.smartguide.ui.fragment.GameWebViewFragment";
		viewController.descriptions = new HashMap();
		viewController.descriptions.put(context.getResources()
				.getString(R.string.webview_url), url);
		viewController.descriptions.put(context.getResources()
				.getString(R.string.default_title), title);
		viewController.descriptions.put(context.getResources()
				.getString(R.string.webiew_load_in_fragment),isLandscapeMode);

		return viewController;
	}

    public static ViewControllerDescription getMapViewController(Context context, String mapType, String title, int tourIdx, int poiIdx){
        ViewControllerDescription viewController = new ViewControllerDescription();
        viewController.descriptions = new HashMap<>();

        // A null mapType selects MapFragment, and "mapbox" compared ignoring case selects
        // MapboxFragment.
        if (mapType != null) {
			if (mapType.equalsIgnoreCase("mapbox")) {
				viewController.action = "fr.solrivo.smartguide.ui.fragment.MapboxFragment";
			}
		} else {
			viewController.action = "fr.solrivo.smartguide.ui.fragment.MapFragment";
		}

		viewController.descriptions.put(context.getString(R.string.default_title), title);
        // The tour index goes under global_tour here, whereas getPOIViewController uses
        // global_tour_idx.
        viewController.descriptions.put(context.getString(R.string.global_tour), tourIdx);
        viewController.descriptions.put(context.getString(R.string.poi_poi_idx), poiIdx); 
        return viewController;
    }
    
    /**
     * Media image screen with a title and a media index.
     */
    public static ViewControllerDescription getMediaImageViewController(Context context, String title, int mediaIdx){
        ViewControllerDescription viewController = new ViewControllerDescription();
        viewController.descriptions = new HashMap<>();
        viewController.action = "fr.solrivo.smartguide.ui.fragment.MediaImageFragment";
        viewController.descriptions.put(context.getString(R.string.default_title), title);
        viewController.descriptions.put(context.getString(R.string.media_media_idx), mediaIdx); 
        return viewController;
    }

	/**
	 * The same MediaImageFragment, with a display type and no title.
	 */
	public static ViewControllerDescription getImageViewController(Context context, int mediaIdx, int displayType) {
		ViewControllerDescription viewController = new ViewControllerDescription();
		viewController.descriptions = new HashMap<>();
		viewController.action = "fr.solrivo.smartguide.ui.fragment.MediaImageFragment";
		viewController.descriptions.put(context.getString(R.string.media_media_idx), mediaIdx);
		viewController.descriptions.put(context.getString(R.string.media_int_display_type), displayType);
		return viewController;
	}


	/**
	 * Return the view controller description for POI, according to the POI player type
	 * @param context app activity context
	 * @param title screen title
	 * @param playerType POI player type (short text, fullscreen, long text, web, father/sons, carousel, video)
	 * @param tourIdx parent tour identifier
	 * @param poiIdx POI identifier
	 * @return View Controller description for POI
	 */
	public static ViewControllerDescription getPOIViewController(
			Context context,
			String title,
			int playerType,
			int tourIdx,
			int poiIdx,
			List<Integer> nextPrevious) {
        // Delegates with initFromMap false.
        return getPOIViewController(context, title, playerType, tourIdx, poiIdx, false, nextPrevious);
	}

	public static ViewControllerDescription getPOIViewController(
			Context context,
			String title,
			int playerType,
			int tourIdx,
			int poiIdx) {
        // Delegates with initFromMap false and no next/previous list; navigatePushPlayer in the
        // JavaScript bridge takes this path.
        return getPOIViewController(context, title, playerType, tourIdx, poiIdx, false, null);
	}

	public static ViewControllerDescription getPOIViewController(
			Context context,
			String title,
			int playerType,
			int tourIdx,
			int poiIdx,
			boolean initFromMap,
			List<Integer> nextPrevious){
	    ViewControllerDescription viewController = new ViewControllerDescription();
	    viewController.descriptions = new HashMap<>();
	    // Maps the Constants.PoiType value to a fragment class name; a type matching no case
	    // leaves action as the constructor left it.
	    switch(playerType){
	        case Constants.PoiType.POI_SHORT_TEXT:
	            viewController.action = "fr.solrivo.smartguide.ui.fragment.POIShortTextFragment";
	            break;
	        case Constants.PoiType.POI_FULL_SCREEN:
	            viewController.action = "fr.solrivo.smartguide.ui.fragment.POIFullScreenFragment";
	            break;
	        case Constants.PoiType.POI_LONG_TEXT:
	            viewController.action = "fr.solrivo.smartguide.ui.fragment.POILongTextFragment";
	            break;
	        case Constants.PoiType.POI_WEBVIEW:
	            viewController.action = "fr.solrivo.smartguide.ui.fragment.POIWebViewFragment";
	            break;
	        case Constants.PoiType.POI_FATHER_SONS:
	            viewController.action = "fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment";
	            break;
	        case Constants.PoiType.POI_CAROUSEL:
	            viewController.action = "fr.solrivo.smartguide.ui.fragment.POICarouselFragment";
	            break;
	        case Constants.PoiType.POI_VIDEO:
	            viewController.action = "fr.solrivo.smartguide.ui.fragment.POIVideoFragment";
	            break;
	    }
	    
	    viewController.descriptions.put(context.getResources()
				.getString(R.string.default_title), title);
	    viewController.descriptions.put(context.getString(R.string.global_tour_idx), tourIdx);
	    viewController.descriptions.put(context.getString(R.string.poi_poi_idx), poiIdx);
		// initFromMap is stored under a literal key rather than a resource string.
		viewController.descriptions.put("initFromMap", initFromMap);

	    // The next/previous list is stored only when non-empty, so readers see no entry for both
	    // null and an empty list.
	    if(nextPrevious!=null && nextPrevious.size()>0){
	    	viewController.descriptions.put(context.getResources()
					.getString(R.string.poi_next_previous_list), nextPrevious);
	    }
	    return viewController;
	}
	
	public static ViewControllerDescription getVideoViewController(Context context, String title, String url){
	    ViewControllerDescription viewController = new ViewControllerDescription();
	    viewController.descriptions = new HashMap<>();
	    // The video URL goes under the same webview_url key the web view builders use.
	    viewController.action = "fr.solrivo.smartguide.ui.fragment.VideoFragment";
	    viewController.descriptions.put(context.getString(R.string.default_title), title);
	    viewController.descriptions.put(context.getString(R.string.webview_url), url); 
	    return viewController;
	}
	
	public static ViewControllerDescription getSelfieViewController(Context context, String title){
        ViewControllerDescription viewController = new ViewControllerDescription();
        viewController.descriptions = new HashMap<>();
        viewController.action = "SelfieFragment";
        viewController.descriptions.put(context.getString(R.string.default_title), title);
		return viewController;
	}
	
	public static ViewControllerDescription getListRelatedPOIViewController(Context context,int tourIdx, String title, List<Integer> idxStops, int cellType){
	    ViewControllerDescription viewController = new ViewControllerDescription();
	    viewController.descriptions = new HashMap<>();
	    viewController.action = "fr.solrivo.smartguide.ui.fragment.ListRelatedPOIFragment";
	    viewController.descriptions.put(context.getString(R.string.default_title), title);
	    viewController.descriptions.put(context.getString(R.string.global_tour_idx), tourIdx); 
	    // The related stop indices go under list_pois and cellType under list_cell_type, alongside
	    // the title and tour.
	    viewController.descriptions.put(context.getString(R.string.list_pois), idxStops);
	    viewController.descriptions.put(context.getString(R.string.list_cell_type), cellType);
	    return viewController;
	}

	public static ViewControllerDescription getMediaPagerViewController(Context context){
		ViewControllerDescription viewController = new ViewControllerDescription();
		viewController.descriptions = new HashMap<>();
		// Sets only the action and an empty descriptions map, so readers get no title or indices
		// from it.
		viewController.action = "fr.solrivo.smartguide.ui.fragment.MediaPagerFragment";
		return viewController;
	}
}

package fr.solrivo.smartguide.data.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * app_structure.json: the screens of the app (view controllers) and the style of each class.
 */
public class AppStructure
{
	/**
	 * ListActivity, PagerTabActivity, BurgerActivity or TwoStepsPackageActivity.
	 */
	public String action;
	public String title;
	public String backgroundSplash;
	public boolean introductionActivity;
	public boolean hideSkipButton;
	public boolean favoritesEnabled;
	public boolean loadInApp;
	/**
	 * 1-based position of the in-app packages in the main list.
	 */
	public Integer insertedInAppPosition;
	public int orientation;
	public int beaconSdk;
	public boolean isHidePoiNotDetected;
	public double globalTitleFontSizeCorrector;

	public List<Integer> viewControllers = new ArrayList<Integer>();
	public List<ViewControllerDescription> viewControllerDescriptions = new ArrayList<ViewControllerDescription>();
	public List<ClassStyleDescription> classStyleDescriptions = new ArrayList<ClassStyleDescription>();

	/**
	 * The style whose action is this class name (simple or fully qualified); null when none.
	 */
	public ClassStyleDescription getClassStyleDescription(String className)
	{
		for (ClassStyleDescription classStyleDescription : classStyleDescriptions)
		{
			if (classStyleDescription.action != null && classStyleDescription.action.equals(className))
				return classStyleDescription;
		}
		return null;
	}

	public ViewControllerDescription getViewControllerDescription(int idx)
	{
		for (ViewControllerDescription description : viewControllerDescriptions)
		{
			if (description.idx == idx)
				return description;
		}
		return null;
	}

	/**
	 * The view controllers whose action is this name, simple or fully qualified.
	 */
	public List<ViewControllerDescription> searchForViewControllerList(String action)
	{
		List<ViewControllerDescription> result = new ArrayList<ViewControllerDescription>();
		for (ViewControllerDescription description : viewControllerDescriptions)
		{
			if (description.action != null && (description.action.equals(action) || description.action.endsWith("." + action)))
				result.add(description);
		}
		return result;
	}
}

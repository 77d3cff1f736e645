/*
 * Turns a short screen class name into a fully qualified class name under the app's own packages.
 * A single lazily created instance builds, once, a list of the simple names of the known fragment
 * and activity classes. getAction returns its input unchanged if it already holds the app package
 * prefix. Otherwise it looks for an exact match in that list and prefixes the match with the
 * subpackage picked from the name's suffix and from a few named cases. Names not in the list give
 * null.
 */
package fr.solrivo.smartguide.utils;

import androidx.annotation.NonNull;

import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.activity.SplashActivity;
import fr.solrivo.smartguide.ui.activity.TwoStepsPackageActivity;
import fr.solrivo.smartguide.ui.activity.base.BaseActivity;
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity;
import fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity;
import fr.solrivo.smartguide.ui.activity.minor.NavbarActivity;
import fr.solrivo.smartguide.ui.fragment.GameWebViewFragment;
import fr.solrivo.smartguide.ui.fragment.KeypadPOIFragment;
import fr.solrivo.smartguide.ui.fragment.ListPOIFragment;
import fr.solrivo.smartguide.ui.fragment.ListPOISearchFragment;
import fr.solrivo.smartguide.ui.fragment.ListRelatedPOIFragment;
import fr.solrivo.smartguide.ui.fragment.MapBeaconFragment;
import fr.solrivo.smartguide.ui.fragment.MapFragment;
import fr.solrivo.smartguide.ui.fragment.MapGPSFragment;
import fr.solrivo.smartguide.ui.fragment.MapboxFragment;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;
import fr.solrivo.smartguide.ui.fragment.POICarouselFragment;
import fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment;
import fr.solrivo.smartguide.ui.fragment.POIFullScreenFragment;
import fr.solrivo.smartguide.ui.fragment.POILongTextFragment;
import fr.solrivo.smartguide.ui.fragment.POIShortTextFragment;
import fr.solrivo.smartguide.ui.fragment.POIVideoFragment;
import fr.solrivo.smartguide.ui.fragment.POIWebViewFragment;
import fr.solrivo.smartguide.ui.fragment.PanoramaFragment;
import fr.solrivo.smartguide.ui.fragment.VideoFragment;
import fr.solrivo.smartguide.ui.fragment.WebViewFragment;
import fr.solrivo.smartguide.ui.fragment.EvvivoFragment;
import fr.solrivo.smartguide.ui.fragment.container.FlipFragment;
import fr.solrivo.smartguide.ui.fragment.container.TabFragment;
import fr.solrivo.smartguide.ui.fragment.selfie.SelfieFragment;

import java.util.ArrayList;
import java.util.List;

public class ActionFinder {


    /**
     * Simple names with no package, filled once by the constructor and never changed after. Lookup
     * stops at the first equal entry, so a repeated entry changes nothing.
     */
    private final List<String> classes;
    private static ActionFinder instance;

    /**
     * Private, so getInstance is the only way to get the list built.
     */
    private ActionFinder() {
        classes = new ArrayList<>();
        classes.add(GameWebViewFragment.class.getSimpleName());
        classes.add(KeypadPOIFragment.class.getSimpleName());
        classes.add(ListPOIFragment.class.getSimpleName());
        classes.add(ListPOISearchFragment.class.getSimpleName());
        classes.add(ListRelatedPOIFragment.class.getSimpleName());
        classes.add(MapBeaconFragment.class.getSimpleName());
        classes.add(MapboxFragment.class.getSimpleName());
        classes.add(MapFragment.class.getSimpleName());
        classes.add(MapGPSFragment.class.getSimpleName());
        classes.add(MediaImageFragment.class.getSimpleName());
        classes.add(POICarouselFragment.class.getSimpleName());
        classes.add(POIFatherSonsFragment.class.getSimpleName());
        classes.add(POIFullScreenFragment.class.getSimpleName());
        classes.add(POILongTextFragment.class.getSimpleName());
        classes.add(POIFullScreenFragment.class.getSimpleName());
        classes.add(POIShortTextFragment.class.getSimpleName());
        classes.add(POIWebViewFragment.class.getSimpleName());
        classes.add(VideoFragment.class.getSimpleName());
        classes.add(WebViewFragment.class.getSimpleName());
        classes.add(EvvivoFragment.class.getSimpleName());
        classes.add(TabFragment.class.getSimpleName());
        classes.add(FlipFragment.class.getSimpleName());
        classes.add(PanoramaFragment.class.getSimpleName());
        classes.add(SelfieFragment.class.getSimpleName());
        classes.add(POIVideoFragment.class.getSimpleName());

        classes.add(SplashActivity.class.getSimpleName());
        classes.add(TwoStepsPackageActivity.class.getSimpleName());
        classes.add(IntroductionActivity.class.getSimpleName());
        classes.add(NavbarActivity.class.getSimpleName());
        classes.add(BaseActivity.class.getSimpleName());
        classes.add(MainActivity.class.getSimpleName());
        classes.add(BatteryActivity.class.getSimpleName());
    }


    /**
     * The first call builds the instance, and later calls return that same object.
     */
    public static ActionFinder getInstance(){
        if(instance == null){
            instance = new ActionFinder();
        }
        return instance;
    }

    /**
     * Returns null for an unknown name and never throws for one. For example, "MapFragment" goes
     * through the Fragment branch and becomes "fr.solrivo.smartguide.ui.fragment.MapFragment".
     */
    public String getAction(@NonNull String classAction){

        // A name that already contains the prefix counts as fully qualified and comes back as is,
        // without being checked against the list. For example,
        // "fr.solrivo.smartguide.ui.activity.MainActivity" is returned unchanged.
        if(classAction.contains("fr.solrivo.smartguide")) return classAction;

        // Matching is exact and case-sensitive on the whole string, so "mapfragment" or a name
        // carrying some other package prefix reaches the final null.
        for(String currentClass : this.classes){
            if(classAction.equals(currentClass)){
                // Each listed name contains exactly one of "Activity" or "Fragment", so this test
                // alone sends a matched name to the right branch.
                if(classAction.contains("Activity")){
                    switch(classAction){
                        // BaseActivity sits in its own base subpackage, so it needs this longer
                        // prefix.
                        case "BaseActivity" :                           return "fr.solrivo.smartguide.ui.activity.base." + currentClass;
                        case "IntroductionActivity" :
                        case "NavbarActivity" :
                        // For example, "BatteryActivity" becomes
                        // "fr.solrivo.smartguide.ui.activity.minor.BatteryActivity".
                        case "BatteryActivity" :                        return "fr.solrivo.smartguide.ui.activity.minor." + currentClass;
                        case "ListActivity" :
                        case "PagerTabActivity" :                       return MainActivity.class.getName();
                        // e.g. "SplashActivity" becomes
                        // "fr.solrivo.smartguide.ui.activity.SplashActivity".
                        default :                                       return "fr.solrivo.smartguide.ui.activity." + currentClass;
                    }
                } else if(classAction.contains("Fragment")){
                    // The two container fragments and the selfie fragment live in their own
                    // subpackages. Every other listed fragment shares the plain fragment package,
                    // so "VideoFragment" becomes
                    // "fr.solrivo.smartguide.ui.fragment.VideoFragment".
                    if(classAction.equals("TabFragment") || classAction.equals("FlipFragment"))  return "fr.solrivo.smartguide.ui.fragment.container." + currentClass;
                    else if(classAction.equals("SelfieFragment")) return "fr.solrivo.smartguide.ui.fragment.selfie." + currentClass;
                    else return "fr.solrivo.smartguide.ui.fragment." + currentClass;
                }
            }
        }

        // Callers must handle null here, which means the name was not recognised.
        return null;
    }

}

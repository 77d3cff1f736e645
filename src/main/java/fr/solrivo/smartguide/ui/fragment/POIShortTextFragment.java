/*
 * Shows a POI in the short-text layout and then decides whether its share button stays visible.
 * The "shareable" flag is taken from the first class style description whose action equals the
 * simple class name, falling back to the view controller's description when none sets it. With a
 * view controller present, the button is hidden unless the flag is true; without one, it is left
 * as initContentViews made it. Rotation to landscape is forced back to portrait, and onDestroyView
 * clears the view reference.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;

public class POIShortTextFragment extends POIBaseFragment {
    private final String CURRENT_TIME = "currentTime", TOTAL_TIME = "totalTime";

    public static POIShortTextFragment newInstance() {
        return new POIShortTextFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Boolean shareable = null;

        view = inflater.inflate(R.layout.fragment_poi_short_text, container, false);
        this.initDesign(getClass().getName());
        this.initContentViews();

        for(ClassStyleDescription c : appStructure.classStyleDescriptions)
            if(c.action.equals(this.getClass().getSimpleName()))
            {
                shareable = (Boolean) c.getDescription("shareable");
                // Stops at the first matching description, even when that match has no "shareable"
                // key and leaves the flag null.
                break;
            }

        if(viewController != null)
        {
            if(shareable == null)
                shareable = (Boolean) viewController.getDescription("shareable");

            if(shareable != null)
            {
                // Only an explicit false or a missing flag hides the button; true keeps it
                // visible.
                if(!shareable) view.findViewById(R.id.poi_button_share).setVisibility(View.GONE);
            }
            else
                view.findViewById(R.id.poi_button_share).setVisibility(View.GONE);

        }

        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field stops the fragment from holding on to the destroyed view tree.
        view = null;
    }
}

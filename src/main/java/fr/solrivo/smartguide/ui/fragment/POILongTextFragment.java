/*
 * Shows a POI in the long-text layout and then decides whether its share button stays visible. A
 * "shareable" flag from the class style description matching the simple class name is preferred,
 * with the last match winning, and the view controller's description is the fallback. When a view
 * controller exists, the button stays only if the flag is true; without a controller it is left
 * untouched. Landscape is forced back to portrait, and the view reference is cleared when the view
 * is destroyed.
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

public class POILongTextFragment extends POIBaseFragment {

    public static POILongTextFragment newInstance() {
        return new POILongTextFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Boolean shareable = null;

        view = inflater.inflate(R.layout.fragment_poi_long_text, container, false);

        this.initDesign(this.getClass().getName());
        this.initContentViews();

        for(ClassStyleDescription c : appStructure.classStyleDescriptions)
            if(c.action.equals(this.getClass().getSimpleName()))
                shareable = (Boolean) c.getDescription("shareable");

        if(viewController != null)
        {
            // A flag found in the class style descriptions takes precedence over the view
            // controller's setting.
            if(shareable == null)
                shareable = (Boolean) viewController.getDescription("shareable");

            if(shareable != null)
            {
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
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the destroyed view hierarchy be garbage-collected while the
        // fragment instance lives on.
        view = null;
    }
}

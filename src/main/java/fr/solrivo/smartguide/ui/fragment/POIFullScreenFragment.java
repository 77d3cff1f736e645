/*
 * Shows a POI in the full-screen layout and then decides whether its share button stays visible.
 * The "shareable" flag comes from the class style description whose action equals the simple class
 * name; the loop does not break, so the last match wins. If no such description sets the flag, the
 * view controller's description is used. The button stays visible only when the flag is true, and
 * the check runs only when a view controller exists. Any orientation change recreates the whole
 * activity.
 */
package fr.solrivo.smartguide.ui.fragment;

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

public class POIFullScreenFragment extends POIBaseFragment {

    public static POIFullScreenFragment newInstance() {
        return new POIFullScreenFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Null means no "shareable" setting has been found yet, which hides the button.
        Boolean shareable = null;

        view = inflater.inflate(R.layout.fragment_poi_fullscreen, container, false);

        // Design and content setup run before the share check, so the share button is already
        // inflated and set up when it is hidden.
        this.initDesign(this.getClass().getName());
        this.initContentViews();

        for(ClassStyleDescription c : appStructure.classStyleDescriptions)
            if(c.action.equals(this.getClass().getSimpleName()))
                shareable = (Boolean) c.getDescription("shareable");

        if(viewController != null)
        {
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
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            getActivity().recreate();
    }
}

/*
 * Shows the point of interest's additional images in a cover-flow carousel, starting at its main
 * photo, and sets the short text to the summary of the image scrolled to. onCreateView applies the
 * design before building content. initContentViews then orders the images, builds the adapter from
 * their paths and registers the scroll listener. The screen is held in portrait.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.widgetcontroller.coverflow.CoverFlowAdapter;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.util.ArrayList;
import java.util.List;

public class POICarouselFragment extends POIBaseFragment {

    public static POICarouselFragment newInstance() {

        return new POICarouselFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_poi_slideshow, container, false);
        initDesign(this.getClass().getSimpleName());

        initContentViews();

        return view;
    }

    @Override
    protected void initContentViews() {
        super.initContentViews();

        coverflowGallery = (FeatureCoverFlow) view.findViewById(R.id.coverflow);

        if (coverflowGallery != null) {

            List<String> imgPaths = new ArrayList<String>();
            List<Media> mediaImageToShow = restrictedTourPOI.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional,
                    Media.MediaCategory.MediaCategoryImage);
            List<Media> mediaImageListOrdered = new ArrayList<Media>();
            // The list is rotated so the main photo comes first: with 4 images and the main photo
            // at index 2, the loop takes indices 2, 3, 0, 1. An empty list skips the loop, so the
            // modulo never divides by zero.
            int startPos = getFirstImagePositionToShow(mediaImageToShow);

            for (int i = 0; i < mediaImageToShow.size(); i++) {
                int realPos = startPos % mediaImageToShow.size();

                // mediaImageListOrdered and imgPaths are filled in the same order, so one carousel
                // position indexes both, which the scroll listener relies on.
                mediaImageListOrdered.add(appContent.getMedia(mediaImageToShow.get(realPos).idx));

                String imgPathToLoad = Utils.getImageNameToLoad(appContent.getMedia(mediaImageToShow.get(realPos).idx)
                        .filename, 3, assetManager);

                imgPaths.add(imgPathToLoad);
                startPos = realPos + 1;
            }

            CoverFlowAdapter adapter = new CoverFlowAdapter(getActivity(), assetManager, imgPaths);

            coverflowGallery.setAdapter(adapter);
            coverflowGallery.setReflectionOpacity(0);
            // After the rotation, position 0 is the main photo.
            coverflowGallery.scrollToPosition(0);

            coverflowGallery.setOnScrollPositionListener(new FeatureCoverFlow.OnScrollPositionListener() {
                @Override
                public void onScrolledToPosition(int position) {
                    shortTextPOI.setText(Html.fromHtml(mediaImageListOrdered.get(position).summary));
                }

                @Override
                public void onScrolling() {
                }
            });

        }
    }

    /**
     * Returns the index of the first media whose idx matches the main photo's, or 0 when none
     * matches or the list is empty.
     */
    protected int getFirstImagePositionToShow(List<Media> mediaList) {
        int pos = 0;

        for (Media media : mediaList) {
            if (media.idx == restrictedTourPOI.mainPhoto().idx)
                return pos;

            pos++;
        }

        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the destroyed view hierarchy so the fragment does not keep it
        // after its view is gone.
        view = null;
    }
}

/*
 * Builds the POI list for one or more tours and opens the chosen POI. The entries under the tours
 * key (or the single tour key) are read in order. A String becomes a section header and an Integer
 * becomes a tour whose POIs are added as cells. The value -1 marks the bookmarks tour, which turns
 * on an empty-state message until some tour with POIs is met. Each cell carries its tour index and
 * position, so a tap opens the POI screen for that tour, with or without a bottom bar listing the
 * tour's POIs.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListPOIFragment extends ListFragment {

    private String TAG = "POIListFragment";

    /**
     * Mixed list of header strings and Integer tour indices, in display order.
     */
    protected List<Object> toursIdx;
    /**
     * Keeps the last configured cell type; with no list_cell_type description it stays 0, the same
     * layout index used for headers.
     */
    protected int cellType;
    /**
     * Set once a -1 entry is seen; nothing here resets it, so it stays true for the rest of the
     * fragment's life.
     */
    protected boolean bookmarkTour = false;
    protected String PARAM_TOUR_IDX = "tourIdx";
    protected String PARAM_POSITION = "position";


    /*
     * Instancie un nouveau fragment.
     */
    public static ListPOIFragment newInstance() {
        return new ListPOIFragment();
    }

    /*
     * Génère la liste des POI.
     */
    @Override
    public List<SMADataView> getDataView() {

        List<SMADataView> dataViews = new ArrayList<>();

        if (viewController.getDescription(resourceString(R.string.global_tours)) != null) {
            toursIdx = (List<Object>) viewController.getDescription(resourceString(R.string.global_tours));
        } else {
            toursIdx = (List<Object>) viewController.getDescription(resourceString(R.string.global_tour));
        }
        String emptyStateTextColor = (String) viewController.getDescription(resourceString(R.string.list_empty_state_text_color));

        // L'index -1 désigne le parcours des favoris.
        for (Object tourIdx : toursIdx) {
            if (tourIdx instanceof Integer) {
                if (((Integer) tourIdx == -1)) {
                    bookmarkTour = true;
                }
            }
        }

        TextView emptyStateTextView = (TextView) view.findViewById(R.id.fragment_list_empty_state);

        // The empty-state text is made visible only for the bookmarks tour. It is hidden again
        // below as soon as any listed tour has POIs, so an empty bookmarks tour on its own leaves
        // the message shown.
        if (bookmarkTour) {
            emptyStateTextView.setVisibility(View.VISIBLE);
            if (emptyStateTextColor != null) {
                emptyStateTextView.setTextColor(Color.parseColor(emptyStateTextColor));
            }
        }

        for (Object entry : toursIdx) {

            if (entry instanceof String) {
                SMADataView dataHeader = new SMADataView(getCellLayout(0));
                dataHeader.setTitle((String) entry);
                dataViews.add(dataHeader);
            }

            if (entry instanceof Integer) {
                Tour tour = this.appContent.getTour((Integer) entry);
                // Unknown tours and tours without a POI list add no cells and leave the
                // empty-state visibility unchanged.
                if (tour == null || tour.pois_idx == null) {
                    continue;
                }
                if (!tour.pois_idx.isEmpty()) {
                    emptyStateTextView.setVisibility(View.GONE);
                }

                // Position counts only the POIs that resolved and restarts at 0 for every tour, so
                // it is the cell's rank inside its own tour.
                int i = 0;
                for (int idx : tour.pois_idx) {
                    POI poi = this.appContent.getPOI(idx);
                    if (poi == null) {
                        continue;
                    }
                    if (viewController.getDescription(resourceString(R.string.list_cell_type)) != null) {
                        cellType = (int) viewController.getDescription(resourceString(R.string.list_cell_type));
                    }
                    SMADataView data = new SMADataView(getCellLayout(cellType));
                    data.setId(poi.idx);
                    // With the display-cartel-number option set to true, the title comes from
                    // getTitleCartel; otherwise the plain title is shown.
                    if (viewController.getDescription(resourceString(R.string.list_display_cartel_number)) != null && (boolean) viewController.getDescription(resourceString(R.string.list_display_cartel_number))) {
                        data.setTitle(poi.getTitleCartel());
                    } else {
                        data.setTitle(poi.title);
                    }
                    data.setSubtitle(poi.subtitle);
                    data.setImage(poi.listPhoto() != null ? poi.listPhoto().filename : "");
                    // The tour index is stored per cell because the same POI can appear in several
                    // tours, and a tap must open it in the tour it was listed under.
                    data.setInt(PARAM_TOUR_IDX, (int) entry);
                    data.set("TAGS", poi.getTags());

                    if (viewController.getDescription(resourceString(R.string.list_card_cell_format)) != null) {
                        data.set("CARD_CELL_IMAGE_FORMAT", viewController.getDescription(resourceString(R.string.list_card_cell_format)));
                    }
                    data.setInt(PARAM_POSITION, i);

                    dataViews.add(data);

                    i++;
                }
            }
        }

        return dataViews;
    }

    /*
     * Ouvre le fragment POI correspondant à l'item sélectionné.
     */
    @Override
    public void onItemClick(SMADataView data) {

        RestrictedTourPOI poi = new RestrictedTourPOI(appContent.getPOI(data.getId()), data.getInt(PARAM_TOUR_IDX));
        List<Integer> poisTour = null;
        FragmentAnimation fragmentAnimation = FragmentAnimation.SLIDE_RIGHT;

        // With the bottom bar option, the POI screen receives the full POI index list of the
        // cell's tour and fades in; otherwise the list is null and the screen slides in from the
        // right.
        if (viewController.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null && (boolean) viewController.getDescription(resourceString(R.string.display_poi_bottom_bar))) {
            poisTour = appContent.getTour(poi.tour_idx).pois_idx;
            fragmentAnimation = FragmentAnimation.FADE;
        }
        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type, poi.tour_idx, poi.idx, poisTour), null, fragmentAnimation);
    }

    /*
     * Renvoie l'affichage en portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}

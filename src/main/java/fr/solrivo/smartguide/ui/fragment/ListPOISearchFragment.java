/*
 * Searchable POI list over the same tour entries as the plain POI list. String entries become
 * headers, and Integer entries become tours whose POIs are filtered by the query.
 * ListSearchFragment calls getDataView with the current query on every text change or submit, and
 * with an empty query for the initial list. A tap opens the POI screen for the tour the cell was
 * listed under.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.utils.StructureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListPOISearchFragment extends ListSearchFragment {

    protected List<Object> toursIdx;
    protected String PARAM_TOUR_IDX = "tourIdx";
    protected int cellType;

    /*
     * Ouvre le fragment POI correspondant à l'item sélectionné.
     */
    @Override
    public void onItemClick(SMADataView data) {

        // The tour index stored in the cell decides which tour the POI opens in.
        RestrictedTourPOI poi = new RestrictedTourPOI(appContent.getPOI(data.getId()), data.getInt(PARAM_TOUR_IDX));
        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type, poi.tour_idx, poi.idx));
    }

    /*
     * Récupère les POI correspondant à la recherche.
     */
    @Override
    public List<SMADataView> getDataView(String query) {

        List<SMADataView> dataViews = new ArrayList<>();

        if (viewController.getDescription(resourceString(R.string.global_tours)) != null) {
            toursIdx = (List<Object>) viewController.getDescription(resourceString(R.string.global_tours));
        }
        else {
            toursIdx = (List<Object>) viewController.getDescription(resourceString(R.string.global_tour));
        }

        for (Object entry : toursIdx) {
            if (entry instanceof String) {
                SMADataView dataHeader = new SMADataView(getCellLayout(0));
                dataHeader.setTitle((String) entry);
                dataViews.add(dataHeader);
            }

            if (entry instanceof Integer) {
                Tour tour = this.appContent.getTour((Integer) entry);
                // Unknown tour indices are skipped, while headers are still added even when no POI
                // below them matches.
                if (tour == null) {
                    continue;
                }

                int i = 0;
                // A POI is kept when its title contains the query ignoring case, or when its raw
                // cartel number contains it exactly as written, dots and spaces included. An empty
                // query keeps every POI because every string contains the empty string.
                for (int idx : tour.pois_idx) {
                    POI poi = this.appContent.getPOI(idx);
                    if (poi == null) {
                        continue;
                    }

                    // Limite l'affichage des résultats en fonction de la recherche de l'utilisateur.
                    if (poi.title.toLowerCase().contains(query.toLowerCase()) || poi.cartel_number.contains(query)) {

                        if (viewController.getDescription(resourceString(R.string.list_cell_type)) != null) {
                            cellType = (int) viewController.getDescription(resourceString(R.string.list_cell_type));
                        }
                        SMADataView data = new SMADataView(getCellLayout(cellType));
                        data.setId(poi.idx);
                        // Search results always show the cartel title, unlike the plain list,
                        // where this depends on a description option.
                        data.setTitle(poi.getTitleCartel());
                        data.setSubtitle(poi.subtitle);
                        data.setImage(poi.listPhoto() != null ? poi.listPhoto().filename : "");
                        data.setInt(PARAM_TOUR_IDX, (int) entry);
                        data.set("TAGS", poi.getTags());

                        if (viewController.getDescription(resourceString(R.string.list_card_cell_format)) != null) {
                            data.set("CARD_CELL_IMAGE_FORMAT", viewController.getDescription(resourceString(R.string.list_card_cell_format)));
                        }

                        // Position counts only matching POIs and restarts at 0 for every tour.
                        data.setInt("position", i);

                        dataViews.add(data);

                        i++;
                    }
                }
            }
        }
        return dataViews;
    }

    /*
     * Affiche la vue portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}

/*
 * Lists a fixed set of related POIs, all attached to one tour, and opens the chosen one. The POI
 * indices come from the list_pois description, and the tour index from global_tour_idx, falling
 * back to the global_tour value. initDesign rebuilds the view description from the class style
 * before the base styling runs, and records whether the POI screen should show a bottom bar. When
 * it should, a tap passes this same related list to that screen and fades it in.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListRelatedPOIFragment extends ListFragment {

    private String TAG = "RelatedPOIListFragment";

    protected List<Integer> poisIdx;
    protected String PARAM_TOUR_IDX = "tourIdx";
    protected int cellType;

    /**
     * Set from display_poi_bottom_bar during initDesign and read on each tap.
     */
    private boolean DISPLAY_CHILD_POI_BOTTOM_BAR = false;

    /*
     * Instancie un nouveau fragment.
     */
    public static ListRelatedPOIFragment newInstance() {
        return new ListRelatedPOIFragment();
    }

    /*
     * Génére la liste des POI.
     */
    @Override
    public List<SMADataView> getDataView() {

        List<SMADataView> dataViews = new ArrayList<>();
        // Either description value is cast straight to int, so one of them has to hold a tour
        // index for the list to build.
        int tourIdx = viewController.getDescription(resourceString(R.string.global_tour_idx)) != null ? (int) viewController.getDescription(resourceString(R.string.global_tour_idx)) : (int) viewController.getDescription(resourceString((R.string.global_tour)));
        poisIdx = (List<Integer>) viewController.getDescription(resourceString(R.string.list_pois));

        // Position counts only resolved POIs, so skipped indices leave no gaps in the numbering.
        int i = 0;
        for (int idx : poisIdx) {
            POI poi = this.appContent.getPOI(idx);
            if (poi == null) {
                continue;
            }
            if (viewController.getDescription(resourceString(R.string.list_cell_type)) != null) {
                cellType = (int) viewController.getDescription(resourceString(R.string.list_cell_type));
            }
            SMADataView data = new SMADataView(getCellLayout(cellType));
            data.setId(poi.idx);
            data.setTitle(poi.getTitleCartel());
            data.setSubtitle(poi.subtitle);
            data.setImage(poi.listPhoto() != null ? poi.listPhoto().filename : "");
            // Every cell gets the same tour index, so every related POI opens in that tour.
            data.setInt(PARAM_TOUR_IDX, tourIdx);

            if (viewController.getDescription(resourceString(R.string.list_card_cell_format)) != null) {
                data.set("CARD_CELL_IMAGE_FORMAT", viewController.getDescription(resourceString(R.string.list_card_cell_format)));
            }

            data.setInt("position", i);

            dataViews.add(data);

            i++;
        }

        return dataViews;
    }

    /*
     * Modifier l'apparence de la liste des POI.
     */
    @Override
    protected void initDesign(String keyClassName) {

        // Style lookup tries the given key first and then the concrete class name.
        ClassStyleDescription classStyleDesign = appStructure.getClassStyleDescription(keyClassName);
        if (classStyleDesign == null) {
            classStyleDesign = appStructure.getClassStyleDescription(this.getClass().getName());
        }
        if (classStyleDesign != null) {
            // The style's descriptions replace the current view description before
            // super.initDesign runs, so the base styling reads these values. When no style is
            // found, the existing description is kept and the bottom bar flag stays false.
            viewController = new ViewControllerDescription();
            viewController.descriptions = classStyleDesign.descriptions;

            if (viewController.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null  && (boolean) viewController.getDescription(resourceString(R.string.display_poi_bottom_bar))) {
                DISPLAY_CHILD_POI_BOTTOM_BAR = true;
            }
        }

        super.initDesign(keyClassName);
    }

    /*
     * Ouvre le fragment POI correspondant à l'item sélectionné.
     */
    @Override
    public void onItemClick(SMADataView data) {

        // With the bottom bar, the POI screen gets the related list rather than a tour's POI list,
        // so its navigation stays within these POIs.
        RestrictedTourPOI poi = new RestrictedTourPOI(appContent.getPOI(data.getId()), data.getInt(PARAM_TOUR_IDX));
        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type, poi.tour_idx, poi.idx, DISPLAY_CHILD_POI_BOTTOM_BAR ? poisIdx : null), null, DISPLAY_CHILD_POI_BOTTOM_BAR ? FragmentAnimation.FADE : FragmentAnimation.SLIDE_RIGHT);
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

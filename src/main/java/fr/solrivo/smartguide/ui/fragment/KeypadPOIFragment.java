/*
 * Keypad screen that lets a visitor type a cartel number and jump to the matching POI. The tours
 * to search come from the view description, under the plural tours key when present and otherwise
 * the single tour key. Each key press rebuilds that tour list, checks the typed number against
 * every POI's cartel number, and turns the OK button on or off with feedback text. Pressing OK
 * repeats the same lookup and, through MainActivity, replaces the current fragment with the POI
 * screen of the first match. Landscape is turned back to portrait.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.Button;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.KeypadFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class KeypadPOIFragment extends KeypadFragment {

    private String TAG = "KeypadPOIFragment";

    protected Button buttonOk;
    /**
     * Tour indices read from the view description; they are read again on every key press and on
     * OK, so nothing from an earlier call is reused.
     */
    protected List<Integer> toursIdx;

    /*
     * Instancie un nouveau fragment.
     */
    public static KeypadPOIFragment newInstance() {
        return new KeypadPOIFragment();
    }

    /*
     * Contrôle de la cohérence du nombre entré.
     */
    @Override
    protected void onButtonClick(String text) {

        // Without a view description there are no tours to search, so the key press is ignored and
        // the button keeps its previous state.
        if (viewController == null) {
            return;
        }

        if (viewController.getDescription(resourceString(R.string.global_tours)) != null) {
            toursIdx = (List<Integer>) viewController.getDescription(resourceString(R.string.global_tours));
        }
        else {
            toursIdx = (List<Integer>) viewController.getDescription(resourceString(R.string.global_tour));
        }

        // Créer une liste de tours.
        List<Tour> tours = new ArrayList<>();
        // Tour order is kept: it decides which match's title is shown last in the feedback and
        // which POI the OK button opens first.
        for (int tourIdx : toursIdx) {
            tours.add(appContent.getTour(tourIdx));
        }

        // Controle de la validité du nombre saisi.
        buttonOk = (Button) view.findViewById(R.id.pad_ok);

        boolean matchFound = false;
        // Empty input disables OK and shows the no-input message; in that case the button gets a
        // flat grey colour instead of a state list.
        if (text.length() > 0) {
            for (Tour tour : tours) {
                for (int poiIdx : tour.pois_idx) {
                    POI poi = appContent.getPOI(poiIdx);
                    // Dots and spaces are stripped before parsing, so "1.2 3" becomes 123. Both
                    // sides are compared as int, which also drops leading zeros, so a typed 0123
                    // matches it. A POI without a cartel number yields an empty string and is
                    // skipped.
                    String cartelNumber = poi != null && poi.cartel_number != null ? poi.cartel_number.replace(".", "").replace(" ", "") : "";
                    if (poi != null && poi.cartel_number != null && !cartelNumber.isEmpty() && Integer.parseInt(cartelNumber) == Integer.parseInt(String.valueOf(textInputView.getText()))) {
                        // The search does not stop at a match, so with several matches the
                        // feedback shows the title of the last one found in tour order.
                        matchFound = true;
                        textFeedbackView.setText(poi.title);
                    }
                }
            }
            if (matchFound) {
                buttonOk.setEnabled(true);
                buttonOk.setBackground(Utils.getIconStateList(BACKGROUND_BUTTON_OK, BACKGROUND_BUTTON_OK, assetManager));
            } else {
                buttonOk.setEnabled(false);
                textFeedbackView.setText(TEXT_NO_MATCH);
                // No match disables OK and greys it, using the same colour for both states of the
                // state list.
                buttonOk.setBackground(Utils.getIconStateList("#777777", "#777777", assetManager));
            }
        } else {
            buttonOk.setEnabled(false);
            textFeedbackView.setText(TEXT_NO_INPUT);
            buttonOk.setBackgroundColor(Color.parseColor("#777777"));
        }
    }

    /*
     * Ouvre le cartel correspondant au nombre entré.
     */
    @Override
    protected void onButtonOkClick(String text) {

        // Créer une liste de tours.
        if (viewController.getDescription(resourceString(R.string.global_tours)) != null) {
            toursIdx = (List<Integer>) viewController.getDescription(resourceString(R.string.global_tours));
        } else {
            toursIdx = (List<Integer>) viewController.getDescription(resourceString(R.string.global_tour));
        }
        List<Tour> tours = new ArrayList<>();
        for (int tourIdx : toursIdx) {
            tours.add(appContent.getTour(tourIdx));
        }

        // The stripped cartel number is compared by value with the input, as in the live check.
        // The first match in tour order opens, tied to the tour it was found in.
        for (Tour tour : tours) {
            for (int poiIdx : tour.pois_idx) {
                POI poi = appContent.getPOI(poiIdx);
                String cartelNumber = poi != null && poi.cartel_number != null ? poi.cartel_number.replace(".", "").replace(" ", "") : "";
                if (poi != null && poi.cartel_number != null && !cartelNumber.isEmpty() && textInputView.length() > 0 && Integer.parseInt(cartelNumber) == Integer.parseInt(String.valueOf(textInputView.getText()))) {
                    RestrictedTourPOI poiRestricted = new RestrictedTourPOI(poi, tour.idx);
                    ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity(), poiRestricted.title, poiRestricted.player_type, poiRestricted.tour_idx, poiRestricted.idx));
                    return;
                }
            }
        }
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

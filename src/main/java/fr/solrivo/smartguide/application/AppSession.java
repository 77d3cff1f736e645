/*
 * Bundles one loaded guide session: its context, asset manager, parsed structure, description,
 * content and beacon region, plus a set of public style values. The constructor first links each
 * point of interest's media roles to media objects from the content, then overlays the style
 * fields with values found in the structure's class style description. Every style field starts
 * with a hard-coded default, and initDesign only replaces the ones the description supplies, so a
 * missing key keeps its default. All fields are public and mutable, and callers read them
 * directly.
 */
package fr.solrivo.smartguide.application;

import android.content.Context;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.beacon.BeaconRegion;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.Iterator;

public
class AppSession {

    private String TAG = "AppSession";

    /**
     * Key under which MainApp.getSession finds this session in its list.
     */
    public int                	  idx;

    public Context          	  context;
    public SMAAssetManager        assetManager;

    public AppStructure           appStructure;
    public AppDescription         appDescription;
    public AppContent             appContent;
    public BeaconRegion		      beaconRegion;

    /* Init from structure */
    public String COLOR_STATUS_BAR = "#CCCCCC";
    public String BACKGROUND_NAVBAR = "#FFFFFF";
    public String COLOR_TITLE = "#FFFFFF";
    public String COLOR_TINT_SELECTED = "#FFFFFF";
    public String COLOR_TINT_ICON = "#FFFFFF";
    public String FONT_TITLE = "";
    /**
     * No entry in initDesign sets this field, so it keeps 0.0 unless a caller writes it.
     */
    public Double FONT_SIZE_CORRECTOR = 0.0;
    public String COLOR_DROP_DOWN_TITLE = "#FFFFFF";
    public String COLOR_BACKGROUND_DROP_DOWN_TITLE = "#FFFFFF";
    public String COLOR_DIVIDER_DROP_DOWN = "#555555";
    public String COLOR_DROP_DOWN_VALIDATE = "#555555";
    public String COLOR_SPINNER_ON_OFF = "#555555";

    public String BACKGROUND_DIALOG_BACKGROUND = "#99FFFFFF";
    public String COLOR_DIALOG_TEXT = "#555555";
    public String COLOR_DIALOG_BUTTON_TEXT = "#789789";
    public String COLOR_DIALOG_BUTTON_TEXT_SELECTED = "#ABCABC";
    public String COLOR_DIALOG_FINISHED_PROGRESS = "#ABCABC";
    public String COLOR_DIALOG_UNFINISHED_PROGRESS = "#CCCCCC";
    public String FONT_DIALOG_TEXT = "";

    /**
     * Because initDesign is public and called here, an override in a subclass runs before that
     * subclass's own field initializers.
     */
    AppSession(int idx, Context context, AppStructure appStructure, AppDescription appDescription, AppContent appContent,
               BeaconRegion beaconRegion, SMAAssetManager assetManager) {
        this.idx = idx;
        this.appStructure = appStructure;
        this.appDescription = appDescription;
        this.appContent = appContent;
        this.beaconRegion = beaconRegion;
        this.context = context;
        this.assetManager = assetManager;
        // All fields are assigned before these calls, since initDesign needs appStructure and,
        // through resourceString, the context.
        dispatchContent();
        initDesign();
    }

    /**
     * Replace media_idx in medias_roles by object media in Media role
     */
    private void dispatchContent() {
        // Without content nothing is linked and every role keeps the media value it already had.
        if (appContent == null) return;
        Iterator<POI> iterator = appContent.pois.iterator();
        while (iterator.hasNext()) {
            // Each role's media_idx is looked up in the same content and the result is stored on
            // the role, so the POI objects inside appContent are changed in place.
            for (Media.MediaRole mediaRole : iterator.next().medias_roles) {
                mediaRole.media = appContent.getMedia(mediaRole.media_idx);
            }
        }
    }

    // Init design with the structure
    public void initDesign() {
        // A null structure leaves every style field at its default.
        if (appStructure == null) return;

        // The lookup uses the runtime class, so a subclass is looked up under its own names. The
        // simple name is tried first, then the fully qualified name, for example "AppSession" and
        // then "fr.solrivo.smartguide.application.AppSession".
        ClassStyleDescription classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getSimpleName());
        // The second lookup runs only when the simple name has no entry, so an entry under the
        // simple name wins when both exist.
        if (classStyleDescription == null) {
            classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getName());
        }

        // Each block below looks up a key whose name comes from a string resource, so the keys in
        // the structure file must match those resource strings. A found value is cast to String,
        // so a non-string value throws ClassCastException.
        if (classStyleDescription != null) {
            // For example, if the description holds the status bar key, its value replaces
            // COLOR_STATUS_BAR; otherwise the field stays "#CCCCCC".
            if (classStyleDescription.getDescription(resourceString(R.string.app_color_status_bar)) != null)
                COLOR_STATUS_BAR = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_status_bar));

            if (classStyleDescription.getDescription(resourceString(R.string.app_bkg_nav_bar)) != null)
                BACKGROUND_NAVBAR = (String) classStyleDescription.getDescription(resourceString(R.string.app_bkg_nav_bar));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_title)) != null)
                COLOR_TITLE = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_title));

            if (classStyleDescription.getDescription(resourceString(R.string.app_font_title)) != null)
                FONT_TITLE = (String) classStyleDescription.getDescription(resourceString(R.string.app_font_title));

            // The selected-tint key is the one for navigation bar buttons, and the icon tint key
            // below is the one for the main icon.
            if (classStyleDescription.getDescription(resourceString(R.string.app_color_tint_selected_nav_bar_button)) != null)
                COLOR_TINT_SELECTED = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_tint_selected_nav_bar_button));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_tint_main_icon)) != null)
                COLOR_TINT_ICON = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_tint_main_icon));

            // The dialog keys follow, then the drop-down and spinner keys; each is checked on its
            // own, so any subset may be present.
            if (classStyleDescription.getDescription(resourceString(R.string.app_color_bkg_dialog)) != null)
                BACKGROUND_DIALOG_BACKGROUND = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_bkg_dialog));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_text)) != null)
                COLOR_DIALOG_TEXT = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_text));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_btn_text)) != null)
                COLOR_DIALOG_BUTTON_TEXT = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_btn_text));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_btn_text_selected)) != null)
                COLOR_DIALOG_BUTTON_TEXT_SELECTED = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_btn_text_selected));

            if (classStyleDescription.getDescription(resourceString(R.string.app_font_dialog_text)) != null)
                FONT_DIALOG_TEXT = (String) classStyleDescription.getDescription(resourceString(R.string.app_font_dialog_text));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_finished_progress)) != null)
                COLOR_DIALOG_FINISHED_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_finished_progress));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_unfinished_progress)) != null)
                COLOR_DIALOG_UNFINISHED_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_dialog_unfinished_progress));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_background_drop_down_title)) != null)
                COLOR_BACKGROUND_DROP_DOWN_TITLE = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_background_drop_down_title));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_drop_down_title)) != null)
                COLOR_DROP_DOWN_TITLE = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_drop_down_title));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_divider_drop_down)) != null)
                COLOR_DIVIDER_DROP_DOWN = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_divider_drop_down));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_drop_down_validate)) != null)
                COLOR_DROP_DOWN_VALIDATE = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_drop_down_validate));

            if (classStyleDescription.getDescription(resourceString(R.string.app_color_spinner_on_off)) != null)
                COLOR_SPINNER_ON_OFF = (String) classStyleDescription.getDescription(resourceString(R.string.app_color_spinner_on_off));
        }
    }

    /**
     * Returns the text of a string resource, or null when the id names a resource of another type;
     * an id that does not exist makes getResourceTypeName throw Resources.NotFoundException.
     */
    protected String resourceString(int resource) {
        String returnString = null;
        if (context.getResources().getResourceTypeName(resource).equals("string")) {
            returnString = context.getResources().getString(resource);
        }
        return returnString;
    }

}

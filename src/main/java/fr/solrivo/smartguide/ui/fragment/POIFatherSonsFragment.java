/*
 * Shows the child points of interest of a parent POI as a styled list, where tapping a row opens
 * that child's own POI screen. onCreateView inflates the layout and then calls initDesign, which
 * copies per-class style values from the app structure into the protected fields and replaces
 * their defaults. It then calls initContentViews, which builds the rows from
 * restrictedTourPOI.related_pois_idx through getDataViews and styles each row from those fields as
 * it is bound. setBackground picks a pressed and a normal background for each row, and rotating to
 * landscape pushes the activity back to portrait.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class POIFatherSonsFragment extends POIBaseFragment {
    /**
     * Log tag, used only when the separator height from the style description cannot be parsed.
     */
    private String TAG = "POIFatherSonsFragment";

    protected String POI_LIST_BACKGROUND = "#FFFFFF";
    protected String POI_FONT_LIST_TITLE = "";
    protected String POI_FONT_LIST_SUBTITLE = "";
    protected String POI_COLOR_LIST_TITLE = "#000000";
    protected String POI_COLOR_LIST_SUBTITLE = "#989898";
    /**
     * Kept as a float because initDesign may multiply the configured integer size by a font-size
     * corrector.
     */
    protected float LIST_SIZE_TITLE = 15;
    protected int LIST_SIZE_SUBTITLE = 12;

    protected String LIST_FILE_ICON = "icon_cellule.png";
    protected String LIST_FILE_ICON_SELECTED = "";
    protected int POI_LIST_INT_DIVIDER_HEIGHT = 1;
    protected String POI_LIST_COLOR_DIVIDER_HEIGHT = "#000000";

    /**
     * 1 selects FIT_CENTER, 2 selects FIT_START, and any other value selects CENTER_CROP for the
     * row image.
     */
    protected int IMAGE_SCALE_TYPE = 0;
    /**
     * 0 means unset; the first bound row replaces it with 96, which is then read as dp.
     */
    protected int IMAGE_SIZE = 0;
    protected int LIST_BACKGROUND_DIVIDER_HEIGHT = 0;
    protected int IMAGE_CORNER_RADIUS = 0;
    protected int IMAGE_MARGIN = 10;

    /**
     * A null or empty value leaves the separator colour unchanged while a row is pressed.
     */
    protected String LIST_SEPARATOR_COLOR_ACTIVE = null;
    /**
     * When null or empty, a released row's separator falls back to the light_grey colour resource.
     */
    protected String LIST_SEPARATOR_COLOR = null;
    /**
     * -1 keeps the layout's own separator height; the image-card bottom margin then reserves 0.5
     * dp instead. Any other value is applied as raw pixels.
     */
    protected int LIST_SEPARATOR_HEIGHT = -1;

    /**
     * 1 shows a styled separator aligned with the image margin; any other value makes the
     * separator invisible but keeps its space.
     */
    protected int SEPARATOR_STYLE = 1;

    protected boolean HIDE_FAVORITES_BUTTON = false;

    /**
     * When true, tapping a row fades to the child screen and passes along the full list of sibling
     * indices.
     */
    private boolean DISPLAY_CHILD_POI_BOTTOM_BAR = false;

    public static POIFatherSonsFragment newInstance() {
        return new POIFatherSonsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view field must be set before initDesign, because initDesign looks up child views
        // through it.
        view = inflater.inflate(R.layout.fragment_poi_father_sons, container, false);

        initDesign(getClass().getSimpleName());

        // Must run after initDesign, because the row binder reads the style fields that initDesign
        // has just filled.
        initContentViews();

        return view;
    }


    @Override
    protected void initDesign(String action) {
        // These base fields are assigned before super.initDesign runs, so the base setup sees the
        // views of this layout.
        imagePOI = view.findViewById(R.id.poi_image);
        backgroundPOI = view.findViewById(R.id.poi_background);

        super.initDesign(action);

        Double doubleValue;

        // A description that is already set is reused; otherwise it is looked up by the fully
        // qualified class name.
        if(classStyleDescription == null)
            classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getName());

        // Without a description every field keeps its default. Each key is a string resource, and
        // an absent key leaves its field unchanged. The values are cast directly, so a value of
        // the wrong type throws ClassCastException.
        if(classStyleDescription != null)
        {
            if(classStyleDescription.getDescription(resourceString(R.string.poi_bkg_list_cell)) != null)
                POI_LIST_BACKGROUND = (String) classStyleDescription.getDescription(resourceString(R.string.poi_bkg_list_cell));

            if(classStyleDescription.getDescription(resourceString(R.string.poi_font_list_title)) != null)
                POI_FONT_LIST_TITLE = (String) classStyleDescription.getDescription(resourceString(R.string.poi_font_list_title));

            if(classStyleDescription.getDescription(resourceString(R.string.poi_font_list_subtitle)) != null)
                POI_FONT_LIST_SUBTITLE = (String) classStyleDescription.getDescription(resourceString(R.string.poi_font_list_subtitle));

            if(classStyleDescription.getDescription(resourceString(R.string.poi_color_list_title)) != null)
                POI_COLOR_LIST_TITLE = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_list_title));

            if(classStyleDescription.getDescription(resourceString(R.string.poi_color_list_subtitle)) != null)
                POI_COLOR_LIST_SUBTITLE = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_list_subtitle));

            if(classStyleDescription.getDescription(resourceString(R.string.list_size_cell_title)) != null) {
                // The per-class titleFontSizeCorrector takes precedence, and the global corrector
                // applies only when the per-class one is absent or 0. For example, 15 with a
                // corrector of 1.2 gives 18.0.
                LIST_SIZE_TITLE = (Integer) classStyleDescription.getDescription(resourceString(R.string.list_size_cell_title));
                doubleValue = (Double) classStyleDescription.getDescription("titleFontSizeCorrector");
                if(doubleValue != null && doubleValue != 0)
                    LIST_SIZE_TITLE = (float) (LIST_SIZE_TITLE * doubleValue);
                else if(appStructure.globalTitleFontSizeCorrector != 0)
                    LIST_SIZE_TITLE = (float) (LIST_SIZE_TITLE * appStructure.globalTitleFontSizeCorrector);
            }

            if(classStyleDescription.getDescription(resourceString(R.string.list_size_cell_subtitle)) != null) {
                LIST_SIZE_SUBTITLE = (Integer) classStyleDescription.getDescription(resourceString(R.string.list_size_cell_subtitle));
            }

            if(classStyleDescription.getDescription(resourceString(R.string.list_file_cell_icon)) != null)
                LIST_FILE_ICON = (String) classStyleDescription.getDescription(resourceString(R.string.list_file_cell_icon));

            if(classStyleDescription.getDescription(resourceString(R.string.list_file_cell_icon_selected)) != null)
                LIST_FILE_ICON_SELECTED = (String) classStyleDescription.getDescription(resourceString(R.string.list_file_cell_icon_selected));

            if(classStyleDescription.getDescription(resourceString(R.string.list_int_image_scale_type)) != null)
                IMAGE_SCALE_TYPE = (Integer) classStyleDescription.getDescription(resourceString(R.string.list_int_image_scale_type));

            if(classStyleDescription.getDescription(resourceString(R.string.list_separator_color)) != null)
                LIST_SEPARATOR_COLOR = (String) classStyleDescription.getDescription(resourceString(R.string.list_separator_color));

            if(classStyleDescription.getDescription(resourceString(R.string.list_separator_color_active)) != null)
                LIST_SEPARATOR_COLOR_ACTIVE = (String) classStyleDescription.getDescription(resourceString(R.string.list_separator_color_active));

            if(classStyleDescription.getDescription(resourceString(R.string.list_separator_height)) != null)
                try
                {
                    // The value is parsed from its string form, so both 2 and "2" give 2. A
                    // non-integer is logged and leaves the previous value, -1 by default.
                    LIST_SEPARATOR_HEIGHT = Integer.parseInt(classStyleDescription.getDescription(resourceString(R.string.list_separator_height)).toString());
                }
                catch (NumberFormatException e)
                {
                    Log.d(TAG, "Structure : separatorHeight is not an integer ( " + e + " )");
                }

            if(classStyleDescription.getDescription(resourceString(R.string.list_int_image_margin)) != null)
                IMAGE_MARGIN = (Integer) classStyleDescription.getDescription(resourceString(R.string.list_int_image_margin));

            if(classStyleDescription.getDescription(resourceString(R.string.list_separator_style)) != null)
                SEPARATOR_STYLE = (Integer) classStyleDescription.getDescription(resourceString(R.string.list_separator_style)) ;

            if(classStyleDescription.getDescription(resourceString(R.string.hide_favorites_button)) != null)
                HIDE_FAVORITES_BUTTON = (boolean) classStyleDescription.getDescription(resourceString(R.string.hide_favorites_button));


            if(classStyleDescription.getDescription(resourceString(R.string.list_int_image_radius)) != null)
                IMAGE_CORNER_RADIUS = (Integer) classStyleDescription.getDescription(resourceString(R.string.list_int_image_radius)) ;

            // Only an explicit true enables the bottom-bar mode; false or an absent key leaves it
            // off.
            if(classStyleDescription.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null && (Boolean) classStyleDescription.getDescription(resourceString(R.string.display_poi_bottom_bar)))
                DISPLAY_CHILD_POI_BOTTOM_BAR = true;
        }
    }

    @Override
    protected void initContentViews() {
        // The base content setup runs first; this method then adjusts buttons and fills the list.
        super.initContentViews();
        final Button buttonLinkedPOI;
        buttonLinkedPOI = view.findViewById(R.id.poi_button_related_poi);
        // The related-POI button is always hidden in this fragment.
        buttonLinkedPOI.setVisibility(View.GONE);

        // Without a restricted tour POI there are no children to list, and the favourite button is
        // left as the base setup made it.
        if(restrictedTourPOI != null)
        {
            SMAListView listView = view.findViewById(R.id.father_sons_list);

            // The lambda is the per-row binder: it receives each inflated row and its SMADataView
            // from getDataViews.
            listView.initData(
                    1,
                    getDataViews(),
                    (rowView, data) -> {
                        LinearLayout rowContainer;
                        ImageView image;
                        TextView title;
                        TextView subtitle;
                        ImageView icon;
                        SMADrawable drawable;

                        rowContainer = rowView.findViewById(R.id.row_container);
                        // A value starting with "#" is treated as a colour and anything else as an
                        // asset name. setBackground below may replace this with a pressed/normal
                        // state list.
                        if(POI_LIST_BACKGROUND != null ) {
                            if(POI_LIST_BACKGROUND.startsWith("#"))
                                rowContainer.setBackground(assetManager.getColorDrawable(POI_LIST_BACKGROUND));
                            else
                                rowContainer.setBackground(this.assetManager.getDrawable(POI_LIST_BACKGROUND));
                        }

                        if(rowContainer != null) {
                            // For an asset-named background with a tour or POI index of 0,
                            // setBackground sets nothing, so the plain background from above
                            // remains.
                            setBackground(this.restrictedTourPOI.tour_idx, data.getId(), rowContainer);
                        }

                        title = rowView.findViewById(R.id.row_title);
                        title.setText(data.getTitle());
                        title.setTextSize(LIST_SIZE_TITLE);

                        // A null font name resets the title to the default typeface.
                        if(POI_FONT_LIST_TITLE != null)
                            title.setTypeface(this.assetManager.getTypeFace(POI_FONT_LIST_TITLE));
                        else
                            title.setTypeface(null);

                        // Color.parseColor throws IllegalArgumentException on a malformed colour
                        // string.
                        if(POI_COLOR_LIST_TITLE != null)
                            title.setTextColor(Color.parseColor(POI_COLOR_LIST_TITLE));

                        subtitle = rowView.findViewById(R.id.row_subtitle);
                        // A null or empty subtitle hides the subtitle view, so the row shows the
                        // title alone.
                        if(data.getSubtitle() != null && !data.getSubtitle().isEmpty()) {
                            subtitle.setText(data.getSubtitle());
                            subtitle.setTextSize(LIST_SIZE_SUBTITLE);
                            if(POI_FONT_LIST_SUBTITLE != null)
                                subtitle.setTypeface(this.assetManager.getTypeFace(POI_FONT_LIST_SUBTITLE));

                            if(POI_COLOR_LIST_SUBTITLE != null)
                                subtitle.setTextColor(Color.parseColor(POI_COLOR_LIST_SUBTITLE));
                        }
                        else
                            subtitle.setVisibility(View.GONE);

                        image = rowView.findViewById(R.id.row_image);
                        // The image name is resolved through Utils.getImageNameToLoad; a POI
                        // without a list photo passes a null name to it.
                        drawable = this.assetManager.getDrawable(Utils.getImageNameToLoad(data.getImage(), 1, this.assetManager));

                        Glide.with(getActivity()).load(drawable).into(image);

                        icon = rowView.findViewById(R.id.row_icon);
                        icon.setImageDrawable(this.assetManager.getDrawable(LIST_FILE_ICON));

                        // The row id is the child POI index, used both to fetch its player type
                        // and to open its screen within the same tour.
                        rowView.setOnClickListener(v ->  {
                                    FragmentAnimation animation;
                                    List<Integer> related_pois_idx = null;
                                    if(DISPLAY_CHILD_POI_BOTTOM_BAR) {
                                        animation = FragmentAnimation.FADE;
                                        related_pois_idx = restrictedTourPOI.related_pois_idx;
                                    }
                                    else animation = FragmentAnimation.SLIDE_RIGHT;
                                    ((MainActivity) Objects.requireNonNull(this.getActivity())).replaceFragment(StructureManager.getPOIViewController(this.getActivity(), data.getTitle(), appContent.getPOI(data.getId()).player_type, restrictedTourPOI.tour_idx, data.getId(), related_pois_idx), null, animation);
                                    // The listener removes itself after the first tap, so repeated
                                    // taps do not queue more fragment replacements.
                                    rowView.setOnClickListener(null);
                                });

                        // Recolours the separator while the row is pressed. Returning false lets
                        // the view's own touch handling continue.
                        rowView.setOnTouchListener((v, event) -> {
                            View rowSeparator;
                            rowSeparator = v.findViewById(R.id.row_separator);
                            if(rowSeparator != null) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        if(LIST_SEPARATOR_COLOR_ACTIVE != null && !LIST_SEPARATOR_COLOR_ACTIVE.isEmpty())
                                         rowSeparator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR_ACTIVE));
                                        break;

                                    case MotionEvent.ACTION_UP:
                                        // There is no break after this case, so a release also
                                        // runs the colour restore under ACTION_CANCEL.
                                        v.performClick();
                                    case MotionEvent.ACTION_CANCEL:
                                        if(LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty())
                                            rowSeparator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));
                                        else
                                            rowSeparator.setBackgroundColor(getResources().getColor(R.color.light_grey));
                                        break;


                                    default:
                                        break;
                                }
                            }
                            return false;
                        });

                        View separator = rowView.findViewById(R.id.row_separator);
                        if(separator != null) {
                            // Style 1 indents the separator to the image margin, converted from
                            // dp, and then applies the configured colour and height.
                            if(SEPARATOR_STYLE == 1) {
                                ViewGroup.LayoutParams params;

                                params = separator.getLayoutParams();
                                if(params instanceof RelativeLayout.LayoutParams)
                                    ((RelativeLayout.LayoutParams) params).setMarginStart(Utils.dpToPx(this.getActivity(), IMAGE_MARGIN));

                                if(LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty())
                                    separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));

                                if(LIST_SEPARATOR_HEIGHT != -1)
                                {
                                    params = separator.getLayoutParams();
                                    // The height is used as raw pixels, with no dp conversion,
                                    // unlike the margin above.
                                    params.height = LIST_SEPARATOR_HEIGHT;

                                    separator.setLayoutParams(params);
                                }
                            }
                            else
                                separator.setVisibility(View.INVISIBLE);

                        }

                        final CardView imageCard = rowView.findViewById(R.id.image_card);

                        // The default of 96 dp is stored in the field, so later rows and rebinds
                        // reuse it.
                        if(IMAGE_SIZE == 0)
                            IMAGE_SIZE = 96;

                        if(imageCard != null)
                        {
                            switch (IMAGE_SCALE_TYPE)
                            {
                                case 1:
                                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    break;

                                case 2:
                                    image.setScaleType(ImageView.ScaleType.FIT_START);
                                    break;

                                default:
                                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    break;
                            }
                            // When no separator height is configured, 0.5 dp is reserved below the
                            // image card, otherwise the configured pixel value.
                            int separatorHeight = (LIST_SEPARATOR_HEIGHT == -1 ? Utils.dpToPx(getActivity(), 0.5f) : LIST_SEPARATOR_HEIGHT);

                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)imageCard.getLayoutParams();
                            ViewGroup.LayoutParams imageParams = image.getLayoutParams();
                            // With a margin, the card gets that margin on every side plus the
                            // separator height at the bottom, and the image shrinks by one margin.
                            // For example, at density 2 with the defaults 10 and 96, the margin is
                            // 20 px and the image is 192 − 20 = 172 px square.
                            if(IMAGE_MARGIN != 0)
                            {
                                int margin = Utils.dpToPx(this.getActivity(), IMAGE_MARGIN);
                                marginLayoutParams.setMargins(margin, margin, margin, separatorHeight + margin);
                                imageParams.height = Utils.dpToPx(this.getActivity(), IMAGE_SIZE) - margin;
                                imageParams.width = Utils.dpToPx(this.getActivity(), IMAGE_SIZE) - margin;
                            }
                            else
                            {
                                // Without a margin, only an 8 dp right margin and the separator
                                // height at the bottom remain, and the image takes the full size.
                                marginLayoutParams.setMargins(0, 0, Utils.dpToPx(this.getActivity(), 8.0f), separatorHeight);
                                imageParams.height = Utils.dpToPx(this.getActivity(), IMAGE_SIZE);
                                imageParams.width = Utils.dpToPx(this.getActivity(), IMAGE_SIZE);
                            }


                            imageCard.setLayoutParams(marginLayoutParams);
                            // The corner radius is configured in dp and converted to pixels for
                            // the CardView.
                            imageCard.setRadius(Utils.dpToPx(this.getActivity(), IMAGE_CORNER_RADIUS));
                            image.setLayoutParams(imageParams);
                        }
                    } );


            Button buttonFav = view.findViewById(R.id.poi_button_favorite);

            if(buttonFav != null)
            {
                // The favourite button is hidden only when configured and when the layout contains
                // it.
                if(HIDE_FAVORITES_BUTTON)
                    buttonFav.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one row model per related POI index, in list order; a repeated index gives a repeated
     * row. Each model uses the default row layout, stores the POI index as its id and sets an
     * image only when the POI has a list photo.
     */
    private List<SMADataView> getDataViews() {
        List<SMADataView> list = new ArrayList<>();
        SMADataView dataView;
        POI poi;

        for(int poi_idx : this.restrictedTourPOI.related_pois_idx)
        {
            poi = appContent.getPOI(poi_idx);

            dataView = new SMADataView(R.layout.list_row_default);
            dataView.setId(poi_idx);
            dataView.setSubtitle(poi.subtitle);
            dataView.setTitle(poi.title);
            if(poi.listPhoto() != null)
                dataView.setImage(poi.listPhoto().filename);
            list.add(dataView);
        }
        return list;
    }

    /**
     * Installs a state-list background whose pressed state uses an active variant. For a "#RRGGBB"
     * colour, the pressed state is "#ccRRGGBB", which puts cc in the alpha position, and the
     * normal state is the original colour.
     */
    private void setBackground(int tourIdx, int poiIdx, View layout)
    {
        String value, prefixPOI, prefixTourPOI, rowActiveBackground, rowBackground;

        value = POI_LIST_BACKGROUND;
        prefixTourPOI = "_tour"+tourIdx;
        prefixPOI = "_poi"+poiIdx;

        if(value.startsWith("#"))
        {
            value = "#cc" + value.split("#")[1];
            layout.setBackground(this.assetManager.getStateListDrawable().pressed(value).inverse(POI_LIST_BACKGROUND));
        }
        else
        {

            // The name is split at its first dot, so "a.b.png" becomes "a".
            if(value.endsWith(".png"))
                value = value.split("\\.")[0];

            // Looks for the most specific file first. For example, with the base name "cell", tour
            // 3 and POI 7, it tries cell_tour3_poi7.png, then cell_poi7.png, then cell_tour3.png,
            // then cell.png. Only the normal file's existence is checked; its _active counterpart
            // is assumed to exist.
            if(tourIdx != 0 && poiIdx != 0)
            {
                if (this.assetManager.getInputStream(value+prefixTourPOI+prefixPOI+".png") != null)
                {
                    rowBackground = value+prefixTourPOI+prefixPOI+".png";
                    rowActiveBackground = value+prefixTourPOI+prefixPOI+"_active"+".png";
                }
                else if (this.assetManager.getInputStream(value+prefixPOI+".png") != null)
                {
                    rowBackground = value+prefixPOI+".png";
                    rowActiveBackground = value+prefixPOI+"_active"+".png";
                }
                else if (this.assetManager.getInputStream(value+prefixTourPOI+".png") != null)
                {
                    rowBackground = value+prefixTourPOI+".png";
                    rowActiveBackground = value+prefixTourPOI+"_active"+".png";
                }
                else
                {
                    rowBackground = value+".png";
                    rowActiveBackground = value+"_active"+".png";
                }


                layout.setBackground(this.assetManager.getStateListDrawable().pressed(rowActiveBackground).inverse(rowBackground));
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any rotation to landscape is answered by requesting portrait again.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}

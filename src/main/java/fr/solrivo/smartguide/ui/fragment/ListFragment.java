/*
 * Builds a configurable list or grid screen: subclasses supply the rows and the click handling,
 * and the styling comes from a description object passed in the fragment arguments. onCreateView
 * inflates the layout. initContentViews then reads the description and hands the rows and a bind
 * listener to the list view, initDesign copies the styling keys into the protected fields and
 * paints the screen background, and initListView sets the grid side margins. Each row bind goes
 * through onBindView, which picks a bind method from the row's layout id. Those methods read the
 * shared style fields at bind time, so values stored by initDesign apply to every row bound after
 * it runs.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.ui.components.list.SMAListListener;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;

import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Subclasses must implement getDataView and onItemClick and may override getLayout. All row
 * binding is shared and driven by the protected style fields below.
 */
public abstract class ListFragment extends BaseFragment {

    /**
     * Log tag used by the error and debug messages in the init methods.
     */
    private String TAG = "ListFragment";

    /**
     * Root of the inflated layout. Every findViewById in the init methods searches it, so it must
     * be set before initContentViews and initDesign run.
     */
    protected View view;
    /**
     * Screen background view, found in initDesign. The configured color and then the configured
     * image are applied to it.
     */
    protected View backgroundView;
    /**
     * List view, found in initContentViews only when a description exists. When the description is
     * absent it stays null, and nbColumns stays 1, so initListView does not touch it.
     */
    protected SMAListView listView;
    /**
     * Description read from the 'extra_view_controller' argument. Its getDescription lookups,
     * keyed by string resources, supply every configurable value below. It is null when the
     * argument is absent, and then both init methods only log an error.
     */
    protected ViewControllerDescription viewController;

    /**
     * Column count. 1 means a plain list. Above 1 means a grid, which switches on the
     * image-darkening touch listener and the side margins set in initListView.
     */
    protected int nbColumns = 1;
    /**
     * Screen background color. It stays null unless configured, and then no color is set on the
     * background view.
     */
    protected String BACKGROUND_COLOR;
    /**
     * Asset name of the screen background image. Empty means no image.
     */
    protected String BACKGROUND_IMAGE = "";
    /**
     * Base name of the cell background image. When non-empty it takes priority over
     * LIST_BACKGROUND_CELLS_COLOR in setBackground.
     */
    protected String LIST_BACKGROUND_CELLS_IMAGE = "";
    /**
     * Cell color. setBackground builds the pressed color by inserting a 'cc' alpha after the '#',
     * so the value needs a '#'.
     */
    protected String LIST_BACKGROUND_CELLS_COLOR = "#ffffff";
    protected String LIST_COLOR_TITLE = "#000000";
    protected String LIST_COLOR_SUBTITLE = "#989898";
    /**
     * Font asset names for title and subtitle. Null keeps the typeface from the row layout.
     */
    protected String LIST_FONT_TITLE = null;
    protected String LIST_FONT_SUBTITLE = null;
    /**
     * Text sizes passed to setTextSize. Configured values go through the Utils correction helpers
     * before being stored, and 0 skips setting a size.
     */
    protected int LIST_SIZE_TITLE = 15;
    protected int LIST_SIZE_SUBTITLE = 12;
    /**
     * Row icon asset. The bind methods look for a '<name before first dot>_selected.png' file to
     * use as the pressed variant.
     */
    protected String LIST_FILE_ICON = "icon_cellule.png";
    /**
     * Scale type code: 0 is center crop, 1 is fit center and 2 is fit start, as mapped in
     * setImageScaleType.
     */
    protected int IMAGE_SCALE_TYPE = 0;
    /**
     * Corner radius of the row image card. bindDefault converts it from dp, while bindDefaultGrid
     * applies it as a raw pixel value.
     */
    protected int IMAGE_CORNER_RADIUS = 0;
    /**
     * Image margin in dp. It also sets the separator's start inset and, halved, the grid side
     * margins.
     */
    protected int IMAGE_MARGIN = 10;
    protected int IMAGE_SIZE = 0; // 0 size = no force value.
    /**
     * Header background. A value starting with '#' becomes a color drawable, and any other value
     * is loaded as an asset.
     */
    protected String LIST_HEADER_BACKGROUND = "#000000";
    /**
     * Header height in dp, turned into vertical padding in bindHeader. 0 leaves the layout padding
     * unchanged.
     */
    protected int LIST_HEADER_SIZE = 20;
    protected String LIST_HEADER_TEXT_COLOR = "#ffffff";
    protected String LIST_HEADER_TEXT_FONT = null;
    protected int LIST_HEADER_TEXT_SIZE = 12;
    /**
     * ACTIVE is the separator color shown while a row is pressed. The plain color restores it on
     * release, falling back to the light_grey color resource when null or empty.
     */
    protected String LIST_SEPARATOR_COLOR_ACTIVE = null;
    protected String LIST_SEPARATOR_COLOR = null;
    /**
     * Card colors for glossary rows. bindLexique applies only the plain card color.
     */
    protected String LIST_GLOSSARY_COLOR_CARD = "#ffffff";
    protected String LIST_GLOSSARY_COLOR_CARD_SELECTED = "#cccccc";
    /**
     * Card background color for pinterest rows, parsed with Color.parseColor in bindPinterestList.
     */
    protected String PINTEREST_CARD_BACKGROUND = "#ffffff";
    /**
     * Separator height in pixels. -1 means not configured: setSeparator then keeps the layout
     * height, and bindDefault assumes 0.5dp when it computes the image card's bottom margin.
     */
    protected int LIST_SEPARATOR_HEIGHT = -1;
    // 1 = visible separator, otherwise hidden
    protected int SEPARATOR_STYLE = 1;

    /**
     * The call order matters. initContentViews sets viewController, listView and nbColumns.
     * initDesign reuses viewController and finds backgroundView. initListView depends on nbColumns
     * and listView. All three work on the view inflated first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayout(), container, false);
        initContentViews();
        initDesign(this.getClass().getSimpleName());

        initListView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the description, sets the column count and passes the subclass's rows to the list with
     * a listener that binds each row and wires its click and touch handling. Without a description
     * the list is never initialised and only an error is logged.
     */
    protected void initContentViews() {
        Bundle bundle = getArguments();
        if (bundle != null) viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        if (viewController != null) {

            // The layout from getLayout must contain R.id.list, because no null check follows
            // before initData.
            listView = view.findViewById(R.id.list);

            // Number of column for the list view
            nbColumns = viewController.getDescription(resourceString(R.string.list_int_grid_column)) != null ? (int) viewController.getDescription(resourceString(R.string.list_int_grid_column)) : 1;

            // getDataView is called once, here, and must not return null. Its size is captured so
            // that bindCard can recognise the last row by position == size - 1.
            List<SMADataView> dataViewList = getDataView();
            final int dataViewListSize = dataViewList.size();

            listView.initData(nbColumns, dataViewList, new SMAListListener() {
                @Override
                public void onBindViewHolder(View itemView, SMADataView dataView) {
                    onBindView(itemView, dataView, dataViewListSize);
                    // Each click reports the row to onItemClick and then detaches the listener. A
                    // row therefore handles one click until it is bound again and gets a fresh
                    // listener.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemClick(dataView);
                            itemView.setOnClickListener(null);
                        }
                    });

                    // The separator is looked up on every event, so rows without row_separator are
                    // ignored here. Returning false lets the view's own touch handling still run
                    // after the tint.
                    itemView.setOnTouchListener((view, motionEvent) -> {
                        View viewSeparator = view.findViewById(R.id.row_separator);
                        if (viewSeparator != null)
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // The row is tinted only when an active color is configured.
                                    // Otherwise the separator keeps its color while pressed.
                                    if (LIST_SEPARATOR_COLOR_ACTIVE != null && !LIST_SEPARATOR_COLOR_ACTIVE.isEmpty())
                                        viewSeparator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR_ACTIVE));
                                    break;

                                case MotionEvent.ACTION_UP:

                                    // On release the click is triggered explicitly, and then the
                                    // separator goes back to its configured color or to
                                    // light_grey.
                                    view.performClick();

                                    if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty())
                                        viewSeparator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));
                                    else
                                        viewSeparator.setBackgroundColor(getResources().getColor(R.color.light_grey));
                                    break;

                                // A cancelled gesture restores the separator color without
                                // triggering a click.
                                case MotionEvent.ACTION_CANCEL:
                                    if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty())
                                        viewSeparator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));
                                    else
                                        viewSeparator.setBackgroundColor(getResources().getColor(R.color.light_grey));
                                    break;
                            }
                        return false;
                    });

                    // A view holds only one touch listener, so for grids this replaces the
                    // separator-highlight listener set just above. On press the image gets a 0x77
                    // black overlay, which ACTION_UP and ACTION_CANCEL clear.
                    if (nbColumns > 1) {
                        itemView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                ImageView viewImage = view.findViewById(R.id.row_image);
                                if (viewImage != null)
                                    switch (motionEvent.getAction()) {

                                        case MotionEvent.ACTION_DOWN:
                                            // SRC_ATOP paints the semi-transparent black only
                                            // where the image has pixels, darkening it while
                                            // pressed. The filter is set on the drawable, so
                                            // invalidate is needed to redraw the view.
                                            viewImage.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                            viewImage.invalidate();
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            view.performClick();
                                            viewImage.getDrawable().clearColorFilter();
                                            viewImage.invalidate();
                                            break;

                                        case MotionEvent.ACTION_CANCEL:
                                            viewImage.getDrawable().clearColorFilter();
                                            viewImage.invalidate();
                                            break;
                                    }
                                // This listener also returns false, leaving the event to the
                                // view's own handling.
                                return false;
                            }
                        });
                    }
                }
            });

        } else {
            // The same error goes to both the Android log and slf4j.
            Log.e(TAG, "Error initContentViews : No view controller in structure");
            LoggerFactory.getLogger(ListFragment.class).error("Error initContentViews : No view controller in structure");
        }
    }

    /**
     * Copies each configured key into its field, keeping the default where a key is absent, then
     * paints the screen background. The casts assume the description stores Integer values for int
     * keys and String values for the others, so a wrong type throws ClassCastException. Only the
     * separator height is parsed from text.
     */
    protected void initDesign(String className) {
        Bundle bundle = getArguments();
        if (bundle != null && viewController == null)
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        if (viewController != null) {

            if (viewController.getDescription(resourceString(R.string.list_int_image_scale_type)) != null)
                IMAGE_SCALE_TYPE = (int) viewController.getDescription(resourceString(R.string.list_int_image_scale_type));

            if (viewController.getDescription(resourceString(R.string.list_int_image_radius)) != null)
                IMAGE_CORNER_RADIUS = (int) viewController.getDescription(resourceString(R.string.list_int_image_radius));

            // An explicit image margin, including 0, always wins over the card default chosen in
            // the else branch.
            if (viewController.getDescription(resourceString(R.string.list_int_image_margin)) != null) {
                IMAGE_MARGIN = (int) viewController.getDescription(resourceString(R.string.list_int_image_margin));
            } else {
                // When no image margin is configured, card cells (type 2) default to no image
                // margin instead of 10; no cell type keeps 10.
                if (Integer.valueOf(2).equals(viewController.getDescription(resourceString(R.string.list_cell_type)))) {
                    IMAGE_MARGIN = 0; // Margin by default for CARD
                }
            }

            if (viewController.getDescription(resourceString(R.string.list_int_image_size)) != null)
                IMAGE_SIZE = (int) viewController.getDescription(resourceString(R.string.list_int_image_size));

            if (viewController.getDescription(resourceString(R.string.list_bkg_cell_image)) != null)
                LIST_BACKGROUND_CELLS_IMAGE = (String) viewController.getDescription(resourceString(R.string.list_bkg_cell_image));

            if (viewController.getDescription(resourceString(R.string.list_bkg_cell_color)) != null)
                LIST_BACKGROUND_CELLS_COLOR = (String) viewController.getDescription(resourceString(R.string.list_bkg_cell_color));

            if (viewController.getDescription(resourceString(R.string.list_color_card_bkg)) != null)
                LIST_GLOSSARY_COLOR_CARD = (String) viewController.getDescription(resourceString(R.string.list_color_card_bkg));

            if (viewController.getDescription(resourceString(R.string.list_color_card_selected_bkg)) != null)
                LIST_GLOSSARY_COLOR_CARD_SELECTED = (String) viewController.getDescription(resourceString(R.string.list_color_card_selected_bkg));

            if (viewController.getDescription(resourceString(R.string.list_color_cell_title)) != null)
                LIST_COLOR_TITLE = (String) viewController.getDescription(resourceString(R.string.list_color_cell_title));

            if (viewController.getDescription(resourceString(R.string.list_color_cell_subtitle)) != null)
                LIST_COLOR_SUBTITLE = (String) viewController.getDescription(resourceString(R.string.list_color_cell_subtitle));

            if (viewController.getDescription(resourceString(R.string.list_font_cell_title)) != null)
                LIST_FONT_TITLE = (String) viewController.getDescription(resourceString(R.string.list_font_cell_title));

            if (viewController.getDescription(resourceString(R.string.list_font_cell_subtitle)) != null)
                LIST_FONT_SUBTITLE = (String) viewController.getDescription(resourceString(R.string.list_font_cell_subtitle));

            // The raw size is stored first and then replaced by the result of
            // Utils.getCorrectedTitleFontSize, which also receives appStructure. The subtitle uses
            // the default-size helper in the same way.
            if (viewController.getDescription(resourceString(R.string.list_size_cell_title)) != null) {
                LIST_SIZE_TITLE = (int) viewController.getDescription(resourceString(R.string.list_size_cell_title));
                LIST_SIZE_TITLE = Utils.getCorrectedTitleFontSize(LIST_SIZE_TITLE, appStructure);
            }

            if (viewController.getDescription(resourceString(R.string.list_size_cell_subtitle)) != null) {
                LIST_SIZE_SUBTITLE = (int) viewController.getDescription(resourceString(R.string.list_size_cell_subtitle));
                LIST_SIZE_SUBTITLE = Utils.getCorrectedDefaultFontSize(LIST_SIZE_SUBTITLE, appStructure);
            }

            if (viewController.getDescription(resourceString(R.string.list_bkg_header)) != null)
                LIST_HEADER_BACKGROUND = (String) viewController.getDescription(resourceString(R.string.list_bkg_header));

            if (viewController.getDescription(resourceString(R.string.list_color_header_text)) != null)
                LIST_HEADER_TEXT_COLOR = (String) viewController.getDescription(resourceString(R.string.list_color_header_text));

            if (viewController.getDescription(resourceString(R.string.list_font_header_text)) != null)
                LIST_HEADER_TEXT_FONT = (String) viewController.getDescription(resourceString(R.string.list_font_header_text));

            // Header text size and header height are stored as given, without the correction
            // applied to cell titles.
            if (viewController.getDescription(resourceString(R.string.list_size_header_text)) != null)
                LIST_HEADER_TEXT_SIZE = (int) viewController.getDescription(resourceString(R.string.list_size_header_text));

            if (viewController.getDescription(resourceString(R.string.list_size_header)) != null)
                LIST_HEADER_SIZE = (int) viewController.getDescription(resourceString(R.string.list_size_header));

            if (viewController.getDescription(resourceString(R.string.list_file_cell_icon)) != null)
                LIST_FILE_ICON = (String) viewController.getDescription(resourceString(R.string.list_file_cell_icon));

            // Background
            backgroundView = view.findViewById(R.id.background);
            if (viewController.getDescription(resourceString(R.string.list_background_image)) != null)
                BACKGROUND_IMAGE = (String) viewController.getDescription(resourceString(R.string.list_background_image));

            if (viewController.getDescription(resourceString(R.string.list_background_color)) != null)
                BACKGROUND_COLOR = (String) viewController.getDescription(resourceString(R.string.list_background_color));


            // The color is set first and a non-empty background image then replaces it. The color
            // therefore shows only when no image is configured.
            if (BACKGROUND_COLOR != null)
                backgroundView.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));

            // Image background set after the color
            if (BACKGROUND_IMAGE != null && !BACKGROUND_IMAGE.equals("")) {
                backgroundView.setBackground(assetManager.getDrawable(BACKGROUND_IMAGE));
            }

            if (viewController.getDescription(resourceString(R.string.list_color_pinterest_card_background)) != null)
                PINTEREST_CARD_BACKGROUND = (String) viewController.getDescription(resourceString(R.string.list_color_pinterest_card_background));

            // Separator
            if (viewController.getDescription(resourceString(R.string.list_separator_color)) != null)
                LIST_SEPARATOR_COLOR = (String) viewController.getDescription(resourceString(R.string.list_separator_color));

            // Separator active
            if (viewController.getDescription(resourceString(R.string.list_separator_color_active)) != null)
                LIST_SEPARATOR_COLOR_ACTIVE = (String) viewController.getDescription(resourceString(R.string.list_separator_color_active));

            // Separator custom size
            if (viewController.getDescription(resourceString(R.string.list_separator_height)) != null) {
                // The value is converted to text and then parsed, so both numbers and numeric
                // strings work; for example, "2" gives 2 pixels. On failure the height keeps its
                // previous value, -1 by default.
                try {
                    LIST_SEPARATOR_HEIGHT = Integer.parseInt(viewController.getDescription(resourceString(R.string.list_separator_height)).toString());
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Structure : separatorHeight is not an integer ( " + e + " )");
                }
            }

            // Separator style
            if (viewController.getDescription(resourceString(R.string.list_separator_style)) != null)
                SEPARATOR_STYLE = (int) viewController.getDescription(resourceString(R.string.list_separator_style));
        } else {
            Log.e(TAG, "Error initDesign : No view controller in structure");
            LoggerFactory.getLogger(ListFragment.class).error("Error initDesign : No view controller in structure");
        }
    }

    /**
     * Only grids get margins. Each side of the list gets half of IMAGE_MARGIN converted to pixels:
     * if dpToPx returns 20 for 10dp, each side gets 10 pixels. The grid cells' own padding in
     * bindDefaultGrid adds to this.
     */
    private void initListView() {
        if (nbColumns > 1) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            layoutParams.setMargins(Utils.dpToPx(getActivity(), IMAGE_MARGIN) / 2, 0, Utils.dpToPx(getActivity(), IMAGE_MARGIN) / 2, 0);
            listView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Picks the bind method by the row's layout id. Unknown ids go to bindDefault, including
     * list_main_default_no_margin_image from getCellLayout. An OutOfMemoryError is caught: its
     * stack trace is printed and a garbage collection is requested, leaving the row partly bound.
     * nbRow is used only by bindCard.
     */
    public void onBindView(View rView, SMADataView dataView, int nbRow) {
        try {
            if (dataView.resourceViewIdx == R.layout.list_row_header) {
                bindHeader(rView, dataView);
            } else if (dataView.resourceViewIdx == R.layout.list_row_default) {
                bindDefault(rView, dataView);
            } else if (dataView.resourceViewIdx == R.layout.list_row_card) {
                bindCard(rView, dataView, nbRow);
            } else if (dataView.resourceViewIdx == R.layout.list_row_menu) {
                bindMenu(rView, dataView);
            } else if (dataView.resourceViewIdx == R.layout.list_row_card_lexique) {
                bindLexique(rView, dataView);
            } else if (dataView.resourceViewIdx == R.layout.list_grid_default) {
                bindDefaultGrid(rView, dataView);
            } else if (dataView.resourceViewIdx == R.layout.list_row_no_image) {
                bindNoImage(rView, dataView);
            } else if (dataView.resourceViewIdx == R.layout.list_row_pinterest) {
                bindPinterestList(rView, dataView);
            } else {
                bindDefault(rView, dataView);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
    }

    /**
     * Rows to show. Called once from initContentViews, and the result must not be null.
     */
    abstract public List<SMADataView> getDataView();

    /**
     * Receives the data of the tapped row from the click listener set in initContentViews.
     */
    abstract public void onItemClick(SMADataView dataView);

    /**
     * Layout inflated in onCreateView. Subclasses may override it, but the result must contain the
     * list and background ids used by the init methods.
     */
    protected int getLayout() {
        return R.layout.fragment_list;
    }

    /**
     * Maps a configured cell type to a row layout id, and unknown types fall back to
     * list_row_default. For example, type 101 gives list_grid_default, which onBindView binds with
     * bindDefaultGrid.
     */
    protected int getCellLayout(int cellType) {
        switch (cellType) {

            case 0: // HEADER
                return R.layout.list_row_header;
            case 1: // DEFAULT
                return R.layout.list_row_default;
            case 2: // CARD
                return R.layout.list_row_card;
            case 3: // MENU
                return R.layout.list_row_menu;
            case 4: // LEXIQUE
                return R.layout.list_row_card_lexique;
            case 5: // NO IMAGE
                return R.layout.list_row_no_image;
            case 6: // MAIN DEFAULT, NO IMAGE MARGIN
                return R.layout.list_main_default_no_margin_image;
            case 7: // PINTEREST
                return R.layout.list_row_pinterest;
            case 101: // GRID DEFAULT
                return R.layout.list_grid_default;
            default:
                return R.layout.list_row_default;
        }
    }

    /**
     * Sets a row background with a pressed state, built either from the cell image or from the
     * cell color. tourIdx and idx come from the row data and must be Integers when present. If
     * either is null, the per-row image variants are skipped.
     */
    private void setBackground(Object tourIdx, Object idx, LinearLayout rowContainer) {
        // BACKGROUND
        if (LIST_BACKGROUND_CELLS_IMAGE != null && !LIST_BACKGROUND_CELLS_IMAGE.equals("")) {

            // A cell image value starting with '#' matches neither branch, so the row background
            // is left as the layout has it.
            if (!LIST_BACKGROUND_CELLS_IMAGE.startsWith("#")) {

                // Pic can not always contains .png
                String imgURL = LIST_BACKGROUND_CELLS_IMAGE;
                // A name ending in .png is cut at its first dot, so 'cell_bkg.png' becomes
                // 'cell_bkg'. A name with several dots keeps only the part before the first one.
                if (imgURL.endsWith(".png")) imgURL = imgURL.split("\\.")[0];

                String imageToLoad = imgURL + ".png";
                String selectedImageToLaod = imgURL + "_active" + ".png";
                // The most specific asset that exists wins. For base 'cell', tour 2 and idx 5, the
                // lookup tries cell_tour2_poi5.png, then cell_poi5.png, then cell_tour2.png, and
                // otherwise keeps cell.png. The pressed image always adds _active to the chosen
                // name.
                if (tourIdx != null && idx != null) {
                    String tourIdxSuffix = "_tour" + (int) tourIdx;
                    String poiIdxSufix = "_poi" + (int) idx;

                    if (assetManager.getInputStream(imgURL + tourIdxSuffix + poiIdxSufix + ".png") != null) {
                        imageToLoad = imgURL + tourIdxSuffix + poiIdxSufix + ".png";
                        selectedImageToLaod = imgURL + tourIdxSuffix + poiIdxSufix + "_active" + ".png";

                    } else if (assetManager.getInputStream(imgURL + poiIdxSufix + ".png") != null) {
                        imageToLoad = imgURL + poiIdxSufix + ".png";
                        selectedImageToLaod = imgURL + poiIdxSufix + "_active" + ".png";

                    } else if (assetManager.getInputStream(imgURL + tourIdxSuffix + ".png") != null) {
                        imageToLoad = imgURL + tourIdxSuffix + ".png";
                        selectedImageToLaod = imgURL + tourIdxSuffix + "_active" + ".png";
                    }
                }

                Drawable bkgDrawable = assetManager.getStateListDrawable().pressed(selectedImageToLaod).inverse(imageToLoad);

                rowContainer.setBackground(bkgDrawable);
            }

        } else {

            // Pressed color: the cell color with 0xcc alpha
            String activeColor = "#cc" + LIST_BACKGROUND_CELLS_COLOR.split("#")[1];
            // For '#ffffff' the pressed color becomes '#ccffffff', which is the same color at
            // about 80% opacity.
            Drawable bkgDrawable = assetManager.getStateListDrawable().pressed(activeColor).inverse(LIST_BACKGROUND_CELLS_COLOR);

            rowContainer.setBackground(bkgDrawable);
        }
    }

    /**
     * Styles a section header row: background, title, header font, color and size, and then
     * vertical padding from the header height. The title is set as plain text, without the HTML
     * parsing the other rows use.
     */
    private void bindHeader(View rowView, SMADataView dataView) {

        LinearLayout rowContainer = rowView.findViewById(R.id.row_container);

        if (LIST_HEADER_BACKGROUND != null)
            if (LIST_HEADER_BACKGROUND.startsWith("#")) {
                Drawable bkgDrawable = assetManager.getColorDrawable(LIST_HEADER_BACKGROUND);
                rowContainer.setBackground(bkgDrawable);
            } else
                rowContainer.setBackground(assetManager.getDrawable(LIST_HEADER_BACKGROUND));

        TextView textViewTitle = rowView.findViewById(R.id.row_title);
        if (textViewTitle != null) {
            if (dataView.getTitle() != null) textViewTitle.setText(dataView.getTitle());

            if (LIST_HEADER_TEXT_FONT != null)
                textViewTitle.setTypeface(assetManager.getTypeFace(LIST_HEADER_TEXT_FONT));

            if (LIST_HEADER_TEXT_COLOR != null)
                textViewTitle.setTextColor(Color.parseColor(LIST_HEADER_TEXT_COLOR));

            if (LIST_HEADER_TEXT_SIZE != 0) textViewTitle.setTextSize(LIST_HEADER_TEXT_SIZE);
        }

        if (LIST_HEADER_SIZE != 0) {
            // The padding splits what is left of the header height after the text size. If dpToPx
            // returns 40 for 20dp and the text size is 12, each side gets (40 - 12) / 2 = 14
            // pixels. The text size is subtracted as a plain number.
            int padding = (Utils.dpToPx(getActivity(), LIST_HEADER_SIZE) - LIST_HEADER_TEXT_SIZE) / 2;
            rowContainer.setPadding(0, padding, 0, padding);
        }

        // Header rows are marked non-clickable and disabled.
        rowView.setClickable(false);
        rowView.setEnabled(false);

    }

    /**
     * Binds the standard row: state background, an optional image sized inside its card, HTML
     * title and subtitle, icon, separator and first-tag badge. row_image is used without a null
     * check, so the row layout must contain it.
     */
    private void bindDefault(View rowView, SMADataView dataView) {

        LinearLayout rowContainer = rowView.findViewById(R.id.row_container);
        if (rowContainer != null) {
            setBackground(dataView.get("tourIdx"), dataView.get("idx"), rowContainer);
        }

        //IMAGE
        ImageView imageView = rowView.findViewById(R.id.row_image);

        if (dataView.getImage() != null && !dataView.getImage().equals("")) {
            imageView.setVisibility(View.VISIBLE);
            setImageScaleType(imageView);

            // Values starting with http are loaded by Glide from that address. Any other value is
            // resolved to an asset name through Utils.getImageNameToLoad with 1, then loaded from
            // the resulting drawable.
            if (dataView.getImage().startsWith("http"))
                Glide.with(getActivity()).load(dataView.getImage()).into(imageView);
            else {
                SMADrawable img = assetManager.getDrawable(Utils.getImageNameToLoad(dataView.getImage(), 1, assetManager));
                Glide.with(getActivity()).load(img).into(imageView);
            }

            CardView viewImageCard = rowView.findViewById(R.id.image_card);
            // ForceSize
            if (IMAGE_SIZE == 0) {
                IMAGE_SIZE = 96;
            }

            int separatorHeight = LIST_SEPARATOR_HEIGHT;
            // -1 means no configured height, so 0.5dp converted to pixels is used for the bottom
            // margin below.
            if (LIST_SEPARATOR_HEIGHT == -1) {
                separatorHeight = Utils.dpToPx(getActivity(), (float) 0.5);
            }

            if (viewImageCard != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewImageCard.getLayoutParams();

                ViewGroup.LayoutParams imageLayout = imageView.getLayoutParams();

                // With a margin, the card is inset on all sides, its bottom also clears the
                // separator, and the image shrinks by one margin. If dpToPx gives 192 for 96dp and
                // 20 for 10dp, the image is 172 x 172, with 20-pixel card margins on top, left and
                // right, and 20 plus the separator height at the bottom.
                if (IMAGE_MARGIN != 0) {
                    int imageMarginPx = Utils.dpToPx(getActivity(), IMAGE_MARGIN);
                    layoutParams.setMargins(imageMarginPx, imageMarginPx, imageMarginPx, imageMarginPx + separatorHeight);
                    imageLayout.height = Utils.dpToPx(getActivity(), IMAGE_SIZE) - imageMarginPx;
                    imageLayout.width = Utils.dpToPx(getActivity(), IMAGE_SIZE) - imageMarginPx;
                } else {
                    // Without a margin, the card has only 8dp on its right and the separator
                    // height below, and the image takes the full size.
                    layoutParams.setMargins(0, 0, Utils.dpToPx(getActivity(), 8.0F), separatorHeight);
                    imageLayout.height = Utils.dpToPx(getActivity(), IMAGE_SIZE);
                    imageLayout.width = Utils.dpToPx(getActivity(), IMAGE_SIZE);
                }

                viewImageCard.setLayoutParams(layoutParams);
                // The radius is converted from dp here, whereas bindDefaultGrid applies it
                // directly.
                viewImageCard.setRadius(Utils.dpToPx(getActivity(), IMAGE_CORNER_RADIUS));

                imageView.setLayoutParams(imageLayout);
            }

        } else {
            imageView.setVisibility(View.GONE);
        }

        //TITRE
        TextView textViewTitle = rowView.findViewById(R.id.row_title);
        if (textViewTitle != null) {
            if (dataView.getTitle() != null) {
                textViewTitle.setText(Html.fromHtml(dataView.getTitle()));
            }

            if (LIST_FONT_TITLE != null)
                textViewTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));

            if (LIST_COLOR_TITLE != null)
                textViewTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));

            if (LIST_SIZE_TITLE != 0) textViewTitle.setTextSize(LIST_SIZE_TITLE);
        }

        //SOUS TITRE
        TextView textViewSubtitle = rowView.findViewById(R.id.row_subtitle);
        if (textViewSubtitle != null) {
            if (dataView.getSubtitle() != null && !dataView.getSubtitle().isEmpty()) {
                textViewSubtitle.setVisibility(View.VISIBLE);
                // The two characters backslash and n in the subtitle are replaced by the system
                // line separator before HTML parsing.
                textViewSubtitle.setText(Html.fromHtml(dataView.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

                if (LIST_FONT_SUBTITLE != null)
                    textViewSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));

                if (LIST_COLOR_SUBTITLE != null)
                    textViewSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));

                if (LIST_SIZE_SUBTITLE != 0) textViewSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
            } else textViewSubtitle.setVisibility(View.GONE);
        }


        //ICONE
        ImageView iconeView = rowView.findViewById(R.id.row_icon);
        if (LIST_FILE_ICON != null) {
            // The icon gets a pressed variant only when that file exists: icon_cellule.png checks
            // for icon_cellule_selected.png. Otherwise the plain icon is shown in all states.
            // row_icon is used without a null check, so it must exist whenever LIST_FILE_ICON is
            // set.
            if (assetManager.getInputStream(LIST_FILE_ICON.split("\\.")[0] + "_selected.png") != null)
                iconeView.setImageDrawable(
                        assetManager.getStateListDrawable().pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png")
                                .inverse(LIST_FILE_ICON));
            else iconeView.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
        }

        // Separator margin, color and height are applied after the content; see setSeparator.
        setSeparator(rowView);

        ImageView tagImage = rowView.findViewById(R.id.row_tag_image);
        // TAGS must be a String array when present. Only the first tag picks a badge: tag 'new'
        // loads cover_image_tag_new.png.
        String[] tags = (String[]) dataView.get("TAGS");

        if (tags != null && tags.length >= 1 && tagImage != null) {
            tagImage.setBackground(assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png"));
        }
    }

    /**
     * Same steps as bindDefault without the image block: background, title, subtitle, icon,
     * separator and tag badge.
     */
    private void bindNoImage(View rowView, SMADataView dataView) {

        LinearLayout rowContainer = rowView.findViewById(R.id.row_container);

        if (rowContainer != null) {
            setBackground(dataView.get("tourIdx"), dataView.get("idx"), rowContainer);
        }

        //TITRE
        TextView textViewTitle = rowView.findViewById(R.id.row_title);

        if (textViewTitle != null) {
            if (dataView.getTitle() != null)
                textViewTitle.setText(Html.fromHtml(dataView.getTitle()));

            if (LIST_FONT_TITLE != null)
                textViewTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));

            if (LIST_COLOR_TITLE != null)
                textViewTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));

            if (LIST_SIZE_TITLE != 0) textViewTitle.setTextSize(LIST_SIZE_TITLE);
        }

        //SOUS TITRE
        TextView textViewSubtitle = rowView.findViewById(R.id.row_subtitle);

        if (textViewSubtitle != null) {
            if (dataView.getSubtitle() != null && !dataView.getSubtitle().isEmpty()) {
                textViewSubtitle.setText(Html.fromHtml(dataView.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

                if (LIST_FONT_SUBTITLE != null)
                    textViewSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));

                if (LIST_COLOR_SUBTITLE != null)
                    textViewSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));

                if (LIST_SIZE_SUBTITLE != 0) textViewSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
            } else textViewSubtitle.setVisibility(View.GONE);
        }


        //ICONE
        ImageView iconeView = rowView.findViewById(R.id.row_icon);
        if (LIST_FILE_ICON != null) {
            if (assetManager.getInputStream(LIST_FILE_ICON.split("\\.")[0] + "_selected.png") != null)
                iconeView.setImageDrawable(
                        assetManager.getStateListDrawable().pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png")
                                .inverse(LIST_FILE_ICON));
            else iconeView.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
        }

        setSeparator(rowView);

        ImageView tagImage = rowView.findViewById(R.id.row_tag_image);
        String[] tags = (String[]) dataView.get("TAGS");

        if (tags != null && tags.length >= 1 && tagImage != null) {
            tagImage.setBackground(assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png"));
        }
    }

    /**
     * Binds a card row. nbRow is the total row count captured in initContentViews and identifies
     * the last card. Unlike the list rows, cards apply no separator styling.
     */
    private void bindCard(View rowView, SMADataView dataView, int nbRow) {

        LinearLayout rowContainer = rowView.findViewById(R.id.row_container);
        if (rowContainer != null) {
            setBackground(dataView.get("tourIdx"), dataView.get("idx"), rowContainer);
        }

        CardView cardView = rowView.findViewById(R.id.card);

        // Only the row whose 'position' entry equals nbRow - 1, such as position 9 of 10 rows,
        // gets new RelativeLayout params with 10dp margins on every side. Other cards keep the
        // params from their layout.
        if (cardView != null && dataView.getInt("position") == nbRow - 1) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int marginLeft = Utils.dpToPx(getActivity(), 10.0F);
            int marginTop = Utils.dpToPx(getActivity(), 10.0F);
            int marginRight = Utils.dpToPx(getActivity(), 10.0F);
            int marginBottom = Utils.dpToPx(getActivity(), 10.0F);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            cardView.setLayoutParams(params);

        }

        //IMAGE
        final ImageView viewImage = rowView.findViewById(R.id.row_image);
        if (dataView.getImage() != null && !dataView.getImage().equals("")) {
            viewImage.setVisibility(View.VISIBLE);
            setImageScaleType(viewImage);

            if (dataView.getImage().startsWith("http"))
                Glide.with(getActivity()).load(dataView.getImage()).into(viewImage);
            else {
                SMADrawable img = assetManager.getDrawable(Utils.getImageNameToLoad(dataView.getImage(), 1, assetManager));
                Glide.with(getActivity()).load(img).into(viewImage);

                // The listener runs on the first draw of the view tree, when the width is known,
                // and then removes itself. With CARD_CELL_IMAGE_FORMAT equal to 1, the image height
                // is set to its width, giving a square.
                viewImage.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                    @Override
                    public void onDraw() {
                        if (dataView.get("CARD_CELL_IMAGE_FORMAT") != null && (int) dataView.get("CARD_CELL_IMAGE_FORMAT") == 1) {
                            viewImage.getLayoutParams().height = viewImage.getWidth();
                            viewImage.getLayoutParams().width = viewImage.getWidth();
                        }
                        // The removal is posted so it runs after the current draw pass instead of
                        // inside the listener. The listener is added only for asset images, not
                        // for http ones.
                        viewImage.post(() -> viewImage.getViewTreeObserver().removeOnDrawListener(this));
                    }
                });
            }
        } else {
            viewImage.setVisibility(View.GONE);
        }

        // Both variables refer to the same params object, which must be MarginLayoutParams. With
        // IMAGE_MARGIN 0, which initDesign picks for card cells when no margin is configured, the
        // layout margins stay as they are.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewImage.getLayoutParams();

        ViewGroup.LayoutParams imageLayout = viewImage.getLayoutParams();

        if (IMAGE_MARGIN != 0) {
            int imageMarginPx = Utils.dpToPx(getActivity(), IMAGE_MARGIN);
            layoutParams.setMargins(imageMarginPx, imageMarginPx, imageMarginPx, imageMarginPx);
        }

        viewImage.setLayoutParams(layoutParams);

        //TITRE
        TextView textViewTitle = rowView.findViewById(R.id.row_title);

        if (textViewTitle != null) {
            if (dataView.getTitle() != null)
                textViewTitle.setText(Html.fromHtml(dataView.getTitle()));

            if (LIST_FONT_TITLE != null)
                textViewTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));

            if (LIST_COLOR_TITLE != null)
                textViewTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));

            if (LIST_SIZE_TITLE != 0) textViewTitle.setTextSize(LIST_SIZE_TITLE);
        }

        //SOUS TITRE
        TextView textViewSubtitle = rowView.findViewById(R.id.row_subtitle);
        if (textViewSubtitle != null) {
            if (dataView.getSubtitle() != null && !dataView.getSubtitle().isEmpty()) {
                textViewSubtitle.setText(Html.fromHtml(dataView.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

                if (LIST_FONT_SUBTITLE != null)
                    textViewSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));

                if (LIST_COLOR_SUBTITLE != null)
                    textViewSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));

                if (LIST_SIZE_SUBTITLE != 0) textViewSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
            } else textViewSubtitle.setVisibility(View.GONE);
        }


        //ICONE
        ImageView iconeView = rowView.findViewById(R.id.row_icon);
        if (LIST_FILE_ICON != null) {
            if (assetManager.getInputStream(LIST_FILE_ICON.split("\\.")[0] + "_selected.png") != null)
                iconeView.setImageDrawable(
                        assetManager.getStateListDrawable().pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png")
                                .inverse(LIST_FILE_ICON));
            else iconeView.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
        }

        ImageView tagImage = rowView.findViewById(R.id.row_tag_image);
        String[] tags = (String[]) dataView.get("TAGS");

        if (tags != null && tags.length >= 1 && tagImage != null) {
            tagImage.setBackground(assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png"));
        }
    }

    /**
     * Menu rows set the image straight from assets, without Glide or the name lookup. They apply
     * only the title font and color, not the size, and have no subtitle handling.
     */
    private void bindMenu(View rowView, SMADataView dataView) {

        LinearLayout rowContainer = rowView.findViewById(R.id.row_container);
        if (rowContainer != null) {
            setBackground(dataView.get("tourIdx"), dataView.get("idx"), rowContainer);
        }

        //IMAGE
        ImageView viewImage = rowView.findViewById(R.id.row_image);
        if (dataView.getImage() != null && !dataView.getImage().equals("")) {
            viewImage.setVisibility(View.VISIBLE);
            setImageScaleType(viewImage);
            viewImage.setImageDrawable(assetManager.getDrawable(dataView.getImage()));
        } else {
            viewImage.setVisibility(View.GONE);
        }

        //TITRE
        TextView textViewTitle = rowView.findViewById(R.id.row_title);

        if (textViewTitle != null) {
            if (dataView.getTitle() != null)
                textViewTitle.setText(Html.fromHtml(dataView.getTitle()));

            if (LIST_FONT_TITLE != null)
                textViewTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));

            if (LIST_COLOR_TITLE != null)
                textViewTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
        }


        setSeparator(rowView);

        ImageView tagImage = rowView.findViewById(R.id.row_tag_image);
        String[] tags = (String[]) dataView.get("TAGS");

        if (tags != null && tags.length >= 1 && tagImage != null) {
            tagImage.setBackground(assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png"));
        }
    }

    /**
     * Glossary rows use a plain color background from LIST_GLOSSARY_COLOR_CARD instead of
     * setBackground, so the container has no pressed state. The image name is resolved with 0
     * instead of 1, and the title gets no size.
     */
    private void bindLexique(View rowView, SMADataView dataView) {

        LinearLayout rowContainer = rowView.findViewById(R.id.row_container);

        if (rowContainer != null) {
            Drawable bkgDrawable = assetManager.getColorDrawable(LIST_GLOSSARY_COLOR_CARD);
            rowContainer.setBackground(bkgDrawable);
        }

        //IMAGE
        ImageView viewImage = rowView.findViewById(R.id.row_image);

        if (dataView.getImage() != null && !dataView.getImage().equals("")) {
            viewImage.setVisibility(View.VISIBLE);
            setImageScaleType(viewImage);

            if (dataView.getImage().startsWith("http"))
                Glide.with(getActivity()).load(dataView.getImage()).into(viewImage);
            else {
                SMADrawable img = assetManager.getDrawable(Utils.getImageNameToLoad(dataView.getImage(), 0, assetManager));
                Glide.with(getActivity()).load(img).into(viewImage);
            }
        } else {
            viewImage.setVisibility(View.GONE);
        }

        //TITRE
        TextView textViewTitle = rowView.findViewById(R.id.row_title);

        if (textViewTitle != null) {
            if (dataView.getTitle() != null)
                textViewTitle.setText(Html.fromHtml(dataView.getTitle()));

            if (LIST_FONT_TITLE != null)
                textViewTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));

            if (LIST_COLOR_TITLE != null)
                textViewTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
        }

        //SOUS TITRE
        TextView textViewSubtitle = rowView.findViewById(R.id.row_subtitle);

        if (textViewSubtitle != null) {
            if (dataView.getSubtitle() != null && !dataView.getSubtitle().isEmpty()) {
                textViewSubtitle.setText(Html.fromHtml(dataView.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

                if (LIST_FONT_SUBTITLE != null)
                    textViewSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));

                if (LIST_COLOR_SUBTITLE != null)
                    textViewSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));

                if (LIST_SIZE_SUBTITLE != 0) textViewSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
            } else textViewSubtitle.setVisibility(View.GONE);
        }

        setSeparator(rowView);

        ImageView tagImage = rowView.findViewById(R.id.row_tag_image);
        String[] tags = (String[]) dataView.get("TAGS");

        if (tags != null && tags.length >= 1 && tagImage != null) {
            Drawable tag = assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png");
            tagImage.setBackground(tag);
        }
    }

    /**
     * Grid cells show only the image. The radius and padding receive IMAGE_CORNER_RADIUS and
     * IMAGE_MARGIN as raw pixel values. Without an image they are left unchanged. image_card and
     * grid_layout must exist in the layout.
     */
    private void bindDefaultGrid(View rowView, SMADataView dataView) {

        //IMAGE
        ImageView viewImage = rowView.findViewById(R.id.row_image);
        CardView viewImageCard = rowView.findViewById(R.id.image_card);

        if (dataView.getImage() != null && !dataView.getImage().equals("")) {
            viewImage.setVisibility(View.VISIBLE);
            setImageScaleType(viewImage);
            viewImageCard.setRadius(IMAGE_CORNER_RADIUS);

            LinearLayout gridLayout = rowView.findViewById(R.id.grid_layout);
            gridLayout.setPadding(IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN);

            if (dataView.getImage().startsWith("http"))
                Glide.with(getActivity()).load(dataView.getImage()).into(viewImage);
            else {
                SMADrawable img = assetManager.getDrawable(Utils.getImageNameToLoad(dataView.getImage(), 2, assetManager));
                Glide.with(getActivity()).load(img).into(viewImage);
            }
        } else {
            viewImage.setVisibility(View.GONE);
        }
    }

    /**
     * Pinterest rows color their CardView container and load the image with the name lookup using
     * 2. They hide the title or subtitle when empty, while the font, color and size are applied to
     * both views either way.
     */
    private void bindPinterestList(View rowView, SMADataView dataView) {
        CardView rowContainer = rowView.findViewById(R.id.row_container);
        rowContainer.setCardBackgroundColor(Color.parseColor(PINTEREST_CARD_BACKGROUND));

        //IMAGE
        ImageView viewImage = rowView.findViewById(R.id.row_image);

        if (dataView.getImage() != null && !dataView.getImage().equals("")) {

            if (dataView.getImage().startsWith("http"))
                Glide.with(getActivity()).load(dataView.getImage()).into(viewImage);
            else {
                SMADrawable img = assetManager.getDrawable(Utils.getImageNameToLoad(dataView.getImage(), 2, assetManager));
                Glide.with(getActivity()).load(img).into(viewImage);
            }
        } else {
            viewImage.setVisibility(View.GONE);
        }

        //TITRE
        TextView textViewTitle = rowView.findViewById(R.id.row_title);

        if (dataView.getTitle() != null && !dataView.getTitle().equals("")) {
            textViewTitle.setText(Html.fromHtml(dataView.getTitle()));
        } else {
            textViewTitle.setVisibility(View.GONE);
        }

        if (LIST_FONT_TITLE != null)
            textViewTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));

        if (LIST_COLOR_TITLE != null)
            textViewTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));

        if (LIST_SIZE_TITLE != 0) textViewTitle.setTextSize(LIST_SIZE_TITLE);

        //SOUS TITRE
        TextView textViewSubtitle = rowView.findViewById(R.id.row_subtitle);

        if (dataView.getSubtitle() != null && !dataView.getSubtitle().isEmpty()) {
            textViewSubtitle.setText(Html.fromHtml(dataView.getSubtitle().replace("\\n", System.getProperty("line.separator"))));
        } else {
            textViewSubtitle.setVisibility(View.GONE);
        }

        if (LIST_FONT_SUBTITLE != null)
            textViewSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));

        if (LIST_COLOR_SUBTITLE != null)
            textViewSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));

        if (LIST_SIZE_SUBTITLE != 0) textViewSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
    }

    /**
     * When the device turns to landscape, the activity is asked to go back to portrait. Android
     * calls this only when the activity is kept across the change rather than recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * With SEPARATOR_STYLE 1, the separator is inset at its start by IMAGE_MARGIN in dp, colored
     * when a color is configured and resized when a height is set. The inset applies only for
     * FrameLayout, RelativeLayout or LinearLayout params. Any other style makes the separator
     * INVISIBLE, which still keeps its space in the layout.
     */
    private void setSeparator(View rowView) {
        View separator = rowView.findViewById(R.id.row_separator);
        if (separator != null) {

            if (SEPARATOR_STYLE == 1) {
                // Separator margin
                ViewGroup.LayoutParams layoutParams = separator.getLayoutParams();
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).setMarginStart(Utils.dpToPx(getActivity(), IMAGE_MARGIN));
                } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) layoutParams).setMarginStart(Utils.dpToPx(getActivity(), IMAGE_MARGIN));
                } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) layoutParams).setMarginStart(Utils.dpToPx(getActivity(), IMAGE_MARGIN));
                }

                // Separator color
                if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty())
                    separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));

                // Separator height
                if (LIST_SEPARATOR_HEIGHT != -1) {
                    // LIST_SEPARATOR_HEIGHT is applied as pixels, so 2 gives a 2-pixel line.
                    ViewGroup.LayoutParams layoutParamsHeight = separator.getLayoutParams();
                    layoutParamsHeight.height = LIST_SEPARATOR_HEIGHT;
                    separator.setLayoutParams(layoutParamsHeight);
                }
            } else {
                separator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Values outside 0 to 2 fall back to CENTER_CROP, the same as 0.
     */
    private void setImageScaleType(ImageView imageView) {
        switch (IMAGE_SCALE_TYPE) {
            case 0:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case 1:
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case 2:
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                break;
            default:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
        }
    }

}

/*
 * Displays one image media from the app content in a zoomable view, with its HTML summary in a
 * scrollable panel, and styles the screen from a per-class style description. onCreateView
 * inflates the layout, then initContentViews reads the media index and display type from the
 * fragment arguments and binds the image and summary. initDesign then applies colors, backgrounds
 * and font. For a non-zero display type it also hides the summary and disables zoom. In that mode
 * taps on the image or summary toggle the summary and report the prior state to a parent listener
 * set in onAttach.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.imageview.SMAZoomableImageView;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.Utils;

/* Shows a single image media with its summary */
public class MediaImageFragment extends BaseFragment implements View.OnClickListener {

    private String TAG = "MediaImageFragment";

    protected ClassStyleDescription classStyleDescription;

    protected ViewControllerDescription viewController;

    protected View view;

    /* Views */
    protected SMAZoomableImageView imgMediaView;
    protected TextView summaryTextView;
    protected FrameLayout backgroundLayout;
    protected ScrollView scrollView;

    /**
     * Starts false to match the summary that initDesign hides when displayType is non-zero;
     * onClick flips it on each tap.
     */
    protected boolean isUIVisible = false;
    /**
     * Zero means no media, and initContentViews then binds neither the image nor the summary.
     */
    protected int mediaIdx = 0;
    /**
     * Zero is the default mode, where clicks are ignored and the summary shows whenever it is
     * non-empty; any other value selects the tap-to-toggle mode.
     */
    protected int displayType = 0;

    /**
     * Style defaults, replaced in initDesign by any value the style description holds; setStyle
     * uses a value starting with # as a color and any other value as a drawable name.
     */
    protected String BACKGROUND = "#000000";

    protected String BACKGROUND_SUMMARY = "#55000000";
    protected String COLOR_TEXT_SUMMARY = "#FFFFFF";
    protected String FONT_TEXT_SUMMARY = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_media_image, container, false);

        // initContentViews must run first because initDesign reads the displayType it sets.
        initContentViews();

        initDesign(this.getClass().getSimpleName());

        return view;
    }

    @Override
    protected void initContentViews() {
        final Bundle args = getArguments();
        if (args != null)
            viewController = (ViewControllerDescription) args.getSerializable("extra_view_controller");


        if (viewController != null) {
            // The media index must be present in the description, while the display type is read
            // only when present and otherwise stays 0.
            mediaIdx = (int) viewController.getDescription(resourceString(R.string.media_media_idx));

            if (viewController.getDescription(getString(R.string.media_int_display_type)) != null)
                displayType = (int) viewController.getDescription(getString(R.string.media_int_display_type));
        }

        if (mediaIdx != 0) {
            Media media = appContent.getMedia(mediaIdx);

            // Image view headline
            imgMediaView = (SMAZoomableImageView) view.findViewById(R.id.media_image);
            imgMediaView.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(media.filename,
                    2, assetManager)));
            imgMediaView.setMaxZoom(5.0f);
            imgMediaView.setOnClickListener(this);

            scrollView = (ScrollView) view.findViewById(R.id.media_scroll_summary);
            summaryTextView = (TextView) view.findViewById(R.id.media_summary);

            // A null or empty summary hides both the scroll container and the text, so no empty
            // panel shows; otherwise the summary is rendered from HTML and taps on it also reach
            // onClick.
            if (media.summary != null && !media.summary.equals("")) {
                scrollView.setVisibility(View.VISIBLE);
                summaryTextView.setVisibility(View.VISIBLE);
                summaryTextView.setText(Html.fromHtml(media.summary));
                summaryTextView.setOnClickListener(this);
            } else {
                scrollView.setVisibility(View.GONE);
                summaryTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initDesign(String className) {
        // Looks up the style under the simple class name first, then falls back to the fully
        // qualified name.
        this.classStyleDescription = appStructure.getClassStyleDescription(className);

        if (this.classStyleDescription == null)
            this.classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getName());

        if (this.classStyleDescription != null) {

             /* Retrieve the style values */
            if (this.classStyleDescription.getDescription(resourceString(R.string.media_bkg)) != null)
                BACKGROUND = (String) this.classStyleDescription.getDescription(resourceString(R.string.media_bkg));

            if (this.classStyleDescription.getDescription(resourceString(R.string.media_bkg_summary)) != null)
                BACKGROUND_SUMMARY = (String) this.classStyleDescription.getDescription(resourceString(R.string.media_bkg_summary));

            // Only a non-empty font name overrides the default, so an empty entry leaves the empty
            // default, which setStyle treats as keeping the view's own typeface.
            if (this.classStyleDescription.getDescription(resourceString(R.string.media_font_text_summary)) != null &&
                    !this.classStyleDescription.getDescription(resourceString(R.string.media_font_text_summary))
                            .equals(""))
                FONT_TEXT_SUMMARY = (String) this.classStyleDescription.getDescription(
                        resourceString(R.string.media_font_text_summary));

            if (this.classStyleDescription.getDescription(resourceString(R.string.media_color_text_summary)) != null)
                COLOR_TEXT_SUMMARY = (String) this.classStyleDescription.getDescription(
                        resourceString(R.string.media_color_text_summary));
        }

        // In toggle mode the summary starts hidden and zoom is capped at 1.0, undoing the 5.0 set
        // in initContentViews.
        if (displayType != 0) {

            setStyle();

            scrollView.setVisibility(View.GONE);
            summaryTextView.setVisibility(View.GONE);
            // With media index 0 no image view was bound.
            if (imgMediaView != null)
                imgMediaView.setMaxZoom(1.0f);

        } else {

            setStyle();

        }
    }

    /**
     * Binds the background, scroll and summary views itself, so it still works when
     * initContentViews bound nothing because mediaIdx was 0; any view missing from the layout is
     * skipped.
     */
    private void setStyle() {
        backgroundLayout = (FrameLayout) view.findViewById(R.id.background);
        scrollView = (ScrollView) view.findViewById(R.id.media_scroll_summary);
        summaryTextView = (TextView) view.findViewById(R.id.media_summary);

        if (backgroundLayout != null)
            if (BACKGROUND.startsWith("#"))
                backgroundLayout.setBackground(assetManager.getColorDrawable(BACKGROUND));
            else
                backgroundLayout.setBackground(assetManager.getDrawable(BACKGROUND));

        if (scrollView != null)
            if (BACKGROUND_SUMMARY.startsWith("#"))
                scrollView.setBackground(assetManager.getColorDrawable(BACKGROUND_SUMMARY));
            else
                scrollView.setBackground(assetManager.getDrawable(BACKGROUND_SUMMARY));

        if (summaryTextView != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            summaryTextView.setTextColor(Color.parseColor(COLOR_TEXT_SUMMARY));

            if (!FONT_TEXT_SUMMARY.equals(""))
                summaryTextView.setTypeface(assetManager.getTypeFace(FONT_TEXT_SUMMARY));
        }
    }

    @Override
    public void onClick(View v) {
        if (displayType == 0)
            return;

        // The listener receives the visibility from before this tap; for example, the first tap
        // passes false and then shows the summary.
        if (mediaImageListener != null)
            mediaImageListener.onViewClicked(isUIVisible);

        if (isUIVisible) {
            scrollView.setVisibility(View.GONE);
            summaryTextView.setVisibility(View.GONE);
            isUIVisible = false;

        } else {
            scrollView.setVisibility(View.VISIBLE);
            summaryTextView.setVisibility(View.VISIBLE);
            isUIVisible = true;

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener comes only from a parent whose simple class name is MediaPagerFragment;
        // otherwise it stays null and onClick skips the callback. A parent with that name that
        // does not implement the interface makes attachment fail.
        if (getParentFragment() != null)
            if (getParentFragment().getClass().getSimpleName().equals("MediaPagerFragment")) {
                try {
                    mediaImageListener = (MediaImageListener) getParentFragment();
                } catch (ClassCastException e) {
                    throw new ClassCastException(context.toString() + " must implement MediaImageListener");
                }
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A change to landscape or portrait recreates the whole activity, so this fragment is
        // rebuilt and its views rebound and restyled.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            getActivity().recreate();
        }
    }

    public interface MediaImageListener {
        void onViewClicked(boolean isUIHidden);
    }

    protected MediaImageListener mediaImageListener;
}

/*
 * Shows a tour's map image as a panorama that can be scrolled without end, with tappable POI pins
 * and a title callout. The layout holds the same image twice, side by side, inside a horizontal
 * scroll view. After the container's first layout, pins are added at the same relative spot on
 * both copies. A scroll listener moves the position back into the middle half whenever it nears
 * either end. Tapping a pin stores the POI and tour indices in fields, centres the pin and shows a
 * callout; tapping the callout opens that POI, and tapping the background dismisses it.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.panorama.CalloutView;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;

import java.util.Objects;

public class PanoramaFragment extends BaseFragment {

    /**
     * Read from the fragment arguments in onCreate and stays null when there are none;
     * onCreateView then adds no image and no pins.
     */
    private ViewControllerDescription viewController;

    private LinearLayout view;
    private HorizontalScrollView scrollView;
    private CalloutView calloutView;

    /**
     * Allows one callout at a time: while true, pin taps are ignored. It is cleared when the
     * callout or the background is tapped.
     */
    private boolean calloutVisible = false;
    /**
     * Indices of the last tapped POI and tour, set by the pin listeners and read by showCallout
     * and the callout's click handler; both are 0 until a pin is tapped.
     */
    private int currentPoi = 0;
    private int currentTour = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        if (null != args) {
            viewController = (ViewControllerDescription) args.getSerializable("extra_view_controller");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.fragment_panorama, container, false);

        if (null != viewController) {
            // The tour index is stored under the global_tour key. The chain from tour to map to
            // media gives the image file, and init runs only when that media exists.
            int idx = (int) viewController.getDescription(resourceString(R.string.global_tour));

            Tour tour = appContent.getTour(idx);

            Map map = appContent.getMap(tour.map_idx);

            Media mapMedia = appContent.getMedia(map.media_role.media_idx);

            if (null != mapMedia) {
                init(mapMedia.filename);
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected void initDesign(String className) {
    }

    @Override
    protected void initContentViews() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Moves to a fixed point once the scroll enters an edge zone: 1 goes to three quarters of the
     * width, 0 to one quarter, and other values do nothing. Both targets sit exactly on the
     * listener's thresholds, which use strict comparisons, so the move does not start another one.
     */
    private void loop(int where, int scrollViewWidth) {
        switch (where) {
            case 1:
                scrollView.setScrollX(scrollViewWidth - (scrollViewWidth / 4));
                break;

            case 0:
                scrollView.setScrollX(scrollViewWidth / 4);
                break;
        }
    }

    private void init(String image) {
        // Sizes are zero until the layout pass, so pins and the scroll position wait for the first
        // global layout. The listener removes itself after one run; otherwise each later layout,
        // including the one caused by adding pins, would add another set of pins.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout container = (RelativeLayout) view.findViewById(R.id.fragment_panorama_container);

                int scrollViewWidth = container.getWidth();
                int scrollViewHeight = container.getHeight();

                initPanorama(scrollViewWidth, scrollViewHeight);

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        scrollView = (HorizontalScrollView) view.findViewById(R.id.fragment_panorama_scroll_view);

        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.fragment_panorama_container);

        container.setOnClickListener(v -> {
            if (calloutVisible) {
                container.removeView(calloutView);

                calloutVisible = false;
            }
        });

        ImageView imageLeft = (ImageView) view.findViewById(R.id.imageLeft);
        ImageView imageRight = (ImageView) view.findViewById(R.id.imageRight);

        // Both image views share the one drawable, so the two copies look the same.
        String imageToLoad = Utils.getImageNameToLoad(image, 5, assetManager);

        SMADrawable drawable = assetManager.getDrawable(imageToLoad);

        imageLeft.setImageDrawable(drawable);
        imageRight.setImageDrawable(drawable);

        imageLeft.setAdjustViewBounds(true);
        imageRight.setAdjustViewBounds(true);
    }

    private void initPanorama(int scrollViewWidth, int scrollViewHeight) {
        initPOIs(scrollViewWidth, scrollViewHeight);

        // Starts at the seam between the two copies so the user can scroll either way.
        scrollView.setScrollX(scrollViewWidth / 2);

        scrollView.setSmoothScrollingEnabled(true);

        // View.setOnScrollChangeListener exists only from API 23. Older versions read the scroll
        // position through the view tree observer and use the same thresholds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // With a container width of 2000, scrolling past 1500 moves to 500, and scrolling
                // below 500 moves to 1500. This keeps the view inside the middle half.
                if (scrollX > scrollViewWidth - (scrollViewWidth / 4)) {
                    loop(0, scrollViewWidth);
                } else if (scrollX < (scrollViewWidth / 4)) {
                    loop(1, scrollViewWidth);
                }
            });
        } else {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                int x = scrollView.getScrollX();
                if (x > scrollViewWidth - (scrollViewWidth / 4)) {
                    loop(0, scrollViewWidth);
                } else if (x < (scrollViewWidth / 4)) {
                    loop(1, scrollViewWidth);
                }
            });
        }
    }

    /**
     * Adds a pair of 25 dp pins for each map point, on the tour's own map, of each POI in the
     * tour; POIs without map points are skipped. Each image copy is half the container width, so
     * map_x is scaled by that half and the right pin gets an extra half-width offset. For example,
     * map_x 0.5 with width 2000 gives left margins 500 and 1500. map_y is scaled by the full
     * height, and the casts truncate.
     */
    public void initPOIs(int scrollViewWidth, int scrollViewHeight) {
        int idx = (int) viewController.getDescription(resourceString(R.string.global_tour));

        Tour tour = appContent.getTour(idx);

        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.fragment_panorama_container);

        for (int poi_idx : tour.pois_idx) {
            final POI poi = appContent.getPOI(poi_idx);

            if (poi.map_points.size() > 0) {
                for (Map.MapPoint map_point : poi.map_points) {
                    if (map_point.map_idx == tour.map_idx) {
                        // MapPoint
                        ImageView mapPin = new ImageView(getActivity().getApplicationContext());
                        RelativeLayout.LayoutParams mapPinParams = new RelativeLayout.LayoutParams(
                                Utils.dpToPx(getActivity().getApplicationContext(), 25),
                                Utils.dpToPx(getActivity().getApplicationContext(), 25));

                        mapPin.setImageDrawable(assetManager.getDrawable("map_pin.png"));

                        mapPinParams.setMargins((int) (map_point.map_x * (scrollViewWidth / 2)), (int) (map_point.map_y * scrollViewHeight), 0, 0);

                        mapPin.setLayoutParams(mapPinParams);

                        ImageView mapPinRight = new ImageView(getActivity().getApplicationContext());
                        RelativeLayout.LayoutParams mapPinRightParams = new RelativeLayout.LayoutParams(
                                Utils.dpToPx(getActivity().getApplicationContext(), 25),
                                Utils.dpToPx(getActivity().getApplicationContext(), 25));

                        mapPinRight.setImageDrawable(assetManager.getDrawable("map_pin.png"));
                        mapPinRightParams.setMargins((int) (map_point.map_x * (scrollViewWidth / 2) + (scrollViewWidth / 2)), (int) (map_point.map_y * scrollViewHeight), 0, 0);

                        mapPinRight.setLayoutParams(mapPinRightParams);

                        container.addView(mapPin);
                        container.addView(mapPinRight);

                        // Both pins capture the POI and tour from the loop, store them in the
                        // shared fields and then call showCallout.
                        mapPin.setOnClickListener(v -> {
                            if (calloutVisible) {
                                return;
                            }

                            currentPoi = poi.idx;
                            currentTour = tour.idx;

                            showCallout(v);
                        });

                        mapPinRight.setOnClickListener(v -> {
                            if (calloutVisible) {
                                return;
                            }

                            currentPoi = poi.idx;
                            currentTour = tour.idx;

                            showCallout(v);
                        });
                    }
                }
            }
        }
    }

    /**
     * Adds the callout to the container while it is still invisible, so its width can be measured
     * before it is placed.
     */
    public void showCallout(View clickedView) {
        calloutVisible = true;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        POI poi = appContent.getPOI(currentPoi);

        // Scrolls so the pin sits mid-screen: a pin at x 1500 on a 1080 px wide display gives a
        // scroll of 960.
        scrollView.setScrollX(((int) clickedView.getX()) - (width / 2));

        final RelativeLayout container = (RelativeLayout) view.findViewById(R.id.fragment_panorama_container);

        calloutView = new CalloutView(getActivity().getApplicationContext());

        final RelativeLayout.LayoutParams calloutViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                Utils.dpToPx(getActivity().getApplicationContext(), 35));

        final RelativeLayout.LayoutParams pinParams = (RelativeLayout.LayoutParams) clickedView.getLayoutParams();

        ImageView disclosure = (ImageView) calloutView.findViewById(R.id.callout_view_image);

        disclosure.setImageDrawable(assetManager.getDrawable("map_disclosure.png"));

        calloutView.setVisibility(View.INVISIBLE);

        container.addView(calloutView);

        Context context = getActivity().getApplicationContext();

        calloutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Centres the callout over the pin and lifts it 30 dp above the pin's top. A pin
                // margin of 500, a callout width of 200 and a pin width of 70 give a left margin
                // of 500 - 100 + 35 = 435. The title is set in this listener, so the width
                // measured in the first pass can change in the next one.
                int halfCalloutWidth = calloutView.getWidth() / 2;
                int left = (pinParams.leftMargin - (halfCalloutWidth)) + (clickedView.getWidth() / 2);

                // Once the callout shows its title where its width puts it, it stays there.
                if (calloutView.getVisibility() == View.VISIBLE && calloutViewParams.leftMargin == left) {
                    calloutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                calloutViewParams.setMargins(left, pinParams.topMargin - Utils.dpToPx(context, 30), 0, 0);

                calloutView.setText(poi.title);
                calloutView.setLayoutParams(calloutViewParams);
                calloutView.setVisibility(View.VISIBLE);
            }
        });

        calloutView.setOnClickListener(v -> {
            // Taps are ignored unless both stored indices are above 0.
            if (currentPoi <= 0 || currentTour <= 0) {
                return;
            }

            // Replaces this fragment with the POI's view controller, built from its title, player
            // type, tour and POI indices. It then removes the callout and clears the flag so that
            // pins respond again.
            Tour tour = appContent.getTour(currentTour);

            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(
                    StructureManager.getPOIViewController(
                            getActivity().getApplicationContext(),
                            poi.title, poi.player_type, tour.idx, poi.idx));

            container.removeView(calloutView);

            calloutVisible = false;
        });
    }
}

/*
 * Shows a tour's map as a zoomable tiled image with one pin per point of interest, or with a
 * single pin and its callout opened when one point is targeted. onCreateView inflates the layout,
 * then runs initDesign before initContentViews, because the background colour and the callout
 * styles set in initDesign are read while the map is built. Settings arrive in the
 * "extra_view_controller" argument; style-class values are applied first and view-controller
 * values override them. Callout styles are written into static SMAMapView fields, so they are
 * shared by every map view, not only this fragment's.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.qozix.tileview.widgets.ZoomPanLayout
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.Map
import fr.solrivo.smartguide.data.content.Media
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.content.Tour
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.map.SMAMapView
import fr.solrivo.smartguide.ui.components.map.listener.BitmapProviderListener
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMADrawable
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

/**
 * Open so that subclasses can reuse the map setup through the protected fields.
 */
open class MapFragment : BaseFragment() {

    protected var background: RelativeLayout? = null

    /**
     * Geographic corners of the map; only a list of exactly three points switches the map to
     * longitude/latitude placement.
     */
    private var calibrationPoints: List<Map.CalibrationPoint>? = null
    // Données de la vue tour
    protected var currentTour: Tour? = null //Tour à afficher
    /**
     * Root of the inflated layout; both init methods look up their views through it, so it must be
     * set before they run.
     */
    private var currentView: View? = null
    /**
     * Pixel-density bucket passed to SMADrawable.density for pins and the callout disclosure icon;
     * it is derived in initContentViews.
     */
    protected var density: Int = 0 //Densité de pixel pour l'affichage des drawables
    protected var map: Map? = null
    protected var mapView: SMAMapView? = null
    /**
     * Media entry for the map image; it supplies the full pixel size and the tile file-name
     * prefix.
     */
    private var mediaMap: Media? = null
    var tourIdx: Int = 0 //Permet de récupérer une visite dans la page POI
    // Informations de paramétrage dispatché par le view controller
    protected var viewController: ViewControllerDescription? = null

    /**
     * Hex colour string given to Color.parseColor; initDesign may replace it from the style class
     * or the view controller.
     */
    private var BACKGROUND = "#FFFFFF"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, so the container is used only for layout params and
        // the fragment returns the root itself.
        currentView = inflater.inflate(
            R.layout.fragment_map_view,
            container, false
        )
        // Must precede initContentViews, which paints BACKGROUND and creates the pins and callouts
        // that read the static callout styles.
        initDesign(javaClass.simpleName)
        initContentViews()
        return currentView
    }

    override fun initContentViews() {
        val args = arguments
        if (args != null) {
            // When arguments exist, the cast to a non-null type requires the extra_view_controller
            // entry to be present; without arguments, viewController stays null and only the
            // background is set below.
            viewController = args.getSerializable(
                "extra_view_controller"
            ) as ViewControllerDescription
        }
        background = currentView?.findViewById(R.id.map_background)
        background?.setBackgroundColor(Color.parseColor(BACKGROUND))
        if (viewController != null) {
            // The tour index is read first, because it selects the tour, which selects the map,
            // which selects the media.
            tourIdx = viewController!!.getDescription(
                resourceString(
                    R.string.global_tour
                )
            ) as Int
            currentTour = appContent.getTour(
                tourIdx
            )
            map = appContent.getMap(currentTour!!.map_idx)
            mediaMap = appContent.getMedia(
                map!!.media_role.media_idx
            )
            val dp = Utils.getDp(activity!!)
            // Maps the screen scale to a bucket: for example, 1.5 gives 1, exactly 2.0 gives 3,
            // and 2.5 or 3.0 give 5.
            density = if (dp < 2) 1 else if (dp == 2f) 3 else 5
            mapView = currentView?.findViewById(R.id.map)
            // The map is sized in image pixels from the media, and drawables are loaded on demand
            // through the asset manager.
            mapView!!.init(mediaMap!!.full_width, mediaMap!!.full_height, object : BitmapProviderListener {
                override fun getDrawable(fileName: String, context: Context): SMADrawable? {
                    return assetManager.getDrawable(fileName)
                }
            },
                object : MapCalloutClickListener {
                    override fun onCalloutClick(pinIdx: Int) {
                        // Tapping a callout navigates only in tour mode; when a single POI is
                        // targeted, the callout stays inert.
                        if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) == null) {
                            val poi = appContent.getPOI(pinIdx)
                            if (poi != null) {
                                val restrictedTourPOI = RestrictedTourPOI(
                                    poi, tourIdx
                                )
                                var poiList: List<Int>? = null
                                // The default is a slide with no POI list; the bottom-bar flag,
                                // when present and true, switches to a fade and hands over the
                                // tour's POI order so the POI page can step through it.
                                var animation = FragmentAnimation.SLIDE_RIGHT
                                if (viewController?.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null) {
                                    if (viewController?.getDescription(resourceString(R.string.display_poi_bottom_bar)) as Boolean) {
                                        animation = FragmentAnimation.FADE
                                        poiList = currentTour!!.pois_idx
                                    }
                                }
                                (activity as MainActivity).replaceFragment(
                                    StructureManager
                                        .getPOIViewController(
                                            activity,
                                            restrictedTourPOI.title,
                                            restrictedTourPOI.player_type,
                                            restrictedTourPOI.tour_idx,
                                            restrictedTourPOI.idx, poiList
                                        ), null,animation
                                )
                            }
                        }
                    }

                    // The disclosure icon is always loaded as "map_disclosure.png" and scaled to
                    // the same density bucket as the pins.
                    override fun getCalloutDisclosureDrawable(): Drawable {
                            val smaDrawable = assetManager.getDrawable("map_disclosure.png")
                            return smaDrawable!!.density(density)
                        }

                })
            // Probes for the first tile in PNG form, the stream being closed straight away, and
            // falls back to JPG tiles when it is absent; for example, a media file name "plan" is
            // checked as "plan_100_01.png".
            if (assetManager.getInputStream(mediaMap!!.filename + "_100_01.png")?.also { it.close() } != null) {
                mapView!!.addDetailLevels(
                    mediaMap!!.filename,
                    ".png"
                )
            } else {
                mapView!!.addDetailLevels(
                    mediaMap!!.filename,
                    ".jpg"
                )
            }
            // Zoom can range from 0 up to 3x; the minimum scale mode decides how far out the map
            // can really go.
            mapView!!.setScaleLimits(0.0f, 3.0f)
            if (viewController != null) {
                if (viewController!!.getDescription(resourceString(R.string.map_fill_mode)) != null) {
                    val fillMode = viewController!!.getDescription(
                        resourceString(R.string.map_fill_mode)
                    ) as Int
                    // A fill mode of 0 fits the whole map inside the view, 1 fills the view and
                    // crops; any other value keeps the layout's default mode.
                    if (fillMode == 0) {
                        mapView!!
                            .setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT)
                    } else if (fillMode == 1) {
                        mapView!!
                            .setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL)
                    }
                }
            } else {
                mapView!!.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT)
            }
            // Requests the smallest scale, so the map opens fully zoomed out within the limit set
            // by the minimum scale mode.
            mapView!!.setScale(0.0f)
            calibrationPoints = map!!.calibrationPoints
            // With no poi_poi_idx, every POI of the tour is pinned; otherwise only that POI is
            // pinned and its callout is opened.
            if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) == null) {
                // With three calibration points, the first is the north-west corner and the third
                // the south-east one, and pins use their longitude and latitude.
                if (calibrationPoints != null && calibrationPoints!!.size == 3) {
                    val nw = calibrationPoints!![0]
                    val se = calibrationPoints!![2]
                    mapView!!
                        .defineBounds(nw.lng, nw.lat, se.lng, se.lat)
                    // POIs that have no point on this tour's map are skipped; each getPOI result
                    // is asserted non-null.
                    for (pointIdx in currentTour!!.pois_idx) {
                        val poi = appContent.getPOI(pointIdx)
                        val point = poi!!.mapPoint(currentTour!!.map_idx)
                        if (point != null) {
                            // A pin media index of 0 means the default pin; any other index names
                            // an asset, for example 7 loads "media7.png".
                            if (point.pin_media_idx == 0) {
                                mapView!!
                                    .addPin(
                                        point.map_lng,
                                        point.map_lat,
                                        assetManager.getDrawable("map_pin.png")
                                            ?.density(density),
                                        poi.titleCartel, poi.idx
                                    )

                            } else mapView!!
                                .addPin(
                                    point.map_lng,
                                    point.map_lat,
                                    assetManager.getDrawable(
                                        "media" + point.pin_media_idx + ".png"
                                    )?.density(density),
                                    poi.titleCartel, poi.idx
                                )
                        }
                    }
                } else {
                    // Without calibration, the bounds are the unit square, so pins are placed by
                    // map_x and map_y as fractions of the image, with (0.5, 0.5) at the centre.
                    mapView!!
                        .defineBounds(0.0, 0.0, 1.0, 1.0)
                    for (pointIdx in currentTour!!.pois_idx) {
                        val poi = appContent.getPOI(pointIdx)
                        val point = poi!!.mapPoint(currentTour!!.map_idx)
                        if (point != null) {
                            if (point.pin_media_idx == 0) {
                                mapView!!
                                    .addPin(
                                        point.map_x, point.map_y,
                                        assetManager.getDrawable("map_pin.png")
                                            ?.density(density), poi.titleCartel, poi.idx
                                    )
                            } else {
                                mapView!!
                                    .addPin(
                                        point.map_x, point.map_y,
                                        assetManager.getDrawable(
                                            "media" + point.pin_media_idx + ".png"
                                        )?.density(density), poi.titleCartel, poi.idx
                                    )
                            }
                        }
                    }
                }
            } else {
                // Single-POI mode uses the same calibration rule as tour mode, but the target POI
                // must exist and must have a point on this map, as both are asserted non-null.
                if (calibrationPoints != null && calibrationPoints!!.size == 3) {
                    val nw = calibrationPoints!![0]
                    val se = calibrationPoints!![2]
                    mapView!!
                        .defineBounds(nw.lng, nw.lat, se.lng, se.lat)
                    val poi = appContent.getPOI(
                        viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int
                    )
                    val point = poi!!.mapPoint(currentTour!!.map_idx)
                    // Coordinates are kept in an array so that the deferred callout below opens at
                    // the same spot as the pin.
                    val coords = doubleArrayOf(point!!.map_lng, point.map_lat)
                    // The pin is labelled with poi.title here, while its callout below shows
                    // poi.titleCartel.
                    if (point.pin_media_idx == 0) {
                        mapView!!
                            .addPin(
                                coords[0], coords[1],
                                assetManager.getDrawable("map_pin.png")
                                    ?.density(density), poi.title, poi.idx
                            )

                    } else mapView!!
                        .addPin(
                            coords[0], coords[1],
                            assetManager.getDrawable("media" + point.pin_media_idx + ".png")
                                ?.density(density), poi.title, poi.idx
                        )
                    // Posted to the view's message queue, so the callout is shown after the
                    // current setup pass rather than while the map is still being configured.
                    mapView!!.post(object : Runnable {
                        override fun run() {
                            mapView!!
                                .showCallout(
                                    viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int,
                                    currentView?.context, coords,
                                    poi.titleCartel, false
                                )
                        }
                    })
                } else {
                    // Same flow as the calibrated branch, but with fractional image coordinates in
                    // the unit square.
                    mapView!!
                        .defineBounds(0.0, 0.0, 1.0, 1.0)
                    val poi = appContent.getPOI(
                        viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int
                    )
                    val point = poi!!.mapPoint(currentTour!!.map_idx)
                    val coords = doubleArrayOf(point!!.map_x, point.map_y)
                    if (point.pin_media_idx == 0) {
                        mapView!!
                            .addPin(
                                coords[0], coords[1],
                                assetManager.getDrawable("map_pin.png")
                                    ?.density(density), poi.title, poi.idx
                            )
                    } else {
                        mapView!!
                            .addPin(
                                coords[0], coords[1],
                                assetManager.getDrawable("media" + point.pin_media_idx + ".png")
                                    ?.density(density), poi.title, poi.idx
                            )
                    }
                    // Deferred for the same reason as the calibrated branch, with the callout
                    // opened at the fractional coordinates.
                    mapView!!.post(object : Runnable {
                        override fun run() {
                            mapView!!
                                .showCallout(
                                    viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int,
                                    currentView?.context,
                                    coords, poi.titleCartel, false
                                )
                        }
                    })
                }
            }
        }
    }

    /**
     * Applies settings in two layers, the style class first and then the view controller, so a
     * value present in both comes from the view controller.
     */
    override fun initDesign(classPath: String) {
        var styleClass =
            appStructure.getClassStyleDescription(classPath)
        // Falls back from the simple class name to the fully qualified name when no style is
        // registered under the short one.
        if (styleClass == null) styleClass =
            appStructure.getClassStyleDescription(javaClass.name)
        // Each key is applied only when present, so missing keys keep the previous static value,
        // which may have been set by an earlier map screen.
        if (styleClass != null) {
            if (styleClass.getDescription(
                    resourceString(R.string.map_color_callout_bkg)
                ) != null
            ) SMAMapView.BACKGROUND_MAP_CALLOUT = styleClass
                .getDescription(
                    resourceString(R.string.map_color_callout_bkg)
                ) as String
            if (styleClass.getDescription(
                    resourceString(R.string.map_color_callout_text)
                ) != null
            ) SMAMapView.COLOR_MAP_CALLOUT_TEXT = styleClass
                .getDescription(
                    resourceString(R.string.map_color_callout_text)
                ) as String
            if (styleClass.getDescription(
                    resourceString(R.string.map_file_callout_disclosure)
                ) != null
            ) SMAMapView.FILE_MAP_CALLOUT_DISCLOSURE = styleClass
                .getDescription(
                    resourceString(R.string.map_file_callout_disclosure)
                ) as String
            // The media_bkg key sets this fragment's own background, not a shared static field.
            if (styleClass.getDescription(
                    resourceString(R.string.media_bkg)
                ) != null
            ) BACKGROUND = styleClass.getDescription(
                resourceString(R.string.media_bkg)
            ) as String
        }
        // Reads the arguments here as well, because initDesign runs before initContentViews and
        // needs the view-controller overrides.
        val args = arguments
        if (args != null) {
            viewController = args.getSerializable(
                "extra_view_controller"
            ) as ViewControllerDescription
        }
        if (viewController != null) {
            // Looks up the map view early only when it has not been found yet; later lookups in
            // initContentViews find the same view again.
            if (mapView == null) mapView = currentView?.findViewById(R.id.map)
            if (viewController!!.getDescription(resourceString(R.string.media_bkg)) != null) BACKGROUND = viewController!!.getDescription(resourceString(R.string.media_bkg)) as String
            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) != null) SMAMapView.BACKGROUND_MAP_CALLOUT = viewController!!
                .getDescription(
                    resourceString(R.string.map_color_callout_bkg)
                ) as String
            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) != null) SMAMapView.COLOR_MAP_CALLOUT_TEXT = viewController!!
                .getDescription(
                    resourceString(R.string.map_color_callout_text)
                ) as String
            if (viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null) SMAMapView.FILE_MAP_CALLOUT_DISCLOSURE = viewController!!
                .getDescription(
                    resourceString(R.string.map_file_callout_disclosure)
                ) as String
        }
    }

    /**
     * Only landscape triggers a change, and the activity is locked to portrait from then on; the
     * nullable newConfig is asserted non-null.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // Force le mode portrait lorsque l'appareil passe en paysage
        if (newConfig!!.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    companion object {

        /**
         * Création d'une nouvelle instance de fragment
         *
         * @return nouvelle instance de fragment
         */
        fun newInstance(): MapFragment {
            // Created without arguments, so initContentViews has no view controller to read and
            // only sets the background colour.
            return MapFragment()
        }
    }
}

package fr.solrivo.smartguide.ui.fragment

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.ViewControllerDescription

/**
 * The GPS map: the Mapbox map of a tour that follows the visitor's location.
 */
class MapGPSFragment : MapboxFragment() {

    override fun initContentViews() {
        (arguments?.getSerializable("extra_view_controller") as ViewControllerDescription?)
            ?.descriptions?.put(getString(R.string.mapbox_center_on_user), true)
        super.initContentViews()
    }
}

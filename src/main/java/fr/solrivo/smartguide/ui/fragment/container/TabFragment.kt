/*
 * Shows a container's child screens as pages under tabs. initContentViews reads the container from
 * the arguments and fills the pager with the ordered child fragments through the child fragment
 * manager. It then builds the tab strip from the pager, with one title per child description and
 * colours built from the session's selected tint and a fixed hex colour.
 */
package fr.solrivo.smartguide.ui.fragment.container

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout
import fr.solrivo.smartguide.ui.components.tab.SMATabMode
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.StructureManager

/**
 * A container screen: its child view controllers in tabs.
 */
class TabFragment : BaseFragment() {

    private var currentView: View? = null
    private var viewController: ViewControllerDescription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_tab, container, false)
        initContentViews()
        initDesign(this.javaClass.simpleName)
        return currentView
    }

    override fun initContentViews() {
        viewController = arguments?.getSerializable("extra_view_controller") as ViewControllerDescription?
        val parent = viewController ?: return
        val children = parent.getOrderedViewControllerChildren(activity!!, appStructure)
        val pager = currentView!!.findViewById<SMAViewPager>(R.id.pager)
        pager.fragmentManager(childFragmentManager)
            .setFragments(StructureManager.getOrderedFragmentChildren(parent, activity, appSessionIdx, appStructure))
            .create()
        // The pager must be created first, since create on the tab layout takes its tabs from the
        // pager; a child without a title gets an empty one.
        currentView!!.findViewById<SMATabLayout>(R.id.tab)
            .titles(children.map { it.getTitle(activity!!) ?: "" })
            .viewPager(pager)
            .stateListColorTitle(assetManager.getStateListColor().selected(appSession.COLOR_TINT_SELECTED).inverse("#757575"))
            .create(SMATabMode.HORIZONTAL)
    }

    override fun initDesign(classPath: String?) {}
}

/*
 * Shows a container's child screens one at a time in a child fragment container. initContentViews
 * reads the container from the arguments, builds the ordered child descriptions and fragments, and
 * shows the first fragment without animation. The flip button appears only with two or more
 * fragments and cycles through them with a card-flip animation. When the host is a MainActivity,
 * each child shown also sets the toolbar title and action button.
 */
package fr.solrivo.smartguide.ui.fragment.container

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.StructureManager

/**
 * A container screen that shows one of its child view controllers at a time and flips to the
 * next with the flip button; it sets the navigation bar's title and action to its child's.
 */
class FlipFragment : BaseFragment() {

    private var currentView: View? = null
    private var viewController: ViewControllerDescription? = null
    private var children: List<ViewControllerDescription> = emptyList()
    private var fragments: List<Fragment> = emptyList()
    var currentIndex = 0
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_flip, container, false)
        initContentViews()
        initDesign(this.javaClass.simpleName)
        return currentView
    }

    override fun initContentViews() {
        viewController = arguments?.getSerializable("extra_view_controller") as ViewControllerDescription?
        val parent = viewController ?: return
        children = parent.getOrderedViewControllerChildren(activity!!, appStructure)
        fragments = StructureManager.getOrderedFragmentChildren(parent, activity, appSessionIdx, appStructure)
        val flipButton = currentView!!.findViewById<View>(R.id.flip_button)
        flipButton.visibility = if (fragments.size > 1) View.VISIBLE else View.GONE
        flipButton.setOnClickListener { flip() }
        if (fragments.isNotEmpty()) show(0, false)
    }

    fun flip() {
        // Wraps round: with three fragments, index 2 goes back to 0; with one or none, nothing
        // happens.
        if (fragments.size > 1) show((currentIndex + 1) % fragments.size, true)
    }

    private fun show(index: Int, animated: Boolean) {
        currentIndex = index
        val transaction = childFragmentManager.beginTransaction()
        if (animated) transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out)
        transaction.replace(R.id.flip_container, fragments[index]).commit()
        // children and fragments come from separate calls, so getOrNull guards an index that only
        // fragments has; the title and action then get null.
        val child = children.getOrNull(index)
        (activity as? MainActivity)?.setToolbarTitle(null, child?.getTitle(activity!!))
        (activity as? MainActivity)?.initActionButton(child?.getRightActionViewController(activity!!, appStructure))
    }

    override fun initDesign(classPath: String?) {}
}

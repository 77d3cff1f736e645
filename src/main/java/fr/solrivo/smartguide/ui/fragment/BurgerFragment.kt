/*
 * A BaseFragment whose content and design setup hooks are both left empty, so it builds nothing of
 * its own.
 */
package fr.solrivo.smartguide.ui.fragment

import fr.solrivo.smartguide.ui.fragment.base.BaseFragment

class BurgerFragment : BaseFragment() {
    override fun initContentViews() {
        // Do nothing
    }

    override fun initDesign(classPath: String?) {
        // Do nothing
    }
}

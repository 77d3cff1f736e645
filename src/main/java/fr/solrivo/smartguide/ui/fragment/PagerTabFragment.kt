/*
 * Shows a set of pages in a pager that can't be swiped, driven by a vertical tab bar, with the
 * pages, tab titles and icons built from the app structure for the current session. Each onStart
 * first applies tab styling from the style description (initDesign), then rebuilds the pager, the
 * tab bar and their listeners (initContentViews). onPause records the visible page and sets
 * hasPaused, so the next onStart reopens that page and the page listener can tell that restored
 * selection apart. Each page change hands the selected page's view controller to the host
 * MainActivity for the toolbar title and action button, and each tab selection sends an analytics
 * event.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout
import fr.solrivo.smartguide.ui.components.tab.SMATabMode
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.StructureManager

class PagerTabFragment : BaseFragment() {

    // Design var
    private var pager: SMAViewPager? = null
    private var tab: SMATabLayout? = null

    // Cache var
    private var currentView: View? = null
    private var currentViewController: ViewControllerDescription? = null
    private var classStyleDescription: ClassStyleDescription? = null
    /**
     * Page index saved by onPause. initContentViews uses it to pick the first controller and the
     * page to reopen, and onPageSelected compares against it; 0 means the first page is shown
     * directly, with no deferred restore.
     */
    private var currentpagerPosition: Int = 0
    // Flag
    private var hasPaused: Boolean = false

    private val TAG = "PagerTabActivity"

    /**
     * Either a color string starting with '#' or the name of a drawable asset; initDesign picks
     * the branch by that prefix.
     */
    private var TAB_BACKGROUND = "#FFFFFF"
    private var FONT_TAB_TITLE = ""

    /**
     * Defaults that stay until initDesign finds a matching style key. Nothing resets them, so an
     * override lasts for the life of this instance. Colors go through Color.parseColor and sizes
     * are read as Int.
     */
    private var COLOR_TAB_TITLE_UNSELECTED = "#000000"
    private var COLOR_TAB_TITLE_SELECTED = "#FFFFFF"
    private var SIZE_TAB_TITLE = 10
    private var COLOR_TAB_SELECTOR = "#000000"
    private var TAB_SELECTOR_HEIGHT: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept so initDesign and initContentViews can find child views later, and so the page
        // listener can take its window token to hide the keyboard.
        currentView = inflater.inflate(R.layout.fragment_pager_tab, container, false)
        return currentView
    }


    override fun onStart() {
        super.onStart()
        initDesign(TAG)
        initContentViews()
    }


    override fun onPause() {
        super.onPause()
        // Saves the page so the next onStart, which rebuilds everything, reopens it instead of
        // page 0.
        currentpagerPosition = pager?.currentItem!!
        hasPaused = true
    }

    /**
     * Init current fragment ui
     */
    override fun initContentViews() {
        tab = currentView!!.findViewById(R.id.tab) as SMATabLayout
        pager = currentView!!.findViewById(R.id.pager) as SMAViewPager

        val fragmentList = StructureManager.getFragmentList(appStructure, appSessionIdx)
        // The controller comes from the page fragment's arguments under "extra_view_controller";
        // the non-null cast throws if that extra is missing.
        currentViewController = (fragmentList[currentpagerPosition] as Fragment).arguments?.getSerializable("extra_view_controller") as ViewControllerDescription

        pager?.fragmentManager(childFragmentManager)?.setFragments(fragmentList)?.create()


        // On page 0 no selection event is needed, so the toolbar and action button are set here.
        // For a saved page such as 2, the switch below fires onPageSelected(2), which skips that
        // update while hasPaused is true.
        if (currentpagerPosition == 0) {
            setToolbarTitle()
            initActionButton()
        } else {
            // Posted instead of run at once, so the page switch happens after this setup pass has
            // finished and the listener below is already attached.
            pager?.postDelayed(object : Runnable {
                override fun run() {
                    pager?.setCurrentItem(currentpagerPosition, false)
                }
            }, 1)
        }


        // onStart runs this again on the same view: the listeners of the previous run go first.
        pager?.clearOnPageChangeListeners()
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // The controller is looked up again for every selection, so initActionButton and
                // setToolbarTitle always read the page now shown.
                currentViewController = (fragmentList[position] as Fragment).arguments?.getSerializable("extra_view_controller") as ViewControllerDescription

                // When restoring a non-zero page after a pause, that first selection skips the
                // toolbar and action-button update; hasPaused then clears, so later selections
                // update them. Another page than the saved one is always updated.
                if (currentpagerPosition == 0 || !hasPaused || position != currentpagerPosition) {
                    setToolbarTitle()
                    initActionButton()
                }
                hasPaused = false


                // Any failure here, including activity!! on a detached fragment, is only printed
                // and does not stop the selection handling above.
                try {
                    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentView?.windowToken, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Pages change only through the tab bar or code, not by swiping.
        pager?.swipeable(false)

        // Init tab
        tab?.clearOnTabSelectedListeners()
        // Titles and icons come from the two helpers below in the same viewControllers order, so
        // tab i gets title i and icon i. The state list colors the selected title differently from
        // the rest.
        tab?.titles(getTabTitles(appStructure))?.icons(getIconList(appStructure))?.stateListColorTitle(assetManager.getStateListColor().selected(COLOR_TAB_TITLE_SELECTED).inverse(COLOR_TAB_TITLE_UNSELECTED))?.viewPager(pager)?.textSize(SIZE_TAB_TITLE)?.create(SMATabMode.VERTICAL)

        tab?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Switches without animation so the pager follows the tab at once.
                pager?.setCurrentItem(tab.position, false)
                // The analytics title is found by parsing the tab's viewControllers entry as an
                // Int id; the !! throws if no description has that id.
                AnalyticsUtils.get().sendTabOpen(appStructure.getViewControllerDescription(appStructure.viewControllers[tab.position].toInt())!!.getTabTitle(activity), tab.position)
            }
        })


        // Send event for Tab 0; a restored page sends its own when its tab is selected.
        if (currentpagerPosition == 0) {
            AnalyticsUtils.get().sendTabOpen(appStructure.getViewControllerDescription(appStructure.viewControllers[0].toInt())!!.getTabTitle(activity), 0)
        }
    }

    /**
     * Init current fragment design
     * @param classPath
     */
    override fun initDesign(classPath: String) {
        // classPath is the TAG string, so styling is looked up under that key.
        classStyleDescription = appStructure.getClassStyleDescription(classPath)

        if (classStyleDescription != null) {
            if (classStyleDescription!!.getDescription(resourceString(R.string.tab_bkg_tab_bar)) != null) {
                TAB_BACKGROUND = classStyleDescription!!.getDescription(resourceString(R.string.tab_bkg_tab_bar)) as String
            }
            if (classStyleDescription!!.getDescription(resourceString(R.string.tab_font_tab_title)) != null) {
                FONT_TAB_TITLE = classStyleDescription!!.getDescription(resourceString(R.string.tab_font_tab_title)) as String
            }
            if (classStyleDescription!!.getDescription(resourceString(R.string.tab_color_tab_title_unselected)) != null) {
                COLOR_TAB_TITLE_UNSELECTED = classStyleDescription!!.getDescription(resourceString(R.string.tab_color_tab_title_unselected)) as String
            }
            if (classStyleDescription!!.getDescription(resourceString(R.string.tab_color_tab_title_selected)) != null) {
                COLOR_TAB_TITLE_SELECTED = classStyleDescription!!.getDescription(resourceString(R.string.tab_color_tab_title_selected)) as String
            }
            if (classStyleDescription!!.getDescription(resourceString(R.string.tab_size_tab_title)) != null) {
                // Size values must already be stored as Int; the cast fails on any other type.
                SIZE_TAB_TITLE = classStyleDescription!!.getDescription(resourceString(R.string.tab_size_tab_title)) as Int
            }
            if (classStyleDescription!!.getDescription(resourceString(R.string.tab_bottom_color_selector)) != null) {
                COLOR_TAB_SELECTOR = classStyleDescription!!.getDescription(resourceString(R.string.tab_bottom_color_selector)) as String
            }
            if (classStyleDescription!!.getDescription(resourceString(R.string.tab_bottom_height_selector)) != null) {
                TAB_SELECTOR_HEIGHT = classStyleDescription!!.getDescription(resourceString(R.string.tab_bottom_height_selector)) as Int
            }
        }

        tab = currentView?.findViewById(R.id.tab) as SMATabLayout?

        if (TAB_BACKGROUND.startsWith("#")) {
            tab?.setBackgroundColor(Color.parseColor(TAB_BACKGROUND))
        } else {
            tab?.setBackground(assetManager.getDrawable(TAB_BACKGROUND) as Drawable)
        }

        tab?.typeFace(assetManager.getTypeFace(FONT_TAB_TITLE))

        // With the default height of 0 the indicator stays hidden unless the style sets a height.
        tab?.setSelectedTabIndicatorHeight(TAB_SELECTOR_HEIGHT)
        tab?.setSelectedTabIndicatorColor(Color.parseColor(COLOR_TAB_SELECTOR))
    }

    private fun getTabTitles(appStructure: AppStructure): List<String> {
        val tabTitles = ArrayList<String>()

        val tabVCArray = ArrayList<ViewControllerDescription>()

        // Keeps the viewControllers order and skips null ids. A description with no matching id
        // adds nothing, and two descriptions sharing one id both add a title.
        for (vcId in appStructure.viewControllers) {
            for (vcDesc in appStructure.viewControllerDescriptions) {
                if (vcId != null && vcDesc.idx == vcId) {
                    tabVCArray.add(vcDesc)
                }
            }
        }

        for (vcDescription in tabVCArray) {
            tabTitles.add(vcDescription.getTabTitle(activity))
        }

        return tabTitles
    }

    private fun getIconList(appStructure: AppStructure): List<Drawable> {
        val iconList = ArrayList<Drawable>()

        val tabVCArray = ArrayList<ViewControllerDescription>()

        for (vcId in appStructure.viewControllers) {
            for (vcDesc in appStructure.viewControllerDescriptions) {
                if (vcId != null && vcDesc.idx == vcId) {
                    tabVCArray.add(vcDesc)
                }
            }
        }

        for (vcDescription in tabVCArray) {
            val stateListIcon = StateListDrawable()

            // The selected icon file is only used if it can be opened; the probe stream is closed
            // right away, and otherwise the plain icon stands in for the selected state too.
            if (assetManager.getInputStream(vcDescription.getSelectedIconFile(activity))?.also { it.close() } != null) {
                stateListIcon.addState(intArrayOf(android.R.attr.state_selected), assetManager.getDrawable(vcDescription.getSelectedIconFile(activity)))
            } else {
                stateListIcon.addState(intArrayOf(android.R.attr.state_selected), assetManager.getDrawable(vcDescription.getIconFile(activity)))
            }
            // Added last on purpose: StateListDrawable uses the first state that matches, and the
            // empty state set matches every state, so putting it first would hide the selected
            // icon.
            stateListIcon.addState(intArrayOf(), assetManager.getDrawable(vcDescription.getIconFile(activity)))
            iconList.add(stateListIcon)
        }
        return iconList
    }

    private fun initActionButton() {
        // A FlipFragment controller leaves the action button untouched. Any other controller
        // passes its right action controller, or null when it has none, and a null controller also
        // passes null.
        if (currentViewController != null && currentViewController!!.action != "FlipFragment") {
            if (currentViewController?.getRightActionViewController(activity?.applicationContext, appStructure) != null) {
                (activity as MainActivity).initActionButton(currentViewController!!.getRightActionViewController(activity?.applicationContext, appStructure))
            } else if (currentViewController?.action != "FlipFragment") {
                (activity as MainActivity).initActionButton(null)
            }
        } else if (currentViewController?.action != "FlipFragment") {
            (activity as MainActivity).initActionButton(null)
        }
    }


    private fun setToolbarTitle() {
        // FlipFragment pages leave the toolbar as it is; otherwise the controller's title is
        // passed, and it becomes null when there is no controller.
        if (currentViewController?.action != "FlipFragment") {
            (activity as MainActivity).setToolbarTitle(null, currentViewController?.getTitle(activity))
        }
    }
}

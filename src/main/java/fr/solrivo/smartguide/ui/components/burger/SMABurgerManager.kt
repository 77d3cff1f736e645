/*
 * Builds the navigation drawer menu for one session from its app structure, swaps the main
 * fragment when a menu entry is picked, and reads list style values and the menu background from
 * the structure's style description. init must run first: it stores the activity, asset manager
 * and session, then finds the drawer views and fills the menu, then applies the design. Each menu
 * item's id is the position of its data view in the menu data list, and that id is what selects
 * the view controller.
 */
package fr.solrivo.smartguide.ui.components.burger

import android.annotation.SuppressLint
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

class SMABurgerManager {

    /**
     * Besides naming the class, this value is the key initDesign uses to fetch the style
     * description.
     */
    private val TAG = "BurgerActivity"

    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null

    private var appStructure: AppStructure? = null
    private var classStyleDescription: ClassStyleDescription? = null
    private var activity: MainActivity? = null
    private var assetManager: SMAAssetManager? = null
    private var appSession: AppSession? = null
    /**
     * Passed to StructureManager with the item id when resolving which fragment to show.
     */
    private var sessionIdx = 0

    // Cells style
    private var IMAGE_SCALE_TYPE = 1
    /**
     * These style fields keep their defaults unless the style description holds a value for the
     * matching key.
     */
    private var LIST_BACKGROUND_CELLS: String? = null
    private var LIST_BACKGROUND_CELLS_SELECTED: String? = null
    private var LIST_COLOR_CARD: String? = null
    private var LIST_COLOR_CARD_SELECTED: String? = null
    private var LIST_COLOR_TITLE: String? = null
    private var LIST_COLOR_SUBTITLE: String? = null
    private var LIST_FONT_TITLE: String? = null
    private var LIST_FONT_SUBTITLE: String? = null
    private var LIST_HEADER_BACKGROUND: String? = null
    private var LIST_HEADER_TEXT_COLOR: String? = null
    private var LIST_HEADER_TEXT_FONT: String? = null
    private var LIST_FILE_ICON: String? = null
    private var LIST_COLOR_ICON: String? = null
    private var LIST_DIVIDER_HEIGHT = 0
    private var LIST_DIVIDER_COLOR: String? = null

    /**
     * The session and structure must be set before the menu is built, because getDataViews and the
     * selection listener read appStructure.
     */
    fun init(activity: MainActivity, sessionIdx: Int, assetManager: SMAAssetManager) {
        this.activity = activity
        this.assetManager = assetManager
        this.sessionIdx = sessionIdx
        this.appSession = MainApp.getSession(sessionIdx)
        this.appStructure = this.appSession?.appStructure

        initContentViews()
        // Runs after initContentViews because it sets the background on the navigationView found
        // there.
        initDesign(TAG)
    }

    @SuppressLint("RestrictedApi")
    private fun initContentViews() {

        drawerLayout = activity?.findViewById(R.id.burger_drawer)
        navigationView = activity?.findViewById(R.id.burger_menu_layout)

        navigationView?.menu?.clear()
        // nbItem grows for every data view, titled or not, so item ids match list positions and
        // can have gaps: titled A, untitled B, titled C give items with ids 0 and 2, and picking C
        // passes 2.
        var nbItem = 0

        val menu = navigationView?.menu
        for (dataView in getDataViews()) {
            // Field Title
            if (dataView.title != null && menu != null) {
                // The group id is the same as the item id, so every item sits in its own group.
                menu.add(nbItem, nbItem, 0, dataView.title)
            }
            // Field Image
            if (dataView.image != null && menu != null) {
                // findItem takes the item id; a data view without a title has no item.
                menu.findItem(nbItem)?.icon = assetManager?.getDrawable(Utils.getImageNameToLoad(dataView.image, 0, assetManager))
            }

            nbItem++
        }

        // Marks the first menu entry as checked.
        navigationView?.menu?.getItem(0)?.setChecked(true)

        // The listener returns false, so the checked state shown comes from the setChecked calls
        // made here.
        navigationView?.setNavigationItemSelectedListener {
            // Tapping the entry that is already checked does nothing, and the drawer stays open.
            if (!it.isChecked) {
                // Deselect Items on Burger
                for (i in 0 until navigationView?.menu?.size()!!) {
                    navigationView?.menu?.getItem(i)?.setChecked(false)
                }

                it.setChecked(true)
                navigationView?.setCheckedItem(it.getItemId())

                // Change fragment
                activity?.replaceFragment(StructureManager.getViewControllerByPosition(appStructure, sessionIdx, it.itemId), null, FragmentAnimation.NULL, false)
                drawerLayout?.closeDrawer(GravityCompat.START)
            }
            false
        }

    }

    private fun getDataViews(): List<SMADataView> {
        return StructureManager.getMenuDataList(activity, appStructure)
    }

    private fun initDesign(classPath: String) {
        // With no description for this key, all style fields keep their defaults and the menu
        // background is left unchanged.
        val description = appStructure?.getClassStyleDescription(classPath)
        classStyleDescription = description

        description?.let {
            // Each key is a string resource. The value is cast to Int or String, so a value of
            // another type throws ClassCastException.
            it.getDescription(activity?.getString(R.string.list_int_image_scale_type))?.let {
                IMAGE_SCALE_TYPE = it as Int
            }

            it.getDescription(activity?.getString(R.string.list_bkg_cell))?.let {
                LIST_BACKGROUND_CELLS = it as String
            }

            it.getDescription(activity?.getString(R.string.list_bkg_cell_selected))?.let {
                LIST_BACKGROUND_CELLS_SELECTED = it as String
            }

            it.getDescription(activity?.getString(R.string.list_color_card_bkg))?.let {
                LIST_COLOR_CARD = it as String
            }

            it.getDescription(activity?.getString(R.string.list_color_card_selected_bkg))?.let {
                LIST_COLOR_CARD_SELECTED = it as String
            }

            it.getDescription(activity?.getString(R.string.list_color_cell_title))?.let {
                LIST_COLOR_TITLE = it as String
            }

            it.getDescription(activity?.getString(R.string.list_color_cell_subtitle))?.let {
                LIST_COLOR_SUBTITLE = it as String
            }

            it.getDescription(activity?.getString(R.string.list_font_cell_title))?.let {
                LIST_FONT_TITLE = it as String
            }

            it.getDescription(activity?.getString(R.string.list_font_cell_subtitle))?.let {
                LIST_FONT_SUBTITLE = it as String
            }

            it.getDescription(activity?.getString(R.string.list_bkg_header))?.let {
                LIST_HEADER_BACKGROUND = it as String
            }

            it.getDescription(activity?.getString(R.string.list_color_header_text))?.let {
                LIST_HEADER_TEXT_COLOR = it as String
            }

            it.getDescription(activity?.getString(R.string.list_font_header_text))?.let {
                LIST_HEADER_TEXT_FONT = it as String
            }

            it.getDescription(activity?.getString(R.string.list_file_cell_icon))?.let {
                LIST_FILE_ICON = it as String
            }

            it.getDescription(activity?.getString(R.string.list_color_icon))?.let {
                LIST_COLOR_ICON = it as String
            }

            // The divider height is read as an Int, like the image scale type.
            it.getDescription(activity?.getString(R.string.list_int_divider_height))?.let {
                LIST_DIVIDER_HEIGHT = it as Int
            }

            it.getDescription(activity?.getString(R.string.list_color_divider))?.let {
                LIST_DIVIDER_COLOR = it as String
            }

            // Menu background
            var image = it.getDescription(activity?.getString(R.string.list_background)) as String?
            // A value starting with "#" is a colour; anything else is loaded as a drawable by
            // name, and no value keeps the menu's own background.
            if (image?.startsWith("#") == true) {
                navigationView?.setBackground(assetManager?.getColorDrawable(image))
            } else if (image != null) {
                navigationView?.setBackground(assetManager?.getDrawable(image))
            }

        }

    }

}

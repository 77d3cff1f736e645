/*
 * Builds the main menu list from the app structure's ordered view controllers and, when in-app
 * loading is on, inserts a block of package rows at a configured position. A package list manager,
 * built in onCreateView or onStart and dropped in onStop, loads package descriptions and answers
 * through onSuccess or onError. onSuccess either asks for a language or starts billing with the
 * saved language's in-app ids. Billing reports products to onProductReceived, which rebuilds the
 * package rows with prices and purchase state and pushes them into the list on the UI thread.
 * Failures show an indefinite snackbar whose action reloads the packages or opens account
 * settings.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.DialogDownload
import fr.solrivo.smartguide.utils.SharedPref
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.billing.BillingInterface
import fr.solrivo.smartguide.utils.packages.manager.PackageStatus
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListManager
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListener

import java.io.File

/**
 * The fragment is the listener for package loading, the download dialog, language choice and
 * billing, so every manager built here receives this fragment as each of its three listeners.
 */
class MainListFragment : BaseFragment(), SMAPackageListener,
    DialogDownload.DialogDownloadListener, SMAPackageListManager.LanguageSelectionListener,
    BillingInterface {

    private var listView: SMAListView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var snackBar: Snackbar? = null
    /**
     * Zero-based index in the combined list where package rows go. It is set from
     * insertedInAppPosition minus one, so 3 gives index 2, and it is lowered to the list size
     * before each insertion.
     */
    private var inAppViewControllerPosition: Int = 0
    private var currentView: View? = null

    private var progressOverlay: FrameLayout? = null

    /**
     * Style flags read in initDesign. FIT_IN_VIEW is passed to the list's initData, and
     * HIDE_IN_APP_TITLE stops package titles being set in displayInAppList.
     */
    private var FIT_IN_VIEW: Boolean = false
    private var HIDE_IN_APP_TITLE: Boolean = false
    /**
     * Set by onBillingClientError and cleared by onProductReceived. onStart checks it to decide
     * whether to rebuild the manager and restart billing.
     */
    private var isOnBillingClientError: Boolean = false

    /**
     * onSuccess and onLanguageSelected dereference this with !!, so they rely on a manager still
     * being set when its callbacks arrive.
     */
    var packageListManager: SMAPackageListManager? = null
    /**
     * Package rows from the last product callback. initContentViews inserts whatever this holds,
     * so a recreated view shows the previous package rows before billing answers again.
     */
    private val packageDataViewList: ArrayList<SMADataView> = ArrayList()

    /**
     * Defaults used when the style has no matching key. The two colours go through
     * Color.parseColor at bind time, so style values must be colour strings it accepts, like these
     * "#AARRGGBB" and "#RRGGBB" defaults.
     */
    var FONT_PRICE_TEXT = ""
    var FONT_TITLE = ""
    var BACKGROUND_PRICE_TEXT = "#00000000"
    var COLOR_PRICE_TEXT = "#FFFFFF"

    /**
     * Keys into each row's SMADataView extras, written in displayInAppList and read by the row
     * click listener.
     */
    val PACKAGE_IDENTIFIER = "package"
    val JUMP_TO_INAPP_IDENTIFIER = "jumpToInApp"
    private val SKU_IDENTIFIER = "sku"

    //Instance du fragment
    companion object {
        fun newInstance(): MainListFragment {
            return MainListFragment()
        }
    }

    //Création du fragment
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Mise en place du layout
        this.currentView = inflater.inflate(R.layout.fragment_main_list, container, false)

        // Initialisation des éléments de design
        initDesign("ListActivity")

        // Only positive positions are used. A null or zero value leaves index 0, so the package
        // rows go at the top.
        if (this.appStructure.insertedInAppPosition != null && this.appStructure.insertedInAppPosition!! > 0) {
            // Mise en place de la position du menu in-app
            this.inAppViewControllerPosition = this.appStructure.insertedInAppPosition!! - 1
        }

        // onCreateView runs before onStart, so on first display the manager built here makes
        // onStart skip building a second one, unless a billing error is pending.
        if (this.appStructure.loadInApp && this.packageListManager == null) {
            //Affichage de l'overlay de chargement
            this.progressOverlay?.setVisibility(View.VISIBLE)

            this.packageListManager = SMAPackageListManager(activity!!, appSession, assetManager, this, this, this)
            this.packageListManager?.initPackageList()
        }

        // Must follow initDesign, which sets FIT_IN_VIEW and swipeRefreshLayout that this method
        // reads.
        initContentViews()

        return currentView
    }

    //Démarage du fragment
    override fun onStart() {
        super.onStart()

        //Ajout du listener
        (this.activity as MainActivity).billingManager?.addBillingListener(this)

        // After a billing client error, for example on returning from account settings through the
        // snackbar, or after a stop that dropped the manager, the package list is rebuilt and
        // billing restarts.
        if (isOnBillingClientError || (this.appStructure.loadInApp && this.packageListManager == null)) {
            this.packageListManager = SMAPackageListManager(activity!!, appSession, assetManager, this, this, this)
            this.packageListManager?.initPackageList()
        }
    }

    //Arrêt du fragment
    override fun onStop() {
        super.onStop()

        //Suppression du listener
        (this.activity as MainActivity).billingManager?.removeBillingListener(this)
        // Refresh and the snackbar reload do nothing through ?. until a new manager is built,
        // in onCreateView or in onStart.
        this.packageListManager = null
    }

    /**
     * Joins the structure rows with the current package rows, binds them to the list with a binder
     * that fills and wires each row, and hooks pull-to-refresh to the manager.
     */
    override fun initContentViews() {
        //Recherche de la liste
        this.listView = this.currentView?.findViewById(R.id.list)

        var dataViews: ArrayList<SMADataView> = this.getDataViews()

        // Vérification que la vue n'est pas en dehors du cadre
        if(dataViews.size < inAppViewControllerPosition) {
            inAppViewControllerPosition = dataViews.size
        }

        // addAll at an index needs 0 ≤ index ≤ size. The clamp above keeps it valid: with 2
        // structure rows and index 5, the index becomes 2 and the packages are appended.
        dataViews.addAll(inAppViewControllerPosition, this.packageDataViewList)

        // Calcul de la taille adéquate pour mettre l'image d'entête
        if(this.listView != null) {
            // The binder only fills rows whose layout is list_main_default, which is the layout
            // both getDataViews and displayInAppList use.
            this.listView!!.initData(1, dataViews, object : SMAListListener {

                //Remplissage de la vue
                override fun onBindViewHolder(itemView: View, dataView: SMADataView) {

                    if (dataView.resourceViewIdx == R.layout.list_main_default) {

                        // Image decoding can run out of memory. The catch asks for garbage
                        // collection and moves on, so the row may be left partly filled, but it
                        // still gets its click listener below.
                        try {
                            val image = itemView.findViewById(R.id.row_image) as ImageView

                            // Mise en place des images
                            if(dataView.getListImage() != null) {
                                // A list image takes precedence over the plain image. The selected
                                // variant is used for the focused and pressed states and the
                                // normal image for the rest. Without a selected variant, every
                                // state uses the same image.
                                val imagePath: String = dataView.getListImage()!!
                                var imageSelectedPath: String = imagePath

                                // Recherche de l'image de selection
                                if(dataView.getListImageSelected()!= null) {
                                    imageSelectedPath = dataView.getListImageSelected()!!
                                }

                                // Mise en place de l'image
                                image.setImageDrawable(assetManager.getStateListDrawable().focused(assetManager.getDrawable(imageSelectedPath) as Drawable).pressed(assetManager.getDrawable(imageSelectedPath) as Drawable).inverse(assetManager.getDrawable(imagePath) as Drawable) as Drawable)

                            }
                            else if (dataView.getImage() != null) {
                                val imagePath: String = dataView.getImage()!!

                                // Paths starting with "http", which also covers "https", are
                                // loaded remotely by Glide. Anything else is an asset path, shown
                                // with an alpha(100) copy for the focused and pressed states.
                                if (imagePath.startsWith("http")) {
                                    Glide.with(activity!!).load(imagePath).into(image)
                                }
                                else {
                                    image.setImageDrawable(assetManager.getStateListDrawable().focused(assetManager.getDrawable(imagePath).alpha(100) as Drawable).pressed(assetManager.getDrawable(imagePath).alpha(100) as Drawable).inverse(assetManager.getDrawable(imagePath) as Drawable) as Drawable)
                                }
                            }

                            // Mise en place du titre
                            if (dataView.getTitle() != null) {
                                val title = dataView.getTitle()

                                // Only a non-empty title reveals the filter overlay and the title
                                // text. An empty or null title leaves both views as the layout or
                                // a previous bind set them.
                                if (title!!.isNotEmpty()) {
                                    val title_filter = itemView.findViewById<View>(R.id.image_filter)
                                    title_filter?.setVisibility(View.VISIBLE)

                                    // This local shadows the outer title string and holds the
                                    // TextView.
                                    val title = itemView.findViewById(R.id.menu_cell_title) as TextView
                                    title.setVisibility(View.VISIBLE)
                                    title.setText(dataView.getTitle())
                                    title.setTypeface(assetManager.getTypeFace(FONT_TITLE))
                                }
                            }

                            //Affichage du prix
                            if (dataView.getSubtitle() != null) {
                                val price = dataView.getSubtitle()

                                // An empty subtitle leaves the price badge untouched.
                                // displayInAppList uses "" for found, owned or local packages so
                                // that no price is written.
                                if (price!!.isNotEmpty()) {
                                    val price_text = itemView.findViewById(R.id.menu_cell_price) as TextView
                                    price_text.setVisibility(View.VISIBLE)
                                    price_text.setText(dataView.getSubtitle())
                                    // parseColor throws IllegalArgumentException on a malformed
                                    // style value, and the OutOfMemoryError catch does not handle
                                    // it.
                                    price_text.setTextColor(Color.parseColor(COLOR_PRICE_TEXT))
                                    price_text.setBackgroundColor(Color.parseColor(BACKGROUND_PRICE_TEXT))
                                    price_text.setTypeface(assetManager.getTypeFace(FONT_PRICE_TEXT))
                                }
                            }

                        } catch (e: java.lang.OutOfMemoryError) {
                            System.gc()
                        }

                        // Initialisation du clique sur chaque item
                        itemView.setClickable(true)
                        itemView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View){

                                // Only rows flagged jumpToInApp true open or update a local
                                // package. Every other row, including unflagged package rows,
                                // falls through to replaceFragment with its stored view
                                // controller.
                                if (dataView.get(JUMP_TO_INAPP_IDENTIFIER) != null && dataView.get(JUMP_TO_INAPP_IDENTIFIER) is Boolean) {
                                    val jumpToInApp = dataView.get(JUMP_TO_INAPP_IDENTIFIER) as Boolean
                                    if (jumpToInApp) {
                                        if (dataView.get(PACKAGE_IDENTIFIER) != null && dataView.get(PACKAGE_IDENTIFIER) is PackageDescription) {
                                            val pkg: PackageDescription = dataView.get(PACKAGE_IDENTIFIER) as PackageDescription

                                            // The update check comes first, so an outdated local
                                            // package asks for confirmation instead of opening.
                                            if (packageListManager != null && packageListManager!!.isUpdateNeeded(pkg)) {
                                                // Taille du fichier en Mo
                                                val fileSize = Integer.parseInt(pkg.package_filesize) / (1024 * 1024)

                                                // Initialisation de la popup de demande de confirmation
                                                if (packageListManager != null) {
                                                    packageListManager?.startDialogConfirmation(String.format(getString(R.string.IN_APP_UPDATE_CONTENT), pkg.package_title, fileSize), pkg.package_url, pkg.package_unique_id, pkg.guid, true)
                                                }

                                                // No navigation happens here. The outcome arrives
                                                // later through this fragment's download dialog
                                                // callbacks, onFinishTask or onUpdateCancel.
                                                return
                                            }
                                            else if (packageListManager != null && dataView.get(PACKAGE_IDENTIFIER) != null && dataView.get(PACKAGE_IDENTIFIER) is PackageDescription) {
                                                (activity as MainActivity).startLocalApp(packageListManager?.getGuidFromId((dataView.get(PACKAGE_IDENTIFIER) as PackageDescription).package_unique_id))
                                            }
                                        }

                                        // A true jump flag always ends the click here. With no
                                        // package or no manager, the click does nothing.
                                        return
                                    }
                                }

                                val mainActivity = activity as MainActivity
                                // The non-null cast holds because getDataViews and
                                // displayInAppList both store "dataViewController" on every row
                                // they build.
                                val viewController = dataView.get("dataViewController") as ViewControllerDescription
                                mainActivity.replaceFragment(viewController)

                            }
                        })
                    }
                }
            }, FIT_IN_VIEW)
        }

        // A refresh reruns initPackageList and goes through onSuccess or onError again. The
        // spinner is stopped in displayInAppList, onError, onProductReceivedError and
        // onBillingClientError.
        this.swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                packageListManager?.initPackageList()
            }
        })
    }

    /**
     * Reads the class style and looks up views in currentView, so it must run after inflation.
     */
    override fun initDesign(classPath: String) {

        //Design général
        val style = appStructure.getClassStyleDescription(classPath)

        // Mise en place du swipe to refresh
        this.swipeRefreshLayout = currentView?.findViewById(R.id.swipe_refresh)

        //Désactivation du swipe si loadInApp est défini à false
        if (!appStructure.loadInApp) {
            // Without in-app loading nothing would stop the spinner, so pull-to-refresh is turned
            // off entirely.
            this.swipeRefreshLayout?.setEnabled(false)
            this.swipeRefreshLayout?.setRefreshing(false)
        }

        // Mise en place des styles
        if (style.getDescription(resourceString(R.string.font_price_text)) != null) {
            // Each style value is cast directly. A font or colour must be a String and the two
            // flags must be Boolean, or the cast throws ClassCastException.
            FONT_PRICE_TEXT = style.getDescription(resourceString(R.string.font_price_text)) as String
        }

        if (style.getDescription(resourceString(R.string.in_app_font_title)) != null) {
            FONT_TITLE = style.getDescription(resourceString(R.string.in_app_font_title)) as String
        }

        if (style.getDescription(resourceString(R.string.color_price_text)) != null) {
            COLOR_PRICE_TEXT = style.getDescription(resourceString(R.string.color_price_text)) as String
        }

        if (style.getDescription(resourceString(R.string.background_price_text)) != null) {
            BACKGROUND_PRICE_TEXT = style.getDescription(resourceString(R.string.background_price_text)) as String
        }
        if (style.getDescription(resourceString(R.string.fit_in_view)) != null) {
            FIT_IN_VIEW = style.getDescription(resourceString(R.string.fit_in_view)) as Boolean
        }
        if (style.getDescription(resourceString(R.string.hide_in_app_title)) != null) {
            HIDE_IN_APP_TITLE = style.getDescription(resourceString(R.string.hide_in_app_title)) as Boolean
        }

        //Affichage de l'overlay de chargement
        this.progressOverlay = currentView?.findViewById(R.id.progress_overlay)
    }

    //Mise en place de la liste des données
    private fun getDataViews(): ArrayList<SMADataView> {
        // Builds a new list on every call, in StructureManager's order. Both initContentViews and
        // displayInAppList merge package rows into such a new list and never into a cached one.
        val listViewControllers: List<ViewControllerDescription> =
                StructureManager.getOrderedViewControllers(this.appStructure)

        var listData : ArrayList<SMADataView> = arrayListOf()

        // Mise en place des données
        for (viewController in listViewControllers) {

            //Récupération des données pour l'affichage
            val dataView = SMADataView(R.layout.list_main_default)
            // The image may be null. The list image and its selected variant are set to null
            // explicitly when missing, so the binder falls back to the plain image.
            dataView.setImage(viewController.getDescription(this.getString(R.string.default_image)) as String?)
            dataView.setTitle(viewController.getTitle(context))

            if(viewController.getDescription(this.getString(R.string.default_list_image)) != null) {
                dataView.setListImage(viewController.getDescription(this.getString(R.string.default_list_image)) as String)
            }
            else {
                dataView.setListImage(null)
            }

            if(viewController.getDescription(this.getString(R.string.default_list_image_selected))!= null) {
                dataView.setListImageSelected(viewController.getDescription(this.getString(R.string.default_list_image_selected)) as String)
            }
            else {
                dataView.setListImageSelected(null)
            }

            //Mise en place du controller
            dataView.set("dataViewController", viewController)

            //Ajout des données dans la liste principale
            listData.add(dataView)
        }

        return listData
    }

    //Succès de l'initalisation du PackageManager
    override fun onSuccess() {
        // The chosen language is stored under "language". With none saved, the language dialog is
        // opened on the UI thread and the choice continues in onLanguageSelected. Otherwise
        // billing starts directly with that language's in-app ids.
        SharedPref.init(activity)

        // Vérification que la langue soit sauvegardé
        if (SharedPref.read("language", "").isEmpty()) {
            activity?.runOnUiThread(java.lang.Runnable {
                packageListManager?.startDialogLanguage(packageListManager?.getPackageDescriptionList())
            })
        }
        else {
            (activity as MainActivity).billingManager?.start(packageListManager!!.getInAppIds(SharedPref.read("language", "")))
        }
    }

    //Erreur de l'initalisation du PackageManager
    override fun onError(errorId: Int) {
        // Only ids 1 and 2 map to a message. Any other id leaves it null, so no snackbar appears,
        // but the spinner and overlay are still cleared.
        var errorMessage: String? = null

        when(errorId) {
            1 -> errorMessage = this.context!!.getString(R.string.ERROR_NO_INTERNET)
            2 -> errorMessage = this.context!!.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT)
        }

        displaySnackbar(errorMessage, false)

        this.swipeRefreshLayout?.setRefreshing(false)

        //Suppression de l'overlay de chargement
        this.progressOverlay?.setVisibility(View.GONE)
    }

    //Retour de la vue principale après le téléchargement d'une application
    override fun onFinishTask(packagePath: String?) {
        // The last path segment is taken as the package id. For example, "a/b/pkg42" gives
        // "pkg42". A null path passes a null id to getGuidFromId.
        this.packageListManager?.cleanPackages()

        var packageName: String? = null

        if (packagePath != null) {
            val slices = packagePath.split("/")
            packageName = slices[slices.size - 1]
        }

        (activity as MainActivity).startLocalApp(this.packageListManager?.getGuidFromId(packageName))
    }

    /**
     * Cancelling an update still opens the installed package, identified by its guid.
     */
    override fun onUpdateCancel(packageGuid: String) {
        (activity as MainActivity).startLocalApp(packageGuid)
    }

    /**
     * Saving the language here lets later onSuccess calls skip the dialog.
     */
    override fun onLanguageSelected(lang: String) {
        SharedPref.init(activity)
        SharedPref.write("language", lang)
        (activity as MainActivity).billingManager?.start(packageListManager!!.getInAppIds(lang))
    }

    /**
     * Purchase results need no action in this list.
     */
    override fun onPurchasesCanceled() {}

    override fun onPurchasesError(errorCode: Int?) { }

    override fun onPurchasesSuccess(purchases: List<Purchase>?) { }

    /**
     * Clearing the flag stops the next onStart from rebuilding the manager, and hiding dismisses
     * any earlier error snackbar.
     */
    override fun onProductReceived(skuDetailsList: List<SkuDetails>) {
        isOnBillingClientError = false
        displayInAppList(skuDetailsList)
        hideSnackbar()
    }

    /**
     * Unlike onBillingClientError, this leaves isOnBillingClientError unchanged and hides the
     * loading overlay.
     */
    override fun onProductReceivedError() {
        displaySnackbar(getString(R.string.ERROR_NO_INTERNET), false)
        this.swipeRefreshLayout?.setRefreshing(false)

        //Suppression de l'overlay de chargement
        this.progressOverlay?.setVisibility(View.GONE)
    }

    /**
     * The snackbar action opens account settings. The flag makes onStart rebuild the manager when
     * the user returns.
     */
    override fun onBillingClientError() {
        isOnBillingClientError = true
        displaySnackbar(getString(R.string.BILLING_CLIENT_ERROR), true)
        this.swipeRefreshLayout?.setRefreshing(false)
    }

    /**
     * Download progress is not shown in this list.
     */
    override fun onProgress(progressOn100: Int, packageFile: File?, status: PackageStatus?) { }

    /**
     * Affichage de la liste de packages in-app
     */
    private fun displayInAppList(skuDetailsList: List<SkuDetails>) {
        val lang = SharedPref.read("language", "")
        val boughtProducts: ArrayList<Purchase>? = (activity as MainActivity).billingManager?.getBoughtProducts()
        // Cleared first so that repeated product callbacks replace the package rows and do not add
        // duplicates.
        this.packageDataViewList.clear()
        // Without a manager or a package list for the language, the rows stay empty and this
        // method resets neither the spinner nor the overlay.
        if (packageListManager != null && packageListManager!!.getPackageDescriptionList(lang) != null) {
            val listPkg = packageListManager!!.getPackageDescriptionList(lang)

            for (pkg in listPkg!!) {

                val dataView = SMADataView(R.layout.list_main_default)
                dataView.setImage(pkg.summary_image_url)
                dataView.setContent(pkg.summary)
                dataView.setListImage(null)

                // Ajout de la ressource pour créér un nouveau viewController
                val viewResource = ViewControllerDescription()
                // The action names the fragment class that replaceFragment opens, with the package
                // title and the package itself in its descriptions.
                viewResource.action = "fr.solrivo.smartguide.ui.fragment.InAppFragment"
                viewResource.descriptions = HashMap()
                viewResource.descriptions!!.put(resources.getString(R.string.default_title), pkg.package_title)
                viewResource.descriptions!!.put(resources.getString(R.string.in_app_package), pkg)

                var price: String? = null
                var isInStore = false
                var isBought = false
                var isInAppFound = false

                // Only the first SKU equal to the package's in_app_id counts. isInStore means the
                // SKU has a purchase, and isBought also needs the package to be downloaded.
                for (skuDetails in skuDetailsList) {
                    if (skuDetails.sku == pkg.in_app_id) {
                        isInAppFound = true
                        isInStore = (boughtProducts != null && boughtProducts.find { p -> p.sku == skuDetails.sku } != null)
                        isBought = (boughtProducts != null && boughtProducts.find { p -> p.sku == skuDetails.sku } != null && pkg.isPackageInLocal)
                        price = skuDetails.price
                        dataView.set(SKU_IDENTIFIER, skuDetails.sku)
                        viewResource.descriptions!!.put(resources.getString(R.string.in_app_sku_details), Gson().toJson(skuDetails))
                        viewResource.descriptions!!.put(resources.getString(R.string.in_app_product_bought), isInStore)
                        break
                    }
                }

                // The subtitle is the store price when the SKU is found and not purchased. It is
                // empty when the SKU is found and purchased or the package is local. It is the
                // uppercase free wording when there is no SKU and the package is not local.
                if (!isInStore && price != null) {
                    dataView.setSubtitle(price)
                }
                else if((isInAppFound || isInStore || isBought || pkg.isPackageInLocal)) {
                    dataView.setSubtitle("")
                }
                else {
                    dataView.setSubtitle(this.getString(R.string.WORDING_FREE).uppercase())
                }

                if (!HIDE_IN_APP_TITLE && pkg.package_title != null) {
                    dataView.setTitle(pkg.package_title)
                }

                dataView.set(PACKAGE_IDENTIFIER, pkg)
                // A row jumps straight to the local package when it is purchased and downloaded,
                // or when it has no SKU but is downloaded. Other rows open the in-app fragment.
                dataView.set(JUMP_TO_INAPP_IDENTIFIER, isBought || (!isInAppFound && pkg.isPackageInLocal))
                dataView.set("dataViewController", viewResource)
                dataView.setExtras(pkg.extras)

                this.packageDataViewList.add(dataView)
            }

            // The same clamp-and-insert as initContentViews, applied to a new copy of the
            // structure rows.
            var listData = this.getDataViews()

            // Vérification que la vue n'est pas en dehors du cadre
            val listViewSize = listData.size
            if(listViewSize < inAppViewControllerPosition) {
                inAppViewControllerPosition = listViewSize
            }

            listData.addAll(inAppViewControllerPosition, this.packageDataViewList)

            // listData already holds these rows, so this sort only changes the order insertData
            // uses below. A sortBy with a nullable key puts rows whose position is null first.
            if(this.packageDataViewList.size > 1) {
                // Tri des viewControllers par leur position
                this.packageDataViewList.sortBy { (it.get("dataViewController") as? ViewControllerDescription)?.getViewControllerPosition() }
            }

            // Sorting the merged list by controller position can move package rows away from
            // inAppViewControllerPosition. sortBy is stable, so rows with equal keys keep their
            // inserted order.
            if(listData.size > 1) {

                // Tri des viewControllers par leur position
                listData.sortBy { (it.get("dataViewController") as? ViewControllerDescription)?.getViewControllerPosition() }
            }

            // List views are changed on the UI thread, since billing callbacks may arrive on
            // another one.
            activity?.runOnUiThread(java.lang.Runnable { kotlin.run {

                // On first arrival the merged list is longer than the view. For example, 4 shown
                // rows and 3 packages give 7 > 4, and the packages are inserted at p, p+1 and p+2.
                // Otherwise the whole merged list replaces the data. A null listView makes !!
                // throw.
                if (listData.size > listView?.getDataViewsSize()!!) {
                    var position = inAppViewControllerPosition
                    for (dataView in packageDataViewList) {
                        listView?.insertData(dataView, position)
                        position++
                    }

                    listView?.notifyDataStateChanged()

                }
                // Sinon rechargement des données
                else {
                    listView?.reloadData(listData)
                }

                this.swipeRefreshLayout?.setRefreshing(false)

                //Suppression de l'overlay de chargement
                this.progressOverlay?.setVisibility(View.GONE)
            } })
        }
    }

    //Affichage du snackbar
    private fun displaySnackbar(snackBarText: String?, openAccountSettings: Boolean) {
        // A null text shows nothing and keeps any current snackbar.
        if (snackBarText != null) {
            // An indefinite snackbar stays until hideSnackbar or until the next call replaces the
            // stored reference.
            this.snackBar = Snackbar.make(this.currentView!!.findViewById(R.id.coordinator_layout), snackBarText, Snackbar.LENGTH_INDEFINITE)
            if(openAccountSettings) {
                this.snackBar?.setAction(this?.context?.getString(R.string.ANDROID_SETTINGS)) {
                    // Opens the system sync settings in a new task.
                    val intent = Intent("android.settings.SYNC_SETTINGS")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("account_types", "")
                    startActivity(intent)
                }
            }
            else {
                this.snackBar?.setAction(this?.context?.getString(R.string.ANDROID_RELOAD)) {
                    // Reload uses whatever manager is current, so it does nothing between onStop
                    // and the next rebuild.
                    packageListManager?.initPackageList()
                }
            }

            this.snackBar?.getView()?.setBackgroundColor(ContextCompat.getColor(activity!!,
                    R.color.red
            ))

            this.snackBar?.setActionTextColor(ContextCompat.getColor(activity!!,
                    R.color.white
            ))

            this.snackBar?.show()
        }
    }

    //Masquage du snackbar
    private fun hideSnackbar() {
        // Only the most recently shown snackbar is dismissed.
        this.snackBar?.dismiss()
    }
}

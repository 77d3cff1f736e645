/*
 * Shows one purchasable content package: its summary text and image, plus buy, restore and
 * download buttons styled from the app's style description. The navigation arguments supply the
 * package description and, optionally, serialized SKU details. With SKU details, the fragment
 * prices the buy button and triggers a purchase restore, and the billing callbacks then choose
 * between the buy/restore pair and the download button. Without SKU details, only download is
 * offered. Downloading goes through the package list manager's confirmation dialog, and
 * onFinishTask opens the finished package through MainActivity.
 */
package fr.solrivo.smartguide.ui.fragment

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.DialogDownload
import fr.solrivo.smartguide.utils.billing.BillingInterface
import fr.solrivo.smartguide.utils.packages.manager.PackageStatus
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListManager
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListener

import java.io.File

class InAppFragment : BaseFragment(), BillingInterface, DialogDownload.DialogDownloadListener, SMAPackageListener {

    /**
     * Style defaults, replaced by initDesign when the class style description holds a value. Each
     * must be a string Color.parseColor accepts, or initDesign throws IllegalArgumentException.
     */
    private var COLOR_BUY_TEXT = "#FFFFFF"
    private var COLOR_DOWNLOAD_TEXT = "#FFFFFF"
    private var COLOR_RESTORE_TEXT = "#FFFFFF"
    private var FONT_BUTTONS = ""
    private var BACKGROUND_BUY_BUTTON = "#000000"
    private var BACKGROUND_DOWNLOAD_BUTTON = "#000000"
    private var BACKGROUND_RESTORE_BUTTON = "#EEEEEE"
    private var viewController: ViewControllerDescription? = null
    private var currentView: View? = null
    private var downloadButton: LinearLayout? = null
    private var buyText: TextView? = null
    private var restoreButton: LinearLayout? = null
    private var buyButton: LinearLayout? = null
    private var progressOverlay: LinearLayout? = null
    private var packageListManager: SMAPackageListManager? = null
    private var currentPackage: PackageDescription? = null
    /**
     * True when download is the active action and false when buy and restore are. displayLoader
     * and hideLoader branch on it, so any change of the visible button set must also update this
     * flag.
     */
    private var isDownloadButtonVisible = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // currentView must be assigned before initDesign and initContentViews, because both find
        // their child views through it.
        currentView = inflater.inflate(R.layout.fragment_in_app, container, false)

        val classPath = this.javaClass.simpleName
        // initDesign must run first, because it binds buyText and the buttons that
        // initContentViews prices and attaches listeners to.
        initDesign(classPath)
        initContentViews()

        return currentView
    }

    override fun onStart() {
        // Billing callbacks reach this fragment only while it is registered, that is between
        // onStart and onStop.
        super.onStart()
        (activity as MainActivity).billingManager?.addBillingListener(this)
    }

    override fun onStop() {
        super.onStop()
        (activity as MainActivity).billingManager?.removeBillingListener(this)
    }

    /**
     * Init in-app package views and billing buttons
     */
    override fun initContentViews() {
        if (arguments != null) {
            // The cast is non-nullable, so a bundle without "extra_view_controller" throws. With
            // no arguments at all, viewController stays null and nothing is set up.
            viewController = arguments?.getSerializable("extra_view_controller") as ViewControllerDescription
        }

        viewController?.let { viewController ->
            val description = viewController.getDescription(getString(R.string.in_app_package))
            // Any other description type leaves the buttons at their layout visibility and without
            // click listeners.
            if (description is PackageDescription) {
                currentPackage = description
                if (currentPackage?.summary?.isNotEmpty() == true) {
                    currentView?.findViewById<TextView>(R.id.in_app_summary)?.text = currentPackage?.summary
                }
                // Only URLs starting with "http" are loaded, which also covers https. Any other
                // value keeps the layout's image.
                if (currentPackage?.summary_image_url?.startsWith("http") == true) {
                    Glide.with(currentView!!)
                            .load(currentPackage?.summary_image_url)
                            .into(currentView?.findViewById<ImageView>(R.id.in_app_image))
                }

                // Created before the SKU branch because both the paid and the free download paths
                // reach startInApp, which needs it for the confirmation dialog.
                packageListManager = SMAPackageListManager(activity as Activity, appSession, assetManager, this, null, this)

                // A JSON SkuDetails string marks the package as paid. Its absence means the
                // package is free.
                val skuDescription = viewController.getDescription(getString(R.string.in_app_sku_details))
                if (skuDescription != null) {
                    val gson = Gson()
                    val skuDetails = gson.fromJson(skuDescription as String, SkuDetails::class.java)
                    // Appends to the text already on the button, so "Buy" with price "2,99 €"
                    // becomes "Buy 2,99 €".
                    val buyTextWithPrice = buyText?.text.toString() + " " + skuDetails.price
                    buyText?.text = buyTextWithPrice
                    buyButton?.setOnClickListener {
                        // The loader hides buy and restore until a billing callback calls
                        // hideLoader.
                        displayLoader()
                        (activity as MainActivity).billingManager?.launchBilling(skuDetails)
                    }
                    restoreButton?.setOnClickListener {
                        displayLoader()
                        (activity as MainActivity).billingManager?.restorePurchases()
                    }
                    downloadButton?.setOnClickListener {
                        if ((activity as MainActivity).billingManager != null) {
                            // Ownership is checked against skuDetails.sku, while
                            // onPurchasesSuccess matches in_app_id, so the two identifiers must
                            // agree. If the product isn't bought, the click does nothing.
                            if ((activity as MainActivity).billingManager!!.isProductBought(skuDetails.sku)) {
                                startInApp(currentPackage)
                            }
                        } else {
                            isDownloadButtonVisible = false
                            downloadButton?.visibility = View.GONE
                            restoreButton?.visibility = View.VISIBLE
                            buyButton?.visibility = View.VISIBLE
                            displaySnackbar(R.string.PRODUCT_NOT_BOUGHT)
                        }
                    }
                    (activity as MainActivity).billingManager?.restorePurchases()
                } else {
                    // Free package: download is the only action and opens the confirmation without
                    // any billing check.
                    isDownloadButtonVisible = true
                    downloadButton?.visibility = View.VISIBLE
                    restoreButton?.visibility = View.GONE
                    buyButton?.visibility = View.GONE
                    downloadButton?.setOnClickListener {
                        startInApp(currentPackage)
                    }
                }
            }
        }
    }

    /**
     * Init design from the class style description
     * @param classPath
     */
    override fun initDesign(classPath: String) {
        // Tries the simple class name first, then the fully qualified name. If neither has a
        // style, every default above is kept.
        val classStyleDescription = appStructure.getClassStyleDescription(classPath)
                ?: appStructure.getClassStyleDescription(this::class.java.name)
        if (classStyleDescription != null) {
            classStyleDescription.getDescription(resourceString(R.string.color_in_app_buy_text))?.let { color ->
                COLOR_BUY_TEXT = color as String
            }
            classStyleDescription.getDescription(resourceString(R.string.color_in_app_restore_text))?.let { color ->
                COLOR_RESTORE_TEXT = color as String
            }
            classStyleDescription.getDescription(resourceString(R.string.color_in_app_download_text))?.let { color ->
                COLOR_DOWNLOAD_TEXT = color as String
            }
            classStyleDescription.getDescription(resourceString(R.string.font_in_app_fragment))?.let { font ->
                FONT_BUTTONS = font as String
            }
            classStyleDescription.getDescription(resourceString(R.string.background_in_app_buy_button))?.let { background ->
                BACKGROUND_BUY_BUTTON = background as String
            }
            classStyleDescription.getDescription(resourceString(R.string.background_in_app_download_button))?.let { background ->
                BACKGROUND_DOWNLOAD_BUTTON = background as String
            }
            classStyleDescription.getDescription(resourceString(R.string.background_in_app_restore_button))?.let { background ->
                BACKGROUND_RESTORE_BUTTON = background as String
            }
        }
        // Views are bound after the style values are resolved, so each one is painted with either
        // the configured or the default colour.
        downloadButton = currentView?.findViewById(R.id.in_app_download_button)
        downloadButton?.setBackgroundColor(Color.parseColor(BACKGROUND_DOWNLOAD_BUTTON))
        restoreButton = currentView?.findViewById(R.id.in_app_restore_button)
        restoreButton?.setBackgroundColor(Color.parseColor(BACKGROUND_RESTORE_BUTTON))
        buyButton = currentView?.findViewById(R.id.in_app_buy_button)
        buyButton?.setBackgroundColor(Color.parseColor(BACKGROUND_BUY_BUTTON))
        progressOverlay = currentView?.findViewById(R.id.progress_overlay)
        // The progress overlay reuses the download button's background colour.
        progressOverlay?.setBackgroundColor(Color.parseColor(BACKGROUND_DOWNLOAD_BUTTON))
        val downloadText = currentView?.findViewById<TextView>(R.id.in_app_download_text)
        downloadText?.setTextColor(Color.parseColor(COLOR_DOWNLOAD_TEXT))
        buyText = currentView?.findViewById(R.id.in_app_buy_text)
        buyText?.setTextColor(Color.parseColor(COLOR_BUY_TEXT))
        val restoreText = currentView?.findViewById<TextView>(R.id.in_app_restore_text)
        restoreText?.setTextColor(Color.parseColor(COLOR_RESTORE_TEXT))

        // The font is read again from the description. A missing description or font key leaves
        // the layout typefaces unchanged.
        val fontName = classStyleDescription?.getDescription(resourceString(R.string.font_in_app_fragment)) as String?
        if (fontName != null) {
            restoreText?.typeface = assetManager.getTypeFace(fontName)
            buyText?.typeface = assetManager.getTypeFace(fontName)
            downloadText?.typeface = assetManager.getTypeFace(fontName)
            val summaryText = currentView?.findViewById<TextView>(R.id.in_app_summary)
            summaryText?.typeface = assetManager.getTypeFace(fontName)
        }
    }

    /**
     * Display loader and hide the visible action buttons
     */
    private fun displayLoader() {
        // Hides only the button set selected by isDownloadButtonVisible, so hideLoader shows
        // whichever set the flag selects when it runs.
        progressOverlay?.visibility = View.VISIBLE
        if (isDownloadButtonVisible) {
            downloadButton?.visibility = View.GONE
        } else {
            buyButton?.visibility = View.GONE
            restoreButton?.visibility = View.GONE
        }
    }

    /**
     * Hide loader and display the action buttons again
     */
    private fun hideLoader() {
        // After onPurchasesSuccess changes the flag, this call shows the newly selected set rather
        // than the one hidden earlier.
        progressOverlay?.visibility = View.GONE
        if (isDownloadButtonVisible) {
            downloadButton?.visibility = View.VISIBLE
        } else {
            buyButton?.visibility = View.VISIBLE
            restoreButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Display error snackbar
     *
     * @param string: String resource id of the message to display
     */
    private fun displaySnackbar(string: Int) {
        // Requires currentView to contain coordinator_layout and the fragment to be attached,
        // because both use !! and throw otherwise.
        val snackbar = Snackbar.make(currentView!!.findViewById<View>(R.id.coordinator_layout), string, Snackbar.LENGTH_SHORT)
        val snackBarView = snackbar.view
        snackBarView.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.red))
        snackbar.show()
    }

    /**
     * Ask confirmation to download the package
     * @param currentPackage
     */
    private fun startInApp(currentPackage: PackageDescription?) {
        // Without a URL or a file size, nothing happens and no message is shown.
        if (currentPackage?.package_url != null && currentPackage.package_filesize != null) {
            // Bytes become whole megabytes by integer division. For example, 5242880 gives 5120
            // and then 5, while 1572864 (1.5 MB) gives 1.
            var size = (currentPackage.package_filesize!!.toInt() / 1024) / 1024

            activity?.runOnUiThread {
                // The title and the size in megabytes are formatted into IN_APP_DOWNLOAD_CONTENT,
                // together with the package URL and identifiers that the manager downloads.
                packageListManager?.startDialogConfirmation(String.format(getString(R.string.IN_APP_DOWNLOAD_CONTENT), currentPackage.package_title, size), currentPackage.package_url, currentPackage.package_unique_id, currentPackage.guid, false)
            }
        }
    }

    /**
     * The product list is not used; its arrival only ends the loading state.
     */
    override fun onProductReceived(skuDetailsList: List<SkuDetails>) {
        hideLoader()
    }

    override fun onProductReceivedError() {
        hideLoader()
    }

    /**
     * A null list throws because of the !! below.
     */
    override fun onPurchasesSuccess(purchases: List<Purchase>?) {
        var display = false
        for (product in purchases!!) {
            // The first purchase whose sku equals in_app_id switches the view to download. If none
            // matches, the view falls back to buy and restore.
            if (product.sku == currentPackage?.in_app_id) {
                isDownloadButtonVisible = true
                downloadButton?.visibility = View.VISIBLE
                restoreButton?.visibility = View.GONE
                buyButton?.visibility = View.GONE
                display = true
                break
            }
        }
        if (!display) {
            isDownloadButtonVisible = false
            downloadButton?.visibility = View.GONE
            restoreButton?.visibility = View.VISIBLE
            buyButton?.visibility = View.VISIBLE
        }
        // Runs last so the overlay closes and the set chosen above is shown.
        hideLoader()
    }

    override fun onPurchasesError(errorCode: Int?) {
        // 7: item already owned
        if (errorCode != null && errorCode == 7) {
            (activity as MainActivity).billingManager?.restorePurchases()
            displaySnackbar(R.string.PRODUCT_ALREADY_BOUGHT)
        }
        hideLoader()
    }

    override fun onPurchasesCanceled() {
        hideLoader()
    }

    override fun onBillingClientError() {
        // The snackbar and the hidden loader leave the buy and restore buttons usable again.
        displaySnackbar(R.string.BILLING_CLIENT_ERROR)
        hideLoader()
    }

    override fun onFinishTask(packagePath: String?) {
        // The downloaded file's name is its last path segment, so "packages/1234" gives "1234",
        // which is mapped to a guid for startLocalApp. A null path passes null on.
        packageListManager?.cleanPackages()
        val path = packagePath?.split("/")?.last()

        (activity as MainActivity).startLocalApp(packageListManager?.getGuidFromId(path))
    }

    override fun onError(errorId: Int) {
        // Every errorId shows the same no-internet message.
        displaySnackbar(R.string.ERROR_NO_INTERNET)
    }

    override fun onUpdateCancel(packageId: String?) {
        // empty implementation
    }

    override fun onProgress(progressOn100: Int, packageFile: File?, status: PackageStatus?) {
        // empty implementation
    }

    override fun onSuccess() {
        // empty implementation
    }
}

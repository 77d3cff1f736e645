/*
 * Groups the app's fixed values into nested objects by concern. They are integer codes for kinds
 * of point of interest, string keys for preferences, screens, providers and intent extras, and
 * small integer identifiers for errors, permission requests and beacon SDKs. No object holds
 * state, so callers only read or compare these values. Codes inside one group are distinct, so
 * each value picks exactly one case.
 */
package fr.solrivo.smartguide.application

object Constants {

    /**
     * Consecutive codes from 0 to 6 with no gaps or repeats.
     */
    object PoiType {
        const val POI_SHORT_TEXT = 0
        const val POI_FULL_SCREEN = 1
        const val POI_LONG_TEXT = 2
        const val POI_WEBVIEW = 3
        const val POI_FATHER_SONS = 4
        const val POI_CAROUSEL = 5
        const val POI_VIDEO = 6
    }

    object Identifiers {
        const val SHARED_PREFERENCE_APP_LOCALE = "app_locale_shared_pref"
        const val LANGUAGE_PREF_KEY = "language"
        const val PACKAGE_LIST_PREF = "packageListPreference"
        const val APPLICATION_UNIQUE_IDENTIFIER_STRING =
            "applicationUniqueIdentifier"
        const val APPLICATION_DEFAULT_UNIQUE_IDENTIFIER_STRING =
            "defaultApplicationUniqueIdentifier"
        const val APPLICATION_GUID = "applicationGuid"

        const val MAIN_LIST_FRAGMENT_IDENTIFIER = "ListActivity"
        const val MAIN_PAGER_TAB_FRAGMENT_IDENTIFIER = "PagerTabActivity"
        const val MAIN_BURGER_FRAGMENT_IDENTIFIER = "BurgerActivity"
        const val FIREBASE_PROVIDER_IDENTIFIER = "firebase"
        const val AMPLITUDE_PROVIDER_IDENTIFIER = "amplitude"
        const val SMARTPLAYER_PACKAGE_NAME = "fr.solrivo.smartplayer"

        // In App Purchase
        const val IN_APP_IDENTIFIER = "inAppIdentifier"
        const val BOUGHT_PRODUCTS_PREF = "boughtProducts"

        // Templates
        const val CALLOUT_TRANSLATION_LEFT = 1
        const val CALLOUT_TRANSLATION_RIGHT = 2
        const val CALLOUT_TRANSLATION_TOP = 3

        const val MENU_CELL_RATIO_FIXED = "menuCellRatioFixed"

        // ViewController
        const val DATA_VIEW_CONTROLLER = "dataViewController"
    }

    object Errors {
        /**
         * Identifiers start at 1, so they never clash with an int left at zero.
         */
        const val CONNEXION_ERROR_ID = 1
        const val DOWNLOAD_ERROR_ID = 2
    }

    object Permissions {
        /**
         * Distinct request codes let a permission result be matched to the request that asked for
         * it.
         */
        const val BLUETOOTH_PERMISSION_ID = 1
        const val ACCESS_FINE_PERMISSION_ID = 2
    }

    object Beacon {
        /**
         * Selects between two SDK variants by comparing against 1 or 2.
         */
        const val ESTIMOTE_STANDARD_SDK = 1
        const val ESTIMOTE_PROXIMITY_SDK = 2
    }

    object Extras {
        /**
         * Keys under which values are put into and read back from intent extras.
         */
        const val INTENT_EXTRA_APP_SESSION_IDX = "extra_app_session_idx"
        const val INTENT_EXTRA_TEMPLATE_HTML = "extra_template_html"
        const val INTENT_EXTRA_VIEW_CONTROLLER = "extra_view_controller"
        const val INTENT_EXTRA_RESTRICTED_TOUR_POI = "extra_restricted_tour_poi"
        const val INTENT_EXTRA_POIIDX = "extra_poi_idx"
        const val INTENT_EXTRA_TITLE = "extra_title"
    }
}

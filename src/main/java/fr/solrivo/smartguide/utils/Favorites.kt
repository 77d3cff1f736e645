package fr.solrivo.smartguide.utils

import android.content.Context

import fr.solrivo.smartguide.data.content.AppContent

/**
 * Favorites are stored as one string under KEY, with entries joined by "/", for example
 * "/a:3/a:12". Only the part after the first ":" identifies a POI, and every id must contain ":".
 */
object Favorites {
    /**
     * The KEY for this class.
     *
     * @return the KEY to sets
     */
    var KEY = "FAVORITES"
        private set

    /**
     * Get all favorites.
     *
     * @param context the application context
     * @return all favorites
     */
    @JvmStatic
    fun getFavorites(context: Context): String {
        SharedPref.init(context)
        return SharedPref.read(KEY, "")
    }

    /**
     * Check if the POI id is in favorites.
     *
     * @param context the application context
     * @param id      the POI id
     * @return true if this POI is in favorites
     */
    @JvmStatic
    fun isPoiFavorite(context: Context, id: String): Boolean {
        SharedPref.init(context)
        val favorites = SharedPref.read(Favorites.KEY, "")
        // An id without ":" throws here.
        val searchedPOI = id.split(":")[1]
        // Compare whole POI numbers so that e.g. "1" does not match "12"
        return favorites.split("/").any { it.split(":").getOrNull(1) == searchedPOI }
    }

    /**
     * Add a POI as favorites (in SharedPreferences and in the AppContent object) and is adding to the favorites tour list.
     *
     * @param context     the application context
     * @param id          the POI id
     * @param appContent  the AppContent object
     */
    @JvmStatic
    fun addPoiAsFavorite(context: Context, id: String, appContent: AppContent) {
        SharedPref.init(context)
        // Find existing favorites POIs.
        val favorites = SharedPref.read(KEY, "") + "/" + id
        // Collapse repeated slashes and add new POI as favorites in SharedPreferences.
        val cleanFavorites = favorites.replace("[/]{2,}".toRegex(), "/")
        SharedPref.write(KEY, cleanFavorites)

        // Add POI for going back to favorites activity in favorites.
        val tours = appContent.tours
        for (tour in tours) {
            // Only tours with idx -1 receive the POI.
            if (tour.idx == -1) {
                for (poiIdx in tour.pois_idx) {
                    if (poiIdx == id.split(":")[1].toInt()) {
                        // This returns from the whole method, so later tours with idx -1 are not
                        // checked.
                        return
                    }
                }
                tour.pois_idx.add(id.split(":")[1].toInt())
            }
        }
    }

    /**
     * Remove a POI frol favorites (SharedPreferences and AppContent).
     *
     * @param context     the application context
     * @param id          the POI id
     * @param appContent  the AppContent object
     */
    @JvmStatic
    fun removePoiAsFavorite(context: Context, id: String, appContent: AppContent) {
        SharedPref.init(context)
        var newFavorites = ""
        val favorites = SharedPref.read(KEY, "")

        // Find the POI (if existing) and remove it
        for (s in favorites.split("/")) {
            // Empty segments, such as the one before the leading "/", are skipped. Every entry
            // with the same number is dropped. The result starts with "/" unless it is empty.
            if (s.isNotEmpty() && s.split(":")[1] != id.split(":")[1]) {
                newFavorites = "$newFavorites/$s"
            }
        }
        SharedPref.write(KEY, newFavorites)

        // Search the POI by id and remove it from app content (AppContent) favorites
        val idParts = id.split(":")
        for (tour in appContent.tours) {
            if (tour.idx == -1) {
                // Delete a POI idx from favorites tour.
                val iterator = tour.pois_idx.iterator()
                while (iterator.hasNext()) {
                    val poiIdx = iterator.next()
                    // The number after ":" must parse as an Int, otherwise this throws
                    // NumberFormatException.
                    if (poiIdx == Integer.parseInt(idParts[1])) {
                        iterator.remove()
                    }
                }
            }
        }
    }
}

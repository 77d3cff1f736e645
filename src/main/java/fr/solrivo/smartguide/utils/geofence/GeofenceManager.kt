/*
 * Registers enter-only circular geofences with Play services and routes their transitions to
 * GeofenceTransitionsIntentService. Callers chain addGeofenceEnter to build the list, then call
 * init, which creates the client and submits the whole list with one PendingIntent. Listeners go
 * into a companion-level list that the service reads, which is how transitions reach them. That
 * list is shared across all GeofenceManager instances.
 */
package fr.solrivo.smartguide.utils.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class GeofenceManager(private val context: Context) : OnCompleteListener<Void> {


    private var geofenceList: ArrayList<Geofence>? = null
    private var geofencePendingIntent: PendingIntent? = null
    private var locationListener: LocationListener = LocationListener { }
    private lateinit var geofencingClient: GeofencingClient

    companion object {
        /**
         * 12 hours × 60 × 60 × 1000 gives 43,200,000 ms, after which each added region expires.
         */
        private const val GEOFENCE_EXPIRATION_IN_HOURS: Long = 12
        const val GEOFENCE_EXPIRATION_IN_MILLISECONDS: Long =
            GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000
        /**
         * A global list read directly by GeofenceTransitionsIntentService; listeners stay in it
         * until something else removes them.
         */
        var geofenceListenerList: ArrayList<GeofenceListener> = ArrayList()
    }

    fun init() {
        geofencingClient = LocationServices.getGeofencingClient(context)
        geofencingClient.addGeofences(geofencingRequest(), getGeofencePendingIntent())
            .addOnCompleteListener(this)
    }

    private fun geofencingRequest(): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // INITIAL_TRIGGER_ENTER makes Play services fire an enter event at once for regions the
        // device is already inside when they are added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(geofenceList)
        return builder.build()
    }

    /**
     * The cache field is only read here. The intent is built with request code 0 and
     * FLAG_UPDATE_CURRENT, so every call targets the same service intent.
     */
    private fun getGeofencePendingIntent(): PendingIntent {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent!!
        }
        val intent = Intent(context, GeofenceTransitionsIntentService::class.java)
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Returns this so calls can be chained before init; the radius is converted to Float metres.
     */
    fun addGeofenceEnter(
        requestId: String?,
        latitude: Double,
        longitude: Double,
        radiusInMeter: Int
    ): GeofenceManager {
        if (geofenceList == null) geofenceList = ArrayList()
        geofenceList!!.add(
            Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radiusInMeter.toFloat())
                .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        )
        return this
    }

    fun addGeofenceListener(geofenceListener: GeofenceListener) {
        geofenceListenerList.add(geofenceListener)
    }


    override fun onComplete(task: Task<Void>) {}
}

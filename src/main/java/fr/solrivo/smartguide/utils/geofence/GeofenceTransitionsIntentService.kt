/*
 * Receives the PendingIntent that Play services fires for geofence transitions and decodes it into
 * a GeofencingEvent. It forwards each triggering geofence's request id to every listener in
 * GeofenceManager's shared list. Enter events call onLocationEnter and exit events call
 * onLocationExit, once per listener per geofence; other transition codes and error events are only
 * logged. After dispatch, a summary of the transition and ids is written to the Android log and to
 * SLF4J. The work runs on the IntentService worker thread, so listeners are called off the main
 * thread.
 */
package fr.solrivo.smartguide.utils.geofence

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationRequest
import org.slf4j.LoggerFactory

class GeofenceTransitionsIntentService : IntentService("GeofenceTransitionsIS") {

    protected var locationRequest: LocationRequest? = null

    companion object {
        protected const val TAG = "GeofenceTransitionsIS"
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent) {
        val geofencingEvent: GeofencingEvent = GeofencingEvent.fromIntent(intent)
        // An event with an error carries no transition, so nothing is dispatched.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Error geofencing")
            LoggerFactory.getLogger(GeofenceTransitionsIntentService::class.java)
                .error("Error geofencing")
        } else {
            val transition = geofencingEvent.geofenceTransition
            // Only enter and exit reach the listeners; any other code falls to the "error
            // transition" log.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                val triggeringGeofences = geofencingEvent.triggeringGeofences
                val geofenceTransitionDetails =
                    getGeofenceTransitionDetails(this, transition, triggeringGeofences)
                when (transition) {
                    // The outer loop is over listeners and the inner one over geofences. For
                    // example, listeners L1 and L2 with geofences A and B give L1(A), L1(B),
                    // L2(A), L2(B).
                    Geofence.GEOFENCE_TRANSITION_ENTER -> if (GeofenceManager.geofenceListenerList.size > 0) {
                        for (geofenceListener: GeofenceListener in GeofenceManager.geofenceListenerList) {
                            triggeringGeofences.forEach { geofenceListener.onLocationEnter(it.requestId) }
                        }
                    }
                    Geofence.GEOFENCE_TRANSITION_EXIT -> if (GeofenceManager.geofenceListenerList.size > 0) {
                        for (geofenceListener: GeofenceListener in GeofenceManager.geofenceListenerList) {
                            triggeringGeofences.forEach { geofenceListener.onLocationExit(it.requestId) }
                        }
                    }
                }
                Log.d(TAG, geofenceTransitionDetails)
                LoggerFactory.getLogger(GeofenceTransitionsIntentService::class.java)
                    .error(geofenceTransitionDetails)
            } else {
                Log.e(TAG, "error transition")
                LoggerFactory.getLogger(GeofenceTransitionsIntentService::class.java)
                    .error("error transition")
            }
        }
    }

    private fun getGeofenceTransitionDetails(
        context: Context,
        transition: Int,
        triggeringGeofences: List<Geofence>
    ): String {
        // Other codes give an empty label, but onHandleIntent calls this only for enter or exit.
        val transitionString: String = when (transition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                "Enter geofencing zone"
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                "Exit geofencing zone"
            }
            else -> ""
        }
        val triggeringGeofencesIdsList = ArrayList<String>()
        for (geofence: Geofence in triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.requestId)
        }
        val triggeringGeofencesIdsString: String =
            TextUtils.join(", ", triggeringGeofencesIdsList)
        // For example, ENTER with ids a and b gives "Enter geofencing zone: a, b".
        return "$transitionString: $triggeringGeofencesIdsString"
    }


}

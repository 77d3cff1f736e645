package fr.solrivo.smartguide.utils.geofence;

public interface GeofenceListener
{
	/**
	 * @param requestId the id the geofence was added with, such as "poi:12"
	 */
	void onLocationEnter(String requestId);

	void onLocationExit(String requestId);
}

package fr.solrivo.smartguide.data.beacon;

/**
 * A map that shows the zone of the beacon in range.
 */
public interface BeaconMapListener
{
	void onBeaconDetected(Beacon beacon);

	void noBeaconDetected();
}

package fr.solrivo.smartguide.data.beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * beacon_region.json: the beacons used when the content has none, with their region.
 */
public class BeaconRegion
{
	public String proximity_uuid;
	public Integer major;
	public List<Beacon> beacons = new ArrayList<Beacon>();
}

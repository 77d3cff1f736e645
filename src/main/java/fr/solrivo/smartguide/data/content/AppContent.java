/*
 * Gathers a guide's POIs, tours, medias, maps and beacons in lists. Other content objects resolve
 * index references through its getters; Beacon, for example, turns tour_idx and pois_idx into
 * objects this way. isValid checks the stored schema version against 3.
 */
package fr.solrivo.smartguide.data.content;

import fr.solrivo.smartguide.data.beacon.Beacon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppContent implements Serializable
{	
	/**
	 * Expected schema version; schemaVersion has no setter here and is compared against this in
	 * isValid.
	 */
	private int SCHEMA_VERSION_APP_CONTENT = 3;

	private int schemaVersion;
	public int idx;
	public String name;

	public List<POI> pois = new ArrayList<POI>();
	public List<Tour> tours = new ArrayList<Tour>();
	public List<Media> medias = new ArrayList<Media>();
	public List<Map> maps = new ArrayList<Map>();
	public List<Beacon> beacons = new ArrayList<Beacon>();

	/**
	 * Linear scan returning the first POI whose idx matches, or null when none does. The other
	 * getters below follow the same pattern for their own lists.
	 */
	public POI getPOI(int poiIdx)
	{
		POI result = null;
		for (POI poi : pois)
		{
			if (poi.idx == poiIdx)
			{
                result = poi;
				break;
			}
		}
        return result;
	}

	public Tour getTour(int tourIdx)
	{
		Tour result = null;
		for (Tour tour : tours)
		{
			if (tour.idx == tourIdx)
			{
                result = tour;
				break;
			}
		}
        return result;
	}

	public Media getMedia(int mediaIdx)
	{
		Media result = null;
		for (Media media : medias)
		{
			if (media.idx == mediaIdx)
			{
                result = media;
				break;
			}
		}
        return result;
	}

	public Map getMap(int mapIdx)
	{
		Map result = null;
		for (Map map : maps)
		{
			if (map.idx == mapIdx)
			{
                result = map;
				break;
			}
		}
        return result;
	}

	/**
	 * Returns the live list, so callers that modify it change this content.
	 */
	public List<Beacon> getBeacons() {
		return beacons;
	}

	public void setBeacons(List<Beacon> beacons) {
		this.beacons = beacons;
	}

	/**
	 * Beacons are not included in this dump.
	 */
	public String toString()
	{
		String result = "schema_version : " + schemaVersion + "\n" +
				"idx : " + idx + "\n" +
        		"name : " + name + "\n";
		
		result += "======== POI ========\n";
		for(POI item: pois)
			result += item.toString();		
		
		result += "======== TOUR ========\n";
		for(Tour item: tours)
			result += item.toString();
		
		result += "======== MEDIA ========\n";
		for(Media item: medias)
			result += item.toString();
		
		result += "======== MAP ========\n";
		for(Map item: maps)
			result += item.toString();
		
		return result;
	}

	public boolean isValid()
	{
		return schemaVersion == SCHEMA_VERSION_APP_CONTENT;
	}
}

package fr.solrivo.smartguide.data.beacon;

import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.Tour;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Beacon implements Serializable
{
	public int idx;
	public String proximity_uuid;
	public Integer major;
	public Integer minor;
	public String estimote_tag;
	public Double estimote_radius;
	public Integer tour_idx;
	public String map_layer_name;
	public List<Integer> pois_idx = new ArrayList<Integer>();
	public String message_text;
	public String message_title;
	public String button_text;
	public String button_url;

	/**
	 * Returns null when the beacon has no tour or its tour is not in the content; otherwise the
	 * map index of that tour.
	 */
	public Integer getMapIdx(AppContent appContent)
	{
		if (tour_idx != null)
		{
			Tour tour = appContent.getTour(tour_idx);
			return tour != null ? tour.map_idx : null;
		} else
			return null;
	}

	/**
	 * Resolves pois_idx in order and drops indexes with no matching POI; a repeated index yields
	 * that POI twice.
	 */
	public List<POI> getPOIs(AppContent appContent)
	{
		List<POI> result = new ArrayList<POI>();
		for (Integer idx : pois_idx)
		{
			POI poi = appContent.getPOI(idx);
			if (poi != null)
				result.add(poi);
		}
		return result;
	}

}

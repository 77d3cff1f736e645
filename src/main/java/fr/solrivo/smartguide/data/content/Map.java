/*
 * Describes one map of the guide: its title, media role, three calibration points, and an extras
 * string of space-separated key=value settings. The engine, start zoom, start location and style
 * URL are read from extras, which parseExtras splits once into tabExtras on first use. MapPoint
 * places a POI on a map by pixel and geo coordinates. getTour finds the tour that uses this map.
 */
package fr.solrivo.smartguide.data.content;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Map implements Serializable
{
	public int idx;
	public String title;
	public Boolean geo_localized;
	public Media.MediaRole media_role = new Media.MediaRole();
	public String extras;
	
	/**
	 * Cache of extras split on spaces; it stays null while extras is null, so each getter retries
	 * parsing.
	 */
	public String[] tabExtras;

	private final String startUrlMapbox = "mapbox://styles/example-user/";


	public static class MapPoint implements Serializable
	{
		String title;
		public double map_x;
		public double map_y;
		public int geofencing_radius;
		public double map_lat;
		public double map_lng;
		public int map_idx;
		public int pin_media_idx;
		
		public Media pinMedia = null;
		
		public String toString() {
			return String.format("x:%.2f y:%.2f map idx:%d", map_x, map_y, map_idx);
		}
	}
	
	public static class CalibrationPoint implements Serializable
	{
		public float x; // pixel on bitmap
		public float y; // pixel on bitmap
		public float lat; // geo coordinates
		public float lng; // geo coordinates

		/**
		 * Packs lat into x and lng into y of the PointF.
		 */
		public PointF coordinate() {
			return new PointF(lat, lng);
		}

		public PointF point() {
			return new PointF(x, y);
		}
	}
	
	public List<CalibrationPoint> calibration_points = new ArrayList<CalibrationPoint>();
	
	
	public String toString()
	{
		String result;
		result =  "=== Map idx = "+idx+" ===\n" +
				"title = "+title+"\n" +
				"geo_localized = "+geo_localized+"\n" +
				"media_role = "+media_role+"\n";
		
		return result;
	}
	
	public Map()
	{
		
	}
	
	/**
	 * Returns the first tour whose map_idx equals this map's idx, or null.
	 */
	public Tour getTour(AppContent appContent)
	{
		for(Tour tour : appContent.tours)
		{
			if(tour.map_idx == idx)
				return tour;
		}
		
		return null;
	}

	/**
	 * Exactly three points are required, in the order north-west, north-east, south-east as read
	 * by the getters below; any other count gives null.
	 */
	public List<CalibrationPoint> getCalibrationPoints() {
		if (calibration_points.size() != 3)
			return null;
		return calibration_points;
	}

	/**
	 * Each corner getter returns 0.0 unless there are exactly three calibration points.
	 */
	public double getNorthWestLatitude()
	{
        if (calibration_points.size() != 3) {
            return 0.0;
        }
		return calibration_points.get(0).lat;
	}
	public double getNorthWestLongitude()
	{
        if (calibration_points.size() != 3) {
            return 0.0;
        }
		return calibration_points.get(0).lng;
	}
	public double getNorthEastLatitude()
	{
        if (calibration_points.size() != 3) {
            return 0.0;
        }
		return calibration_points.get(1).lat;
	}
	public double getNorthEastLongitude()
	{
        if (calibration_points.size() != 3) {
            return 0.0;
        }
		return calibration_points.get(1).lng;
	}
	public double getSouthEastLatitude()
	{
        if (calibration_points.size() != 3) {
            return 0.0;
        }
		return calibration_points.get(2).lat;
	}
	public double getSouthEastLongitude()
	{
        if (calibration_points.size() != 3) {
            return 0.0;
        }
		return calibration_points.get(2).lng;
	}


	public String getEngine()
	{
		if(tabExtras == null)
			parseExtras();
		if(tabExtras != null)
		{
			for (int i = 0; i < tabExtras.length; i++)
			{
				// Matches by substring, and the first token containing the key wins. The token
				// must contain "=", since element [1] after the split is read without a check.
				if (tabExtras[i].contains("engine"))
					return tabExtras[i].split("=")[1];
			}
		}
		return null;
	}


	/**
	 * For extras "start_zoom=14" this returns 14. If the key is missing, or the value has no "="
	 * or is not an integer, the result is -1.
	 */
	public int getStartZoom()
	{

		if(tabExtras == null)
			parseExtras();
		if(tabExtras != null)
		{
			try {
				for (int i = 0; i < tabExtras.length; i++) {
					if (tabExtras[i].contains("start_zoom")) {
						String[] extra = tabExtras[i].split("=");
						return Integer.parseInt(extra[1]);
					}
				}
			}
			catch(NumberFormatException | ArrayIndexOutOfBoundsException e){}
		}
		return -1;
	}

	/**
	 * "start_center=48.85,2.35" gives LatLng(48.85, 2.35). A malformed value gives null.
	 */
	public LatLng getStartLocation()
	{

		if(tabExtras == null)
			parseExtras();
		if(tabExtras != null)
		{
			try {
				for (int i = 0; i < tabExtras.length; i++) {
					if (tabExtras[i].contains("start_center")) {
						String[] extra = tabExtras[i].split("=");
						extra = extra[1].split(",");
						return new LatLng(Double.parseDouble(extra[0]), Double.parseDouble(extra[1]));
					}
				}
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			}
		}
		return null;
	}

	/**
	 * "style=abc" yields startUrlMapbox followed by "abc".
	 */
	public String getUrlMapboxSkinning()
	{
		if(tabExtras == null)
			parseExtras();
		if (tabExtras != null)
		{
			for (int i = 0; i < tabExtras.length; i++)
			{
				if (tabExtras[i].contains("style"))
				{
					String style = tabExtras[i].split("=")[1];
					return startUrlMapbox + style;
				}
			}
		}
		return null;
	}

	public void parseExtras()
	{
		if(extras != null)
		{
			tabExtras = extras.split(" ");
		}
	}
}

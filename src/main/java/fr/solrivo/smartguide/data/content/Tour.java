/*
 * Holds one tour of the content: its title, its summary, the index of its map and the indexes of
 * its POIs in list order; toString gives a multi-line debug dump.
 */
package fr.solrivo.smartguide.data.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * idx -1 is the favourites tour, built in memory.
 */
public class Tour implements Serializable
{
	public int idx;
	public String title;
	public String summary;
	public int map_idx;
	public List<Integer> pois_idx = new ArrayList<Integer>();

	public String toString()
	{
		return "=== Tour idx = " + idx + " ===\n"
				+ "title = " + title + "\n"
				+ "map_idx = " + map_idx + "\n"
				+ "pois_idx = " + pois_idx + "\n";
	}
}

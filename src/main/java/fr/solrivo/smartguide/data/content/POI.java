/*
 * Represents a point of interest: texts, tags, related POI indexes, the medias attached with
 * roles, and its placements on maps. Media lookups filter medias_roles by role and category in
 * list order and take the first match. The coverflow and list photos fall back to the player-role
 * image. RestrictedTourPOI reuses the full constructor to copy a POI.
 */
package fr.solrivo.smartguide.data.content;

import fr.solrivo.smartguide.data.content.Map.MapPoint;
import fr.solrivo.smartguide.data.content.Media.MediaCategory;
import fr.solrivo.smartguide.data.content.Media.MediaRole;
import fr.solrivo.smartguide.data.content.Media.MediaRoleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class POI implements Serializable
{
	public int idx;
	public int player_type;
	public String cartel_number = "";
	public String title = "";
	public String subtitle = "";
	public String short_text = "";
	public String long_text = "";
	public String sort_key = "";
	public String extras;
	public String button_url = "";
	public String tags = "";
	public boolean isHidden = false;

	public List<Integer> related_pois_idx = new ArrayList<Integer>();
	public List<MediaRole> medias_roles = new ArrayList<MediaRole>();
	public List<MapPoint> map_points = new ArrayList<MapPoint>();
	public POI()
	{
		super();
	}
	/**
	 * Lists are stored as given, not copied, so a POI built from another shares its lists.
	 * isHidden keeps its default of false.
	 */
	public POI(String button_url, String cartel_number,
			   String extras, int idx, String long_text,
			   List<MediaRole> medias_roles, int player_type,
			   List<Integer> related_pois_idx, String short_text,
			   String sort_key, String subtitle, String title,
			   List<MapPoint> map_points, String tags)
	{
		super();
		this.cartel_number = cartel_number;
		this.extras = extras;
		this.idx = idx;
		this.long_text = long_text;
		this.medias_roles = medias_roles;
		this.player_type = player_type;
		this.related_pois_idx = related_pois_idx;
		this.short_text = short_text;
		this.sort_key = sort_key;
		this.subtitle = subtitle;
		this.title = title;
		this.map_points = map_points;
		this.button_url = button_url;
		this.tags = tags;
	}

	/**
	 * Role and category are compared with ==. Each MediaRole must have a non-null media, since its
	 * category is read directly. Matches keep the order of medias_roles.
	 */
	public List<Media> mediasWithRoleAndCategory(MediaRoleType role, MediaCategory category)
	{
		List<Media> result = new ArrayList<Media>();
		for (MediaRole media : medias_roles)
		{
			if (media.role == role && media.media.media_category == category)
				result.add(media.media);
		}
		return result;
	}

	/**
	 * null when nothing matches; otherwise the earliest match in medias_roles.
	 */
	public Media mediaWithRoleAndCategory(MediaRoleType role, MediaCategory category)
	{
		List<Media> map = mediasWithRoleAndCategory(role, category);
		return map.isEmpty() ? null : map.get(0);
	}

	/**
	 * Prefers the first coverflow-role image and otherwise uses the player image, so the result
	 * can still be null.
	 */
	public Media coverflowPhoto()
	{
		// 1. try coverflow role
		Media result = mediaWithRoleAndCategory(MediaRoleType.MediaRoleCoverflow, MediaCategory.MediaCategoryImage);
		if (result != null)
			return result;

		// 2. try player photo
		result = playerPhoto();

		return result;
	}

	public Media listPhoto()
	{
		// 1. try list role
		Media result = mediaWithRoleAndCategory(MediaRoleType.MediaRoleList, MediaCategory.MediaCategoryImage);
		if (result != null)
			return result;

		// 2. try player photo
		result = playerPhoto();

		return result;
	}

	public Media playerPhoto()
	{
		return mainPhoto();
	}

	public Media mainPhoto()
	{
		return mediaWithRoleAndCategory(MediaRoleType.MediaRolePlayer, MediaCategory.MediaCategoryImage);
	}
	public Media mainAudio()
	{
		return mediaWithRoleAndCategory(MediaRoleType.MediaRolePlayer, MediaCategory.MediaCategoryAudio);
	}
	public Media mainVideo()
	{
		return mediaWithRoleAndCategory(MediaRoleType.MediaRolePlayer, MediaCategory.MediaCategoryVideo);
	}
	public Media mainHTML()
	{
		return mediaWithRoleAndCategory(MediaRoleType.MediaRolePlayer, MediaCategory.MediaCategoryHTML);
	}
	/**
	 * First map point on the given map, or null when the POI is not placed on it.
	 */
	public MapPoint mapPoint(int mapIdx)
	{
		for (MapPoint mapPoint : map_points)
		{
			if (mapPoint.map_idx == mapIdx)
				return mapPoint;
		}
		return null;
	}

	public MapPoint getFirstMapPoint(int tour_idx)
	{
		if (!map_points.isEmpty())
			return map_points.get(0);
		else
			return null;
	}
	
	/**
	 * The loop returns on its first pass, so this is the map_idx of the first map point. It is
	 * null when map_points is null or empty.
	 */
	public Integer getMapIdx()
	{
		if(map_points == null)
			return null;
		for (final MapPoint mapPoint : map_points)
			return mapPoint.map_idx;
		return null;
	}

	/**
	 * Counts only image medias with the additional role; other categories in that role are not
	 * counted.
	 */
	public int additionalMediasCount()
	{
		int result = 0;
		for (MediaRole media : medias_roles)
		{
			if (media.role == MediaRoleType.MediaRoleAdditional
					&& media.media.media_category == MediaCategory.MediaCategoryImage)
				result++;
		}
		return result;
	}

	/**
	 * cartel_number "12" and title "Fountain" give "12. Fountain"; a null or empty number gives
	 * the bare title.
	 */
	public String getTitleCartel()
	{
		if(cartel_number != null && !cartel_number.isEmpty())
		{
			return cartel_number+". "+title;
		}
		else
			return title;
	}

	/**
	 * "a,b" gives ["a","b"]. The default empty tags gives a one-element array holding "".
	 */
	public String[] getTags()
	{
		return tags.split(",");
	}

	public String toString()
	{
		String result;
		result = "=== POI idx = "+idx+" ===\n"
				+ "player_type = "+player_type+"\n"
				+ "cartel_number = "+cartel_number+"\n"
				+ "title = "+title+"\n"
				+ "subtitle = "+subtitle+"\n"
				+ "short_text = "+short_text+"\n"
				+ "long_text = "+long_text+"\n"
				+ "sort_key = "+sort_key+"\n"
				+ "extras = "+extras+"\n"
				+ "button_url = "+button_url+"\n"
				+ "medias_roles = "+medias_roles+"\n"
				+ "related_pois_idx = "+related_pois_idx+"\n";
		return result;
	}
}

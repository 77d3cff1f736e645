package fr.solrivo.smartguide.data.content;

import java.io.Serializable;

public class Media implements Serializable
{
	public enum MediaCategory { MediaCategoryImage, MediaCategoryAudio, MediaCategoryVideo, MediaCategoryHTML }

	public enum MediaRoleType { MediaRolePlayer, MediaRoleAdditional, MediaRoleList, MediaRoleCoverflow }

	/**
	 * Links a media to a POI or a map. The JSON gives media_idx; AppSession resolves media.
	 */
	public static class MediaRole implements Serializable
	{
		public int media_idx;
		public MediaRoleType role;
		public Media media;

		public String toString() {
			return "media_idx = " + media_idx + " role = " + role;
		}
	}

	public int idx;
	/**
	 * File name without extension.
	 */
	public String filename;
	public MediaCategory media_category;
	public String summary;
	public int full_width;
	public int full_height;

	public String toString()
	{
		return "=== Media idx = " + idx + " ===\n"
				+ "filename = " + filename + "\n"
				+ "media_category = " + media_category + "\n"
				+ "summary = " + summary + "\n";
	}
}

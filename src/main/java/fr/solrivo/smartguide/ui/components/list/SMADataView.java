/*
 * Holds one list row. It carries the layout resource to inflate, fixed text and image fields that
 * the row binder reads, and a map of any other named values, such as the object the row stands
 * for.
 */
package fr.solrivo.smartguide.ui.components.list;

import java.util.HashMap;

/**
 * One row of a list: the row layout and the values it shows, with a bag of named values.
 */
public class SMADataView
{
	/**
	 * The id lives in the value map under this key, so setInt with "idx" and setId share one
	 * value.
	 */
	private static final String ID = "idx";

	/**
	 * SMAListView uses it both as the row's view type and as the layout it inflates.
	 */
	public int resourceViewIdx;
	private String title;
	private String subtitle;
	private String image;
	private String listImage;
	private String listImageSelected;
	private String content;
	private String extras;
	private final HashMap<String, Object> values = new HashMap<>();

	public SMADataView(int resourceViewIdx)
	{
		this.resourceViewIdx = resourceViewIdx;
	}

	public int getId() { return getInt(ID); }
	public void setId(int id) { setInt(ID, id); }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getSubtitle() { return subtitle; }
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getListImage() { return listImage; }
	public void setListImage(String listImage) { this.listImage = listImage; }
	public String getListImageSelected() { return listImageSelected; }
	public void setListImageSelected(String listImageSelected) { this.listImageSelected = listImageSelected; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getExtras() { return extras; }
	public void setExtras(String extras) { this.extras = extras; }

	public void set(String key, Object value) { values.put(key, value); }
	public Object get(String key) { return values.get(key); }
	public void setInt(String key, int value) { values.put(key, value); }

	/**
	 * 0 when the key has no value.
	 */
	public int getInt(String key)
	{
		Object value = values.get(key);
		// A value stored under the key that isn't an Integer also gives 0.
		return value instanceof Integer ? (Integer) value : 0;
	}
}

package fr.solrivo.smartguide.widgetcontroller.text.dataview;

import java.util.ArrayList;
import java.util.List;

/**
 * The title of a screen: one title, or the titles of a container's child screens to choose from.
 */
public class DataTitle
{
	private final List<String> titles = new ArrayList<>();
	private final int viewControllerIdx;
	private int selectedIndex;

	/**
	 * @param title a String, or a List of the children's titles
	 */
	public DataTitle(Object title, int viewControllerIdx, int selectedIndex)
	{
		if (title instanceof List)
		{
			for (Object item : (List<?>) title)
				titles.add(item == null ? "" : item.toString());
		}
		else
			titles.add(title == null ? "" : title.toString());
		this.viewControllerIdx = viewControllerIdx;
		this.selectedIndex = selectedIndex;
	}

	public List<String> getTitles() { return titles; }

	public String getTitle() { return titles.isEmpty() ? "" : titles.get(Math.min(selectedIndex, titles.size() - 1)); }

	public int getViewControllerIdx() { return viewControllerIdx; }

	public int getSelectedIndex() { return selectedIndex; }

	public void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }
}

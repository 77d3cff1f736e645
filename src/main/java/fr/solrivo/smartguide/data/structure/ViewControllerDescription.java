package fr.solrivo.smartguide.data.structure;

import android.content.Context;

import fr.solrivo.smartguide.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One screen of the app: action names its fragment, descriptions holds its settings, keyed by the
 * values of the description string resources.
 */
public class ViewControllerDescription implements Serializable
{
	public int idx;
	public String action;
	public HashMap<String, Object> descriptions = new HashMap<String, Object>();

	public int getIdx()
	{
		return idx;
	}

	public String getAction()
	{
		return action;
	}

	public Object getDescription(String key)
	{
		return descriptions == null ? null : descriptions.get(key);
	}

	public String getTitle(Context context)
	{
		return (String) getDescription(context.getString(R.string.default_title));
	}

	public String getTabTitle(Context context)
	{
		return getTitle(context);
	}

	public String getIconFile(Context context)
	{
		return (String) getDescription(context.getString(R.string.default_image));
	}

	/**
	 * The icon file with "_selected" before its extension: "tab_map.png" gives "tab_map_selected.png".
	 */
	public String getSelectedIconFile(Context context)
	{
		String iconFile = getIconFile(context);
		if (iconFile == null)
			return null;
		int dot = iconFile.lastIndexOf('.');
		return dot < 0 ? iconFile + "_selected" : iconFile.substring(0, dot) + "_selected" + iconFile.substring(dot);
	}

	public ViewControllerDescription getRightActionViewController(Context context, AppStructure structure)
	{
		Object rightActionIdx = getDescription(context.getString(R.string.default_right_action_id));
		return rightActionIdx == null ? null : structure.getViewControllerDescription((Integer) rightActionIdx);
	}

	/**
	 * The children of a container screen, in the order of its view controller list.
	 */
	public List<ViewControllerDescription> getOrderedViewControllerChildren(Context context, AppStructure structure)
	{
		List<ViewControllerDescription> children = new ArrayList<ViewControllerDescription>();
		Object childrenIdx = getDescription(context.getString(R.string.default_view_controllers));
		if (childrenIdx instanceof List)
		{
			for (Object childIdx : (List<?>) childrenIdx)
			{
				ViewControllerDescription child = childIdx instanceof Integer ? structure.getViewControllerDescription((Integer) childIdx) : null;
				if (child != null)
					children.add(child);
			}
		}
		return children;
	}

	/**
	 * Position of the screen in the main list, from the description "position"; null when unset.
	 */
	public Integer getViewControllerPosition()
	{
		Object position = getDescription("position");
		return position instanceof Integer ? (Integer) position : null;
	}
}

package fr.solrivo.smartguide.data.structure;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The style of one class of the app: action is its simple or fully qualified name.
 */
public class ClassStyleDescription implements Serializable
{
	public String action;
	public HashMap<String, Object> descriptions = new HashMap<String, Object>();

	public Object getDescription(String key)
	{
		return descriptions == null ? null : descriptions.get(key);
	}
}

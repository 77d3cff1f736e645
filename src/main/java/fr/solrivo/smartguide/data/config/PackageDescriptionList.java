package fr.solrivo.smartguide.data.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The package list that two_steps_url answers.
 */
public class PackageDescriptionList
{
	public List<PackageDescription> packages = new ArrayList<PackageDescription>();

	/**
	 * The packages of one language, the same objects as in packages; null when there are none.
	 */
	public List<PackageDescription> getLanguagePackages(String language)
	{
		List<PackageDescription> result = new ArrayList<PackageDescription>();
		for (PackageDescription packageDescription : packages)
		{
			if (packageDescription.language != null && packageDescription.language.equals(language))
				result.add(packageDescription);
		}
		return result.isEmpty() ? null : result;
	}
}

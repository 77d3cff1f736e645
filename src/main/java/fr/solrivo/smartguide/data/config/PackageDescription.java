package fr.solrivo.smartguide.data.config;

import java.io.Serializable;

/**
 * A content package of a two-step app, as the server lists it and as it is kept on the device.
 */
public class PackageDescription implements Serializable
{
	public String guid;
	public String package_unique_id;
	public int package_id;
	public String package_title;
	public String package_url;
	/**
	 * Size in bytes, as a decimal string.
	 */
	public String package_filesize;
	public String language;
	public String in_app_id;
	public String summary;
	public String summary_image_url;
	public String extras;
	public boolean isPackageInLocal;
}

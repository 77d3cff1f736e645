package fr.solrivo.smartguide.utils.packages.manager;

/**
 * The steps of a package's download and unzip.
 */
public enum PackageStatus
{
	DOWNLOAD_PENDING,
	DOWNLOAD_RUNNING,
	DOWNLOAD_PAUSED,
	DOWNLOAD_FAILED,
	UNZIP_RUNNING,
	UNZIP_SUCCESSFUL,
	UNZIP_FAILED
}

package fr.solrivo.smartguide.utils.packages.manager;

import java.io.File;

public interface SMAPackageListener
{
	void onSuccess();

	/**
	 * @param error 1 no connection, 2 the package list or a package failed
	 */
	void onError(int error);

	/**
	 * The update of a package on the device was declined.
	 */
	void onUpdateCancel(String packageGuid);

	void onProgress(int progress, File destinationFolder, PackageStatus status);
}

/*
 * Keeps content packages on disk under the app's external private root, in a packages folder with
 * one subfolder per package id and a packages_zip folder for archives. downloadUnzipPackage
 * fetches an archive on a new worker thread with the shared HTTP client, saves it to the zip
 * folder and unzips it into the package subfolder, posting each status through a main-looper
 * handler. The listing methods read the subfolders back and parse each app_description.json on
 * every call. getInstance keeps one manager on the application context, with both folders created.
 */
package fr.solrivo.smartguide.utils.packages.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.config.PackageDescription;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.LoggerFactory;

/**
 * The content packages on the device: each is unzipped into its own folder of the package
 * folder (in the app's external private storage, the storage type 3 of a session), named by its
 * package_unique_id, with the app_description.json that names its guid.
 */
public class SMAPackageManager
{
	private static SMAPackageManager instance;

	protected Context context;
	private final File packageFolder;
	private final File zipFolder;
	private final OkHttpClient httpClient = new OkHttpClient();
	/**
	 * Tied to the main looper, so report delivers each listener callback on the main thread,
	 * whichever thread produced it.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * @param createFolders create the package folders when they don't exist yet
	 */
	public SMAPackageManager(Context context, Boolean createFolders)
	{
		this.context = context;
		File root = new SMAAssetManager(context).getExternalPrivateRoot();
		packageFolder = new File(root, "packages");
		zipFolder = new File(root, "packages_zip");
		// Without this, the listing methods return empty lists until a download runs, since
		// downloads create the zip folder and the destination themselves with mkdirs.
		if (createFolders)
		{
			packageFolder.mkdirs();
			zipFolder.mkdirs();
		}
	}

	public static SMAPackageManager getInstance(Context context)
	{
		if (instance == null)
			instance = new SMAPackageManager(context.getApplicationContext(), true);
		return instance;
	}

	public File getPackageFolder()
	{
		return packageFolder;
	}

	/**
	 * The package_unique_id of every package on the device.
	 */
	public List<String> packageList()
	{
		List<String> result = new ArrayList<>();
		// Only subfolders count as packages; listFiles gives null when the folder is missing or
		// unreadable, which yields an empty list.
		File[] folders = packageFolder.listFiles(File::isDirectory);
		if (folders != null)
			for (File folder : folders)
				result.add(folder.getName());
		return result;
	}

	/**
	 * The packages on the device, from their app_description.json.
	 */
	public List<PackageDescription> getSimpleLocalPackageDescriptionList()
	{
		List<PackageDescription> result = new ArrayList<>();
		for (String packageId : packageList())
		{
			File descriptionFile = new File(new File(packageFolder, packageId), "app_description.json");
			AppDescription description = null;
			// A description that cannot be opened or read only logs a warning, and the package is
			// then skipped, as is one whose parse gives null.
			try (InputStream inputStream = new FileInputStream(descriptionFile)) {
				description = Utils.parseJsonString(Utils.getStringFromInputStream(inputStream), AppDescription.class);
			} catch (IOException e) {
				LoggerFactory.getLogger(SMAPackageManager.class).warn("Package without description: " + packageId);
			}
			if (description == null)
				continue;
			PackageDescription packageDescription = new PackageDescription();
			packageDescription.guid = description.guid;
			packageDescription.package_unique_id = packageId;
			packageDescription.package_title = description.title;
			packageDescription.language = description.content_language;
			packageDescription.isPackageInLocal = true;
			result.add(packageDescription);
		}
		return result;
	}

	public String getGuidFromId(String packageId)
	{
		for (PackageDescription packageDescription : getSimpleLocalPackageDescriptionList())
			if (packageDescription.package_unique_id.equals(packageId))
				return packageDescription.guid;
		return null;
	}

	/**
	 * Deletes every package on the device but these.
	 */
	public void deleteAllPackages(ArrayList<String> packageIdsToKeep)
	{
		// The keep list is compared with folder names, so it must hold package ids; an empty list
		// deletes every package.
		for (String packageId : packageList())
			if (!packageIdsToKeep.contains(packageId))
				delete(new File(packageFolder, packageId));
	}

	/**
	 * Children go first because File.delete fails on a directory that is not empty; failures are
	 * not reported.
	 */
	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	public void clearZipFolder()
	{
		File[] zips = zipFolder.listFiles();
		if (zips != null)
			for (File zip : zips)
				delete(zip);
	}

	public void startGETRequest(String url, Callback callback)
	{
		httpClient.newCall(new Request.Builder().url(url).build()).enqueue(callback);
	}

	/**
	 * Downloads the package's zip and unzips it into the package folder under this name,
	 * reporting each step on the main thread.
	 */
	public void downloadUnzipPackage(String url, String packageName, SMAPackageListener listener)
	{
		File destination = new File(packageFolder, packageName);
		// For packageName abc, the destination is packages/abc and the archive is
		// packages_zip/abc.zip.
		File zipFile = new File(zipFolder, packageName + ".zip");
		report(listener, 0, destination, PackageStatus.DOWNLOAD_PENDING);
		new Thread(() -> {
			try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
				ResponseBody body = response.body();
				// A non-success code or a missing body becomes an IOException and takes the same
				// failure path as a network error.
				if (!response.isSuccessful() || body == null)
					throw new IOException("HTTP " + response.code());
				zipFolder.mkdirs();
				// contentLength is -1 when the length is unknown, and copy then reports 0
				// throughout.
				long total = body.contentLength();
				try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(zipFile)) {
					copy(in, out, total, listener, destination, PackageStatus.DOWNLOAD_RUNNING);
				}
			} catch (IOException | RuntimeException e) {
				LoggerFactory.getLogger(SMAPackageManager.class).error("Download of " + url + " failed: " + e.getMessage());
				report(listener, 0, destination, PackageStatus.DOWNLOAD_FAILED);
				// Returning skips the unzip, so a failed download leaves the existing package
				// folder untouched.
				return;
			}
			try {
				unzip(zipFile, destination, listener);
				report(listener, 100, destination, PackageStatus.UNZIP_SUCCESSFUL);
			} catch (IOException | RuntimeException e) {
				LoggerFactory.getLogger(SMAPackageManager.class).error("Unzip of " + packageName + " failed: " + e.getMessage());
				// The partly filled folder is removed so the listing methods do not see an
				// incomplete package.
				delete(destination);
				report(listener, 0, destination, PackageStatus.UNZIP_FAILED);
			}
		}).start();
	}

	private void copy(InputStream in, OutputStream out, long total, SMAPackageListener listener, File destination, PackageStatus status) throws IOException
	{
		byte[] buffer = new byte[16384];
		long done = 0;
		int lastPercent = -1;
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
			done += read;
			// The long product avoids overflow: 16384 bytes of a 200000-byte total give 1638400 /
			// 200000 = 8 percent.
			int percent = total > 0 ? (int) (done * 100 / total) : 0;
			if (percent != lastPercent)
			{
				lastPercent = percent;
				report(listener, percent, destination, status);
			}
		}
	}

	private void unzip(File zipFile, File destination, SMAPackageListener listener) throws IOException
	{
		// Old content is removed first, so the new files replace an earlier version instead of
		// merging with it.
		delete(destination);
		destination.mkdirs();
		// Progress uses the compressed archive size and the file stream's position, which includes
		// bytes the zip stream has read ahead, and is checked once per entry.
		long total = zipFile.length();
		try (FileInputStream fileIn = new FileInputStream(zipFile); ZipInputStream zip = new ZipInputStream(fileIn)) {
			ZipEntry entry;
			int lastPercent = -1;
			while ((entry = zip.getNextEntry()) != null)
			{
				File file = new File(destination, entry.getName());
				if (entry.isDirectory())
					file.mkdirs();
				else
				{
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[16384];
						int read;
						// read returns -1 at the end of the current entry, so each file gets only
						// its own bytes.
						while ((read = zip.read(buffer)) != -1)
							out.write(buffer, 0, read);
					}
				}
				int percent = total > 0 ? (int) (fileIn.getChannel().position() * 100 / total) : 0;
				if (percent != lastPercent)
				{
					lastPercent = percent;
					report(listener, percent, destination, PackageStatus.UNZIP_RUNNING);
				}
			}
		}
	}

	private void report(SMAPackageListener listener, int progress, File destination, PackageStatus status)
	{
		mainHandler.post(() -> listener.onProgress(progress, destination, status));
	}
}

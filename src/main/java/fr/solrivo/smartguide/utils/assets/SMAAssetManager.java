package fr.solrivo.smartguide.utils.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;

import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.LoggerFactory;

/**
 * Reads the files of a session from its storage: 1 the APK assets, 2 the external public storage,
 * 3 the app's external private storage, 4 the main OBB expansion file (a zip). Every name is
 * relative to the extension directory of the session.
 */
public class SMAAssetManager
{
	private final Context context;
	private int defaultStorageType = 1;
	private String extensionDirectory = "";
	private File obbFile;

	public SMAAssetManager(Context context)
	{
		this.context = context;
	}

	/**
	 * The main expansion file that Play stores as main.&lt;version&gt;.&lt;package&gt;.obb.
	 */
	public void initMainOBB(int version, int size)
	{
		obbFile = new File(getObbDir(), "main." + version + "." + context.getPackageName() + ".obb");
		if (!obbFile.exists() || (size > 0 && obbFile.length() != size))
			LoggerFactory.getLogger(SMAAssetManager.class).warn("Expansion file missing or incomplete: " + obbFile);
	}

	public void setDefaultStorageType(int type)
	{
		defaultStorageType = type;
	}

	public int getDefaultStorageType()
	{
		return defaultStorageType;
	}

	public void setExtensionDirectory(String directory)
	{
		extensionDirectory = directory;
	}

	public String getExtensionDirectory()
	{
		return extensionDirectory;
	}

	public String getAssetsSuffix()
	{
		return "file:///android_asset/";
	}

	public String getExternalPublicStorageSuffix()
	{
		return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	public String getExternalPrivateStorageSuffix()
	{
		return "file://" + getExternalPrivateRoot().getAbsolutePath() + "/";
	}

	public String getObbSuffix()
	{
		return "file://" + getObbDir().getAbsolutePath() + "/";
	}

	/**
	 * Where Play puts the expansion files, also when the storage isn't mounted yet.
	 */
	private File getObbDir()
	{
		File obbDir = context.getObbDir();
		return obbDir != null ? obbDir : new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
	}

	/**
	 * The root of the storage type 3, where downloaded packages are kept.
	 */
	public File getExternalPrivateRoot()
	{
		File root = context.getExternalFilesDir(null);
		return root != null ? root : context.getFilesDir();
	}

	/**
	 * The URL of a file of this session's storage, as a WebView or a player takes it.
	 */
	public String getUrl(String fileName)
	{
		switch (defaultStorageType) {
			case 2: return getExternalPublicStorageSuffix() + extensionDirectory + fileName;
			case 3: return getExternalPrivateStorageSuffix() + extensionDirectory + fileName;
			case 4: return getObbSuffix() + extensionDirectory + fileName;
			default: return getAssetsSuffix() + extensionDirectory + fileName;
		}
	}

	/**
	 * A path of the file system for a "file://" URL.
	 */
	public String getAbsoluteUrl(String url)
	{
		return url.startsWith("file://") ? url.substring("file://".length()) : url;
	}

	private File getFile(String fileName)
	{
		File root = defaultStorageType == 2 ? Environment.getExternalStorageDirectory() : getExternalPrivateRoot();
		return new File(root, extensionDirectory + fileName);
	}

	/**
	 * The file's content; null when it doesn't exist.
	 */
	public InputStream getInputStream(String fileName)
	{
		if (fileName == null || fileName.isEmpty())
			return null;
		try {
			switch (defaultStorageType) {
				case 2:
				case 3:
					return new FileInputStream(getFile(fileName));
				case 4:
					ZipFile zipFile = new ZipFile(obbFile);
					ZipEntry entry = zipFile.getEntry(extensionDirectory + fileName);
					return entry == null ? null : zipFile.getInputStream(entry);
				default:
					return context.getAssets().open(extensionDirectory + fileName);
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public String getString(String fileName)
	{
		InputStream inputStream = getInputStream(fileName);
		return inputStream == null ? null : Utils.getStringFromInputStream(inputStream);
	}

	public AssetFileDescriptor getAssetFileDescriptor(String fileName)
	{
		// a media file name comes without its extension
		if (fileName != null && !fileName.contains(".") && getInputStream(fileName) == null)
			for (String extension : new String[]{".mp4", ".m4v", ".3gp", ".webm"})
				if (getInputStream(fileName + extension) != null)
					return getAssetFileDescriptor(fileName + extension);
		try {
			if (defaultStorageType == 2 || defaultStorageType == 3)
			{
				File file = getFile(fileName);
				return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
			}
			return context.getAssets().openFd(extensionDirectory + fileName);
		} catch (IOException | RuntimeException e) {
			LoggerFactory.getLogger(SMAAssetManager.class).error("Could not open " + fileName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * A player of a sound of the storage.
	 */
	public SMAAudioPlayer getAudioPlayer(String fileName, Context context, SMAAudioPlayerListener listener)
	{
		return new SMAAudioPlayer(context, this, fileName, listener);
	}

	/**
	 * The image; null when it doesn't exist.
	 */
	public SMADrawable getDrawable(String fileName)
	{
		InputStream inputStream = getInputStream(fileName);
		if (inputStream == null)
			return null;
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			return bitmap == null ? null : new SMADrawable(context.getResources(), bitmap);
		} finally {
			try { inputStream.close(); } catch (IOException ignored) { }
		}
	}

	public Drawable getColorDrawable(String color)
	{
		return new ColorDrawable(Color.parseColor(color));
	}

	/**
	 * A font file of the storage; the default font for an empty name or a missing file.
	 */
	public Typeface getTypeFace(String fontName)
	{
		if (fontName == null || fontName.isEmpty())
			return Typeface.DEFAULT;
		try {
			if (defaultStorageType == 2 || defaultStorageType == 3)
				return Typeface.createFromFile(getFile(fontName));
			return Typeface.createFromAsset(context.getAssets(), extensionDirectory + fontName);
		} catch (RuntimeException e) {
			return Typeface.DEFAULT;
		}
	}

	/**
	 * A colour "#..." or an image file.
	 */
	private Drawable drawableOf(String value)
	{
		if (value == null || value.isEmpty())
			return null;
		if (value.startsWith("#"))
			return getColorDrawable(value);
		return getDrawable(value);
	}

	public StateListBuilder getStateListDrawable()
	{
		return new StateListBuilder();
	}

	public StateListColorBuilder getStateListColor()
	{
		return new StateListColorBuilder();
	}

	public LayerBuilder getLayerDrawable()
	{
		return new LayerBuilder();
	}

	/**
	 * A StateListDrawable built state by state; each value is a colour "#..." or an image file,
	 * and inverse, the state of every other case, comes last.
	 */
	public class StateListBuilder extends StateListDrawable
	{
		private StateListBuilder state(int state, Drawable drawable)
		{
			if (drawable != null)
				addState(state == 0 ? new int[]{} : new int[]{state}, drawable);
			return this;
		}

		public StateListBuilder pressed(String value) { return state(android.R.attr.state_pressed, drawableOf(value)); }
		public StateListBuilder pressed(Drawable drawable) { return state(android.R.attr.state_pressed, drawable); }
		public StateListBuilder focused(String value) { return state(android.R.attr.state_focused, drawableOf(value)); }
		public StateListBuilder focused(Drawable drawable) { return state(android.R.attr.state_focused, drawable); }
		public StateListBuilder selected(String value) { return state(android.R.attr.state_selected, drawableOf(value)); }
		public StateListBuilder checked(String value) { return state(android.R.attr.state_checked, drawableOf(value)); }
		public StateListBuilder inverse(String value) { return state(0, drawableOf(value)); }
		public StateListBuilder inverse(Drawable drawable) { return state(0, drawable); }
	}

	/**
	 * A ColorStateList built state by state; inverse gives the colour of every other case and
	 * ends the list.
	 */
	public class StateListColorBuilder
	{
		private final List<int[]> states = new ArrayList<>();
		private final List<Integer> colors = new ArrayList<>();

		private StateListColorBuilder state(int state, String color)
		{
			states.add(new int[]{state});
			colors.add(Color.parseColor(color));
			return this;
		}

		public StateListColorBuilder focused(String color) { return state(android.R.attr.state_focused, color); }
		public StateListColorBuilder pressed(String color) { return state(android.R.attr.state_pressed, color); }
		public StateListColorBuilder selected(String color) { return state(android.R.attr.state_selected, color); }

		public ColorStateList inverse(String color)
		{
			states.add(new int[]{});
			colors.add(Color.parseColor(color));
			int[] colorArray = new int[colors.size()];
			for (int i = 0; i < colorArray.length; i++) colorArray[i] = colors.get(i);
			return new ColorStateList(states.toArray(new int[0][]), colorArray);
		}
	}

	/**
	 * The progress drawable of a seek bar: a background colour and a progress colour.
	 */
	public class LayerBuilder
	{
		private String backgroundColor = "#CCCCCC";
		private String progressColor = "#555555";

		public LayerBuilder backgroundProgressColor(String color) { backgroundColor = color; return this; }
		public LayerBuilder progressColor(String color) { progressColor = color; return this; }

		public Drawable getLayer()
		{
			LayerDrawable layer = new LayerDrawable(new Drawable[]{
					getColorDrawable(backgroundColor),
					new ClipDrawable(getColorDrawable(progressColor), Gravity.START, ClipDrawable.HORIZONTAL)});
			layer.setId(0, android.R.id.background);
			layer.setId(1, android.R.id.progress);
			return layer;
		}
	}
}

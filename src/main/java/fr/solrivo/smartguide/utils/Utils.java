package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class Utils
{
	/**
	 * Description maps hold plain JSON values: whole numbers come out as Integer (the code casts
	 * them so), other numbers as Double, arrays as lists and objects as maps.
	 */
	private static final JsonDeserializer<HashMap<String, Object>> DESCRIPTIONS_DESERIALIZER =
			(json, typeOfT, context) -> toMap(json.getAsJsonObject());

	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(new TypeToken<HashMap<String, Object>>() {}.getType(), DESCRIPTIONS_DESERIALIZER)
			.create();

	private static HashMap<String, Object> toMap(JsonObject object)
	{
		HashMap<String, Object> map = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet())
			map.put(entry.getKey(), toValue(entry.getValue()));
		return map;
	}

	private static Object toValue(JsonElement element)
	{
		if (element == null || element.isJsonNull()) return null;
		if (element.isJsonObject()) return toMap(element.getAsJsonObject());
		if (element.isJsonArray())
		{
			List<Object> list = new ArrayList<>();
			for (JsonElement item : (JsonArray) element) list.add(toValue(item));
			return list;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) return primitive.getAsBoolean();
		if (primitive.isString()) return primitive.getAsString();
		BigDecimal number = primitive.getAsBigDecimal();
		try {
			return number.intValueExact();
		} catch (ArithmeticException notAnInt) {
			return number.doubleValue();
		}
	}

	/**
	 * Reads a JSON file of the session's storage; null when it is missing or not valid.
	 */
	public static <T> T parseJson(String fileName, Class<T> cls, SMAAssetManager assetManager)
	{
		String json = assetManager.getString(fileName);
		return json == null ? null : parseJsonString(json, cls);
	}

	public static <T> T parseJsonString(String json, Class<T> cls)
	{
		try {
			return GSON.fromJson(json, cls);
		} catch (RuntimeException e) {
			LoggerFactory.getLogger(Utils.class).error("Could not parse " + cls.getSimpleName() + ": " + e.getMessage());
			return null;
		}
	}

	public static boolean isOnline(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static float getDp(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}

	public static int dpToPx(Context context, float dp)
	{
		return Math.round(dp * getDp(context));
	}

	public static int getCorrectedTitleFontSize(int size, AppStructure appStructure)
	{
		if (appStructure == null || appStructure.globalTitleFontSizeCorrector == 0)
			return size;
		return (int) Math.round(size * appStructure.globalTitleFontSizeCorrector);
	}

	/**
	 * The structure has no corrector for the other texts: their size stays.
	 */
	public static int getCorrectedDefaultFontSize(int size, AppStructure appStructure)
	{
		return size;
	}

	/**
	 * A background from a colour "#..." or an image; the pressed state is the second value, or
	 * when that is empty the image's "_selected" variant (a colour stays as it is).
	 */
	public static Drawable getIconStateList(String normal, String pressed, SMAAssetManager assetManager)
	{
		if (pressed == null || pressed.isEmpty())
			pressed = normal.startsWith("#") || !normal.contains(".") ? normal : normal.substring(0, normal.lastIndexOf('.')) + "_selected" + normal.substring(normal.lastIndexOf('.'));
		return assetManager.getStateListDrawable().pressed(pressed).inverse(normal);
	}

	/**
	 * The file to load for an image shown at a size class (0 icon, 1 list row, 2 full screen,
	 * 3 POI image, 5 panorama): the variant "<name>_<percent>_01.png" made for that size when the
	 * storage has it, else "<name>.png", else the name as given.
	 */
	public static String getImageNameToLoad(String name, int sizeClass, SMAAssetManager assetManager)
	{
		if (name == null || name.isEmpty())
			return name;
		String base = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
		int percent;
		switch (sizeClass) {
			case 0: percent = 12; break;
			case 1: percent = 25; break;
			case 3: percent = 50; break;
			default: percent = 100; break;
		}
		for (String candidate : new String[]{base + "_" + percent + "_01.png", base + ".png"})
		{
			InputStream inputStream = assetManager.getInputStream(candidate);
			if (inputStream != null)
			{
				try { inputStream.close(); } catch (IOException ignored) { }
				return candidate;
			}
		}
		return name;
	}

	public static String getStringFromInputStream(InputStream inputStream)
	{
		StringBuilder result = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
				result.append(line).append('\n');
		} catch (IOException e) {
			LoggerFactory.getLogger(Utils.class).error("Could not read stream: " + e.getMessage());
		}
		return result.toString();
	}
}

/*
 * Holds an app package's descriptive settings (identity, locale, display and audio flags,
 * analytics, push and beacon settings) as plain public fields. A few helpers derive values from
 * them: the package directory name, the content language and its list, and whether two-step mode
 * is on. isValid accepts the description only when its schema_version equals the version this
 * class expects.
 */
package fr.solrivo.smartguide.data.config;

import java.util.ArrayList;
import java.util.Date;

public class AppDescription
{
    /**
     * Expected schema version; isValid rejects any description whose schema_version differs.
     */
    public int SCHEMA_VERSION_APP_DESCRIPTION = 2;

    public int idx;
    public int schema_version;
    public String cms_version;
    public Date package_date;
    public String guid;
    public String title;
    public String app_icon_name;
    public String locale;
    public boolean hd_mode;
    public Integer image_hd_tile_size;
    public boolean bkg_audio_enabled;
    public boolean disable_ken_burns;
    public String content_language;
    public ArrayList<String> locales;
    public String git_hash_cms;
    public String platform;
    public String framework;
    public String two_steps_url;
    /**
     * True only for a non-null, non-empty URL, so an empty string counts as off.
     */
    public boolean isTwoSteps()
    {
        return two_steps_url != null && two_steps_url.length() > 0;
    }
    public String analytics_provider;
    public String analytics_key;
    public String directory_path;
    /**
     * directory_path must be non-null. Splitting on "/" keeps the last segment: "data/pkg/abc"
     * gives "abc", and "data/pkg/" gives "pkg" because split drops trailing empty strings.
     */
    public String directoryName()
    {
        String[] pathComp = directory_path.split("/");
        return pathComp[pathComp.length - 1];
    }
    public String push_id;
    public String store_app_id;

    /** Beacons **/
    public String estimote_app_id;
    public String estimote_token;
    public boolean in_situ;
    public boolean notification_enabled;
    public String proximity_uuid;
    public Integer major;

    public String extras;

    public String toString()
    {
        String result = "idx: " + idx + "\n" +
                "schema_version: " + schema_version + "\n" +
                "cmsVersion: " + cms_version + "\n" +
                "packageDate: " + package_date + "\n" +
                "guid: " + guid  + "\n" +
                "title: " + title + "\n" +
                "appIconName: " + app_icon_name + "\n" +
                "locale: " + locale + "\n" +
                "hdMode: " + hd_mode + "\n" +
                "imageHdTileSize: " + image_hd_tile_size + "\n" +
                "bkg_audio_enabled: " + bkg_audio_enabled + "\n" +
                "disableKenBurns: " + disable_ken_burns + "\n" +
                "contentLanguage: " + content_language + "\n" +
                "git_hash_cms: " + git_hash_cms + "\n" +
                "platform: " + platform + "\n" +
                "framework: " + framework + "\n" +
                "two_steps_url: " + ((two_steps_url == null) ? "null" : two_steps_url) + "\n" +
                "analytics_provider: " + ((analytics_provider == null) ? "null" : analytics_provider) + "\n" +
                "analytics_key: " + ((analytics_key == null) ? "null" : analytics_key) + "\n" +
                "directoryPath: " + ((directory_path == null) ? "null" : directory_path) + "\n" +
                "pushId: " + ((push_id == null) ? "null" : push_id) + "\n" +
                "storeAppId: " + ((store_app_id == null) ? "null" : store_app_id) + "\n" +
                "extras: " + ((extras == null) ? "null" : extras) + "\n";
        return result;
    }

    /**
     * With SCHEMA_VERSION_APP_DESCRIPTION at 2, a schema_version of 1 or 3 makes this false.
     */
    public boolean isValid()
    {
        return schema_version == SCHEMA_VERSION_APP_DESCRIPTION;
    }

    /**
     * Gives the same result as directoryName, with the same non-null requirement on
     * directory_path.
     */
    public String packageUid() {
        String[] pathComp = directory_path.split("/");
        return pathComp[pathComp.length - 1];
    }

    /**
     * content_language takes priority over locale; null only when both are unset.
     */
    public String getLanguage() {
        if (content_language != null) {
            return content_language;
        } else if (locale != null) {
            return locale;
        } else {
            return null;
        }
    }

    public String getProximityUuid() {
        return proximity_uuid;
    }

    public void setProximityUuid(String proximityUuid) {
        this.proximity_uuid = proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public boolean isInSitu() {
        return in_situ;
    }

    /**
     * A single locale wins over the locales list, giving a one-element list. Otherwise the locales
     * field itself is returned, not a copy, so changing the result changes this description.
     */
    public ArrayList<String> getLanguageList() {
        if (locale != null) {
            ArrayList<String> result = new ArrayList<String>();
            result.add(locale);
            return result;
        } else if (locales != null) {
            return locales;
        } else {
            return null;
        }
    }
}

/*
 * Exposes methods to JavaScript running in a WebView through the @JavascriptInterface annotation.
 * Page scripts can read and write one stored JSON string, get the current stop as JSON, open
 * players or view controllers, go back, and toggle favorites. The constructor keeps the context,
 * stop, content, fragment and structure it is given. The navigation methods cast the fragment's
 * activity to MainActivity and post the screen change to the UI thread. Stored data lives in
 * SharedPref under one fixed key, so every instance reads and writes the same string.
 */
package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class JavascriptInterface {

    private Context context;

    private AppStructure appStructure;

    /**
     * Stop whose data getStopDataAsJSON serialises; when it is null that method returns null.
     */
    private RestrictedTourPOI mPOI;

    private AppContent appContent;

    /**
     * Hosting fragment; the navigation methods reach MainActivity through its activity, so it must
     * be attached when a script calls them.
     */
    private BaseFragment fragment;

    // Pour persistence de données
    private String SHARED_PREFERENCES_DICTIONARY_KEY = "JavascriptInterfaceStorage";
    public static String VIEW_CONTROLLER_KEY = "VIEW_CONTROLLER";

    /**
     * Each argument is stored only when non-null, so a null argument leaves its field null.
     * SharedPref is initialised here with the given context, ahead of any call to the storage
     * methods.
     */
    public JavascriptInterface(Context pContext, RestrictedTourPOI pPoi, AppContent pAppContent, BaseFragment pFragment, AppStructure pAppStructure) {

        if (pPoi != null) {
            mPOI = pPoi;
        }

        if (pContext != null) {
            this.context = pContext;
        }

        if (pAppContent != null) {
            this.appContent = pAppContent;
        }

        if (pFragment != null) {
            this.fragment = pFragment;
        }

        if (pAppStructure != null) {
            this.appStructure = pAppStructure;
        }

        // Pour persistence de données: Initialisation
        SharedPref.init(pContext);
    }

    // Pour persistence de données: On renvoie la valeur du dictionnaire stocké
    @android.webkit.JavascriptInterface
    public String getPersistentDataAsJSON()
    {
        // Lecture de la donnée depuis shared preferences
        String lPersistentData = SharedPref.read(SHARED_PREFERENCES_DICTIONARY_KEY, "{}");
        // Returns "{}" when nothing has been stored yet, so a script gets an empty JSON object on
        // first use.
        return lPersistentData;
    }

    // Pour persistence de données: On écrit la données dans le dictionnaire stocké
    @android.webkit.JavascriptInterface
    public boolean setPersistentDataAsJSON(String jsonData)
    {
        // On s'assure que la donnée n'est pas indéfinie
        if (jsonData.equals("undefined"))
        {
            // The literal string "undefined" is rejected with false and leaves the stored value
            // unchanged. Any other string, JSON or not, replaces it.
            return false;
        }

        // Enregistrement dans les preferences
        SharedPref.write(SHARED_PREFERENCES_DICTIONARY_KEY, jsonData);
        return true;
    }

    @android.webkit.JavascriptInterface
    public String getStopDataAsJSON() {
        if (this.mPOI != null) {

            try {
                JSONArray medias = new JSONArray();
                // Each media role becomes an object with filename, type and role. A media whose
                // category or role has no name in getCategoryName or getRoleName is left out of
                // the array.
                for (Media.MediaRole photo : this.mPOI.medias_roles) {
                	/* On s'assure que la categorie n'est pas null et de meme pour le role */
                    if (getCategoryName(photo.media.media_category) != null &&
						getRoleName(photo.role) != null) {
                        // Each entry is built as text and then parsed, so a JSONException here is
                        // caught below and makes the whole method return null.
                        JSONObject jsonPhoto = new JSONObject("{\"filename\": \"" + photo.media.filename + "\", \"type\": \"" + getCategoryName(photo.media.media_category) + "\", \"role\": \"" + getRoleName(photo.role) + "\"}");
                        medias.put(jsonPhoto);
                    }
                }

                // Text fields go through escape, which adds their quotes and turns null into an
                // empty string. The tour field is written as a quoted string while id stays a bare
                // number; for example, a title a"b becomes "a\"b".
                JSONObject jsonObject = new JSONObject("{\"id\": " + this.mPOI.idx + "," +
                        "\"title\": " + escape(this.mPOI.title) + ", " +
                        "\"tour\": \"" + this.mPOI.tour_idx + "\", " +
                        "\"subtitle\": " + escape(this.mPOI.subtitle) + ", " +
                        "\"shorttext\": " + escape(this.mPOI.short_text) + ", " +
                        "\"longtext\": " + escape(this.mPOI.long_text) + ", " +
                        "\"medias\": " + medias.toString() + "}");

                return jsonObject.toString();
            } catch (JSONException e) {
                // The error goes to both logcat and SLF4J, then execution falls through to return
                // null.
                Log.e("JSON ERROR", e.getMessage());
                LoggerFactory.getLogger(JavascriptInterface.class).error(e.getMessage());
            }

        }

        return null;
    }

    /**
     * Opens the player for POI idxPlayer with tour index 0, on the UI thread, as WebView calls bridge
     * methods off it. Returns false when no POI has that index.
     */
    @android.webkit.JavascriptInterface
    public boolean navigatePushPlayer(int idxPlayer, boolean replaceHead) {

        // Needs the content passed at construction, since it is dereferenced without a check.
        POI poi = this.appContent.getPOI(idxPlayer);

        if (poi != null) {

            final Bundle args = new Bundle();
            args.putSerializable("extra_view_controller", StructureManager.getPOIViewController(this.context, poi.title, poi.player_type, 0, poi.idx));

            // When replaceHead is true, the four-argument replaceFragment is called with null,
            // null and false; otherwise the one-argument form is used. The true result only means
            // the change was posted, not that it has run.
            if (replaceHead) {
                this.fragment.getActivity().runOnUiThread(() -> ((MainActivity) this.fragment.getActivity()).replaceFragment(StructureManager.getPOIViewController(this.context, poi.title, poi.player_type, 0, poi.idx), null, null, false));
            } else {
                this.fragment.getActivity().runOnUiThread(() -> ((MainActivity) this.fragment.getActivity()).replaceFragment(StructureManager.getPOIViewController(this.context, poi.title, poi.player_type, 0, poi.idx)));
            }

            return true;
        }

        return false;
    }

    @android.webkit.JavascriptInterface
    public void navigateBack() {
        // onBackPressed is posted through runOnUiThread rather than called directly, because
        // bridge calls arrive off the UI thread.
        this.fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)JavascriptInterface.this.fragment.getActivity()).onBackPressed();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public boolean navigatePushViewController(int idx, boolean replaceHead) {

        // Looks up the description by index in the structure passed at construction; an unknown
        // index returns false and posts nothing. replaceHead chooses between the two
        // replaceFragment forms, as in navigatePushPlayer.
        ViewControllerDescription viewDescription = this.appStructure.getViewControllerDescription(idx);

        if (viewDescription != null) {

            final Bundle args = new Bundle();
            args.putSerializable("extra_view_controller", viewDescription);

            if (replaceHead) {
                this.fragment.getActivity().runOnUiThread(() -> ((MainActivity) this.fragment.getActivity()).replaceFragment(viewDescription, null, null, false));
            } else {
                this.fragment.getActivity().runOnUiThread(() -> ((MainActivity) this.fragment.getActivity()).replaceFragment(viewDescription));
            }

            return true;
        }

        return false;
    }

    @android.webkit.JavascriptInterface
    public boolean toggleFavorite(String idPOI) {
        // Returns the new state: false after removing, true after adding. For example, an id that
        // is not yet a favorite is added and true is returned.
        if (Favorites.isPoiFavorite(this.context, idPOI)) {
            Favorites.removePoiAsFavorite(this.context, idPOI, this.appContent);
            return false;
        } else {
            Favorites.addPoiAsFavorite(this.context, idPOI, this.appContent);
            return true;
        }
    }

    @android.webkit.JavascriptInterface
    public boolean isPoiFavorite(String idPOI) {
        return Favorites.isPoiFavorite(this.context, idPOI);
    }

    /**
     * Gives the type string sent to pages. Any other category gives null, which drops that media
     * in getStopDataAsJSON.
     */
    private String getCategoryName(Media.MediaCategory category) {
        switch (category) {
            case MediaCategoryImage:
                return "image";
            case MediaCategoryVideo:
                return "video";
            case MediaCategoryAudio:
                return "audio";
        }

        return null;
    }

    /**
     * Gives main, additional or list. Any other role gives null and drops the media.
     */
    private String getRoleName(Media.MediaRoleType role) {
        switch (role) {
            case MediaRolePlayer:
                return "main";
            case MediaRoleAdditional:
                return "additional";
            case MediaRoleList:
                return "list";
        }

        return null;
    }

    /**
     * Escapes a string and wraps it in double quotes, for use as a JSON value.
     *
     * @param value the string to escape, may be null
     * @return the quoted and escaped string
     */
    public static String escape(final String value) {
        // Null and empty both give a pair of quotes, so the result is always a quoted literal.
        if (value == null || value.length() == 0) {
            return "\"\"";
        } else {
            final int len = value.length();
            // Capacity len + 4 holds the two quotes plus a little escaping; the builder grows if
            // more is needed.
            final StringBuilder sb = new StringBuilder(len + 4);
            char ch;
            String t;

            sb.append('"');
            for (int i = 0; i < len; i += 1) {
                ch = value.charAt(i);
                switch (ch) {
                    case '\"':
                        sb.append("\\\"");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    // The slash is written as \/, which JSON accepts as an escape.
                    case '/':
                        sb.append("\\/");
                        break;
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        if (ch < ' ') {
                            t = "000" + Integer.toHexString(ch);
                            sb.append("\\u" + t.substring(t.length() - 4));
                        } else {
                            sb.append(ch);
                        }
                }
            }

            sb.append('"');
            return sb.toString();
        }
    }

}

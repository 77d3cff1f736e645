/*
 * Base for list screens that add a search bar above the list. Subclasses supply getDataView(query)
 * and onItemClick. Every submitted or changed query rebuilds the whole list from
 * getDataView(query), and the first fill uses the empty query. Both setup methods reread the view
 * description from the fragment arguments, and the search bar's colours, font and cursor are taken
 * from it. Leaving the screen clears the query and the focus.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.list.SMADataView;

import java.lang.reflect.Field;
import java.util.List;

public abstract class ListSearchFragment extends ListFragment {

    protected SearchView searchView;

    /*
     * Détermine le layout correspondant à une liste avec barre de recherche.
     */
    @Override
    protected int getLayout() {
        // Layout holding the search view that initContentViews looks up by R.id.searchView.
        return R.layout.fragment_list_search;
    }

    /*
     * Efface la recherche en cours lorsque l'utilisateur change de fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (searchView != null) {
            // The query is replaced without submitting, and focus is dropped, so the next visit
            // starts with an empty bar.
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }

    @Override
    protected void initContentViews() {
        super.initContentViews();

        // The description passed in the arguments under extra_view_controller replaces any set by
        // the base class, before the first getDataView call below reads it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        }

        searchView = (SearchView) view.findViewById(R.id.searchView);
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                /*
                 * Gère l'entrée d'une requête.
                 */
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit and text change both reload the list, so filtering follows each
                    // keystroke.
                    listView.reloadData(getDataView(query));
                    // Returning false lets SearchView still run its own default handling after the
                    // list is reloaded.
                    return false;
                }

                /*
                 * Gère le changement de la requête.
                 */
                @Override
                public boolean onQueryTextChange(String query) {
                    listView.reloadData(getDataView(query));
                    return false;
                }
            });
            searchView.setOnClickListener(new View.OnClickListener() {

                /*
                 * Déploie la barre de recherche au clic.
                 */
                @Override
                public void onClick(View v) {
                    searchView.onActionViewExpanded();
                }
            });
        }
        // Fills the list once with the empty query, which subclasses treat as no filter.
        listView.reloadData(getDataView(""));
    }

    /*
     * Modifie l'apparence de la barre de recherche.
     */
    @Override
    protected void initDesign(String keyClassName) {
        // The base styling runs first, then the description is reread from the arguments so the
        // lookups below use it.
        super.initDesign(keyClassName);

        Bundle bundle = getArguments();
        if (bundle != null) {
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        }

        // The bar is styled only if initContentViews has already found it; otherwise this block
        // does nothing.
        if (searchView != null) {
            // These ids name SearchView's inner text field, underline plate, close icon and search
            // icon, resolved at runtime from the platform's android package.
            EditText searchText = (EditText) searchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
            LinearLayout searchPlate = (LinearLayout) searchView.findViewById(getResources().getIdentifier("android:id/search_plate", null, null));
            ImageView searchClose = (ImageView) searchView.findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
            ImageView searchButton = (ImageView) searchView.findViewById(getResources().getIdentifier("android:id/search_button", null, null));

            // Each colour is optional and is parsed with Color.parseColor, which accepts forms
            // such as #RRGGBB and throws IllegalArgumentException on text it cannot read.
            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_background)) != null) {
                searchView.setBackgroundColor(Color.parseColor(((String)viewController.getDescription(resourceString(R.string.lexique_color_search_bar_background)))));
            }

            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_textcolor)) != null) {
                searchText.setTextColor(Color.parseColor((String) viewController.getDescription((resourceString(R.string.lexique_color_search_bar_textcolor)))));
            }

            if (viewController.getDescription(resourceString(R.string.lexique_font_search_bar)) != null) {
                searchText.setTypeface(assetManager.getTypeFace((String) viewController.getDescription(resourceString(R.string.lexique_font_search_bar))));
            }

            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_underline)) != null) {
                // The underline is tinted through the plate's background drawable with SRC_ATOP,
                // while the icons below use MULTIPLY, which multiplies their existing pixels by
                // the colour.
                searchPlate.getBackground().setColorFilter(Color.parseColor((String) viewController.getDescription(resourceString(R.string.lexique_color_search_bar_underline))), PorterDuff.Mode.SRC_ATOP);
            }

            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_search_button)) != null) {
                searchButton.setColorFilter(Color.parseColor((String) viewController.getDescription(resourceString(R.string.lexique_color_search_bar_search_button))), PorterDuff.Mode.MULTIPLY);
            }

            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_close_button)) != null) {
                searchClose.setColorFilter(Color.parseColor(((String) viewController.getDescription((resourceString(R.string.lexique_color_search_bar_close_button))))), PorterDuff.Mode.MULTIPLY);
            }

            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_cursor)) != null) {
                int cursorColor = Color.parseColor(((String) viewController.getDescription(resourceString(R.string.lexique_color_search_bar_cursor))));
                // Recolore le curseur via les champs internes de TextView.
                try {
                    // The cursor drawable is reached through private fields: its resource id is
                    // read from TextView, two copies of that drawable are tinted with SRC_IN, and
                    // the pair is written into the editor's cursor array.
                    Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    int mCursorDrawableResValue = mCursorDrawableRes.getInt(searchText);
                    Field mEditor = TextView.class.getDeclaredField("mEditor");
                    mEditor.setAccessible(true);
                    Object editorObject = mEditor.get(searchText);
                    Field mCursorDrawable = editorObject.getClass().getDeclaredField("mCursorDrawable");
                    mCursorDrawable.setAccessible(true);
                    Drawable[] cursorDrawable = { searchText.getContext().getResources().getDrawable(mCursorDrawableResValue), searchText.getContext().getResources().getDrawable(mCursorDrawableResValue) };
                    cursorDrawable[0].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                    cursorDrawable[1].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                    mCursorDrawable.set(editorObject, cursorDrawable);
                } catch (Throwable e) {
                    // If any field is missing on the running platform, the error is printed and
                    // the default cursor is kept.
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Génère la liste sans filtre de recherche.
     */
    @Override
    public List<SMADataView> getDataView() {
        // The no-argument form used by ListFragment delegates to the query form with an empty
        // query.
        return getDataView("");
    }

    /**
     * Called with the current search text on every change or submit, and with an empty string for
     * the full list.
     */
    public abstract List<SMADataView> getDataView(String query);

    @Override
    public abstract void onItemClick(SMADataView data);
}

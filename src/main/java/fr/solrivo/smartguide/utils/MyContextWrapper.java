package fr.solrivo.smartguide.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * A ContextWrapper whose resources use the chosen language.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context context) {
        super(context);
    }

    /**
     * This method wraps the provided context into a context wrapper, overriding
     * the locale.
     * @param context The context we want to wrap.
     * @param language The language used to wrap the context.
     *
     * @return The wrapped context.
     */
    public static ContextWrapper wrap(Context context, String language) {

        Configuration config = context.getResources().getConfiguration();

        // An empty language returns the context unchanged. Otherwise Locale.setDefault also
        // changes the process-wide default locale.
        if (!language.equals("")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);

            // API 24 and later set the locale through setLocale, while older versions write the
            // locale field directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSystemLocale(config, locale);
            }
            else {
                setSystemLocaleLegacy(config, locale);
            }

            context = context.createConfigurationContext(config);
        }

        return new MyContextWrapper(context);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale){
        config.setLocale(locale);
    }

    public static void setSystemLocaleLegacy(Configuration config, Locale locale){
        config.locale = locale;
    }
}

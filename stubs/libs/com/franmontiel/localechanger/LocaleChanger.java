// Stand-in for LocaleChanger (com.franmontiel.localechanger), written from the app's calls.
// Keeps the chosen locale (persisted), applies it as the default locale and to every base context.
package com.franmontiel.localechanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LocaleChanger {
    private static final String PREFS = "LocaleChanger", KEY = "locale";
    private static Context appContext;
    private static List<Locale> supportedLocales;
    private static Locale currentLocale;

    private LocaleChanger() {}

    public static void initialize(Context context, List<Locale> supported) {
        if (supported == null || supported.isEmpty()) throw new IllegalArgumentException("supported locales must not be empty");
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        supportedLocales = new ArrayList<>(supported);
        String tag = prefs().getString(KEY, null);
        currentLocale = tag != null ? Locale.forLanguageTag(tag) : bestMatch(Locale.getDefault());
        apply();
    }

    public static void setLocale(Locale locale) {
        checkInitialized();
        currentLocale = locale;
        prefs().edit().putString(KEY, locale.toLanguageTag()).apply();
        apply();
    }

    public static Locale getLocale() { return currentLocale; }

    public static Context configureBaseContext(Context context) {
        if (currentLocale == null) return context;
        Locale.setDefault(currentLocale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocales(new LocaleList(currentLocale));
        return context.createConfigurationContext(config);
    }

    public static void onConfigurationChanged() {
        checkInitialized();
        apply();
    }

    private static Locale bestMatch(Locale system) {
        for (Locale l : supportedLocales) if (l.equals(system)) return l;
        for (Locale l : supportedLocales) if (l.getLanguage().equals(system.getLanguage())) return l;
        return supportedLocales.get(0);
    }

    @SuppressWarnings("deprecation")
    private static void apply() {
        Locale.setDefault(currentLocale);
        Resources res = appContext.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocales(new LocaleList(currentLocale));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static SharedPreferences prefs() { return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private static void checkInitialized() {
        if (appContext == null) throw new IllegalStateException("LocaleChanger.initialize(Context, List) was not called");
    }
}

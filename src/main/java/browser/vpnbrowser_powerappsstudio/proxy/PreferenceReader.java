/*
 * Reads browser settings from the app's default shared preferences; each getter looks up one key
 * and falls back to a fixed default when it is unset. Nothing is cached, so each call returns the
 * value stored at that moment.
 */
package browser.vpnbrowser_powerappsstudio.proxy;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceReader {
    private static Context context;
    private static PreferenceManager preferenceManager;

    /**
     * The context lives in a static field, so constructing any instance replaces it for every
     * instance.
     */
    public PreferenceReader(Context context) {
        this.context = context;
    }

    /**
     * The search setting is stored as a string, "2" by default, and parsed here; a stored value
     * that is not a whole number makes parseInt throw NumberFormatException.
     */
    public int getSearchEngine() {
        return Integer.parseInt(preferenceManager.getDefaultSharedPreferences(context)
                .getString("search", "2"));
    }

    public String getHomePage() {
        return preferenceManager.getDefaultSharedPreferences(context)
                .getString("home_page", "default");
    }

    public boolean isNightMode() {
        return preferenceManager.getDefaultSharedPreferences(context).getBoolean("night", false);
    }

    public boolean isJavaEnabled() {
        return preferenceManager.getDefaultSharedPreferences(context).getBoolean("java", true);
    }

    public boolean isPluginsEnabled() {
        return preferenceManager.getDefaultSharedPreferences(context).getBoolean("plugins", true);
    }

    public boolean isCacheEnabled() {
        return preferenceManager.getDefaultSharedPreferences(context).getBoolean("cache", false);
    }

    public boolean isLockEnabled() {
        return preferenceManager.getDefaultSharedPreferences(context).getBoolean("lock", true);
    }

    public boolean isImagesEnabled() {
        return preferenceManager.getDefaultSharedPreferences(context).getBoolean("img", false);
    }

    public boolean isLocationEnabled() {
        return preferenceManager.getDefaultSharedPreferences(context).getBoolean("loc", false);
    }

}

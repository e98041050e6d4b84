package browser.vpnbrowser_powerappsstudio;

import android.content.Context;
import android.os.Vibrator;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.proxy.PreferenceReader;

import io.paperdb.Paper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * State shared by the screens and the proxy lookups, and the small helpers they call.
 */
public class AppData {

    /** The key for the proxy list API, set by ApiKeyFetcher. */
    public static String apiKey;

    /** The proxy in use (ip, port, lastTested, country, connectTime, uptime). */
    public static HashMap<String, String> proxyInfo = new HashMap<>();

    /** The last country search result. */
    public static HashMap<String, String> searchProxy = new HashMap<>();

    /** Cached proxies that boost applies; the splash clears them. */
    public static List<HashMap> proxies = new ArrayList<>();

    /** Addresses the next boost must not pick. */
    public static List<String> excludedIps = new ArrayList<>();

    public static boolean returningFromSubpage;
    public static boolean settingsVisible;
    public static boolean proxyChanged;

    /** Search URL prefixes by the number stored under the "search" setting. */
    private static final String[] SEARCH_ENGINES = {
            "https://www.google.com/search?q=",
            "https://www.bing.com/search?q=",
            "https://duckduckgo.com/?q=",
            "https://search.yahoo.com/search?p="};

    private static final String SCHEME = "^[a-zA-Z][a-zA-Z0-9+.-]*://";

    public static String getPreference(Context context, String key) {
        return context.getSharedPreferences("appdata", Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setPreference(Context context, String key, String value) {
        context.getSharedPreferences("appdata", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void giveFeedback(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
    }

    public static void showBoostMessage(Context context, TextView view, String message) {
        view.setVisibility(View.VISIBLE);
        view.setText(message);
    }

    /**
     * Drops the proxy in use, so the next lookup goes out directly, and excludes its address from
     * the next boost.
     */
    public static void resetBoost(Context context) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        if (proxyInfo.get("ip") != null) excludedIps.add(proxyInfo.get("ip"));
    }

    /**
     * A bookmark's name gives its URL, a URL or bare domain gives that URL, and any other text
     * gives a search with the engine chosen in settings.
     */
    public static String getSearchUrl(Context context, String text) {
        List<String> bookmarks = Paper.book().read("bookmarks", new ArrayList<String>());
        String bookmarkUrl = getPreference(context, text);
        if (bookmarks.contains(text) && bookmarkUrl != null) return bookmarkUrl;
        if (text.matches(SCHEME + ".*")) return text;
        if (Patterns.WEB_URL.matcher(text).matches()) return "http://" + text;
        try {
            return SEARCH_ENGINES[new PreferenceReader(context).getSearchEngine()] + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL without its scheme and a leading "www.". */
    public static String formatUrl(String url) {
        return url.replaceFirst(SCHEME, "").replaceFirst("^www\\.", "");
    }
}

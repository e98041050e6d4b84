package browser.vpnbrowser_powerappsstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of what the browser opens for typed text, and how a URL is shown. */
public class AppDataTest extends AppTest {

    @Test
    public void typedTextGivesAUrlOrASearchWithTheChosenEngine() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("http://example.com/a?b=1", AppData.getSearchUrl(context, "example.com/a?b=1"));
        assertEquals("ftp://files.example/a b", AppData.getSearchUrl(context, "ftp://files.example/a b"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("search", "0").commit();
        assertEquals("https://www.google.com/search?q=cats+%26+dogs", AppData.getSearchUrl(context, "cats & dogs"));
        // a stored preference that is not a bookmark's name is searched for
        AppData.setPreference(context, "lastip", "sample");
        assertEquals("https://www.google.com/search?q=lastip", AppData.getSearchUrl(context, "lastip"));
        assertNull(AppData.getPreference(context, "unset"));
    }

    @Test
    public void shortFormDropsTheSchemeAndWww() {
        assertEquals("example.com/www.page", AppData.formatUrl("https://www.example.com/www.page"));
        assertEquals("news.example", AppData.formatUrl("news.example"));
    }
}

/*
 * Drives the browser's screens under Robolectric: each test builds an activity, acts on its views,
 * menu items or the page view's shadow, then checks what was loaded, stored, shown or started.
 * browse opens MainActivity with text to open, page finds its page view and loaded reads the last
 * URL that view was asked to load, so most tests go browse, act, then loaded or openNext. Screens
 * the app starts are caught with AppTest's nextStarted and openNext, and openNext clears the queue
 * so each check sees only the next start. History kept by HistoryStore and bookmarks kept in Paper
 * carry over between screens within one test.
 */
package browser.vpnbrowser_powerappsstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.activity.Bookmarks;
import browser.vpnbrowser_powerappsstudio.activity.History;
import browser.vpnbrowser_powerappsstudio.activity.IndexPage;
import browser.vpnbrowser_powerappsstudio.activity.MainActivity;
import browser.vpnbrowser_powerappsstudio.activity.ReadingActivity;
import browser.vpnbrowser_powerappsstudio.history.HistoryStore;
import browser.vpnbrowser_powerappsstudio.history.PageRecord;
import browser.vpnbrowser_powerappsstudio.web.CustomChromeClient;
import browser.vpnbrowser_powerappsstudio.web.WebPageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The browser screen and the parts it joins. */
public class BrowserTest extends AppTest {

    /**
     * Builds MainActivity through its full start-up with the text to open as the
     * "tosearchfrontpage" extra; the text can be a full URL or a bare host such as "a.example".
     */
    private static MainActivity browse(String text) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tosearchfrontpage", text)).setup().get();
    }

    private static WebPageView page(MainActivity browser) {
        return browser.findViewById(R.id.page);
    }

    /**
     * The last URL the page view was asked to load, as recorded by Robolectric's shadow; nothing
     * is fetched, so this is how the tests see that navigation was requested.
     */
    private static String loaded(MainActivity browser) {
        return shadowOf(page(browser)).getLastLoadedUrl();
    }

    @Test
    public void startPageOpensSearchesAndSites() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        EditText search = index.findViewById(R.id.search);
        // With the box empty, Done must start no activity, so nextStarted stays null.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(nextStarted());
        search.setText("proxy browser");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "proxy browser" becomes a DuckDuckGo query with the space encoded as "+", opened in a
        // new browser screen, and the box is emptied afterwards.
        assertEquals("https://duckduckgo.com/?q=proxy+browser", loaded(openNext()));
        assertEquals("", search.getText().toString());

        // The two arrays pair by index: shortcut i must open sites[i], so they have to keep the
        // same length and order.
        int[] shortcuts = {R.id.google, R.id.fb, R.id.yt, R.id.twi};
        String[] sites = {"https://www.google.com/", "https://m.facebook.com/home.php", "https://www.youtube.com/", "https://twitter.com/login"};
        for (int i = 0; i < shortcuts.length; i++) {
            index.findViewById(shortcuts[i]).performClick();
            assertEquals(sites[i], loaded(openNext()));
        }
    }

    @Test
    public void finishedPagesAreListedInHistoryUntilDeleted() throws Exception {
        // With nothing stored, History shows a snackbar; idle lets it be posted before its text is
        // read.
        History empty = Robolectric.buildActivity(History.class).setup().get();
        idle();
        assertEquals("No history found", ((TextView) empty.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        MainActivity browser = browse("https://a.example/");
        // Runs the client's page-started and page-finished callbacks for the current page, so the
        // page can be recorded as finished.
        shadowOf(page(browser)).performSuccessfulPageLoadClientCallbacks();
        page(browser).loadUrl("https://a.example/");
        idle();
        page(browser).loadUrl("https://www.b.example/page");
        idle();
        // The screen title follows the last finished page and shows its full URL, www included.
        assertEquals("https://www.b.example/page", browser.getTitle().toString());

        // A record added straight to the store with an empty title becomes the third row.
        new HistoryStore(browser).add(new PageRecord("https://c.example/", "")); // a page with an empty title
        History history = Robolectric.buildActivity(History.class).setup().get();
        idle();
        RecyclerView rows = history.findViewById(R.id.rv);
        assertEquals(3, rows.getAdapter().getItemCount());
        rows.getChildAt(0).findViewById(R.id.main).performClick();
        assertEquals("https://c.example/", loaded(openNext()));
        // The second row shows the full URL both as its title and as its link.
        View first = rows.getChildAt(1);
        assertEquals("https://www.b.example/page", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("https://www.b.example/page", ((TextView) first.findViewById(R.id.link)).getText().toString());
        first.findViewById(R.id.main).performClick();
        assertEquals("https://www.b.example/page", loaded(openNext()));

        // Delete empties the list, whose adapter is removed, and the store behind it.
        history.findViewById(R.id.delete).performClick();
        assertNull(rows.getAdapter());
        assertTrue(new HistoryStore(history).getAll().isEmpty());
    }

    @Test
    public void bookmarksAreSavedListedAndOpened() throws Exception {
        MainActivity browser = browse("https://news.example/today");
        shadowOf(browser).clickMenuItem(R.id.action_bookmark);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Saving with an empty name is refused with a hint and writes nothing to the "bookmarks"
        // list in Paper.
        dialog.findViewById(R.id.save).performClick();
        assertEquals("Cannot save empty name", ((TextView) dialog.findViewById(R.id.hint)).getText().toString());
        assertTrue(io.paperdb.Paper.book().read("bookmarks", new java.util.ArrayList<>()).isEmpty());
        ((EditText) dialog.findViewById(R.id.name)).setText("news");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // A second page is loaded so the second bookmark gets a different URL.
        page(browser).loadUrl("https://other.example/");
        shadowOf(browser).clickMenuItem(R.id.action_bookmark);
        View second = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) second.findViewById(R.id.name)).setText("other");
        second.findViewById(R.id.save).performClick();

        Bookmarks bookmarks = Robolectric.buildActivity(Bookmarks.class).setup().get();
        idle();
        RecyclerView rows = bookmarks.findViewById(R.id.rv);
        // Bookmarks are listed newest first: "other", saved second, comes before "news".
        View first = rows.getChildAt(0);
        assertEquals("other", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("news", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("news.example/today", ((TextView) rows.getChildAt(1).findViewById(R.id.link)).getText().toString());
        rows.getChildAt(1).findViewById(R.id.main).performClick();
        assertEquals("https://news.example/today", loaded(openNext()));
    }

    @Test
    public void readingModeShowsThePageTextAndInverts() throws Exception {
        MainActivity browser = browse("https://a.example/");
        shadowOf(browser).clickMenuItem(R.id.action_reading);
        // Reading mode asks the page for its body text by evaluating JavaScript, and the callback
        // receives the result as a JSON string literal.
        assertEquals("document.body.innerText", shadowOf(page(browser)).getLastEvaluatedJavascript());
        // The value arrives quoted and with an escaped newline; the reader has to unquote it,
        // giving the two lines checked below.
        shadowOf(page(browser)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"First line\\nSecond line\"");
        ReadingActivity reading = openNext();
        TextView title = reading.findViewById(R.id.textViewTitle), body = reading.findViewById(R.id.textViewBody);
        // The reader's title is the page URL.
        assertEquals("https://a.example/", title.getText().toString());
        assertEquals("First line\nSecond line", body.getText().toString());

        // Invert switches to white text on a black scroll background; a second tap goes back to
        // black on white.
        shadowOf(reading).clickMenuItem(R.id.action_invert);
        assertEquals(Color.WHITE, body.getCurrentTextColor());
        assertEquals(Color.BLACK, ((android.graphics.drawable.ColorDrawable) reading.findViewById(R.id.scroll).getBackground()).getColor());
        shadowOf(reading).clickMenuItem(R.id.action_invert);
        assertEquals(Color.BLACK, title.getCurrentTextColor());
        assertEquals(Color.WHITE, ((android.graphics.drawable.ColorDrawable) reading.findViewById(R.id.scroll).getBackground()).getColor());
    }

    @Test
    public void downloadsAskFirst() {
        MainActivity browser = browse("https://files.example/");
        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        // A 2048-byte PDF brings up a confirm dialog titled with the file name from the URL path;
        // the size uses decimal units, so 2048 bytes show as "2.05 kB".
        shadowOf(page(browser)).getDownloadListener().onDownloadStart("https://files.example/report.pdf", "agent", null, "application/pdf", 2048);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("report.pdf", ((TextView) ask.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Download 2.05 kB ?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Cancelling queues no download request.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // A blob: URL is still offered, but after confirming it ends in a toast and no request
        // reaches the download manager.
        shadowOf(page(browser)).getDownloadListener().onDownloadStart("blob:https://files.example/5f1c", "agent", null, "application/pdf", 2048);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("This file can't be downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(page(browser)).getDownloadListener().onDownloadStart("https://files.example/report.pdf", "agent", null, "application/pdf", 2048);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming a plain https URL queues one request for exactly that URL.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("https://files.example/report.pdf"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void fullscreenVideoReplacesTheBrowserUntilBack() {
        MainActivity browser = browse("https://video.example/");
        CustomChromeClient chrome = (CustomChromeClient) shadowOf(page(browser)).getWebChromeClient();
        // Three levels up from the page view is the container whose first three children are the
        // browser's parts; the video view is added as its fourth child.
        ViewGroup container = (ViewGroup) page(browser).getParent().getParent().getParent();
        View video = new View(browser);
        boolean[] hidden = {false};
        // The callback sets hidden[0], so the test can see when the app ends the custom view.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, container.getChildAt(3));
        for (int i = 0; i < 3; i++) assertEquals(View.GONE, container.getChildAt(i).getVisibility());

        // The first back leaves fullscreen: it calls the hide callback, removes the video and
        // shows the toolbar and page again without finishing; only the second back finishes.
        browser.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(-1, container.indexOfChild(video));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, container.getChildAt(2).getVisibility());
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        MainActivity browser = browse("https://upload.example/");
        // The params hand back this exact intent, so the started activity can be compared by
        // identity.
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        Uri[][] picked = {null};
        shadowOf(page(browser)).getWebChromeClient().onShowFileChooser(page(browser), files -> picked[0] = files, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return chooser; }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        });
        assertSame(chooser, shadowOf(browser).getNextStartedActivityForResult().intent);
        Uri file = Uri.parse("content://files.example/report.pdf");
        // Delivers RESULT_OK with one picked URI, which must reach the page's callback as a
        // one-element array.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }

    @Test
    public void settingsReachNewPageViews() {
        // With no stored preferences: JavaScript on, images off and no cache.
        WebSettings defaults = page(browse("a.example")).getSettings();
        assertTrue(defaults.getJavaScriptEnabled());
        assertFalse(defaults.getLoadsImagesAutomatically());
        assertEquals(WebSettings.LOAD_NO_CACHE, defaults.getCacheMode());
        // Flips every setting at once: "java" off turns JavaScript off, "img" loads images,
        // "cache" selects the default cache mode, "loc" enables geolocation, and with "night" also
        // set the page ends on a hardware layer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("java", false).putBoolean("img", true).putBoolean("cache", true)
                .putBoolean("loc", true).putBoolean("night", true).commit();
        // Settings are applied when a page view is made, so a new browser screen is built to see
        // them.
        WebPageView page = page(browse("a.example"));
        assertFalse(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getLoadsImagesAutomatically());
        assertEquals(WebSettings.LOAD_DEFAULT, page.getSettings().getCacheMode());
        assertTrue(((org.robolectric.fakes.RoboWebSettings) page.getSettings()).getGeolocationEnabled());
        assertEquals(View.LAYER_TYPE_HARDWARE, page.getLayerType());
    }

    @Test
    public void homeOpensTheStartPageOrTheChosenUrl() throws Exception {
        MainActivity browser = browse("a.example");
        // With no "home_page" stored, Home opens the start page screen.
        shadowOf(browser).clickMenuItem(R.id.action_home);
        assertTrue(openNext() instanceof IndexPage);
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putString("home_page", "home.example").commit();
        shadowOf(browser).clickMenuItem(R.id.action_home);
        assertEquals("http://home.example", loaded(browser));
    }
}

/*
 * Tests the settings screen and its subpages, the app lock's pattern screens, customer support and
 * the start page's buttons, rating prompt and double-back exit. Settings are driven by calling
 * preference listeners directly, after idle lets fragment changes commit, and started screens are
 * caught with AppTest's nextStarted and openNext. The lock state lives in two places that have to
 * agree: the "patternset" preference and the pattern list kept in Paper under "patternbookname".
 */
package browser.vpnbrowser_powerappsstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.activity.Bookmarks;
import browser.vpnbrowser_powerappsstudio.activity.CustomerCare;
import browser.vpnbrowser_powerappsstudio.activity.History;
import browser.vpnbrowser_powerappsstudio.activity.IndexPage;
import browser.vpnbrowser_powerappsstudio.activity.SettingsActivity;
import browser.vpnbrowser_powerappsstudio.applocksecurity.ConfirmLock;
import browser.vpnbrowser_powerappsstudio.applocksecurity.NewPattern;

import com.andrognito.patternlockview.PatternLockView;

import io.paperdb.Paper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Settings, the app lock, support and the start page's own controls. */
public class ScreensTest extends AppTest {

    /**
     * Fragment changes commit on the main looper, so idle runs first; the current page is the
     * fragment in R.id.layout.
     */
    private static PreferenceFragment fragment(SettingsActivity settings) {
        idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.layout);
    }

    /**
     * Calls the preference's click listener directly, as a tap would.
     */
    private static void click(SettingsActivity settings, String key) {
        Preference preference = fragment(settings).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsSubpagesOpenAndGoBack() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // "look" swaps in the Look subpage and sets the title; back returns to the main list and
        // its title.
        click(settings, "look");
        assertEquals("Look", settings.getTitle().toString());
        assertNotNull(fragment(settings).findPreference("night"));
        settings.onBackPressed();
        assertEquals("Settings", settings.getTitle().toString());
        click(settings, "second");
        assertEquals("Browsing", settings.getTitle().toString());
        assertNotNull(fragment(settings).findPreference("home_page"));
        // The action bar's home button also returns to the main list, and only a back from there
        // finishes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertNotNull(fragment(settings).findPreference("look"));
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    /** Chooses a home page value as the list preference does. */
    private static void chooseHome(SettingsActivity settings, String value) {
        ListPreference home = (ListPreference) fragment(settings).findPreference("home_page");
        // The value is stored only if the change listener accepts it, as the list preference
        // itself would do.
        if (home.getOnPreferenceChangeListener().onPreferenceChange(home, value)) home.setValue(value);
    }

    @Test
    public void homePageIsAListedValueOrATypedUrl() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        click(settings, "second");
        // "custom" opens a dialog for a URL; confirming stores the typed text as home_page in
        // place of "custom".
        chooseHome(settings, "custom");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editTextDialogUserInput)).setText("news.example");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("news.example", preferences.getString("home_page", null));

        chooseHome(settings, "default");
        assertEquals("default", preferences.getString("home_page", null));

        // Cancelling the dialog keeps the previous value.
        chooseHome(settings, "custom");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("default", preferences.getString("home_page", null));
    }

    /**
     * Registers an app that resolves the view intent for this URL, so starting it succeeds.
     */
    private static void handles(String url) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "store.example";
        app.activityInfo.name = "Listing";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
    }

    @Test
    public void ratingAndUpdatesOpenTheStoreListingAndSupportOpensCustomerCare() throws Exception {
        // With activity checks on, only intents that resolve can be started, which is why each
        // store URL is registered first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles("https://play.google.com/store/apps/details?id=com.example.vpnbrowser");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Check updates opens the web store listing, while rating opens the market: listing.
        click(settings, "checkupdates");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.vpnbrowser", nextStarted().getDataString());
        handles("market://details?id=com.example.vpnbrowser");
        click(settings, "rating");
        assertEquals("market://details?id=com.example.vpnbrowser", nextStarted().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(settings, "support");
        assertTrue(openNext() instanceof CustomerCare);
    }

    @Test
    public void appLockOpensNewPatternOrConfirmLock() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no pattern set, app lock opens NewPattern; once "patternset" is "yes" and a pattern
        // is stored, it opens ConfirmLock.
        click(settings, "applock");
        assertTrue(openNext() instanceof NewPattern);
        AppData.setPreference(settings, "patternset", "yes");
        Paper.book().write("patternbookname", new ArrayList<>(Arrays.asList("0125")));
        click(settings, "applock");
        assertTrue(openNext() instanceof ConfirmLock);
    }

    /** Draws a pattern through the given dots (row * 3 + column) with the finger. */
    private static void draw(PatternLockView view, int... dots) {
        // Dots sit on a 3x3 grid, each touched at its cell centre. The loop runs one step past the
        // last dot: DOWN on the first, MOVE in between, then UP at the last dot again. For 0,1,2,5
        // that is DOWN at dot 0, MOVE at 1, 2 and 5, and UP at 5.
        float cell = view.getWidth() / 3f;
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, (dot % 3 + 0.5f) * cell, (dot / 3 + 0.5f) * cell, 0));
        }
    }

    @Test
    public void newPatternIsDrawnClearedSavedOrSwitchedOff() {
        NewPattern setup = Robolectric.buildActivity(NewPattern.class).setup().get();
        idle();
        View save = setup.findViewById(R.id.button), clear = setup.findViewById(R.id.clear);
        // Save stays hidden until a pattern is drawn; clear hides save and itself again.
        assertEquals(View.INVISIBLE, save.getVisibility());
        draw(setup.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals(View.INVISIBLE, save.getVisibility());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        draw(setup.findViewById(R.id.pattern_lock_view), 0, 4, 8);
        save.performClick();
        assertEquals("Saved", ((TextView) setup.findViewById(R.id.hint)).getText().toString());
        // The pattern is stored as the string of its dot numbers, "048" for the diagonal,
        // "patternset" becomes "yes" and the screen closes within 1.5 s.
        assertEquals(Arrays.asList("048"), Paper.book().read("patternbookname"));
        assertEquals("yes", AppData.getPreference(setup, "patternset"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(setup.isFinishing());

        NewPattern off = Robolectric.buildActivity(NewPattern.class).setup().get();
        ((Switch) off.findViewById(R.id.switchapplock)).setChecked(false);
        assertEquals("no", AppData.getPreference(off, "patternset"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(off.isFinishing());
    }

    @Test
    public void confirmLockChecksThePattern() throws Exception {
        // The stored pattern "0125" matches drawing dots 0, 1, 2 and 5.
        Paper.book().write("patternbookname", new ArrayList<>(Arrays.asList("0125")));
        // With "fromwelcomeclass" set, a verified pattern goes on to the start page; without it,
        // as from settings, it goes to NewPattern.
        ConfirmLock fromSplash = Robolectric.buildActivity(ConfirmLock.class, new Intent().putExtra("fromwelcomeclass", "yes")).setup().get();
        idle();
        TextView hint = fromSplash.findViewById(R.id.hint);
        draw(fromSplash.findViewById(R.id.pattern_lock_view), 0, 3, 6);
        assertEquals("Wrong pattern", hint.getText().toString());
        draw(fromSplash.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5);
        assertEquals("Verified", hint.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(openNext() instanceof IndexPage);

        ConfirmLock fromSettings = Robolectric.buildActivity(ConfirmLock.class).setup().get();
        idle();
        draw(fromSettings.findViewById(R.id.pattern_lock_view), 0, 1, 2, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(openNext() instanceof NewPattern);
    }

    @Test
    public void supportMailsTheMessage() {
        CustomerCare care = Robolectric.buildActivity(CustomerCare.class).setup().get();
        // Send with an empty message only shows a toast.
        care.findViewById(R.id.send).performClick();
        assertEquals("Write something to send", ShadowToast.getTextOfLatestToast());
        ((EditText) care.findViewById(R.id.msg)).setText("Pages load slowly");
        care.findViewById(R.id.send).performClick();
        // The message goes out through a chooser wrapping an intent addressed to support, with the
        // text as its body.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Pages load slowly", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startPageQuitsOnASecondBackAndOpensItsScreens() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        // The start page shows a rating dialog when it opens; five stars opens the market listing
        // for this package.
        RatingBar stars = ShadowDialog.getLatestDialog().findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar);
        stars.setRating(5);
        assertEquals("market://details?id=" + index.getPackageName(), nextStarted().getDataString());

        index.findViewById(R.id.bookmarks).performClick();
        assertTrue(openNext() instanceof Bookmarks);
        index.findViewById(R.id.history).performClick();
        assertTrue(openNext() instanceof History);
        index.findViewById(R.id.settingss).performClick();
        assertTrue(openNext() instanceof SettingsActivity);

        // The first back only warns with a toast; after more than 2 s the next back warns again,
        // and a third back within that time finishes the screen and kills the process.
        index.onBackPressed();
        assertEquals(index.getString(R.string.press_to_quit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        index.onBackPressed();
        assertFalse(index.isFinishing());
        index.onBackPressed();
        assertTrue(index.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

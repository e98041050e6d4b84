package browser.vpnbrowser_powerappsstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.activity.IndexPage;
import browser.vpnbrowser_powerappsstudio.activity.PermChecker;
import browser.vpnbrowser_powerappsstudio.activity.WelcomeSplashActivity;
import browser.vpnbrowser_powerappsstudio.applocksecurity.ConfirmLock;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ProxyServices;

/** The start flow; also the README's start command, which prints each screen. */
public class StartTest extends AppTest {
    /**
     * Both storage permissions; answer reports one result per name in this order, and the tests
     * expect the request to begin with the read permission.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Checks that PermChecker asked for read storage first, grants both permissions and returns
     * the activity that PermChecker started next.
     */
    private WelcomeSplashActivity grantAndOpenSplash() throws Exception {
        PermChecker perm = Robolectric.buildActivity(PermChecker.class).setup().get();
        assertEquals(STORAGE[0], shadowOf(perm).getLastRequestedPermission().requestedPermissions[0]);
        show("PermChecker", "asks for " + STORAGE[0] + "; the user grants it");
        answer(perm, PackageManager.PERMISSION_GRANTED);
        return openNext();
    }

    /** The user's answer to the permission request, as the system hands it back. */
    private static void answer(PermChecker perm, int result) {
        // Robolectric treats the permission request as a started activity, so it is taken from the
        // queue here for receiveResult to match; each request is answered once.
        Intent request = shadowOf(perm).getNextStartedActivity();
        // These are the platform's permission-result extras; results pair with names by index, so
        // {result, result} answers both permissions alike.
        shadowOf(perm).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    @Test
    public void startFetchesKeyAndProxyThenOpensIndexPage() throws Exception {
        WelcomeSplashActivity splash = grantAndOpenSplash();
        TextView hint = splash.findViewById(R.id.hint);
        // The splash finishes its work asynchronously, so the test polls the hint instead of
        // asserting at once.
        waitFor(() -> hint.getText().toString().equals("Connected"));
        show("WelcomeSplashActivity", hint.getText() + " through " + AppData.proxyInfo);
        ImageView logo = splash.findViewById(R.id.logo);
        assertEquals(R.drawable.linked, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The proxy takes effect for the whole process through the https.proxyHost system
        // property, and it must be the ip recorded in AppData.proxyInfo.
        assertEquals(AppData.proxyInfo.get("ip"), System.getProperty("https.proxyHost"));
        // peek leaves the intent queued so that openNext can still take it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        IndexPage index = openNext();
        show("IndexPage", "search box: " + ((TextView) index.findViewById(R.id.search)).getHint());
    }

    @Test
    public void splashReportsAMissingKeyAndAMissingProxy() throws Exception {
        // With the key host down, the splash should stop at the missing-key message.
        ProxyServices.stop(ProxyServices.KEY_HOST);
        TextView hint = grantAndOpenSplash().findViewById(R.id.hint);
        waitFor(() -> hint.getText().toString().startsWith("Sorry, we could not find our key"));

        // start brings the key host back, because it starts only hosts that are not running; with
        // both proxy sources stopped, the hint reads Server down and no proxy host is set.
        ProxyServices.start();
        ProxyServices.stop(ProxyServices.API_HOST);
        ProxyServices.stop(ProxyServices.LIST_HOST);
        TextView downHint = grantAndOpenSplash().findViewById(R.id.hint);
        waitFor(() -> downHint.getText().toString().startsWith("Server down."));
        assertNull(System.getProperty("https.proxyHost"));
    }

    @Test
    public void deniedPermissionAsksAgainWithAToastUntilNotToBeAsked() {
        PermChecker perm = Robolectric.buildActivity(PermChecker.class).setup().get();
        // A rationale of true means the user can still be asked, so a denial shows the toast and
        // starts a fresh request.
        shadowOf(perm.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        answer(perm, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied. Crashes will occur while downloading something", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(perm).peekNextStartedActivity().getAction());
        // With the rationale false, the next denial goes on to the splash without asking again.
        shadowOf(perm.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        answer(perm, PackageManager.PERMISSION_DENIED);
        assertEquals(WelcomeSplashActivity.class.getName(), shadowOf(perm).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithTheAppLockOnOpensConfirmLock() throws Exception {
        // The patternset preference and a stored pattern together turn the app lock on, so the
        // splash starts ConfirmLock instead of IndexPage.
        AppData.setPreference(RuntimeEnvironment.getApplication(), "patternset", "yes");
        Paper.book().write("patternbookname", new ArrayList<>(Arrays.asList("0125")));
        WelcomeSplashActivity splash = grantAndOpenSplash();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(openNext() instanceof ConfirmLock);
    }
}

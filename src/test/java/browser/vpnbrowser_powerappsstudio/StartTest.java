package browser.vpnbrowser_powerappsstudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.activity.IndexPage;
import browser.vpnbrowser_powerappsstudio.activity.PermChecker;
import browser.vpnbrowser_powerappsstudio.activity.WelcomeSplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start flow; also the README's start command, which prints each screen. */
public class StartTest extends AppTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private WelcomeSplashActivity grantAndOpenSplash() throws Exception {
        PermChecker perm = Robolectric.buildActivity(PermChecker.class).setup().get();
        assertEquals(STORAGE[0], shadowOf(perm).getLastRequestedPermission().requestedPermissions[0]);
        show("PermChecker", "asks for " + STORAGE[0] + "; the user grants it");
        perm.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return openNext();
    }

    @Test
    public void startFetchesKeyAndProxyThenOpensIndexPage() throws Exception {
        WelcomeSplashActivity splash = grantAndOpenSplash();
        TextView hint = splash.findViewById(R.id.hint);
        waitFor(() -> hint.getText().toString().equals("Connected"));
        show("WelcomeSplashActivity", hint.getText() + " through " + AppData.proxyInfo);
        ImageView logo = splash.findViewById(R.id.logo);
        assertEquals(R.drawable.linked, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(AppData.proxyInfo.get("ip"), System.getProperty("https.proxyHost"));
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        IndexPage index = openNext();
        show("IndexPage", "search box: " + ((TextView) index.findViewById(R.id.search)).getHint());
    }
}

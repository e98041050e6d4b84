/*
 * Tests proxy handling against the local services AppTest starts: fetching the API key, applying a
 * proxy to the JVM's proxy properties, the start page's boost and info buttons, the country search
 * dialog, and the fallback from API tiers to the plain list. Lookups run in the background and
 * report by local broadcast, so tests poll with waitFor, and answerOf registers its receiver
 * before a lookup starts. useProxy rebuilds what start-up leaves behind: a key in AppData.apiKey,
 * details in AppData.proxyInfo and the proxy applied.
 */
package browser.vpnbrowser_powerappsstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.activity.IndexPage;
import browser.vpnbrowser_powerappsstudio.activity.MainActivity;
import browser.vpnbrowser_powerappsstudio.proxy.ApiKeyFetcher;
import browser.vpnbrowser_powerappsstudio.proxy.ProxyApplier;
import browser.vpnbrowser_powerappsstudio.proxy.ProxyChecker;
import browser.vpnbrowser_powerappsstudio.proxy.ProxyFetcher;
import browser.vpnbrowser_powerappsstudio.proxy.StartProxyFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Boost, connection info, the country search and the proxy lookups' fallback chains. */
public class ProxyTest extends AppTest {

    /** The key and the proxy in use as the start leaves them. */
    private static void useProxy(String ip) throws Exception {
        // Fetches the key in the background; waitFor runs the main thread until it arrives, since
        // later lookups need it.
        new ApiKeyFetcher(RuntimeEnvironment.getApplication()).execute("https://app-data.example/rank.json");
        waitFor(() -> AppData.apiKey != null);
        // Fixed details, so the info text can be checked word for word.
        AppData.proxyInfo.putAll(java.util.Map.of("ip", ip, "port", "3128", "country", "US", "lastTested", "2026-12-01 09:12:44", "connectTime", "0.352"));
        // Sets the proxy host and port, which the boost test later reads back from the system
        // properties.
        ProxyApplier.applyProxy(RuntimeEnvironment.getApplication(), ip, "3128");
    }

    @Test
    public void boostAppliesAnotherProxy() throws Exception {
        useProxy("127.0.0.2");
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        // Boost shows a progress message at once, then applies a different proxy whose IP must
        // reach both the http and https proxy host properties.
        index.findViewById(R.id.boost).performClick();
        TextView msg = index.findViewById(R.id.msg);
        assertEquals("Getting a boost...", msg.getText().toString());
        waitFor(() -> msg.getText().toString().equals("Boosted successfully !"));
        String ip = AppData.proxyInfo.get("ip");
        assertNotEquals("127.0.0.2", ip);
        assertEquals(ip, System.getProperty("http.proxyHost"));
        assertEquals(ip, System.getProperty("https.proxyHost"));
    }

    /**
     * The info button shows a snackbar; the wait covers its being posted.
     */
    private static String infoText(IndexPage index) throws Exception {
        index.findViewById(R.id.info).performClick();
        waitFor(() -> index.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) index.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void infoShowsTheProxyInUse() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        // With no proxy details the info says there is nothing to show.
        assertEquals("Nothing to show here at the moment", infoText(index));
        useProxy("127.0.0.2");
        assertEquals("Connection details:\n\nIp: 127.0.0.2\nCountry: US\nLast Tested: 2026-12-01 09:12:44\nConnect Time: 0.352\n",
                infoText(Robolectric.buildActivity(IndexPage.class).setup().get()));
        // With only ip and port left the text has Ip and Port lines, while the full set printed
        // Country, Last Tested and Connect Time and no Port.
        AppData.proxyInfo.keySet().retainAll(Arrays.asList("ip", "port"));
        assertEquals("Connection details:\n\nIp: 127.0.0.2\nPort: 3128\n", infoText(Robolectric.buildActivity(IndexPage.class).setup().get()));
    }

    @Test
    public void countrySearchAsksTheApiAndConnectsAProxy() throws Exception {
        useProxy("127.0.0.2");
        // Stopping the list host leaves the API as the only source for the country search.
        stubs.ProxyServices.stop(stubs.ProxyServices.LIST_HOST); // only the API can answer
        MainActivity browser = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tosearchfrontpage", "example.com")).setup().get();
        shadowOf(browser).clickMenuItem(R.id.action_proxy);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Spinner) dialog.findViewById(R.id.Country)).setSelection(0); // Germany
        // idle lets the spinner's selection listener run before Save is pressed.
        idle();
        dialog.findViewById(R.id.save).performClick();
        TextView hint = dialog.findViewById(R.id.hint);
        // The result appears in the dialog's hint and the connect button becomes visible;
        // connecting applies that proxy to proxyInfo and the system properties.
        waitFor(() -> hint.getText().toString().equals("Found: 127.0.0.5"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.connect).getVisibility());
        dialog.findViewById(R.id.connect).performClick();
        assertEquals("127.0.0.5", AppData.proxyInfo.get("ip"));
        assertEquals("127.0.0.5", System.getProperty("https.proxyHost"));

        shadowOf(browser).clickMenuItem(R.id.action_proxy);
        View second = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Spinner) second.findViewById(R.id.Country)).setSelection(22); // Bulgaria
        idle();
        second.findViewById(R.id.save).performClick();
        // For this country neither source has a proxy, so the second dialog's hint reports none.
        waitFor(() -> ((TextView) second.findViewById(R.id.hint)).getText().toString().equals("No proper proxy found"));
        assertEquals("Found: 127.0.0.5", hint.getText().toString()); // the closed dialog no longer listens
    }

    /** Starts a lookup and returns the first answer it broadcasts on the action. */
    private static Intent answerOf(String action, Runnable lookup) throws Exception {
        List<Intent> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with a "statushint" extra are progress updates and are skipped, so
                // the first one without it is the lookup's answer.
                if (intent.getStringExtra("statushint") == null) answers.add(intent);
            }
        }, new IntentFilter(action));
        // The receiver is registered before the lookup starts, so an early broadcast is not
        // missed.
        lookup.run();
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void failedOrExcludedTiersFallBackToThePlainList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // excluded: every proxy the API may hand out for IN, ID, US and CA
        AppData.apiKey = KEY;
        AppData.excludedIps.addAll(Arrays.asList("127.0.0.2", "127.0.0.3", "127.0.0.4"));
        assertEquals("127.0.0.5", answerOf("restartPage", () -> new ProxyChecker(context)).getStringExtra("ip"));
        assertEquals(2, AppData.proxyInfo.size());

        // a refused key fails every API tier
        AppData.apiKey = "wrong";
        assertEquals("127.0.0.2", answerOf("ipport", () -> new StartProxyFetcher(context)).getStringExtra("ip"));
        assertFalse(AppData.proxyInfo.containsKey("lastTested"));
        assertEquals("127.0.0.3", answerOf("ipportsearch", () -> new ProxyFetcher(context, "CA")).getStringExtra("ip"));
        assertNull(answerOf("ipportsearch", () -> new ProxyFetcher(context, "BG")).getStringExtra("ip"));
    }

    @Test
    public void boostFindsNothingWhenTheServersAreDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppData.apiKey = KEY;
        stubs.ProxyServices.stop(stubs.ProxyServices.API_HOST);
        stubs.ProxyServices.stop(stubs.ProxyServices.LIST_HOST);
        // With both servers down the boost still answers, only without an ip.
        assertNull(answerOf("restartPage", () -> new ProxyChecker(context)).getStringExtra("ip"));
    }
}

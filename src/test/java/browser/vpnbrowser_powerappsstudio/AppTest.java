package browser.vpnbrowser_powerappsstudio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.paperdb.Paper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ProxyServices;

/** Runs the app under Robolectric with the stand-in servers of stubs/ up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The key that the stand-in's key server hands out (stubs/key.txt), as the app keeps it. */
    public static final String KEY = "k3y2026stub";

    @Before
    public void resetApp() throws Exception {
        ProxyServices.start();
        AppData.apiKey = null;
        AppData.proxyInfo.clear();
        AppData.resetBoost(RuntimeEnvironment.getApplication()); // no proxy in use: none excluded
        AppData.searchProxy.clear();
        AppData.proxies.clear();
        AppData.excludedIps.clear();
        Paper.book().destroy();
    }

    /** Lets the main thread run, its clock going on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the last activity the app started, from the intent it sent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext() throws ClassNotFoundException {
        Intent intent = nextStarted();
        assertNotNull(intent);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** What the start command prints of each screen. */
    public static void show(String screen, CharSequence text) {
        System.out.println("[" + screen + "] " + text);
    }
}

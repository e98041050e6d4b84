/*
 * Splash screen that chains the start-up network steps and then opens the first real screen.
 * onCreate registers two local broadcast receivers and starts ApiKeyFetcher. A "getApiKey"
 * broadcast either shows an error hint or starts StartProxyFetcher. An "ipport" broadcast either
 * shows a status hint or, after a delay, applies the proxy from AppData.proxyInfo and moves on to
 * showAdAndProceed. That step ends in openNextScreen, which chooses between the lock screen and
 * IndexPage.
 */
package browser.vpnbrowser_powerappsstudio.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.applocksecurity.ConfirmLock;
import browser.vpnbrowser_powerappsstudio.proxy.ApiKeyFetcher;
import browser.vpnbrowser_powerappsstudio.proxy.ProxyApplier;
import browser.vpnbrowser_powerappsstudio.proxy.StartProxyFetcher;

import com.facebook.ads.InterstitialAd;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class WelcomeSplashActivity extends AppCompatActivity {

    /**
     * A null value counts as no ad; showAdAndProceed tries interstitialAd first and this one
     * second.
     */
    private InterstitialAd fallbackAd = null;

    private InterstitialAd interstitialAd = null;

    // Once the api key arrives, fetch the proxy list
    private boolean receivingApiKey = false;

    /**
     * A "keyfalse" extra is shown as text in the hint view and stops the chain there; without it,
     * StartProxyFetcher is created with this activity. A null intent does nothing.
     */
    private BroadcastReceiver apiKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is set and cleared within one onReceive call, so it only turns away a
            // delivery that arrives while this call is still running.
            if (receivingApiKey) return;
            receivingApiKey = true;
            if (intent != null) {
                if (intent.getStringExtra("keyfalse") != null)
                    ((TextView) findViewById(R.id.hint)).setText(intent.getStringExtra("keyfalse"));
                else {
                    new StartProxyFetcher(WelcomeSplashActivity.this);

                }
            }
            receivingApiKey = false;
        }
    };

    private boolean receivingIpPort = false;

    private BroadcastReceiver ipPortReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (receivingIpPort) return;
            receivingIpPort = true;
            final TextView response = findViewById(R.id.hint);
            // When either ip or port is missing, the hint shows the "statushint" extra if present,
            // otherwise the built-in message, and the splash stays on screen.
            if (intent.getStringExtra("ip") == null || intent.getStringExtra("port") == null) {
                response.setText(intent.getStringExtra("statushint") != null ? intent.getStringExtra("statushint") : "Server down. This doesn't happen usually. It will be online in a few minutes. Sorry for inconvenience caused");
            } else {
                // After 2.8 seconds, apply the address held in AppData.proxyInfo, mark the logo as
                // linked, then go on to the ad step.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The address comes from AppData.proxyInfo, not from this intent;
                                // the intent's ip and port are used only in the log line.
                                ProxyApplier.applyProxy(getApplicationContext(), AppData.proxyInfo.get("ip"), AppData.proxyInfo.get("port"));
                                ProxyApplier.applyProxy(getApplicationContext(), AppData.proxyInfo.get("ip"), AppData.proxyInfo.get("port"));
                                ProxyApplier.applyProxy(getApplicationContext(), AppData.proxyInfo.get("ip"), AppData.proxyInfo.get("port"));
                                Log.e("connected to", "############  ip " + intent.getStringExtra("ip") + " port " + intent.getStringExtra("port"));
                                ImageView image = findViewById(R.id.logo);
                                image.setImageDrawable(getResources().getDrawable(R.drawable.linked));
                                image.setAlpha(1f);
                                response.setText("Connected");
                                showAdAndProceed();

                            }
                        });
                    }
                }, 2800);
            }
            // The flag is cleared right after the delayed task is posted, so it is not held for
            // the 2.8 seconds.
            receivingIpPort = false;
        }
    };

    // Opens the pattern lock when one is set, otherwise the main page
    private void openNextScreen() {

        // With a non-empty pattern and "patternset" equal to "yes", ConfirmLock opens with
        // "fromwelcomeclass" set to "yes". Every other case, including a missing preference, opens
        // IndexPage.
        List<CharSequence> pattern = Paper.book().read("patternbookname", new ArrayList<CharSequence>());
        Intent nextScreen = null;
        if (AppData.getPreference(this, "patternset") != null)
            if (AppData.getPreference(this, "patternset").equals("yes"))
                if (!pattern.isEmpty())
                    nextScreen = new Intent(this, ConfirmLock.class).putExtra("fromwelcomeclass", "yes");
                else nextScreen = new Intent(this, IndexPage.class);
            else nextScreen = new Intent(this, IndexPage.class);
        else nextScreen = new Intent(this, IndexPage.class);
        startActivity(nextScreen);
        // finish removes the splash, so Back from the next screen does not return here.
        finish();
    }

    /**
     * After one second on the UI thread, the first ad that is loaded is shown. If neither is,
     * the next screen opens directly.
     */
    private void showAdAndProceed() {
        // If posting the delayed task throws, the next screen opens at once.
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (interstitialAd != null && interstitialAd.isAdLoaded())
                                        interstitialAd.show();
                                    else if (fallbackAd != null && fallbackAd.isAdLoaded())
                                        fallbackAd.show();
                                    else openNextScreen();
                                }
                            }
                    );
                }
            }, 1000);
        } catch (Exception e) {
            openNextScreen();
        }
    }


    @Override
    public void onBackPressed() {
        // Finishes the activity and then kills its own process, so Back on the splash exits the
        // app; if either step throws, default Back handling runs.
        try {
            finish();
            super.onBackPressed();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setContentView(R.layout.splash);
        // Both receivers are registered before the fetch starts, so a reply sent through
        // LocalBroadcastManager finds a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(apiKeyReceiver, new IntentFilter("getApiKey"));
        LocalBroadcastManager.getInstance(this).registerReceiver(ipPortReceiver, new IntentFilter("ipport"));
        try {
            new ApiKeyFetcher(WelcomeSplashActivity.this).execute("https://app-data.example/rank.json");
        } catch (Exception e) {
            ((TextView) findViewById(R.id.hint)).setText("Server down. This doesn't happen usually. It will be online in a few minutes. Please restart and try again");
        }
        // The shared proxy maps are cleared on every creation of this screen, after the fetch has
        // been started.
        AppData.proxyInfo.clear();
        AppData.proxies.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fallbackAd != null) fallbackAd = null;
        if (interstitialAd != null) interstitialAd = null;
        // Unregistering both receivers keeps LocalBroadcastManager from delivering to, or holding,
        // the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ipPortReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(apiKeyReceiver);
    }
}

/*
 * Start page of the browser, with a search box, shortcut buttons for fixed sites, links to
 * bookmarks, history and settings, and a boost control that applies a proxy address through
 * ProxyApplier. Proxy details live in the shared AppData.proxyInfo and AppData.proxies: boost
 * fills and applies them, onCreate reapplies proxyInfo, and info reads it back. Sites and typed
 * search text both reach MainActivity through the "tosearchfrontpage" extra. A local broadcast
 * receiver, registered in onResume and removed in onStop, applies a proxy delivered with action
 * "restartPage" and reports success in the msg view. Back must be pressed twice within two seconds
 * to quit.
 */
package browser.vpnbrowser_powerappsstudio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.proxy.ProxyApplier;
import browser.vpnbrowser_powerappsstudio.proxy.ProxyChecker;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.facebook.ads.InterstitialAd;

import java.util.HashMap;

public class IndexPage extends AppCompatActivity {


    private int connectionState = 1;

    /**
     * Set by a first back press and cleared by a delayed task; while it is true, the next back
     * press quits.
     */
    private boolean exiting = false;

    private InterstitialAd interstitialAd = null;
    private InterstitialAd bannerAd = null;

    EditText searchInput;

    /**
     * Raised at the start of onReceive and lowered at its end, around the handling of one
     * broadcast.
     */
    private boolean boostRunning = false;

    /**
     * Reacts to "restartPage" broadcasts, and an intent lacking either the ip or the port extra
     * changes nothing. On success it paints the msg view purple and shows the success message
     * there.
     */
    private BroadcastReceiver boostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!boostRunning) {
                boostRunning = true;
                if (intent.getStringExtra("ip") != null && intent.getStringExtra("port") != null) {
                    ProxyApplier.applyProxy(getApplicationContext(), intent.getStringExtra("ip"), intent.getStringExtra("port"));
                    ProxyApplier.applyProxy(getApplicationContext(), intent.getStringExtra("ip"), intent.getStringExtra("port"));
                    ProxyApplier.applyProxy(getApplicationContext(), intent.getStringExtra("ip"), intent.getStringExtra("port"));
                    connectionState = 1;
                    TextView msgView = findViewById(R.id.msg);
                    msgView.setBackgroundColor(getResources().getColor(android.R.color.holo_purple));
                    AppData.showBoostMessage(context, msgView, "Boosted successfully !");
                }
                boostRunning = false;
            }
        }
    };


    /**
     * Marks AppData.returningFromSubpage before opening Bookmarks, as history and settingss do for
     * their screens.
     */
    public void bookmarks(View v) {
        AppData.returningFromSubpage = true;
        Intent i = new Intent(this.getApplicationContext(), Bookmarks.class);
        this.startActivity(i);
    }

    /**
     * Both branches first reset the boost state and show "Getting a boost...". With no cached
     * proxies, a ProxyChecker is created. Otherwise each valid cached entry is written to
     * proxyInfo and applied in turn, so the last valid entry is the one left in
     * proxyInfo.
     */
    public void boost(View v) {
        if (AppData.proxies.isEmpty()) {
            AppData.resetBoost(this);
            TextView msgView = findViewById(R.id.msg);
            msgView.setVisibility(View.VISIBLE);
            msgView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
            AppData.showBoostMessage(this, msgView, "Getting a boost...");
            new ProxyChecker(this);
        } else {
            AppData.resetBoost(this);
            TextView msgView = findViewById(R.id.msg);
            msgView.setVisibility(View.VISIBLE);
            msgView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
            AppData.showBoostMessage(this, msgView, "Getting a boost...");
            try {
                for (HashMap proxy : AppData.proxies) {
                    if (proxy != null && proxy.get("ip") != null && proxy.get("port") != null) {
                        ((HashMap) AppData.proxyInfo).put("ip", proxy.get("ip"));
                        ((HashMap) AppData.proxyInfo).put("port", proxy.get("port"));
                        // Values are cast to String here; a value of another type throws and lands
                        // in the catch below.
                        ProxyApplier.applyProxy(getApplicationContext(), (String) proxy.get("ip"), (String) proxy.get("port"));
                        ProxyApplier.applyProxy(getApplicationContext(), (String) proxy.get("ip"), (String) proxy.get("port"));
                        ProxyApplier.applyProxy(getApplicationContext(), (String) proxy.get("ip"), (String) proxy.get("port"));
                    }
                }
            } catch (Exception e) {
                // Any exception in the loop, including one raised after some entries were already
                // applied, falls back to the same ProxyChecker path used for an empty cache.
                new ProxyChecker(this);
            }
        }
    }

    /**
     * Shortcut buttons like this one pass a fixed site address under the same extra key that typed
     * search text uses.
     */
    public void fb(View v) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("tosearchfrontpage", "https://m.facebook.com/home.php");
        startActivity(i);
    }


    public void google(View v) {
        // Of the site shortcuts, only this one clears the boost before opening its site.
        AppData.resetBoost(this);
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("tosearchfrontpage", "https://www.google.com/");
        startActivity(i);
    }


    public void history(View v) {
        AppData.returningFromSubpage = true;
        Intent i = new Intent(this.getApplicationContext(), History.class);
        this.startActivity(i);

    }


    /**
     * Kept in a field so the OK action can dismiss the snackbar it belongs to and clear the
     * reference.
     */
    private Snackbar infoSnackbar = null;

    public void info(View v) {
        StringBuilder message = null;

        // Full details need ip, lastTested, country and connectTime; failing that, ip and port are
        // enough. For example, after boost writes only ip and port, the second branch shows just
        // those two lines. With neither set, message stays null and the fallback text is shown.
        if (AppData.proxyInfo.get("ip") != null && AppData.proxyInfo.get("lastTested") != null && AppData.proxyInfo.get("country") != null && AppData.proxyInfo.get("connectTime") != null) {
            message = new StringBuilder("Connection details:\n\n");
            message.append("Ip: " + AppData.proxyInfo.get("ip") + "\n");
            message.append("Country: " + AppData.proxyInfo.get("country") + "\n");
            message.append("Last Tested: " + AppData.proxyInfo.get("lastTested") + "\n");
            message.append("Connect Time: " + AppData.proxyInfo.get("connectTime") + "\n");
        } else if (AppData.proxyInfo.get("ip") != null && AppData.proxyInfo.get("port") != null) {
            message = new StringBuilder("Connection details:\n\n");
            message.append("Ip: " + AppData.proxyInfo.get("ip") + "\n");
            message.append("Port: " + AppData.proxyInfo.get("port") + "\n");
        }


        if (message != null) {

            // LENGTH_INDEFINITE keeps the details up until OK is tapped, while the empty case
            // below uses a short timeout.
            infoSnackbar = Snackbar.make(v, message.toString(), Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            infoSnackbar.dismiss();
                            infoSnackbar = null;
                        }
                    });

            infoSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

            TextView textView = infoSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.black));
            // The details message runs to six lines, counting the heading and the blank line,
            // which is more than a snackbar shows by default, so the cap is raised to ten.
            textView.setMaxLines(10);

            infoSnackbar.show();

        } else {
            infoSnackbar = Snackbar.make(v, "Nothing to show here at the moment", Snackbar.LENGTH_SHORT)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            infoSnackbar.dismiss();
                            infoSnackbar = null;
                        }
                    });

            infoSnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

            TextView textView = infoSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setMaxLines(10);

            infoSnackbar.show();
        }

    }

    @Override
    public void onBackPressed() {
        // On a second press inside the window, this runs the normal back handling, finishes and
        // kills the process; if killing throws, finish alone is kept.
        if (exiting) {
            super.onBackPressed();
            try {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                finish();
            }

        } else {
            exiting = true;
            Toast.makeText(this, getResources().getString(R.string.press_to_quit), Toast.LENGTH_SHORT).show();
        }

        // A reset is posted on every press, so the window closes two seconds after the press that
        // posted it. Pressing at 0 s and again at 1.5 s quits, while a second press at 2.5 s only
        // shows the hint again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exiting = false;
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.indexpage);

        // A new rating dialog is requested on every creation, including each recreation after a
        // rotation.
        new RatingDialog.Builder(this).threshold(4).build().show();

        searchInput = findViewById(R.id.search);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()

        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled. Non-empty text opens MainActivity and the box
                // is cleared, and Done is consumed even when the box is empty so nothing else
                // reacts to it; other actions return false for default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!searchInput.getText().toString().isEmpty()) {
                        startActivity(new Intent(IndexPage.this, MainActivity.class).putExtra("tosearchfrontpage", searchInput.getText().toString()));
                        searchInput.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        // Reapplies the proxy stored in proxyInfo each time the page is created. Any
        // exception is swallowed so the page still opens.
        try {
            // The proxyInfo values are passed unchecked, so a null ip or port reaches ProxyApplier
            // as it is.
            ProxyApplier.applyProxy(this, AppData.proxyInfo.get("ip"), AppData.proxyInfo.get("port"));
            ProxyApplier.applyProxy(this, AppData.proxyInfo.get("ip"), AppData.proxyInfo.get("port"));
            ProxyApplier.applyProxy(this, AppData.proxyInfo.get("ip"), AppData.proxyInfo.get("port"));
        } catch (Exception e) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();


        // The receiver listens only between resume and stop, so a boost result broadcast while
        // another screen covers this one is not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(boostReceiver, new IntentFilter("restartPage"));
    }


    @Override
    protected void onStop() {
        super.onStop();


        LocalBroadcastManager.getInstance(this).unregisterReceiver(boostReceiver);
    }


    public void settingss(View v) {
        AppData.returningFromSubpage = true;
        Intent i = new Intent(this.getApplicationContext(), SettingsActivity.class);
        this.startActivity(i);
    }

    public void twi(View v) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("tosearchfrontpage", "https://twitter.com/login");
        startActivity(i);

    }

    public void yt(View v) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("tosearchfrontpage", "https://www.youtube.com/");
        startActivity(i);
    }
}

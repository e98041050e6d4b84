/*
 * Lists browsing history from HistoryStore and lets the user wipe it. onCreate loads every entry
 * into a SearchAdapter, or shows a dark snackbar when there are none. delete clears the store
 * together with web storage and cookies, then empties the list. The two methods share the rv
 * field, which onCreate sets.
 */
package browser.vpnbrowser_powerappsstudio.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.adapter.SearchAdapter;
import browser.vpnbrowser_powerappsstudio.history.HistoryStore;

import java.util.List;

public class History extends AppCompatActivity {
    /**
     * Null until onCreate runs, and delete checks for that before touching it.
     */
    RecyclerView rv;

    /**
     * Click handler for the delete control. Any exception along the way is ignored, so every step
     * after the failing one, including the confirmation snackbar, is skipped.
     */
    public void delete(View v) {

        try {
            new HistoryStore(getApplicationContext()).clearAll();

            // Besides the stored history, every WebView storage area and cookie is dropped too.
            WebStorage.getInstance().deleteAllData();
            CookieManager.getInstance().removeAllCookie();


            Snackbar snackbar = Snackbar.make(findViewById(R.id.layout), getResources().getString(R.string.historytast), Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.gray_900));
            TextView textView = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.white));

            snackbar.show();

            if (rv != null) {
                // Removing the adapter empties the visible list at once, without reloading from
                // the cleared store.
                rv.setAdapter(null);
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.historyactivity);

        Toolbar settingsBar = findViewById(R.id.settingsbar);
        setSupportActionBar(settingsBar);
        setTitle("History");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rv = findViewById(R.id.rv);

        List history = new HistoryStore(this).getAll();

        if (history.isEmpty()) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.layout), "No history found", Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            sbView.setBackgroundColor(Color.DKGRAY);
            snackbar.show();
        } else {
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(new SearchAdapter(this, history));

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the next visit reruns onCreate and rereads the store.
        this.finish();
    }
}

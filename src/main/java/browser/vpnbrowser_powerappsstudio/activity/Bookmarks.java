/*
 * Shows the saved bookmark strings in a list, newest first, reusing the history screen's layout
 * with its delete button hidden. The list is read from Paper storage, reversed and handed to
 * StringListAdapter; when it is empty a dark snackbar says so and the list is left without an
 * adapter.
 */
package browser.vpnbrowser_powerappsstudio.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.adapter.StringListAdapter;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Bookmarks extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.historyactivity);

        // The layout is shared with History, whose delete control has no job here.
        findViewById(R.id.delete).setVisibility(View.GONE);

        Toolbar settingsBar = findViewById(R.id.settingsbar);
        setSupportActionBar(settingsBar);
        setTitle("Bookmarks");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView rv = findViewById(R.id.rv);

        // A missing key yields a fresh empty list, so a first run takes the empty branch rather
        // than failing.
        List<String> bookmarks = Paper.book().read("bookmarks", new ArrayList<String>());

        // Newest bookmarks first
        Collections.reverse(bookmarks);

        if (bookmarks.isEmpty()) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.layout), "No bookmarks found", Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            sbView.setBackgroundColor(Color.DKGRAY);
            snackbar.show();
        } else {
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(new StringListAdapter(this, bookmarks));
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop discards the screen when it is left, so the next visit rereads
        // storage.
        this.finish();
    }
}

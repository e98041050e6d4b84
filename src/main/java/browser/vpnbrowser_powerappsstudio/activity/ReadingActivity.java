/*
 * Shows a title and body text passed in as intent extras, with a menu toggle that swaps between
 * black on white and white on black.
 */
package browser.vpnbrowser_powerappsstudio.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.R;

public class ReadingActivity extends AppCompatActivity {

    TextView titleView;

    TextView bodyView;

    /**
     * True while the page uses the light scheme; each invert tap flips it and repaints the scroll
     * background and both text views.
     */
    boolean lightTheme = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reading);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        titleView = findViewById(R.id.textViewTitle);
        // The starting intent must carry extras with "title" and "text"; without any extras,
        // getExtras returns null and this line throws.
        titleView.setText(getIntent().getExtras().getString("title"));

        bodyView = findViewById(R.id.textViewBody);
        bodyView.setText(getIntent().getExtras().getString("text"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the title leaves the toolbar with only the up arrow and menu items.
        setTitle("");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reading, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up simply finishes, returning to whatever screen started this one.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else if (id == R.id.action_invert) {
            lightTheme = !lightTheme;
            ScrollView scroll = findViewById(R.id.scroll);
            if(!lightTheme) {
                scroll.setBackgroundColor(Color.BLACK);
                titleView.setTextColor(Color.WHITE);
                bodyView.setTextColor(Color.WHITE);
            } else {
                scroll.setBackgroundColor(Color.WHITE);
                titleView.setTextColor(Color.BLACK);
                bodyView.setTextColor(Color.BLACK);
            }
        }

        // Reached after an invert toggle as well as for unhandled items, so both report false.
        return false;
    }
}

/*
 * Settings screen whose subpage state lives in the static SubpageFlags rather than in the fragment
 * back stack, so each return swaps in a fresh SettingsFragment and clears both flags by hand.
 */
package browser.vpnbrowser_powerappsstudio.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.proxy.SubpageFlags;

/**
 * Hosts SettingsFragment. Back and up first leave the look or second subpage for the main list, and
 * only then close the screen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Either flag means a subpage is showing. Replacing it with a new SettingsFragment
        // rebuilds the main list, and both flags are reset so the next back closes the screen.
        if (SubpageFlags.getSecondShown() || SubpageFlags.getLookShown()) {
            this.setTitle(getResources().getString(R.string.action_settings));
            getFragmentManager().beginTransaction().replace(R.id.layout, new SettingsFragment()).commit();
            SubpageFlags.setSecondShown(false);
            SubpageFlags.setLookShown(false);
        } else {
            this.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference);

        // Opening this screen always leaves AppData.settingsVisible false, whatever it held
        // before.
        AppData.settingsVisible = false;

        Toolbar settingsBar = findViewById(R.id.settingsbar);
        setSupportActionBar(settingsBar);
        this.setTitle(getResources().getString(R.string.action_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Replace rather than add keeps a single fragment in the container, including when the
        // activity is recreated.
        getFragmentManager().beginTransaction().replace(R.id.layout, new SettingsFragment()).commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up follows the same path as back, so it too leaves a subpage before closing.
                onBackPressed();
                return true;
            default:
                break;
        }

        return false;
    }
}

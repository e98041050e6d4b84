/*
 * Builds the app's settings screen from R.xml.settings and wires a click listener onto each of its
 * entries. Two entries ("look" and "second") swap the whole screen for a sub-screen and set a
 * matching flag in SubpageFlags. The app-lock entry picks ConfirmLock or NewPattern from the
 * "patternset" preference and the pattern stored in the Paper book. The rate and update entries
 * open the store listing, and the home-page choice on the "second" sub-screen is written to the
 * default SharedPreferences. onActivityResult saves a returned bitmap as the drawer image file on
 * a background thread.
 */
package browser.vpnbrowser_powerappsstudio.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.applocksecurity.ConfirmLock;
import browser.vpnbrowser_powerappsstudio.applocksecurity.NewPattern;
import browser.vpnbrowser_powerappsstudio.proxy.SubpageFlags;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Tries the store app's market URI first; when no activity can handle it, the
     * ActivityNotFoundException branch opens the web listing instead.
     */
    private void openPlayStoreListing() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.vpnbrowser")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.vpnbrowser")));
        }
    }

    /**
     * Only request code 1 with a non-null result Intent is handled; the "data" extra is read as a
     * Bitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 1 && data != null)
            try {
                // getExtras returns null when the Intent has no extras, so any exception from this
                // block is logged rather than rethrown.
                Bundle extras = data.getExtras();
                final Bitmap bitmap = extras.getParcelable("data");

                // Compression and the file write run on a new thread, off the UI thread;
                // exceptions inside that thread are caught and ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File f = new File(getActivity().getFilesDir(), "drawer_image.png");
                        try {
                            // Passing false as the append flag overwrites any earlier
                            // drawer_image.png, and the PNG is written at quality 100.
                            FileOutputStream out = new FileOutputStream(f, false);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception nothing) {
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.e("ERROR", e.toString());
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each listener below looks its key up in this root screen, so "look", "applock",
        // "support", "rating", "checkupdates" and "second" must exist in R.xml.settings, or
        // findPreference returns null and setting the listener throws.
        addPreferencesFromResource(R.xml.settings);
        // Replaces the whole screen with settings2 and takes this entry's title. It also sets the
        // look flag in SubpageFlags.
        final Preference look = findPreference("look");
        look.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                getPreferenceScreen().removeAll();
                addPreferencesFromResource(R.xml.settings2);
                getActivity().setTitle(look.getTitle());
                SubpageFlags.setLookShown(true);
                return true;
            }
        });
        Preference blocker = findPreference("applock");
        blocker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                // ConfirmLock opens only when "patternset" is "yes" and the Paper book holds a
                // non-empty pattern; a missing preference, any other value or an empty pattern all
                // open NewPattern.
                Intent lockScreen = null;
                // The null check comes first because calling equals on a missing preference would
                // throw.
                if (AppData.getPreference(getActivity(), "patternset") != null) {
                    List<CharSequence> pattern = Paper.book().read("patternbookname", new ArrayList<CharSequence>());
                    if ((AppData.getPreference(getActivity(), "patternset").equals("yes")) && (!pattern.isEmpty()))
                        lockScreen = new Intent(getActivity(), ConfirmLock.class);
                    else lockScreen = new Intent(getActivity(), NewPattern.class);
                } else lockScreen = new Intent(getActivity(), NewPattern.class);
                startActivity(lockScreen);
                return true;
            }
        });
        Preference support = findPreference("support");
        support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                startActivity(new Intent(getActivity(), CustomerCare.class));
                return true;
            }
        });
        Preference rate = findPreference("rating");
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                // The rating entry and the update entry both lead to the same store listing.
                openPlayStoreListing();
                return true;
            }
        });
        Preference update = findPreference("checkupdates");
        update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                openPlayStoreListing();
                return true;
            }
        });
        final Preference second = findPreference("second");
        second.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                getPreferenceScreen().removeAll();
                addPreferencesFromResource(R.xml.settings3);
                getActivity().setTitle(second.getTitle());
                // home_page exists only in settings3, so it is looked up after the swap, and its
                // listener is attached only once this entry has been clicked.
                final Preference homePage = findPreference("home_page");
                homePage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // "custom" itself is not stored: OK stores the typed text, and cancel
                        // keeps the earlier home page.
                        if (newValue.toString().equals("custom")) {
                            Activity activity = getActivity();
                            LayoutInflater li = LayoutInflater.from(activity);
                            View promptsView = li.inflate(R.layout.promt, null);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setView(promptsView);
                            final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);
                            // OK writes the typed text straight to the default SharedPreferences
                            // under "home_page". Unlike the else branch, it sets neither the
                            // default value nor AppData.proxyChanged.
                            alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    prefs.edit()
                                            .putString("home_page", userInput.getText().toString())
                                            .apply();

                                }
                            }).setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            alertDialogBuilder.create().show();
                            // Returning false rejects "custom", so the framework does not persist
                            // it; only the dialog's OK handler writes a value.
                            return false;
                        } else {
                            // Any other choice is stored explicitly, recorded as the preference's
                            // default, and flagged through AppData.proxyChanged. Returning true
                            // then lets the framework persist the same value too.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            prefs.edit()
                                    .putString("home_page", newValue.toString())
                                    .apply();
                            homePage.setDefaultValue(newValue.toString());
                            AppData.proxyChanged = true;
                        }
                        return true;
                    }
                });
                // The flag is set only after the sub-screen is loaded and its listener attached.
                SubpageFlags.setSecondShown(true);
                return true;
            }
        });
    }
}

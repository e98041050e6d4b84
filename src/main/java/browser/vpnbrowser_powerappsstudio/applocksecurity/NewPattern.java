/*
 * Lets the user draw a new unlock pattern, confirm it with a save action, and turn the lock on or
 * off. A completed drawing is kept as a string and reveals the save and clear buttons. clear
 * discards the drawing and hides the buttons again. save stores the pattern as the only entry of
 * the list that ConfirmLock reads under "patternbookname", and marks the "patternset" preference
 * as yes. The switch writes the same preference directly, and switching it off also closes the
 * screen after a short delay.
 */
package browser.vpnbrowser_powerappsstudio.applocksecurity;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class NewPattern extends AppCompatActivity implements PatternLockViewListener {

    Button saveButton;
    Button clearButton;
    TextView hintText;
    PatternLockView patternLock;

    /**
     * Holds the latest completed drawing, and save() stores whatever is here. It stays empty until
     * the first onComplete.
     */
    String pattern = "";

    List<String> savedPatterns = new ArrayList<>();

    @Override
    public void onStarted() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onProgress(List<PatternLockView.Dot> list) {}

    private void applyViewMode(boolean verified) {
        patternLock.setViewMode(verified ? PatternLockView.PatternViewMode.CORRECT : PatternLockView.PatternViewMode.WRONG);
    }

    @Override
    public void onComplete(List<PatternLockView.Dot> list) {

        // Each new drawing replaces the previous one, and nothing is persisted until save() runs.
        pattern = PatternLockUtils.patternToString(patternLock, list);
        hintText.setText("Click save to confirm");
        saveButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);

    }

    /**
     * Returns the screen to its start state, with the drawing cleared and both buttons hidden. The
     * buttons reappear only after a fresh drawing completes.
     */
    public void clear(View view){
        hintText.setText("Create a pattern lock");
        patternLock.clearPattern();
        saveButton.setVisibility(View.INVISIBLE);
        clearButton.setVisibility(View.INVISIBLE);
    }


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.patternlock);

        patternLock = findViewById(R.id.pattern_lock_view);
        hintText = findViewById(R.id.hint);

        saveButton = findViewById(R.id.button);
        clearButton = findViewById(R.id.clear);
        patternLock.addPatternLockListener(this);


        // Hidden at start, so the save button cannot be pressed while the pattern is still the
        // initial empty string.
        saveButton.setVisibility(View.INVISIBLE);
        clearButton.setVisibility(View.INVISIBLE);

        Switch toggle = findViewById(R.id.switchapplock);

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // Turning the switch on only records the preference; no pattern is required or
                    // saved at this point.
                    AppData.setPreference(NewPattern.this,"patternset","yes");
                }else {

                    AppData.setPreference(NewPattern.this,"patternset","no");

                    // Turning it off records "no" and leaves the screen after 600 ms, so any drawn
                    // but unsaved pattern is dropped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 600);

                }
            }
        });






    }

    public void save(View view){


        // Saving always enables the lock, whatever state the switch shows.
        AppData.setPreference(this,"patternset","yes");

        applyViewMode(true);
        hintText.setText("Saved");

        hintText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        hintText.setTypeface(null, Typeface.BOLD);

        // Clearing first keeps the list at exactly one pattern, the one ConfirmLock compares at
        // index 0.
        savedPatterns.clear();
        savedPatterns.add(0,pattern);

        // Removes the old entry before writing the new one-element list under the key shared with
        // ConfirmLock.
        Paper.book().delete("patternbookname");
        Paper.book().write("patternbookname", savedPatterns);

        AppData.giveFeedback(this);

        // Keeps the Saved message and green bold text on screen for 1.5 s before closing the
        // activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //post a runnable to the thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        }, 1500);


    }

}

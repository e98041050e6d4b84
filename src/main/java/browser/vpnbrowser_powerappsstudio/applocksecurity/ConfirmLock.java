/*
 * Asks the user to redraw the stored unlock pattern and moves on after a short pause when it
 * matches. onCreate reads the saved pattern list from Paper under "patternbookname" and notes
 * whether the launching intent carried a "fromwelcomeclass" extra. onComplete turns each drawn
 * pattern into a string and compares it with the first saved entry. A match routes to IndexPage on
 * the welcome path, or otherwise to NewPattern to set a new pattern; a mismatch shows an error and
 * lets the user try again.
 */
package browser.vpnbrowser_powerappsstudio.applocksecurity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.activity.IndexPage;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class ConfirmLock extends AppCompatActivity implements PatternLockViewListener {


    TextView hintText;
    PatternLockView patternLock;

    /**
     * The last drawn pattern, in the string form PatternLockUtils produces. It is only compared
     * here and never stored.
     */
    String enteredPattern = "";

    List<String> savedPatterns = new ArrayList<>();
    /**
     * Set once in onCreate, and chooses where a correct pattern leads.
     */
    boolean fromWelcome = false;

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
        enteredPattern = PatternLockUtils.patternToString(patternLock, list);

        // Only index 0 is compared, so the stored list must hold at least one entry. NewPattern
        // writes exactly one.
        if ( enteredPattern.equals(savedPatterns.get(0)) ){
            applyViewMode(true);
            AppData.giveFeedback(this);
            hintText.setText("Verified");
            // The 1.5 s delay keeps the Verified state on screen before the next activity starts.
            // finish() then removes this screen, so going back does not return to it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //post a runnable to the thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (fromWelcome){
                                startActivity(new Intent(ConfirmLock.this, IndexPage.class));
                            }else {
                                startActivity(new Intent(ConfirmLock.this, NewPattern.class));
                            }
                            finish();
                        }
                    });
                }
            }, 1500);
        }
        else{
            // There is no attempt limit, so the pattern view stays live for another try.
            hintText.setText("Wrong pattern");
            applyViewMode(false);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.lock);

        patternLock = findViewById(R.id.pattern_lock_view);
        hintText = findViewById(R.id.hint);
        patternLock.addPatternLockListener(this);

        // Falls back to an empty list when nothing has been saved under the key.
        savedPatterns = Paper.book().read("patternbookname", new ArrayList());

        // Any non-null value counts, and the extra's content is never read.
        String key = getIntent().getStringExtra("fromwelcomeclass");

        if (key != null){
            fromWelcome = true;
        }


    }

}

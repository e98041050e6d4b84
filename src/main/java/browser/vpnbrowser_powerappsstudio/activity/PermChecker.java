package browser.vpnbrowser_powerappsstudio.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;

/**
 * Asks for storage read and write, and moves on to WelcomeSplashActivity once granted, or once the
 * user chooses not to be asked again. It uses the splash layout with hint and logo hidden.
 */
public class PermChecker extends AppCompatActivity {

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.splash);


        findViewById(R.id.hint).setVisibility(View.GONE);
        findViewById(R.id.logo).setVisibility(View.GONE);

        // Seeds "lastip" only when it has never been set, so later reads of it do not get null.
        if (AppData.getPreference(this, "lastip") == null) {
            AppData.setPreference(this, "lastip", "sample");
        }

        requestStoragePermission();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches requestStoragePermission. Only the first result, read access, decides the
        // outcome.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this, WelcomeSplashActivity.class));
                } else {
                    // On denial it asks again at once, so the prompt repeats until access is
                    // granted, unless the user chose not to be asked again: then it goes on
                    // without access.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        requestStoragePermission();
                    else startActivity(new Intent(this, WelcomeSplashActivity.class));

                    Toast.makeText(this, "Permission denied. Crashes will occur while downloading something", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }


    /**
     * Finishing on stop keeps this screen out of the back stack once the splash has started.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.finish();
    }

}

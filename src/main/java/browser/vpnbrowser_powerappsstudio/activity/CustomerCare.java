/*
 * Lets the user type a message and hand it to an email app, with a fixed recipient and subject,
 * through a chooser.
 */
package browser.vpnbrowser_powerappsstudio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import browser.vpnbrowser_powerappsstudio.R;

public class CustomerCare extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customercare);

        Toolbar settingsBar = findViewById(R.id.settingsbar);
        setSupportActionBar(settingsBar);
        setTitle("Contact Support");
    }

    /**
     * Click handler for the send button; an empty field only shows a short toast and starts
     * nothing.
     */
    public void send(View view) {
        EditText message = findViewById(R.id.msg);

        if (message.getText().toString().length() > 0) {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, and
            // the typed text becomes the body.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Hey, i am a user of VPN Browser");
            intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
            startActivity(Intent.createChooser(intent, "Send email..."));

        } else {
            Toast.makeText(this, "Write something to send", Toast.LENGTH_SHORT).show();
        }

    }
}

package browser.vpnbrowser_powerappsstudio;

import android.app.Application;

import io.paperdb.Paper;

/**
 * The application: opens Paper's storage, which holds bookmarks, history and the lock pattern.
 */
public class AppClass extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Paper.init(this);
    }
}

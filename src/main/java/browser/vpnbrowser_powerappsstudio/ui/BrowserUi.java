package browser.vpnbrowser_powerappsstudio.ui;

import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Keeps the browser screen's toolbar in step with its page.
 */
public class BrowserUi {
    private static AppCompatActivity activity;
    private static WebView pageView;

    public static void attach(AppCompatActivity screen, WebView view) {
        activity = screen;
        pageView = view;
    }

    /** Shows the current page's title in the toolbar. */
    public static void updateTitle() {
        if (activity != null) activity.setTitle(pageView.getTitle());
    }
}

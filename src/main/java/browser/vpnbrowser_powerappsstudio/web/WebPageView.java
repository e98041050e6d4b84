package browser.vpnbrowser_powerappsstudio.web;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import browser.vpnbrowser_powerappsstudio.history.HistoryStore;
import browser.vpnbrowser_powerappsstudio.history.PageRecord;
import browser.vpnbrowser_powerappsstudio.proxy.PreferenceReader;

/**
 * The browser's page: applies the settings when it is made, keeps links inside itself and records
 * every finished page in the history.
 */
public class WebPageView extends WebView {

    public WebPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PreferenceReader preferences = new PreferenceReader(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(preferences.isJavaEnabled());
        settings.setLoadsImagesAutomatically(preferences.isImagesEnabled());
        settings.setCacheMode(preferences.isCacheEnabled() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        settings.setGeolocationEnabled(preferences.isLocationEnabled());
        if (preferences.isNightMode()) {
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0}));
            setLayerType(LAYER_TYPE_HARDWARE, paint);
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                new HistoryStore(getContext()).add(new PageRecord(url, view.getTitle()));
            }
        });
    }

    public boolean shouldShowProgress() {
        return isShown();
    }
}

/*
 * Connects WebView chrome events to the activity's screen: load progress drives an animated
 * progress bar, title changes refresh the browser UI, full-screen views from the page are swapped
 * in over the page, and file inputs are answered through an activity result. Full-screen state
 * lives in inCustomView, customView and customViewCallback; onShowCustomView sets them and
 * onHideCustomView, reached directly or through handleBackPressed, undoes them. The file callback
 * is stored by onShowFileChooser and answered once by onFileChosen, which the activity calls with
 * the result for FILE_CHOOSER_REQUEST.
 */
package browser.vpnbrowser_powerappsstudio.web;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import browser.vpnbrowser_powerappsstudio.ui.BrowserUi;

public class CustomChromeClient extends WebChromeClient {
    private View customView;
    private WebPageView pageView;
    private ProgressBar progressBar;
    private AppCompatActivity activity;
    /**
     * True while a custom view covers the page; handleBackPressed reads it to decide whether Back
     * leaves full-screen.
     */
    boolean inCustomView;
    private CustomViewCallback customViewCallback;
    /** The activity hands the chooser's result to onFileChosen under this request code. */
    public static final int FILE_CHOOSER_REQUEST = 2;
    /**
     * The page's pending request for files, set when the chooser starts and cleared after one
     * answer.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public CustomChromeClient(ProgressBar progressBar, WebPageView view, AppCompatActivity activity){
        this.pageView = view;
        this.progressBar = progressBar;
        this.activity = activity;
        this.inCustomView = false;
    }

    private void animateProgress(ProgressBar progressBar, int newProgress) {
        // Starts from the bar's current value, so updates chain; 30 then 60 glides over 500 ms and
        // slows near the end.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), newProgress);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * True means Back was used to leave full-screen and the caller should not act on it further.
     */
    public boolean handleBackPressed(){
        if(inCustomView){
            onHideCustomView();
            return true;
        }
        return false;
    }

    public void onHideCustomView() {
        // WebView is told the view is gone before the layout is restored.
        customViewCallback.onCustomViewHidden();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The same ancestor, three levels above the page view, that onShowCustomView added the
        // view to.
        ViewGroup webViewParent = (ViewGroup)pageView.getParent().getParent().getParent();
        webViewParent.setBackgroundColor(Color.WHITE);
        // Makes visible again the children that onShowCustomView hid.
        for(int i=0; i<webViewParent.getChildCount(); i++)
            webViewParent.getChildAt(i).setVisibility(View.VISIBLE);
        webViewParent.removeView(customView);
        inCustomView = false;
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // When the page view says not to show progress, updates are ignored and the bar is left as
        // it is.
        if(pageView.shouldShowProgress()){
            // Below 80 the bar shows and animates; at 80 or more it resets and hides, so 45
            // animates while 85 hides it.
            if(newProgress < 80){
                progressBar.setVisibility(View.VISIBLE);
                animateProgress(progressBar, newProgress);
            } else {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        BrowserUi.updateTitle();
    }

    @Override
    public void onShowCustomView (View view, CustomViewCallback callback){
        customView = view;
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Reaches up three levels from the page view to the container that will hold the
        // full-screen view.
        ViewGroup webViewParent = (ViewGroup)pageView.getParent().getParent().getParent();
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        view.setFitsSystemWindows(true);
        webViewParent.setBackgroundColor(Color.BLACK);
        // Hides each existing child so only the view added afterwards shows, on a black
        // background.
        for(int i=0; i<webViewParent.getChildCount(); i++)
            webViewParent.getChildAt(i).setVisibility(View.GONE);
        customViewCallback = callback;
        inCustomView = true;
        webViewParent.addView(view);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored and the two-argument form does the work.
        onShowCustomView(view,callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true claims the request; returning false tells WebView no chooser was shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = fileChooserParams.createIntent();
            // Stored before the activity starts so onFileChosen can answer it.
            this.filePathCallback = filePathCallback;
            activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST);

            return true;
        } else {

            return false;
        }
    }

    /** Gives the page the files picked, or none when the chooser was cancelled. */
    public void onFileChosen(int resultCode, Intent data) {
        // Only the single URI from getData is read; a cancelled or empty result yields null.
        Uri file = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        // Null tells the page nothing was picked; an OK result with one URI gives a one-element
        // array.
        if (filePathCallback != null) filePathCallback.onReceiveValue(file == null ? null : new Uri[]{file});
        // Cleared so a repeated or late result cannot answer the page twice.
        filePathCallback = null;
    }
}

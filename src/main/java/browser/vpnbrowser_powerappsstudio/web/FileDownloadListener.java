/*
 * Turns WebView download requests into a confirmation dialog titled with a guessed file name and,
 * on OK, a system DownloadManager job saved under the public Downloads folder. The dialog shows
 * the size only when the server reported one; cancelling does nothing.
 */
package browser.vpnbrowser_powerappsstudio.web;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import browser.vpnbrowser_powerappsstudio.R;

public class FileDownloadListener implements DownloadListener {
    private AppCompatActivity activity;
    private WebView webView;

    public FileDownloadListener(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
        // Guessed from the URL, Content-Disposition and MIME type, then used both as the dialog
        // title and as the saved file's name.
        final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        // A length of 0 or -1 means unknown, so the message becomes just the download string
        // followed by " ?"; a known length is formatted into a readable unit such as MB.
        String size = contentLength > 0 ? Formatter.formatFileSize(activity, contentLength) : "";
        String message = activity.getResources().getString(R.string.download) + size + " ?";

        alertDialog.setTitle(fileName)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DownloadManager.Request request;
                        try {
                            // Parsing is inside the try because the Request constructor rejects
                            // URIs that are not http or https.
                            request = new DownloadManager.Request(Uri.parse(url));
                        } catch (IllegalArgumentException e) {
                            // DownloadManager takes only http and https, not blob: or data:.
                            Toast.makeText(activity, "This file can't be downloaded", Toast.LENGTH_LONG).show();
                            return;
                        }

                        request.allowScanningByMediaScanner();
                        // The notification stays after the download finishes, so the user can open
                        // the file from it.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        // Enqueue returns at once; the system service carries on the transfer
                        // after the dialog closes.
                        dm.enqueue(request);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        alertDialog.create();
        alertDialog.show();
    }
}

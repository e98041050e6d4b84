/*
 * Downloads a key over HTTP on a background thread and hands it to the rest of the app.
 * doInBackground passes its first parameter to fetchApiKey as the URL. The body text returns to
 * the UI thread through onPostExecute and into deliverApiKey. That method strips the text, stores
 * it in AppData.apiKey and sends a local "getApiKey" broadcast, adding a "keyfalse" message extra
 * only when the fetch failed.
 */
package browser.vpnbrowser_powerappsstudio.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import browser.vpnbrowser_powerappsstudio.AppData;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiKeyFetcher extends AsyncTask {
    private OkHttpClient client = new OkHttpClient();
    private Context context;
    private boolean succeeded = false;

    public ApiKeyFetcher(Context context) {
        this.context = context;
    }

    protected String fetchApiKey(String... urls) {
        Request request = new Request.Builder().url(urls[0]).build();
        try {
            Response response = client.newCall(request).execute();
            // succeeded becomes true as soon as execute returns a response, whatever its status
            // code; only a thrown exception, such as a network failure, clears it.
            succeeded = true;
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            succeeded = false;
        }
        return null;
    }

    protected void deliverApiKey(String result) {
        super.onPostExecute(result);

        if (succeeded) {
            // Keeps only word characters and whitespace, so a body of "ab-12" in quotes with a
            // trailing newline becomes ab12 plus the newline.
            String apiKey = result.replaceAll("[^\\w\\s]","");
            Log.e("apikey true", "key received");
            // StartProxyFetcher reads this key when it is constructed, so the key must be set here
            // before any fetcher is created.
            AppData.apiKey = apiKey;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("getApiKey"));
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("getApiKey")
                    .putExtra("keyfalse", "Sorry, we could not find our key. This is very embarrassing. Please restart the app."));
        }
    }



    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchApiKey((String) objects[0]);
    }

    @Override
    protected void onPostExecute(Object s) {
        deliverApiKey((String)s);
    }
}

/*
 * Finds one HTTP proxy and announces it to the app through local "ipport" broadcasts. Creating the
 * object starts a background task that queries a proxy list service with a minimum download speed
 * of 13000. On each failure it retries in a fixed chain at 11000, 10000, 9000, 8000, 7000 and
 * 6000, then with no speed filter, and last it parses a plain-text proxy list. A tier that
 * succeeds writes the proxy's fields into the shared AppData.proxyInfo map and sets proxyFound.
 * The task's UI-thread step then reads that flag and map to choose which broadcast to send.
 */
package browser.vpnbrowser_powerappsstudio.proxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import browser.vpnbrowser_powerappsstudio.AppData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartProxyFetcher {
    private Context context;
    /**
     * Written by whichever tier runs last on the background thread and read once in onPostExecute,
     * so its final value decides the outcome.
     */
    boolean proxyFound = false;
    /**
     * Field initializers run before the constructor body, so the key and every URL below stay
     * fixed for this object's life; a later change to AppData.apiKey takes effect only in a new
     * instance.
     */
    private String apiKey = AppData.apiKey;
    /**
     * Every lookup URL asks for the same countries and the same header, cookie and POST
     * capabilities. They differ only in minDownloadSpeed, which falls from 13000 here to 6000,
     * except the last, which drops that filter and uses the protocol[] form.
     */
    private String primaryUrl = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=13000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey="+apiKey;

    private String urlSpeed11000 = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=11000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey="+apiKey;

    private String urlSpeed10000 = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=10000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey="+apiKey;

    private String urlSpeed9000 = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=9000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey="+apiKey;

    private String urlSpeed8000 = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=8000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey="+apiKey;

    private String urlSpeed7000 = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=7000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey="+apiKey;

    private String urlSpeed6000 = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=6000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey="+apiKey;

    private String urlFallback = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol[]=http&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey="+apiKey;

    @SuppressLint("StaticFieldLeak")
    public StartProxyFetcher(final Context context) {
        this.context = context;

        // The lookups block on network reads, so they run in doInBackground; the fallback chain is
        // called synchronously from there, so every tier tried has finished before onPostExecute
        // runs.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Sent first so listeners can show a searching status while the chain runs.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ipport").putExtra("statushint", "Searching..."));
                try {
                    proxyFound = false;
                    JSONObject jsonObject = fetchJson(primaryUrl);
                    Log.e("query ", jsonObject.toString());
                    // In org.json, getString throws JSONException when a key is missing, so an
                    // answer lacking any of the fields read below jumps to the catch and on to the
                    // next tier.
                    if (jsonObject.getString("ip") == null || jsonObject.getString("port") == null)
                        return null;
                    else {
                        // Clearing first keeps fields from an earlier search out of the map when
                        // this result replaces it.
                        AppData.proxyInfo.clear();
                        AppData.proxyInfo.put("port", jsonObject.getString("port"));
                        AppData.proxyInfo.put("ip", jsonObject.getString("ip"));
                        AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                        AppData.proxyInfo.put("country", jsonObject.getString("country"));
                        AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                        AppData.proxyInfo.put("uptime", jsonObject.getString("uptime"));
                        AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                        AppData.proxyInfo.put("country", jsonObject.getString("country"));
                        AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                        AppData.proxyInfo.put("uptime", jsonObject.getString("uptime"));
                        proxyFound = true;
                    }
                } catch (Exception e) {
                    // Logs the URL that failed; this catch takes network errors, a non-JSON body
                    // and missing fields alike.
                    Log.e("query quality", primaryUrl);
                    proxyFound = false;
                    // Each failed lookup falls through to the next, less strict one
                    tryUrlSpeed11000();
                }

                // Returns null either way; the outcome travels through proxyFound and
                // AppData.proxyInfo, not through the task's result.
                return null;

            }

            @Override
            protected void onPostExecute(Void urls) {
                super.onPostExecute(urls);
                // On success, listeners get a connecting status and then the ip and port as
                // extras; otherwise they get an ipport broadcast with no extras.
                if (proxyFound) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ipport").putExtra("statushint", "Connecting..."));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ipport").putExtra("ip", AppData.proxyInfo.get("ip")).putExtra("port", AppData.proxyInfo.get("port")));
                } else
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ipport"));
            }
        }.execute();

    }

    /**
     * Reads one character at a time until read returns -1, so everything the server sends is
     * consumed before returning.
     */
    private static String readStream(Reader reader) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        for (int readCharacter = reader.read(); readCharacter != -1; readCharacter = reader.read())
            stringBuilder.append((char)readCharacter);

        return stringBuilder.toString();
    }

    /**
     * Opens the URL, decodes the body as UTF-8 and parses it as one JSON object. The finally block
     * closes the stream whether parsing succeeds or throws, and IOException or JSONException goes
     * to the caller.
     */
    public static JSONObject fetchJson(String nodesUrl) throws IOException, JSONException {
        InputStream inputStream = new URL(nodesUrl).openStream();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            String jsonText = readStream(bufferedReader);
            return new JSONObject(jsonText);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Second tier, minimum speed 11000. Like each tier below it, it resets proxyFound, fills
     * AppData.proxyInfo on success and, on any exception, calls the next tier from its catch, so
     * the calls nest one inside another.
     */
    private void tryUrlSpeed11000() {
        try {
            proxyFound = false;
            JSONObject jsonObject = fetchJson(urlSpeed11000);
            Log.e("query ", jsonObject.toString());
            // If this returns, proxyFound stays false and no further tier is tried.
            if (jsonObject.getString("ip") == null || jsonObject.getString("port") == null)
                return;
            else {
                AppData.proxyInfo.clear();
                AppData.proxyInfo.put("ip", jsonObject.getString("ip"));
                AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                AppData.proxyInfo.put("country", jsonObject.getString("country"));
                AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                AppData.proxyInfo.put("uptime", jsonObject.getString("uptime"));
                AppData.proxyInfo.put("port", jsonObject.getString("port"));
                proxyFound = true;
            }
        } catch (Exception e) {
            Log.e("query quality", urlSpeed11000);
            proxyFound = false;
            tryUrlSpeed10000();

        }
    }

    /**
     * Third tier, minimum speed 10000; a failure passes on to the 9000 tier.
     */
    private void tryUrlSpeed10000() {
        try {
            proxyFound = false;
            JSONObject jsonObject = fetchJson(urlSpeed10000);
            Log.e("query ", jsonObject.toString());
            if (jsonObject.getString("ip") == null || jsonObject.getString("port") == null)
                return;
            else {
                AppData.proxyInfo.clear();
                AppData.proxyInfo.put("ip", jsonObject.getString("ip"));
                AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                AppData.proxyInfo.put("country", jsonObject.getString("country"));
                AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                AppData.proxyInfo.put("uptime", jsonObject.getString("uptime"));
                AppData.proxyInfo.put("port", jsonObject.getString("port"));
                proxyFound = true;
            }
        } catch (Exception e) {
            Log.e("query quality", urlSpeed10000);
            proxyFound = false;
            tryUrlSpeed9000();
        }
    }

    /**
     * Fourth tier, minimum speed 9000; a failure passes on to the 8000 tier.
     */
    private void tryUrlSpeed9000() {
        try {
            proxyFound = false;
            JSONObject jsonObject = fetchJson(urlSpeed9000);
            Log.e("query ", jsonObject.toString());
            if (jsonObject.getString("ip") == null || jsonObject.getString("port") == null)
                return;
            else {
                AppData.proxyInfo.clear();
                AppData.proxyInfo.put("ip", jsonObject.getString("ip"));
                AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                AppData.proxyInfo.put("country", jsonObject.getString("country"));
                AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                AppData.proxyInfo.put("port", jsonObject.getString("port"));
                proxyFound = true;
            }
        } catch (Exception e) {
            Log.e("query quality", urlSpeed9000);
            proxyFound = false;
            tryUrlSpeed8000();
        }
    }

    /**
     * Fifth tier, minimum speed 8000; a failure passes on to the 7000 tier.
     */
    private void tryUrlSpeed8000() {
        try {
            proxyFound = false;
            JSONObject jsonObject = fetchJson(urlSpeed8000);
            Log.e("query ", jsonObject.toString());
            if (jsonObject.getString("ip") == null || jsonObject.getString("port") == null)
                return;
            else {
                AppData.proxyInfo.clear();
                AppData.proxyInfo.put("ip", jsonObject.getString("ip"));
                AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                AppData.proxyInfo.put("country", jsonObject.getString("country"));
                AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                AppData.proxyInfo.put("uptime", jsonObject.getString("uptime"));
                AppData.proxyInfo.put("port", jsonObject.getString("port"));
                proxyFound = true;
            }
        } catch (Exception e) {
            Log.e("query quality", urlSpeed8000);
            proxyFound = false;
            tryUrlSpeed7000();
        }
    }
    /**
     * Sixth tier, minimum speed 7000; a failure passes on to the 6000 tier.
     */
    private void tryUrlSpeed7000() {
        try {
            proxyFound = false;
            JSONObject jsonObject = fetchJson(urlSpeed7000);
            Log.e("query ", jsonObject.toString());
            if (jsonObject.getString("ip") == null || jsonObject.getString("port") == null)
                return;
            else {
                AppData.proxyInfo.clear();
                AppData.proxyInfo.put("ip", jsonObject.getString("ip"));
                AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                AppData.proxyInfo.put("country", jsonObject.getString("country"));
                AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                AppData.proxyInfo.put("uptime", jsonObject.getString("uptime"));
                AppData.proxyInfo.put("port", jsonObject.getString("port"));
                proxyFound = true;
            }
        } catch (Exception e) {
            Log.e("query quality", urlSpeed7000);
            proxyFound = false;
            tryUrlSpeed6000();
        }
    }

    /**
     * Seventh tier, minimum speed 6000; after it only the unfiltered query and the text list
     * remain.
     */
    private void tryUrlSpeed6000() {
        try {
            proxyFound = false;
            JSONObject jsonObject = fetchJson(urlSpeed6000);
            Log.e("query ", jsonObject.toString());
            if (jsonObject.getString("ip") == null || jsonObject.getString("port") == null)
                return;
            else {
                AppData.proxyInfo.clear();
                AppData.proxyInfo.put("ip", jsonObject.getString("ip"));
                AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                AppData.proxyInfo.put("country", jsonObject.getString("country"));
                AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                AppData.proxyInfo.put("uptime", jsonObject.getString("uptime"));
                AppData.proxyInfo.put("port", jsonObject.getString("port"));
                proxyFound = true;
            }
        } catch (Exception e) {
            Log.e("query quality", urlSpeed6000);
            proxyFound = false;
            tryFallbackUrl();
        }
    }

    /**
     * Last query to the service, with no speed filter; when it fails too, the plain-text list is
     * read instead.
     */
    private void tryFallbackUrl() {
        try {
            proxyFound = false;
            JSONObject jsonObject = fetchJson(urlFallback);
            Log.e("query ", jsonObject.toString());
            if (jsonObject.getString("ip") == null || jsonObject.getString("port") == null)
                return;
            else {
                AppData.proxyInfo.clear();
                AppData.proxyInfo.put("ip", jsonObject.getString("ip"));
                AppData.proxyInfo.put("lastTested", jsonObject.getString("lastTested"));
                AppData.proxyInfo.put("country", jsonObject.getString("country"));
                AppData.proxyInfo.put("connectTime", jsonObject.getString("connectTime"));
                AppData.proxyInfo.put("uptime", jsonObject.getString("uptime"));
                AppData.proxyInfo.put("port", jsonObject.getString("port"));
                proxyFound = true;
            }
        } catch (Exception e) {
            Log.e("query quality", urlFallback);
            proxyFound = false;
            scrapeSpysProxies();

        }
    }

    /**
     * Final tier: reads a plain-text proxy list line by line, skipping header lines and keeping
     * only lines that contain "-H-S +". Matches that also contain US, CA or AU go to the first
     * list and the rest to the second. The first entry of the first list wins, or else the first
     * entry of the second.
     */
    private void scrapeSpysProxies() {
        try {
            List<String> spysQualityProxies = new ArrayList<>();
            List<String> spysAllProxies = new ArrayList<>();

            URL spys = new URL ("https://spys.me/proxy.txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(spys.openStream()));
            String inputLine;

            try {
                while((inputLine = bufferedReader.readLine()) != null) {
                    // Lines containing any of these four phrases count as header text and are
                    // dropped.
                    if(!inputLine.contains("Proxy") && !inputLine.contains("Mirrors") && !inputLine.contains("IP address") && !inputLine.contains("Updated hourly")) {
                        if(inputLine.contains("-H-S +")) {
                            // These are plain substring tests on the whole line, so the letters
                            // can match anywhere in it, not only in one field.
                            if(inputLine.contains("US") || inputLine.contains("CA") || inputLine.contains("AU")) {
                                spysQualityProxies.add(inputLine);
                            } else {
                                spysAllProxies.add(inputLine);
                            }
                        }
                    }
                }
            } finally {
                // Closed in finally so the connection is released even when a read throws.
                bufferedReader.close();
            }

            Log.e("Quality", spysQualityProxies.toString());
            Log.e("Quality size", spysQualityProxies.size() + "");
            Log.e("All", spysAllProxies.toString());

            // Lines start with "ip:port" followed by a space
            if(!spysQualityProxies.isEmpty()) {
                String proxy = (spysQualityProxies.get(0)).split(" ")[0];
                String ip = proxy.split(":")[0];
                // A proxy part with no colon makes index 1 out of range; that exception also ends
                // in the empty catch with proxyFound unchanged.
                String port = proxy.split(":")[1];
                if(ip != null && port != null && ip.length() > 5 && port.length() > 0 ) {
                    proxyFound = true;
                    AppData.proxyInfo.clear();
                    AppData.proxyInfo.put("ip", ip);
                    AppData.proxyInfo.put("port", port);
                } else {
                    return;
                }
            } else {
                // When both lists are empty, get(0) throws IndexOutOfBoundsException, which the
                // empty catch absorbs, leaving proxyFound false so onPostExecute sends the
                // broadcast with no extras.
                String proxy = (spysAllProxies.get(0)).split(" ")[0];
                String ip = proxy.split(":")[0];
                String port = proxy.split(":")[1];
                if(ip != null && port != null && ip.length() > 5 && port.length() > 0 ) {
                    proxyFound = true;
                    AppData.proxyInfo.clear();
                    AppData.proxyInfo.put("ip", ip);
                    AppData.proxyInfo.put("port", port);
                } else {
                    return;
                }
            }

        } catch (Exception e) {

        }
    }
}

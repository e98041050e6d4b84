/*
 * Finds a proxy for a caller-chosen country in the background and broadcasts it as "ipportsearch".
 * The constructor starts an AsyncTask that queries the getproxylist API at falling minimum speeds
 * (10000, 8000, 6000, 4000) and then a plain-text list filtered by the country string. Each step
 * runs only when the one before it threw. The result goes into AppData.searchProxy, separate from
 * AppData.proxyInfo, and the shared success flag tells onPostExecute which broadcast to send.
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

public class ProxyFetcher {
    boolean success = false;
    /**
     * The country becomes the last query parameter: each URL ends in "&country[]=", and the
     * constructor's country is appended to it, so "US" produces a URL ending in "&country[]=US".
     */
    private String apiKey = AppData.apiKey + "&country[]=";
    private String fastUrl = "https://api.getproxylist.com/proxy?allowsHttps=1&protocol=http&minDownloadSpeed=10000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private String mediumUrl = "https://api.getproxylist.com/proxy?allowsHttps=1&protocol=http&minDownloadSpeed=8000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private String slowUrl = "https://api.getproxylist.com/proxy?allowsHttps=1&protocol=http&minDownloadSpeed=6000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private String slowestUrl = "https://api.getproxylist.com/proxy?allowsHttps=1&protocol=http&minDownloadSpeed=4000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private Context context;

    @SuppressLint("StaticFieldLeak")
    public ProxyFetcher(final Context context,final  String country){
        this.context = context;
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground (Void... params){
                try{
                    success = false;
                    JSONObject json = fetchJson(fastUrl.concat(country));
                    Log.e("query ",json.toString());
                    // Unlike the checker's tiers, this one does not consult excludedIps, and any
                    // response that parses without throwing ends the chain here; only an exception
                    // moves on to the next speed.
                    if (json.getString("ip")!=null && json.getString("port")!=null){
                        AppData.searchProxy.clear();
                        AppData.searchProxy.put("ip",json.getString("ip"));
                        AppData.searchProxy.put("port",json.getString("port"));
                        success = true;

                    }

                }catch (Exception e){
                    // The log shows the URL without the country, because concat returns a new
                    // string and leaves fastUrl unchanged.
                    Log.e("query quality",fastUrl);
                    e.printStackTrace();
                    success = false;
                    queryMediumSpeed(country);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result){
                super.onPostExecute(result);

                if (success){
                    // Sends ip and port extras only on success; otherwise sends a bare
                    // "ipportsearch" broadcast.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ipportsearch").putExtra("ip", AppData.searchProxy.get("ip")).putExtra("port", AppData.searchProxy.get("port")));
                }else{
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ipportsearch"));
                }



            }
        }.execute();
    }
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
    /**
     * Runs the same steps against mediumUrl on the same background thread; a failure moves on to
     * querySlowSpeed with the same country.
     */
    private void queryMediumSpeed(String country){
        try{
            success = false;
            JSONObject json = fetchJson(mediumUrl.concat(country));
            Log.e("query ",json.toString());
            if (json.getString("ip")!=null && json.getString("port")!=null){
                AppData.searchProxy.clear();
                AppData.searchProxy.put("ip",json.getString("ip"));
                AppData.searchProxy.put("port",json.getString("port"));
                success = true;
            }

        }catch (Exception e){
            Log.e("query quality",mediumUrl);
            e.printStackTrace();
            success = false;
            querySlowSpeed(country);
        }
    }
    /**
     * Runs the same steps against slowUrl; a failure moves on to querySlowestSpeed.
     */
    private void querySlowSpeed(String country){
        try{
            success = false;
            JSONObject json = fetchJson(slowUrl.concat(country));
            Log.e("query ",json.toString());
            if (json.getString("ip")!=null && json.getString("port")!=null){
                AppData.searchProxy.clear();
                AppData.searchProxy.put("ip",json.getString("ip"));
                AppData.searchProxy.put("port",json.getString("port"));
                success = true;
            }

        }catch (Exception e){
            Log.e("query quality",slowUrl);
            e.printStackTrace();
            success = false;
            querySlowestSpeed(country);
        }
    }
    /**
     * Runs the same steps against slowestUrl; a failure moves on to scrapeSpysProxy.
     */
    private void querySlowestSpeed(String country){
        try{
            success = false;
            JSONObject json = fetchJson(slowestUrl.concat(country));
            Log.e("query ",json.toString());
            if (json.getString("ip")!=null && json.getString("port")!=null){
                AppData.searchProxy.clear();
                AppData.searchProxy.put("ip",json.getString("ip"));
                AppData.searchProxy.put("port",json.getString("port"));
                success = true;
            }

        }catch (Exception e){
            Log.e("query quality",slowestUrl);
            e.printStackTrace();
            success = false;
            scrapeSpysProxy(country);
        }
    }
    /**
     * The last resort: reads the plain-text list, keeps lines that contain both "-H-S" and the
     * country string, and takes the first one. The country test is a plain substring match over
     * the whole line.
     */
    private void  scrapeSpysProxy(String country) {
        try {

            List<String> custom = new ArrayList<>();

            URL url = new URL("https://spys.me/proxy.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine;
            try {
                while ((inputLine = in.readLine()) != null) {
                    // Unlike the checker's list filter, this one requires only "-H-S", without "
                    // +", and does not skip excludedIps.
                    if (!inputLine.contains("Proxy") && !inputLine.contains("Mirrors") && !inputLine.contains("IP address") && !inputLine.contains("Updated hourly") && inputLine.contains("-H-S") && inputLine.contains(country)) {
                        custom.add(inputLine);
                    }
                }

            } finally {
                in.close();
            }
            Log.e("All custom", "" + custom.size());


            String ip = custom.get(0).split(" ")[0].split(":")[0];
            String port = custom.get(0).split(" ")[0].split(":")[1];
            if (ip != null && port!=null && ip.length() > 5 && port.length()>0) {
                success = true;
                AppData.searchProxy.clear();
                AppData.searchProxy.put("ip",ip);
                AppData.searchProxy.put("port",port);
            }
        }catch (Exception e){

        }
    }


    /**
     * Does the same fetch and parse as the checker's fetchJson but is private here: it reads the
     * body as UTF-8, parses one JSON object and closes the stream in finally.
     */
    private static JSONObject fetchJson(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }
}

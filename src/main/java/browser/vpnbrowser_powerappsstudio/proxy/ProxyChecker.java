/*
 * Finds one proxy in the background and announces the result to the app. The constructor starts an
 * AsyncTask whose doInBackground tries five getproxylist API queries, from the highest minimum
 * download speed down to one with no speed filter, and then a plain-text proxy list. Each step
 * calls the next one when its request fails, when its JSON lacks a needed field, or when the
 * returned ip is in AppData.excludedIps. The first step that passes fills AppData.proxyInfo and
 * sets the shared success flag, which onPostExecute reads on the main thread to choose which
 * broadcast to send.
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

/**
 * Picks a proxy from a fixed set of countries, stores it in AppData.proxyInfo, and then sends a
 * local "restartPage" broadcast. The work starts in the constructor.
 */
public class ProxyChecker {
    /**
     * The background chain writes this flag and onPostExecute reads it. Each tier resets it to
     * false before trying, so the last tier that ran decides its final value.
     */
    boolean success = false;
    private String apiKey = AppData.apiKey;
    /**
     * The tier URLs share the same country list, HTTPS requirement, header, cookie and POST
     * requirements. They differ only in minDownloadSpeed (12000, 10000, 8000, 6000), and
     * protocolUrl drops the speed filter and uses protocol[] instead.
     */
    private String fastUrl = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=12000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private String mediumUrl = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=10000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private String slowUrl = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=8000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private String slowerUrl = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol=http&minDownloadSpeed=6000&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private String protocolUrl = "https://api.getproxylist.com/proxy?country[]=IN&country[]=ID&country[]=US&country[]=CA&allowsHttps=1&protocol[]=http&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&apiKey=" + apiKey;
    private Context context;

    /**
     * The anonymous task holds references to this object and the context until it finishes; the
     * annotation silences the lint warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    public ProxyChecker(final Context context){
        this.context = context;
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground (Void... params){

                try{
                    success = false;
                    JSONObject json = fetchJson(fastUrl);
                    Log.e("query ",json.toString());
                    // JSONObject.getString throws JSONException when a key is absent, so a
                    // response without ip or port ends up in the catch and moves on to the medium
                    // tier.
                    if (json.getString("ip")!=null && json.getString("port")!=null){
                        // An excluded ip is treated like a failure, and the next tier is tried.
                        if (!AppData.excludedIps.contains(json.getString("ip"))){
                            // proxyInfo is cleared before lastTested, country, connectTime and
                            // uptime are read. A response missing any of those throws midway,
                            // leaving the map empty or partly filled while the next tier runs.
                            AppData.proxyInfo.clear();
                            AppData.proxyInfo.put("ip",json.getString("ip"));
                            AppData.proxyInfo.put("lastTested",json.getString("lastTested"));
                            AppData.proxyInfo.put("country",json.getString("country"));
                            AppData.proxyInfo.put("connectTime",json.getString("connectTime"));
                            AppData.proxyInfo.put("uptime",json.getString("uptime"));
                            AppData.proxyInfo.put("port",json.getString("port"));
                            success = true;
                        }else{
                            Log.e("query quality",fastUrl);
                            success = false;
                            queryMediumUrl();
                        }
                    }



                }catch (Exception e){
                    Log.e("query quality",fastUrl);
                    e.printStackTrace();
                    success = false;
                    queryMediumUrl();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result){
                super.onPostExecute(result);

                // On success the broadcast carries ip and port extras. Otherwise the same
                // "restartPage" action goes out with no extras, so receivers must handle the case
                // where the extras are missing.
                if (success){
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("restartPage").putExtra("ip", AppData.proxyInfo.get("ip")).putExtra("port", AppData.proxyInfo.get("port")));
                }else{
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("restartPage"));
                }



            }
        }.execute();
    }
    /**
     * Reads one char at a time until the end of the stream; the BufferedReader the callers wrap
     * around the stream keeps each read from going to the network.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Opens the URL with default connection settings, decodes the whole body as UTF-8 and parses
     * it as a single JSON object. The stream is closed in finally, even if reading or parsing
     * throws.
     */
    public static JSONObject fetchJson(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }
    /**
     * Runs the same steps as the first tier against mediumUrl and falls through to querySlowUrl.
     * Each tier calls the next one directly, so the whole chain runs on the AsyncTask's background
     * thread inside doInBackground.
     */
    private void queryMediumUrl(){
        try{
            success = false;
            JSONObject json = fetchJson(mediumUrl);
            Log.e("query ",json.toString());
            if (json.getString("ip")!=null && json.getString("port")!=null){
                if (!AppData.excludedIps.contains(json.getString("ip"))){
                    AppData.proxyInfo.clear();
                    AppData.proxyInfo.put("ip",json.getString("ip"));
                    AppData.proxyInfo.put("lastTested",json.getString("lastTested"));
                    AppData.proxyInfo.put("country",json.getString("country"));
                    AppData.proxyInfo.put("connectTime",json.getString("connectTime"));
                    AppData.proxyInfo.put("uptime",json.getString("uptime"));
                    AppData.proxyInfo.put("port",json.getString("port"));
                    success = true;
                }else{
                    Log.e("query quality",mediumUrl);
                    success = false;
                    querySlowUrl();
                }

            }



        }catch (Exception e){
            Log.e("query quality",mediumUrl);

            success = false;
            querySlowUrl();
        }
    }
    /**
     * Runs the same steps against slowUrl and falls through to querySlowerUrl.
     */
    private void querySlowUrl(){
        try{
            success = false;
            JSONObject json = fetchJson(slowUrl);
            Log.e("query ",json.toString());
            if (json.getString("ip")!=null && json.getString("port")!=null){
                if (!AppData.excludedIps.contains(json.getString("ip"))){
                    AppData.proxyInfo.clear();
                    AppData.proxyInfo.put("ip",json.getString("ip"));
                    AppData.proxyInfo.put("lastTested",json.getString("lastTested"));
                    AppData.proxyInfo.put("country",json.getString("country"));
                    AppData.proxyInfo.put("connectTime",json.getString("connectTime"));
                    AppData.proxyInfo.put("uptime",json.getString("uptime"));
                    AppData.proxyInfo.put("port",json.getString("port"));
                    success = true;
                }else{
                    Log.e("query quality",slowUrl);
                    success = false;
                    querySlowerUrl();
                }

            }



        }catch (Exception e){
            Log.e("query quality",slowUrl);
            e.printStackTrace();
            success = false;
            querySlowerUrl();
        }
    }
    /**
     * Runs the same steps against slowerUrl and falls through to queryProtocolUrl.
     */
    private void querySlowerUrl(){
        try{
            success = false;
            JSONObject json = fetchJson(slowerUrl);
            Log.e("query ",json.toString());
            if (json.getString("ip")!=null && json.getString("port")!=null){
                if (!AppData.excludedIps.contains(json.getString("ip"))){
                    AppData.proxyInfo.clear();
                    AppData.proxyInfo.put("ip",json.getString("ip"));
                    AppData.proxyInfo.put("lastTested",json.getString("lastTested"));
                    AppData.proxyInfo.put("country",json.getString("country"));
                    AppData.proxyInfo.put("connectTime",json.getString("connectTime"));
                    AppData.proxyInfo.put("uptime",json.getString("uptime"));
                    AppData.proxyInfo.put("port",json.getString("port"));
                    success = true;
                }else{
                    Log.e("query quality",slowerUrl);
                    success = false;
                    queryProtocolUrl();
                }

            }



        }catch (Exception e){
            Log.e("query quality",slowerUrl);
            e.printStackTrace();
            success = false;
            queryProtocolUrl();
        }
    }
    /**
     * The last API tier, with no speed floor; it falls through to scrapeSpysProxy.
     */
    private void queryProtocolUrl(){
        try{
            success = false;
            JSONObject json = fetchJson(protocolUrl);
            Log.e("query ",json.toString());
            if (json.getString("ip")!=null && json.getString("port")!=null){
                if (!AppData.excludedIps.contains(json.getString("ip"))){
                    AppData.proxyInfo.clear();
                    AppData.proxyInfo.put("ip",json.getString("ip"));
                    AppData.proxyInfo.put("lastTested",json.getString("lastTested"));
                    AppData.proxyInfo.put("country",json.getString("country"));
                    AppData.proxyInfo.put("connectTime",json.getString("connectTime"));
                    AppData.proxyInfo.put("uptime",json.getString("uptime"));
                    AppData.proxyInfo.put("port",json.getString("port"));
                    success = true;
                }else{
                    Log.e("query quality",protocolUrl);
                    success = false;
                    scrapeSpysProxy();
                }

            }



        }catch (Exception e){
            Log.e("query quality",protocolUrl);
            e.printStackTrace();
            success = false;
            scrapeSpysProxy();
        }
    }

    /**
     * Last resort: reads a plain-text proxy list and keeps lines containing "-H-S +". Lines
     * mentioning US, CA or AU anywhere go to quality, all others to custom. Lines whose ip is in
     * excludedIps are skipped, as on the API tiers.
     */
    private void scrapeSpysProxy(){
        try{
            List<String> quality = new ArrayList<>();
            List<String> custom = new ArrayList<>();

            URL url = new URL("https://spys.me/proxy.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine;
            try {
                while ((inputLine = in.readLine()) != null) {
                    if (!inputLine.contains("Proxy") && !inputLine.contains("Mirrors") && !inputLine.contains("IP address") && !inputLine.contains("Updated hourly") && inputLine.contains("-H-S +") && !AppData.excludedIps.contains(inputLine.split(":")[0])){
                        if (inputLine.contains("US") || inputLine.contains("CA") || inputLine.contains("AU")){
                            quality.add(inputLine);
                        }else{
                            custom.add(inputLine);
                        }

                    }

                }

            } finally {
                in.close();
            }
            Log.e("Quality",quality.toString());
            Log.e("Quality size",""+quality.size());
            Log.e("All",custom.toString());
            String ip="";
            String port="";
            if (!quality.isEmpty()){
                ip = quality.get(0).split(" ")[0].split(":")[0];
                port = quality.get(0).split(" ")[0].split(":")[1];
                if (ip !=null && port!=null && ip.length()>5 && port.length()>0){
                    success = true;
                    // This tier stores only ip and port in proxyInfo, whereas the API tiers also
                    // store lastTested, country, connectTime and uptime.
                    AppData.proxyInfo.clear();
                    AppData.proxyInfo.put("ip",ip);
                    AppData.proxyInfo.put("port",port);
                }
            }else{
                // When quality is empty, the first custom line is used. If custom is empty too,
                // get(0) throws, the catch swallows the exception, success stays false, and
                // onPostExecute sends the broadcast without extras.
                ip = custom.get(0).split(" ")[0].split(":")[0];
                port = custom.get(0).split(" ")[0].split(":")[1];
                if (ip !=null && port!=null && ip.length()>5 && port.length()>0){
                    success = true;
                    AppData.proxyInfo.clear();
                    AppData.proxyInfo.put("ip",ip);
                    AppData.proxyInfo.put("port",port);
                }
            }


        }catch (Exception e){

        }
    }



}

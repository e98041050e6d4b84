/*
 * Shows a dialog where the user picks a country, searches for a proxy there, and connects through
 * the one found. The constructor builds the dialog and registers a local broadcast receiver for
 * "ipportsearch". The search button resets searchState and creates a ProxyFetcher for the chosen
 * country code. The receiver then takes the ip and port from the first broadcast after that reset.
 * The connect button appears once a broadcast carries both values; it applies that ip and port and
 * dismisses the dialog, which unregisters the receiver.
 */
package browser.vpnbrowser_powerappsstudio.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.AppClass;
import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.proxy.ProxyApplier;
import browser.vpnbrowser_powerappsstudio.proxy.ProxyFetcher;

import java.util.ArrayList;
import java.util.List;

public class ProxySearchDialog {

    private AppClass appClass;
    private Button connectButton,searchButton;
    /**
     * Used when the spinner has not reported a selection; the spinner's listener replaces it with
     * the code of the chosen name.
     */
    private String countryCode = "US";
    /**
     * 0 means a search is waiting for an answer. The receiver sets it to 1 on the first broadcast,
     * so later broadcasts are ignored until search or connect sets it back to 0.
     */
    private int searchState = 0;
    private Context context;

    private List<String> countryNames, countryCodes;
    /**
     * Filled only by the receiver, and only when both extras are present. Connect treats a
     * non-empty proxyIp as the sign that a proxy was found.
     */
    private String proxyIp = "",proxyPort = "";
    private TextView statusText;
    private BroadcastReceiver proxyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (searchState == 0){
                searchState = 1;
                // Both extras must be present. If either is missing, the connect button visibility
                // and the earlier ip and port are left as they were.
                if (intent.getStringExtra("ip") != null && intent.getStringExtra("port") != null ){

                    statusText.setText("Found: " + intent.getStringExtra("ip"));
                    connectButton.setVisibility(View.VISIBLE);

                    proxyIp = intent.getStringExtra("ip");
                    proxyPort = intent.getStringExtra("port");

                }else{
                    statusText.setText("No proper proxy found");

                }


            }

        }
    };
    /**
     * The dialog is shown and the receiver registered during construction, so creating the object
     * is the whole call.
     */
    public ProxySearchDialog(Context con, AppClass app) {
        appClass = app;
        context = con;

        showDialog();

        // Registered after showDialog, which has already assigned statusText and connectButton,
        // the fields the receiver writes to.
        LocalBroadcastManager.getInstance(con).registerReceiver( proxyReceiver, new IntentFilter("ipportsearch"));

    }



    private void showDialog(){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        // Closing the dialog, by connect or by cancel, stops its receiver.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(proxyReceiver);
            }
        });
        dialog.setContentView(R.layout.dialog_searchbetterproxy);

        final Spinner countrySpinner = dialog.findViewById(R.id.Country);
        searchButton = dialog.findViewById(R.id.save);


        statusText = dialog.findViewById(R.id.hint);

        connectButton= dialog.findViewById(R.id.connect);

        // GONE rather than INVISIBLE, so the button takes no space until a proxy is found.
        connectButton.setVisibility(View.GONE);

        // Must run before the adapter is built, since both lists are created there.
        loadCountries();

        countrySpinner.setPrompt("Country");
        countrySpinner.setAdapter(new ArrayAdapter<>(
                context, android.R.layout.simple_list_item_1, countryNames));

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // map the selected country name to its code
                String name = parent.getItemAtPosition(position).toString();

                // Names and codes are parallel lists, so the name's index picks its code. indexOf
                // returns the first match, so either Thailand entry gives TH.
                countryCode = countryCodes.get(countryNames.indexOf(name));

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting to 0 lets the receiver accept the answer to this new search.
                searchState = 0;
                statusText.setText("Searching");
                AppData.giveFeedback(context);

                // The new object is not stored, and this dialog reads results only through its
                // receiver.
                new ProxyFetcher(context,countryCode);

            }
        });


        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                searchState = 0;
                // proxyInfo is filled from AppData.searchProxy, while the proxy applied below
                // uses the ip and port taken from the broadcast.
                AppData.proxyInfo.clear();

                AppData.proxyInfo.put("ip",AppData.searchProxy.get("ip"));

                AppData.proxyInfo.put("port",AppData.searchProxy.get("port"));

                AppData.giveFeedback(context);

                // An empty proxyIp means no broadcast supplied a proxy, so the dialog just closes
                // without applying anything.
                if (!proxyIp.isEmpty()){

                    ProxyApplier.applyProxy(context,proxyIp,proxyPort);
                    ProxyApplier.applyProxy(context,proxyIp,proxyPort);
                    ProxyApplier.applyProxy(context,proxyIp,proxyPort);
                    ProxyApplier.applyProxy(context,proxyIp,proxyPort);
                    ProxyApplier.applyProxy(context,proxyIp,proxyPort);

                }
                dialog.dismiss();


            }
        });


        dialog.show();

    }



    private void loadCountries(){

        // The name at index i pairs with the code at index i in countryCodes. Adding a country
        // means adding to both lists at the same position.
        countryNames = new ArrayList<>();
        countryNames.add("Germany");
        countryNames.add("USA");
        countryNames.add("Indonesia");
        countryNames.add("Australia");
        countryNames.add("France");
        countryNames.add("Canada");
        countryNames.add("Brazil");
        countryNames.add("Russia");
        countryNames.add("Iran");
        countryNames.add("Ukraine");
        countryNames.add("India");
        countryNames.add("China");
        countryNames.add("Bangladesh");
        countryNames.add("Poland");
        countryNames.add("Czech Republic");
        countryNames.add("Colombia");
        countryNames.add("Argentina");
        countryNames.add("South Africa");
        countryNames.add("Thailand");
        countryNames.add("Spain");
        countryNames.add("Thailand");
        countryNames.add("Turkey");
        countryNames.add("Bulgaria");

        countryCodes = new ArrayList<>();
        countryCodes.add("DE");
        countryCodes.add("US");
        countryCodes.add("ID");
        countryCodes.add("AU");
        countryCodes.add("FR");
        countryCodes.add("CA");
        countryCodes.add("BR");
        countryCodes.add("RU");
        countryCodes.add("IR");
        countryCodes.add("UA");
        countryCodes.add("IN");
        countryCodes.add("CN");
        countryCodes.add("BD");
        countryCodes.add("PL");
        countryCodes.add("CZ");
        countryCodes.add("CO");
        countryCodes.add("AR");
        countryCodes.add("ZA");
        countryCodes.add("TH");
        countryCodes.add("ES");
        countryCodes.add("TH");
        countryCodes.add("TR");
        countryCodes.add("BG");


    }

}

/*
 * Runs the login screen of the hybrid app: a WebView loads a connection-specific login route of
 * the HTML5 bundle, and that page calls back into this activity through the "my_balances"
 * JavaScript bridge. On creation the activity restores the shared state held in static fields of
 * Main if the process was restarted, then picks a wifi or cell route. It either loads that route
 * straight away or waits while onResume sends an asynchronous authenticateSub request. Bridge
 * methods mostly delegate to MTNCommunications and Main. Asynchronous replies return through
 * NetworkSpecifiedRequest, which records the cookie outcome and reloads the page, or hands the
 * reply to the page's asyncReturn function.
 */
package com.velretro.mymtnza.hybrid;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Login Activity
 * 
 * Hosts the hybrid login web pages and exposes native methods to them through a JavaScript interface.
 */
public class LogIn extends Activity {

    /**
     * Created in onCreate; bridge methods that touch it post their work to it, because JavaScript
     * interface calls arrive on a WebView background thread rather than the UI thread.
     */
    public WebView webView;

    // connection type wifi / cell
    public String connectionType;

    // Login Variables - for the whole process
    public String loginURL;
    /**
     * Set to 1, 2 or 3 by the matching loginStep method and reset to 0 whenever a login route is
     * chosen again.
     */
    public int current_login_step;

    // Logic for back pressed
    public int backCounter;
    public static boolean backWasPressed = false;

    // Used for actual login
    MTNCommunications comms;

    // Used for login steps
    public String encryptedNumber;
    /**
     * Together with the next line, these keep the arguments of the latest call to each login step.
     */
    public String step1Number;
    public String step1URL, step2URL, step3URL;

    /**
     * Assigned in onCreate and again in refresh; always this activity.
     */
    public Context context;

    // LifeCycle Methods
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        // In case android terminated application
        if (Main.sharedPreferences == null) {
            // Rebuilds the preferences, editor and HTML5 base URL that Main otherwise sets up,
            // falling back to the bundled asset index when html_location was never stored.
            Main.sharedPreferences = getSharedPreferences("myMTNza_preferences", Context.MODE_PRIVATE);
            Main.editor = Main.sharedPreferences.edit();
            Main.html5_url = Main.sharedPreferences.getString("html_location", "file:///android_asset/Hybrid_myMTNza/index.html?");
        }

        // In case android terminated application
        if (Main.scopeVariables == null)
            Main.setupScopeVairables(this);

        // getActionBar exists only from Honeycomb on, hence the version check before hiding it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
        }

        // set up the connection type
        connectionType = getConnection();

        // set up base login URLs
        loginURL = "";
        // Reset so that a fresh page load starts the login flow from no step.
        current_login_step = 0;

        // set login URLS based on connection type
        if (connectionType.equals("Wifi")) {
            loginURL = Main.html5_url + "/#/login/wifi";

            // Set key value pair for the connection type
            Main.setKeyValuePair("connectionType", "wifi");
            Main.isConnected = true;
        } else if (connectionType.equals("Mobile")) {

            loginURL = Main.html5_url + "/#/login/cell";

            // Set key value pair for the connection type
            Main.setKeyValuePair("connectionType", "cell");
            Main.isConnected = true;
        } else {

            // Offline still loads the wifi route, but Main.isConnected is cleared and no
            // connectionType pair is stored.
            loginURL = Main.html5_url + "/#/login/wifi";
            Main.isConnected = false;
        }

        // Setup webview for login, to invoke android method
        webView = (WebView) findViewById(R.id.webView_logIn);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            // Pages loaded from file URLs may read other file URLs but not content from other
            // origins; both setters exist only from Jelly Bean on.
            webSettings.setAllowUniversalAccessFromFileURLs(false);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of the page follows the build type, so it is on only in debug
            // builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        Log.d("Log In URL", loginURL);

        // Every @JavascriptInterface method of this activity becomes callable from page script as
        // my_balances.<name>.
        webView.addJavascriptInterface(this, "my_balances");

        String cookieloaded = Main.getValueForKey("cookieloaded");
        String cookiefailed = Main.getValueForKey("cookiefailed");

        Main.getValueForKey("logged_in");

        // Load the login page when offline or once the cookie check has finished
        if (!hasNetwork() || cookieloaded.equalsIgnoreCase("1") || cookiefailed.equalsIgnoreCase("1")) {
            // When online and neither cookie flag is "1", nothing is loaded here; onResume then
            // sends authenticateSub and the async reply calls reloadWebview.
            Log.e("", "Should load , because cookieloaded " + cookieloaded + " cookieloaded " + cookieloaded);
            webView.loadUrl(loginURL);
            webView.reload();
        }

        // Must exist before onResume, because checkConnection's request and loading dialog both go
        // through it.
        comms = new MTNCommunications(Main.sharedPreferences, this);

        context = this;

        // Starts the two-press back sequence handled in onBackPressed.
        backCounter = 0;

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("onResume", "Welcome onResume");

        // Runs on every return to the activity, so each resume re-sends authenticateSub while the
        // flags say neither all_loading nor logged_in.
        checkConnection(this);

    }

    // Public static funtions
    public static void checkConnection(LogIn activity) {

        // Both flags are stored as strings and only the value "1" counts as set.
        String all_loading = Main.getValueForKey("all_loading");
        String logged_in = Main.getValueForKey("logged_in");

        // Offline: no request is sent and the login route is loaded directly, which then is the
        // wifi path.
        if (!activity.hasNetwork()) {
            Welcome.checkingAuthsub = false;

            activity.reloadWebview();
        } else if (activity.hasNetwork() && !all_loading.equalsIgnoreCase("1") && !logged_in.equalsIgnoreCase("1")) {
            // Not everything loaded and not logged in, send auth sub
            Welcome.checkingAuthsub = true;
            // The third argument "1" makes the call asynchronous; the checkingAuthsub flag set
            // just before tells onPostExecute to treat the reply as the cookie check rather than a
            // page request.
            activity.performSpecifiedRequest("oauth/v1/authenticateSub", "1", "1");
            // Dismissed in onPostExecute once the authenticateSub reply arrives.
            activity.displayDialog("Loading...");
        } else {
            Welcome.checkingAuthsub = false;
        }

    }

    // END PUlBIC STATIC FUNc

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is ever shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @JavascriptInterface
    public String getLoginCredentials() {
        // Passes this activity to comms and returns its string to the page unchanged.
        return comms.getLoginInfo(this);
    }

    @JavascriptInterface
    public void upPushCount(String store) {

    }

    // Login Step 1 - Username input
    @JavascriptInterface
    public String loginStep1(String url, String number) {

        current_login_step = 1;

        step1Number = number;
        step1URL = url;

        // Runs on the bridge thread and returns comms' reply to the page as is.
        String response = comms.performStep1(url, number);

        return response;
    }

    @JavascriptInterface
    public String g(String value) {
        // Forwards the value and this activity to Welcome.gg and returns its result unchanged.
        return Welcome.gg(value, this);
    }

    // Login Step 2 - Password input
    @JavascriptInterface
    public String loginStep2(String url) {

        current_login_step = 2;

        step2URL = url;

        // Same pattern as step 1, with only the URL passed on.
        String response = comms.performStep2(url);

        return response;
    }

    // Login Step 3
    @JavascriptInterface
    public String loginStep3(String url) {

        current_login_step = 3;

        step3URL = url;

        // Same pattern again; the page decides from the reply whether to call goToMain.
        String response = comms.performStep3(url);

        return response;
    }

    // After successful login, this function returns the user to Main Activity to access the HTML5 site with user
    // credentials
    @JavascriptInterface
    public void goToMain() {

        // Go back to Main Activity
        Intent intent = new Intent(this, Main.class);

        // NEW_TASK combined with CLEAR_TASK removes every activity of the current task, so Main
        // starts as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // Kill current Log In Activity
        finish();
    }

    /********************** Calling Netowrk operations from Browser ********************/

    // Perform a network reqest to specified URL, returns a string
    @JavascriptInterface
    public String performSpecifiedRequest(String request_url, String headerURL) {

        // The two-argument form from the page always runs synchronously.
        return performSpecifiedRequest(request_url, headerURL, "0");

    }

    @JavascriptInterface
    public String performSpecifiedRequest(String request_url, String headerURL, String performAsync) {

        // Null or empty means synchronous; any value other than "0" or "1" sends nothing and
        // returns an empty string.
        if (performAsync == null || performAsync.equals("")) {
            performAsync = "0";
        }

        if (performAsync.equals("1")) {
            // ASYNC call, params are sent to Background Thread
            String[] params = {request_url, headerURL};
            // Returns "" at once; the real result reaches the page later through asyncReturn in
            // onPostExecute.
            new NetworkSpecifiedRequest().execute(params);
        } else if (performAsync.equals("0")) {
            // SYNCHRONOUS CALL - Run on Main Thread
            // NOTE: This involves Network I/O and could possibly block the UI.
            return comms.specifiedRequest(request_url, headerURL);
        }

        return "";
    }

    // END of Network operations

    // Display dialog
    @JavascriptInterface
    public void showAlert(String title, String message) {

        // The OK button just closes the dialog; nothing is reported back to the page.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting Positive "OK" Button
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();

    }

    // display progress dialog - json: String message to display in dialog
    @JavascriptInterface
    public void displayDialog(String message) {
        // comms owns the progress dialog; this activity is passed as its host.
        comms.displayDialog(this, message);
    }

    // Hide progress dialog
    @JavascriptInterface
    public void dismissDialog() {
        comms.dismissDialog(this);
    }

    // Only logs the requested URL; nothing is opened
    @JavascriptInterface
    public void openWebPage(String url) {

        Log.e("OPEN URL", "OPEN URL  " + url);

        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.e("", "SHOULD Redir to URL");
            }
        });
    }

    @JavascriptInterface
    public String refresh(String id_html5) {

        // Reset so that context refers to this activity before comms refreshes the balance
        // element.
        context = this;

        // id_html5 is the id of the HTML5 element
        // which gets updated with balance data.

        String result = comms.refresh(id_html5);

        return result;
    }

    // Used to store variables for local access
    @JavascriptInterface
    public String setKeyValuePair(String key, String value) {

        // Main stores the pair; its status string is logged and passed back to the page.
        String result = Main.setKeyValuePair(key, value);
        Log.d("Setting : ", "Setting : " + key + " to : " + value + " . Response : " + result);

        return result;
    }

    // Get value for key
    @JavascriptInterface
    public String getValueForKey(String key) {
        return Main.getValueForKey(key);
    }

    @JavascriptInterface
    public String toBase64(String encoded_number) {

        return Main.toBase64(encoded_number);
    }

    ////////////////////// JAVASCRIPT. For see mobile site.

    @JavascriptInterface
    public void log(String str) {

        // Lets page script write to logcat under one tag.
        Log.i("JAVASCRIPT LOG", str);
    }

    @JavascriptInterface
    public void sendEmail(String text, String subject) {
        //Using Android's mailing interface
        Log.i("Send email", "");
        String[] TO = {"support@mail.example"};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");


        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // The chooser lists every app that handles ACTION_SEND; if none exists, the toast is
            // shown instead.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            Log.i("Finished sending email...", "");
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                    "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    // javascript: showMultiOptionDialog, to display the Buy Options
    @JavascriptInterface
    public void showMultiOptionDialog(String title, String message, String products) {

        // Products arrive as one comma-separated string, e.g. "A,B,C" gives three rows indexed 0
        // to 2; labels are not trimmed, and an empty string still yields one empty row.
        final String[] productsArray = products.split(",");
        ArrayList<String> productsList = new ArrayList<String>();

        for (int i = 0; i < productsArray.length; i++) {
            Log.e("Button ", "Button " + i + " : " + productsArray[i]);
            productsList.add(productsArray[i]);
        }

        //open a new dialog with a list of all the options that the user can select
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(this);

        View listing = inflater.inflate(R.layout.alert_dialog_multioption, null);

        final ListView lv = (ListView) listing.findViewById(R.id.list);
        TextView tv = (TextView) listing.findViewById(R.id.message_body);
        tv.setText(message);

        // Rows use the single-choice layout, but choice mode is none, so no row stays checked and
        // a tap acts at once.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, productsList);

        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);


        builder.setView(listing);

        final AlertDialog alert = builder.create();

        alert.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                // The dialog closes before the page is told of the choice.
                alert.dismiss();

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passes the tapped row's position to the page's buyOptionSelected; posted
                        // so that loadUrl runs on the UI thread.
                        webView.loadUrl("javascript:buyOptionSelected(" + position + ")");
                    }
                });

            }
        });


    }


    @JavascriptInterface
    public String getConnection() {

        // Wifi wins when both are connected; an empty string means neither, which callers treat as
        // offline.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mWifi != null && mWifi.isConnected()) {
            return "Wifi";
        } else if (mMobile != null && mMobile.isConnected()) {
            return "Mobile";

        }

        return "";
    }

    @JavascriptInterface
    public boolean hasNetwork() {
        //Two types of network to be connected, Wifi and Mobile
        boolean has_network = true;
        // Same test as getConnection, so this is true exactly when getConnection returns "Wifi" or
        // "Mobile".
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mWifi != null && mWifi.isConnected()) {
            Log.d("Wifi 22222: ", mWifi.getState().toString());
        } else if (mMobile != null && mMobile.isConnected()) {
            Log.d("Mobile 111: ", mMobile.getState().toString());
        } else {
            has_network = false;
            Log.d("NOT F+COCNNCNCCN: ", "cewdweewwe");
        }

        return has_network;
    }

    @JavascriptInterface
    public void openLoginTsCs() {

        // Posted to the WebView so that the terms activity starts from the UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LogIn.this, LoginTsCs.class);
                startActivity(intent);
            }
        });

    }


    @Override
    public void onBackPressed() {

        // First press only counts: 0 becomes 1. The second press runs the default back behaviour,
        // sets 0, then increments to 1, so a further press would leave at once.
        Log.d("onbackpressed", backCounter + "");

        // Only leave on a repeated back press
        if (backCounter > 0) {

            super.onBackPressed();
            backCounter = 0;

        }

        backCounter++;
    }

    /**
     * Lets the page handle back by calling its onNativeBackPressed function on the UI thread.
     */
    public void nativeBackPressed() {

        webView.post(new Runnable()
        {
            @Override
            public void run()
            {

                webView.loadUrl("javascript:onNativeBackPressed()");


            } } );


    }

    /**
     * Chooses the route again from the current connection, so a page first loaded offline switches
     * to the cell route once mobile data is up.
     */
    public void reloadWebview() {
        connectionType = getConnection();

        // set up base login URLs
        loginURL = "";
        current_login_step = 0;

        if (connectionType.equals("Wifi")) {
            loginURL = Main.html5_url + "/#/login/wifi";

            // Set key value pair for the connection type
            Main.setKeyValuePair("connectionType", "wifi");
            Main.isConnected = true;
        } else if (connectionType.equals("Mobile")) {

            loginURL = Main.html5_url + "/#/login/cell";

            // Set key value pair for the connection type
            Main.setKeyValuePair("connectionType", "cell");
            Main.isConnected = true;
        } else {

            loginURL = Main.html5_url + "/#/login/wifi";
            Main.isConnected = false;
        }


        Log.e("reloadWebview", "reloadWebview " + loginURL);

        webView.loadUrl(loginURL);
        webView.reload();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// INNER CLASSES ////////////////////////////////


    public class NetworkSpecifiedRequest extends AsyncTask<String, Integer, String> {

        /**
         * Kept from doInBackground so onPostExecute can pick a handler by URL; the header value is
         * stored but not read there.
         */
        private String specifiedRequestUrl = null;
        private String headerURL = null;

        @Override
        protected String doInBackground(String... params) {

            // params always holds the request URL followed by the header value, as built in
            // performSpecifiedRequest.
            Log.d("Javascript Callback", "doInBackground() >>> " + params[0] + " -->" + params[1]);

            this.specifiedRequestUrl = params[0];
            this.headerURL = params[1];
            // Runs off the UI thread; the string returned here is handed to onPostExecute.
            return comms.specifiedRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            webView.post(new Runnable() {
                @Override
                public void run() {

                    // Tested first, so while the flag is set, any async reply is taken as the
                    // authenticateSub response, whatever URL it came from.
                    if (Welcome.checkingAuthsub) {

                        Log.e("Welcome.checkingAuthsub", "RWelcome.checkingAuthsub");

                        Welcome.checkingAuthsub = false;
                        dismissDialog();

                        JSONObject response = null;
                        try {
                            // A reply that is not JSON leaves response null; the flags stay
                            // unchanged but the page is still reloaded below.
                            response = new JSONObject(result);
                        } catch (Exception e) {
                            Log.e("", "Errir" + e.getMessage());
                        }

                        if (response != null) {

                            Log.e("Result for AUTGHSUN BBB : ", "Result for AUTGHSUN BBB : " + response);

                            // A status field marks failure and becomes the stored reason, and a
                            // cookie field marks success; a reply with both counts as failure
                            // because status is tested first.
                            if (response.has("status")) {
                                Main.setKeyValuePair("cookiefailed", "1");
                                Main.setKeyValuePair("cookieloaded", "0");

                                try {
                                    Main.setKeyValuePair("cookieFailedReason", response.getString("status"));
                                } catch (Exception e) {
                                    Log.e("", "Errir" + e.getMessage());
                                }

                            } else if (response.has("cookie")) {
                                Main.setKeyValuePair("cookiefailed", "0");
                                Main.setKeyValuePair("cookieloaded", "1");
                                Main.setKeyValuePair("cookieFailedReason", "");
                            }


                        }
                        // Loads the login route after every authenticateSub reply, whether or not
                        // the cookie flags changed.
                        reloadWebview();

                    } else if (specifiedRequestUrl.indexOf("pi.php") > 0 || specifiedRequestUrl.indexOf("piwik.php") > 0) {
                        // Tracking requests get no callback

                    } else if (specifiedRequestUrl.indexOf("logapperror") > 0) {
                        // Error logging requests get no callback

                    } else if (specifiedRequestUrl.indexOf("api/v1/getContent?name=mtn%20zone") > 0) {


                        // The zone content is stored in full, and the page is only signalled with
                        // '1' instead of being given the body.
                        Main.setKeyValuePair("mtnzone_html", result);

                        webView.loadUrl("javascript:asyncReturn('1')");

                    } else if (result != null) {

                        // quote turns the reply into a quoted JavaScript string literal, and %
                        // becomes %25 because loadUrl percent-decodes javascript: URLs; e.g.
                        // {"a":"5%"} becomes "{\"a\":\"5%25\"}".
                        String string = JSONObject.quote(result).replace("%", "%25");


                        Log.e("LOgin", "Response in Login : " + string);

                        // A null reply skips this branch, so the page gets no asyncReturn call at
                        // all.
                        webView.loadUrl("javascript:asyncReturn(" + string + ")");
                    }


                }
            });
        }
    }

}

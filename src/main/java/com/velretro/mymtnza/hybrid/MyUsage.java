/*
 * Hosts a web page in a WebView and exposes this fragment to its scripts as the JavaScript object
 * "my_balances", so the page can call native helpers for dialogs, stored key-value pairs, tokens,
 * network state, email and HTTP requests. onCreateView must run before any bridge call, because it
 * creates webView and comms, which most bridge methods use. Requests run either synchronously,
 * returning the body directly, or through NetworkSpecifiedRequest, which later hands the body to
 * the page's asyncReturn function. For the back button, nativeBackPressed calls the page's
 * onNativeBackPressed, and the page calls backPressedHandled to reset Main's back-press state.
 */
package com.velretro.mymtnza.hybrid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;

public class MyUsage extends Fragment implements WebViewControllerInterface {

    WebSettings webSettings;
    /**
     * Assigned in onCreateView and used by the bridge callbacks and the async task to call back
     * into the page.
     */
    public WebView webView;

    /**
     * Does the HTTP and progress-dialog work for the bridge methods, and is built from
     * Main.sharedPreferences.
     */
    MTNCommunications comms;

    AlertDialog alert;

    // Start page loaded in the WebView
    public String default_url = "";

    public MyUsage() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView", "Called");
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_my_balances, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView_my_balances);

        // The settings are changed through this local, so the webSettings field is never assigned
        // here.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // The page and its resources are always fetched from the network, never from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // These file-URL access settings exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Remote inspection of the page is turned on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        // The interface is registered before the page loads, so scripts can find my_balances while
        // the page starts up.
        webView.addJavascriptInterface(this, "my_balances");

        Log.d("MyUsage URL", default_url);
        webView.loadUrl(default_url);


        alert = new AlertDialog.Builder(getActivity()).create();

        comms = new MTNCommunications(Main.sharedPreferences, getActivity());

        return rootView;
    }
    /*
    Exposed helper method to Javascript >>> Welcome.gg
     */
    @android.webkit.JavascriptInterface
    public String g(String number) {
        return Welcome.gg(number, getActivity());
    }

    /*
    Exposed helper method to Javascript >>> MTNCommunications.displayDialog(Context, String)
     */
    @android.webkit.JavascriptInterface
    public void displayDialog(String msg) {
        comms.displayDialog(getActivity(), msg);
    }

    /*
    Exposed helper method to Javascript >>> MTNCommunications.dismissDialog(Context)
     */
    @android.webkit.JavascriptInterface
    public void dismissDialog() {
        comms.dismissDialog(getActivity());
    }

    /*
    Exposed helper method to Javascript >>> MTNCommunications.specifiedRequest(String, String)
     */
    @android.webkit.JavascriptInterface
    public String performSpecifiedRequest(String specifiedRequestUrl, String headerUrl) {

        // Defaults to synchronous mode "0".
        return performSpecifiedRequest(specifiedRequestUrl, headerUrl, "0");
    }

    /*
    Exposed helper method to Javascript >>> MTNCommunications.specifiedRequest(String, String)
     */

    @android.webkit.JavascriptInterface
    public String performSpecifiedRequest(String specifiedRequestUrl, String headerUrl, String async) {

        Log.d("Usage Async!!>>", "kjabsjbadjbadbjkakb");

        // A null or empty mode is treated as synchronous.
        if (async == null || async.equals("")) async = "0";

        // In async mode the request runs on a background thread and the call returns "" at once.
        // Any mode other than "0" or "1" returns "" and sends no request.
        if (async.equals("1")) {
            //enable an async call
            String[] p = {specifiedRequestUrl, headerUrl};

            new NetworkSpecifiedRequest().execute(p);

            return "";

        } else if (async.equals("0")) {
            // Blocks the calling bridge thread until comms returns the response body.
            return comms.specifiedRequest(specifiedRequestUrl, headerUrl);
        } else return "";
    }

    /*
    Exposed to Javascript >>> Creates an Alert Dialog with the Buttons
     */
    @android.webkit.JavascriptInterface
    public void showMultiOptionDialog(String title, String message, String buttons, final String type) {
        // Labels are comma-separated and not trimmed, so "Buy,Cancel" gives rows at positions 0
        // and 1.
        String[] btnArr = buttons.split(",");

        final ArrayList<String> buttonsList = new ArrayList<String>();

        for (int i = 0; i < btnArr.length; i++) {
            Log.e("Button ", "Button " + i + " : " + btnArr[i]);
            buttonsList.add(btnArr[i]);
        }

        ListAdapter adapter;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_multioption, null);
        final ListView lv = (ListView) dialogView.findViewById(R.id.list);
        TextView tv = (TextView) dialogView.findViewById(R.id.message_body);
        tv.setText(message);

        adapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_single_choice,
                buttonsList);

        lv.setAdapter(adapter);
        // Rows use the single-choice layout, but no choice is kept, so a tap acts at once through
        // the item listener.
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);

        builder.setView(dialogView);

        // This local dialog shadows the alert field, so the listener dismisses this dialog only.
        final AlertDialog alert = builder.create();

        alert.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position,
                                    long id) {
                Log.e(type + " SELECTED ITEM ", "SELECTED ITEM " + position + " : " + buttonsList.get(position));
                alert.dismiss();

                // Passes the zero-based row position to the page's buyOptionSelected. The type
                // argument is used only in the log.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:buyOptionSelected(" + position + ")");
                    }
                });

            }
        });
    }

    @android.webkit.JavascriptInterface
    public String toBase64(String message) {
        return Main.toBase64(message);
    }

    @android.webkit.JavascriptInterface
    public String setKeyValuePair(String key, String value) {
        return Main.setKeyValuePair(key, value);
    }

    @android.webkit.JavascriptInterface
    public boolean hasNetwork() {
        // Only Wi-Fi and mobile connections are checked, and true is returned if either is
        // connected. Main.connManager must already be set.
        ConnectivityManager connManager = Main.connManager;
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected())) {
            return true;
        } else return false;
    }

    @android.webkit.JavascriptInterface
    public void upPushCount(String value) {
        return;
    }

    @android.webkit.JavascriptInterface
    public String getValueForKey(String key) {
        return Main.getValueForKey(key);
    }

    @android.webkit.JavascriptInterface
    public String getTokens() {
        Log.d("My Usage", "getTokens() Called");
        // Returns the saved access token, or "" if none is stored.
        return Main.sharedPreferences.getString("accessToken", "");
    }

    @android.webkit.JavascriptInterface
    public void log(String value) {
        Log.i("JAVASCRIPT LOG", value);
    }

    @android.webkit.JavascriptInterface
    public void sendEmail(String message, String subject) {
        Log.i("Send email", "");
        String[] TO = {"feedback@company.example"};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");


        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            // If no app can handle the chooser, the catch shows a toast instead.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            // The host activity is finished as soon as the chooser opens, before the user sends
            // anything.
            getActivity().finish();
            Log.i("Finished sending email...", "");
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(),
                    "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void nativeBackPressed() {
        // The JavaScript call is posted to the WebView's thread. If the page handles back itself,
        // it is expected to call backPressedHandled.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:onNativeBackPressed()");
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void backPressedHandled() {
        // Clears Main's back-press state so the next press starts again from zero.
        Main.backWasPressed = false;
        Main.backCounter = 0;
    }


	/*
	 * AsyncTask for Android network operations
	 */

    private class NetworkSpecifiedRequest extends AsyncTask<String, Integer, String> {

        /**
         * Both are set in doInBackground and read by onPostExecute to decide how the result
         * reaches the page.
         */
        private String specifiedRequestUrl = null;
        private String headerURL = null;


        @Override
        protected String doInBackground(final String... urls) {
            // urls[0] is the request URL and urls[1] the header URL, in the order
            // performSpecifiedRequest packs them.
            Log.d("Javascript Callback", "doInBackground() >>> " + urls[0] + " --> " + urls[1]);
            specifiedRequestUrl = urls[0];
            headerURL = urls[1];
            return comms.specifiedRequest(urls[0], urls[1]);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            webView.post(new Runnable() {
                @Override
                public void run() {
                    // A response is passed on only if none of these substrings appears past the
                    // first character of the URL. Analytics and error-log responses are only
                    // logged.
                    if (specifiedRequestUrl.indexOf("pi.php") <= 0 && specifiedRequestUrl.indexOf("piwik.php") <= 0 && specifiedRequestUrl.indexOf("logapperror") <= 0) {

                        // For this content request, the body is stored under "mtnzone_html" and
                        // the page only gets '1'. The page can read the body with
                        // getValueForKey("mtnzone_html").
                        if (specifiedRequestUrl.indexOf("api/v1/getContent?name=mtn%20zone") > 0) {
                            // MTN Zone content is stored locally; the page only gets a flag back
                            Main.setKeyValuePair("mtnzone_html", result);
                            webView.loadUrl("javascript:asyncReturn('1')");
                        } else {
                            // JSONObject.quote turns the body into a quoted, escaped string
                            // literal. '%' becomes "%25" because the javascript: URL is
                            // percent-decoded, so a body of 50% reaches asyncReturn as "50%".
                            String res = JSONObject.quote(result).replace("%", "%25");
                            webView.loadUrl("javascript:asyncReturn(" + res + ")");
                        }
                    } else {
                        Log.e("Piwki", "Piwki , OS RETURN");
                    }
                }
            });
        }
    }
}

/*
 * Hosts a web page in a WebView and exposes this fragment to the page's JavaScript as
 * "my_balances", so the page can call native code for network checks, stored key-value pairs,
 * tokens, dialogs, navigation and HTTP requests. HTTP requests go through comms, either
 * synchronously with the body returned at once, or through NetworkSpecifiedRequest, which later
 * hands the result to the page's asyncReturn function. All native-to-page calls, such as
 * viewDidAppear, onNativeBackPressed and buyOptionSelected, are made by loading javascript: URLs
 * into the same WebView. onCreateView must run before any bridge call, because it creates webView
 * and comms.
 */
package com.velretro.mymtnza.hybrid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

public class BuyRecharge extends Fragment implements WebViewControllerInterface{
    public WebView webView;
    /**
     * onCreateView loads this URL once, so it has to be assigned before the view is created; an
     * unassigned fragment loads the empty string.
     */
    public String default_url = "";
    WebSettings webSettings;
    AlertDialog alert;

    /**
     * Stays null until onCreateView runs, so the request and dialog bridge methods work only after
     * the view exists.
     */
    MTNCommunications comms;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("BuyRecharge onCreateView", "BuyRecharge Called");
        View rootView = inflater.inflate(R.layout.fragment_my_balances, container, false);
        Log.d("BuyRecharge oncreate :", "THIS :" + BuyRecharge.this);

        webView = (WebView) rootView.findViewById(R.id.webView_my_balances);
        Log.d("BuyRecharge onCreateView", "BuyRecharge Called" + webView);
        Log.d("BuyRecharge onCreateView", "BuyRecharge Called" + webView);

        webSettings = webView.getSettings();

        // JavaScript must be on, because the page drives this fragment entirely through the bridge
        // methods below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes every load of the page go to the network rather than reuse cached
        // copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // These two setters exist only from API 16, hence the version check; file URLs may read
        // other file URLs but not content from other origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        //Enable chrome inspector for API >= 19 in debug builds
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Remote debugging follows BuildConfig.DEBUG, so with DEBUG false it stays off.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        // Registered before loadUrl so the object already exists on the first page load; each
        // @JavascriptInterface method becomes callable as my_balances.name(...).
        webView.addJavascriptInterface(this, "my_balances");
        Log.d("BuyRecharge URL",default_url);

        webView.loadUrl(default_url);

        alert = new AlertDialog.Builder(getActivity()).create();
        comms = new MTNCommunications(Main.sharedPreferences, getActivity());

        return rootView;
    }

    @JavascriptInterface
    public boolean hasNetwork(){
        // getNetworkInfo can return null for a network type the device lacks, so each result is
        // null-checked; only Wi-Fi or mobile count as online.
        NetworkInfo mWifi = Main.connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = Main.connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected());
    }

    @JavascriptInterface
    public String toBase64(String encoded_number){
        return Main.toBase64(encoded_number);
    }

    @JavascriptInterface
    public void log(String text){
        Log.i("JAVASCRIPT LOG", text);
    }

    @JavascriptInterface
    public String performSpecifiedRequest(String url, String hURL){
        // Pages that omit the flag get synchronous mode.
        return performSpecifiedRequest(url,hURL,"0");
    }
    @JavascriptInterface
    public String performSpecifiedRequest(String url, String hURL, String async){
        // "1" starts a background request and returns "" at once; "0" blocks the bridge call until
        // comms answers; any other value does nothing and returns "".
        if(async == null || async.equals("")){
            //Default to synchronous mode
            async = "0";
        }
        if(async.equals("1")){
            //Asynchronous Mode
            String[] parameters = {url,hURL};
            // The result reaches the page only later, through onPostExecute.
            new NetworkSpecifiedRequest().execute(parameters);
        }else if(async.equals("0")) {
            //Synchronous Mode
            return comms.specifiedRequest(url, hURL);
        }
        return "";
    }

    public class NetworkSpecifiedRequest extends AsyncTask<String,Integer,String>
    {
        /**
         * The URL is kept so onPostExecute can decide where the response goes.
         */
        private String specifiedRequestUrl = null;
        private String headerURL = null;

        @Override
        protected String doInBackground(String... strings) {
            Log.d("Javascript Callback", "doInBackground() >>> " + strings[0] + " --> " + strings[1]);
            specifiedRequestUrl = strings[0];
            headerURL = strings[1];
            return comms.specifiedRequest(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(final String s){
            super.onPostExecute(s);

            webView.post(new Runnable() {
                public void run() {
                    // Analytics and error-log URLs get no asyncReturn call at all, so the page
                    // must not wait for a reply to them.
                    if(specifiedRequestUrl.indexOf("pi.php") > 0 || specifiedRequestUrl.indexOf("piwik.php") > 0 || specifiedRequestUrl.indexOf("logapperror") > 0){
                        //Online analytics request here
                        //No need to post results back in the webView
                    }else{
                        // Zone content is stored under "mtnzone_html" and the page only receives
                        // the flag '1', leaving it to read the HTML back by key.
                        if(specifiedRequestUrl.indexOf("api/v1/getContent?name=mtn%20zone") > 0){
                            //MTN Zone Content
                            Main.setKeyValuePair("mtnzone_html",s);
                            webView.loadUrl("javascript:asyncReturn('1')");
                        }else{
                            //Any other request here: Just drop it back in the webview
                            String jsonString = JSONObject.quote(s).replace("%", "%25");
                            Log.d("JBUY ZON ZTRING",jsonString);
                            webView.loadUrl("javascript:asyncReturn(" + jsonString + ")");
                        }
                    }
                }
            });

        }
    }

    @JavascriptInterface
    public void showAlert(String title, String body){
            // A one-button dialog whose OK button only closes it.
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();


    }

    @JavascriptInterface
    public void displayDialog(String message) {
        comms.displayDialog(getActivity(), message);
    }

    @JavascriptInterface
    public void dismissDialog() {
        comms.dismissDialog(getActivity());
    }

    @JavascriptInterface
    public String setKeyValuePair(String key, String value) {
        return Main.setKeyValuePair(key, value);
    }

    @JavascriptInterface
    public void upPushCount(String presence) {
        //Intentionally empty in this view
    }

    /**
     * Called from native code, not from the page, to tell it to refresh through its viewDidAppear
     * function.
     */
    public void reloadData(){

        Log.d("BUY reload","YES");
        webView.loadUrl("javascript:viewDidAppear()");
    }

    @JavascriptInterface
    public String g(String key){
        return Welcome.gg(key, getActivity());
    }

    @JavascriptInterface
    public String getValueForKey(String key){
        return Main.getValueForKey(key);
    }

    @JavascriptInterface
    public void onBackPressed(){
        Log.d("onbackpressed from JS YE","onbackpressed from JS YE");
        getActivity().onBackPressed();
    }

    @JavascriptInterface
    public void showMultiOptionDialog(String title, String message, String buttons) {
        // Labels are split on commas, so a label cannot contain one; "Yes,No" yields two rows.
        String[] buttonsArray = buttons.split(",");
        final ArrayList<String> buttonsList = new ArrayList<>();
        for (int i=0;i<buttonsArray.length;i++){
            Log.e("Button ","Button " + i + " : " + buttonsArray[i]);
            buttonsList.add(buttonsArray[i]);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_multioption,null);
        ListView lv = (ListView) view.findViewById(R.id.list);
        TextView tv = (TextView) view.findViewById(R.id.message_body);
        tv.setText(message);

        ArrayAdapter adapter ;

        adapter = new ArrayAdapter(getActivity(),android.R.layout.simple_list_item_single_choice,buttonsList);
        lv.setAdapter(adapter);
        // CHOICE_MODE_NONE keeps the single-choice row layout from holding a checked state; the
        // click listener alone handles the selection.
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);

        builder.setView(view);

        final AlertDialog alert = builder.create();

        alert.show();

        // A tap closes the dialog and sends the row's index to the page; tapping "No" in "Yes,No"
        // calls buyOptionSelected(1).
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long l) {

                Log.e("SELECTED ITEM ", "SELECTED ITEM " + position + " : " + buttonsList.get(position));
                alert.dismiss();
                webView.post(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:buyOptionSelected("+position+")");
                    }
                });

            }
        });

    }


    @JavascriptInterface
    public String getTokens() {
        Log.d("Buy getTokens","Buy getTokens called");
        // Returns an empty string when no access token has been stored.
        return Main.sharedPreferences.getString("accessToken","");
    }

    @JavascriptInterface
    public void openWebPage(final String url){
        Log.e("OPEN URL","OPEN URL  " + url);
        // Bridge methods run on a WebView background thread, so the fragment transaction is posted
        // to the UI thread.
        webView.post(new Runnable() {
            public void run() {
                More more = new More();
                more.default_url = url;
                FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();
                // More is added over the current content and put on the back stack, so going back
                // returns to this page.
                fragmentManager.beginTransaction().add(R.id.content_frame, more).addToBackStack(null).commit();
                // backPressedHandled later resets this counter to 0.
                Main.backCounter = 2;
            }
        });
    }

    @Override
    public void nativeBackPressed(){
        // Back presses are first handed to the page; the page is expected to answer through
        // backPressedHandled.
        webView.post(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:onNativeBackPressed()");
            }
        });
    }
    @JavascriptInterface
    public void backPressedHandled(){
        // Clears both shared back-handling flags in Main once the page reports that it has dealt
        // with the back press.
        Main.backWasPressed = false;
        Main.backCounter = 0;
    }


}

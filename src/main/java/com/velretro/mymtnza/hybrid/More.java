/*
 * Loads one web page into a WebView and registers this fragment with that page's JavaScript under
 * the name "my_balances". Through it the page can dial, show dialogs, read and write stored
 * key/value pairs, check the network, make HTTP requests through MTNCommunications and log out.
 * onCreateView must run first, because it creates webView, dialog and comms, which every bridge
 * method uses. Requests marked async run in NetworkSpecifiedRequest, and its result goes back into
 * the page by calling asyncReturn on the WebView's thread. Matching ck.php links and openWebPage
 * calls stack a new More on the back stack, with its URL in default_url.
 */
package com.velretro.mymtnza.hybrid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

public class More extends Fragment implements WebViewControllerInterface {
    
    public WebView webView;
    AlertDialog alert;
    MTNCommunications comms;
	/**
	 * Must be assigned before the view is created, because onCreateView reads it once, both to
	 * decide whether to attach the bridge and to choose the page to load.
	 */
	public String default_url = "";    
	WebSettings webSettings;
    /**
     * This one spinner serves every load: onCreateView opens it, onPageStarted reopens it and
     * onPageFinished closes it.
     */
    ProgressDialog dialog;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	Log.d("onCreateView", "Called");

        View rootView = inflater.inflate(R.layout.fragment_my_balances, container, false);

        dialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
        

		webView = (WebView)rootView.findViewById(R.id.webView_my_balances);

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
            // With LOAD_NO_CACHE every load goes to the network, so the page never shows a cached
            // copy.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setUseWideViewPort(true);
		
        // These two setters exist only from API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	webSettings.setAllowFileAccessFromFileURLs(true);
        	webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// Remote debugging is on only in debug builds; the static call applies to every
        	// WebView in the process.
        	WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
        
	    webView.setWebViewClient(new WebViewClient() {
	    	
	    	@Override
	    	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
	                Log.d("WEBVIEW", "onPageStarted");
	                dialog.show();
	    	    super.onPageStarted(view, url, favicon);
	    	}
	    	@Override
	    	public void onPageFinished(final WebView view, String url) {
	                Log.d("WEBVIEW", "onPageFinished");
	    		dialog.dismiss();
	    	    super.onPageFinished(view, url);
	    	}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; false lets it
                // carry on in place.
                boolean should = false;

                // ck.php links open in a new More fragment instead of this view
                if (url.startsWith("http://"+Welcome.gg("65", getActivity())+"/ck.php")) {
                    Log.d("WEBVIEW OVErriDE", url);
                    openWebPage(url);
                    should = true;
                } else {
                    should = super.shouldOverrideUrlLoading(view, url);
                    Log.e("SHOULDDDD", "SHOUDLDDD :::: " + should);
                }

                return should;
            }
	    });
        
        // Only the app's own pages get the bridge; pages opened from other addresses do not
        if (default_url.startsWith(Main.html5_url)) {
            webView.addJavascriptInterface(this, "my_balances");
        }
        
        Log.d("More URL", default_url);
        
        // Loading starts only after the client and the bridge are attached, so the first page
        // already has both.
        webView.loadUrl(default_url);
        
        alert = new AlertDialog.Builder(getActivity()).create();
        // Page scripts reach comms through the bridge. It is assigned here, after loadUrl, which
        // only starts an asynchronous load.
        comms = new MTNCommunications(Main.sharedPreferences, getActivity());
        
        return rootView;
    }
	
	@JavascriptInterface
	public String g(String input) {
		// Passes the page's argument straight to Welcome.gg with the activity as context and
		// returns its result unchanged.
		return Welcome.gg(input, getActivity());
	}
/**
 * Has no JavascriptInterface annotation, so the page cannot call it; it shows CustomDialogFragment
 * under the tag "df".
 */
public void displayCustomDialog() {
	    
		CustomDialogFragment df = new CustomDialogFragment( );
		
		df.show(getFragmentManager(), "df");
		
	}
	
    @JavascriptInterface
    public void openDialer(String number){
    	// The number is put into the URI as given, so "123" becomes "tel:123". ACTION_DIAL opens
    	// the dialer with it filled in and does not place the call.
    	final String telUri = "tel:"+number;
    	
        Log.e("Open dialer", "Open dialer!!"+telUri);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(telUri));
        startActivity(intent);
    }

    @JavascriptInterface
    public void log(String text) {
    	Log.i("JAVASCRIPT LOG", text);
    }
    
    @JavascriptInterface
    public void displayDialog(String message)
    {
    	comms.displayDialog(getActivity(), message);
    }
    
    @JavascriptInterface
    public void dismissDialog()
    {
    	comms.dismissDialog(getActivity());
    }
    
    @JavascriptInterface
    public String performSpecifiedRequest(String url, String hURL)
    {
    	// The two-argument form defaults to synchronous mode "0", so the response comes back as
    	// the return value.
    	return performSpecifiedRequest(url, hURL, "0");
    }
    
    @JavascriptInterface
    public String performSpecifiedRequest(String url, String hURL, String async)
    {
    	// Null or empty becomes "0". "1" starts a background task and returns "" at once, and the
    	// response arrives later through asyncReturn. Any other value, such as "2", sends nothing
    	// and returns "".
    	async = (async == null || async.equals("")) ? "0" : async;      	
    	if(async.equals("1")) {
    		String[] parameters = {url, hURL};
    		new NetworkSpecifiedRequest().execute(parameters);
    	} else if(async.equals("0")) {
    		// Blocks the bridge thread that made the call until comms returns the response.
    		return comms.specifiedRequest(url, hURL);
    	}
    	return "";
    }
    
    @JavascriptInterface
    public String setKeyValuePair(String key, String value)
    {    	
    	return Main.setKeyValuePair(key, value);
    }
    
    @JavascriptInterface
    public String getValueForKey(String key)
    {
    	return Main.getValueForKey(key);
    }
    
    @JavascriptInterface
    public String toBase64(String encoded_number)
    {
    	return Main.toBase64(encoded_number);
    }
    
    @JavascriptInterface
    public void logout()
    {
    	// NEW_TASK with CLEAR_TASK removes the current activity stack, so Back cannot lead from
    	// LogIn to the signed-in screens.
    	Intent loginIntent = new Intent(getActivity(), LogIn.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Tokens and session flags are reset before LogIn starts, so the login screen finds a
        // signed-out state.
        Main.setKeyValuePair("accessToken", "");
        Main.setKeyValuePair("yaccessToken", "");
        Main.setKeyValuePair("yrefreshToken", "");
        Main.setKeyValuePair("refreshToken", "");
        Main.setKeyValuePair("accessToken", "");
        Main.setKeyValuePair("accessToken", "");
        Main.setKeyValuePair("accessToken", "");
        Main.setKeyValuePair("non_mtn", "0");
        Main.setKeyValuePair("should_login", "0");
        Main.setKeyValuePair("wasredirected", "0");
        Main.setKeyValuePair("all_loaded", "0");
        Main.setKeyValuePair("cookiefailed", "0");
        Main.setKeyValuePair("cookieloaded", "0");
        Main.setKeyValuePair("all_loading", "0");
        Main.setKeyValuePair("logged_in", "0");
        Main.setKeyValuePair("should_login", "0");
        
        getActivity().startActivity(loginIntent);
    }
	
    @JavascriptInterface
    public void openWebPage(final String url) {
        Log.e("OPEN URL", "OPEN URL "+url);
        // Bridge calls arrive off the main thread, so the fragment transaction is posted to the
        // WebView's UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                More f = new More();
                // Set before the fragment is added, because the new instance reads default_url in
                // its own onCreateView.
                f.default_url = url;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // add with addToBackStack keeps this page underneath, so Back pops the new page
                // and shows this one again.
                fragmentManager.beginTransaction().add(R.id.content_frame, f).addToBackStack(null).commit();
                // backPressedHandled later sets this counter back to 0.
                Main.backCounter = 2;
            }
        });
	}
    
    @Override
    public void nativeBackPressed() {

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:onNativeBackPressed()");
            }
        });
    }
    
    @JavascriptInterface
    public void showMultiOptionDialog(final String title, final String message, final String buttons){

        // Button labels arrive comma-separated, so a label cannot itself hold a comma.
        // "Yes,No,Cancel" gives rows 0, 1 and 2, and an empty string gives one empty row.
        final String[] buttonsArray = buttons.split(",");
        final ArrayList<String> buttonsList = new ArrayList<String>();

        for (int i = 0; i < buttonsArray.length; i++) {
            Log.e("Button ", "Button "+i+" : "+buttonsArray[i]);
            buttonsList.add(buttonsArray[i]);
        }

        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        View custom_view = null;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        custom_view = inflater.inflate(R.layout.alert_dialog_multioption, null);
        final ListView lv = (ListView)custom_view.findViewById(R.id.list);
        TextView tv = (TextView)custom_view.findViewById(R.id.message_body);
        tv.setText(message);
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(
                        getActivity(),
                        android.R.layout.simple_list_item_single_choice,
                        buttonsList );
        lv.setAdapter(arrayAdapter);
        // CHOICE_MODE_NONE leaves no lasting check on the single-choice rows; taps are reported
        // only through the listener below.
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        builder.setView(custom_view);
        // This local alert shadows the field, and the click listener dismisses this dialog, not
        // the field's.
        final AlertDialog alert = builder.create();
        alert.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
                Log.e("SELECTED ITEM ", "SELECTED ITEM " + position + " : " + buttonsList.get(position));
                alert.dismiss();
                webView.post(new Runnable() {

                    @Override
                    public void run() {

                        // Sends the tapped row's index to the page, so tapping "No" in the example
                        // above calls buyOptionSelected(1).
                        webView.loadUrl("javascript:buyOptionSelected(" + position + ")");

                    }
                });
            }
        });
    }
    
    
    @JavascriptInterface
    public void upPushCount(String no){

    }

    @JavascriptInterface
    public void backPressedHandled() {
        // Clears Main's back-press state, including the counter that openWebPage sets to 2.
        Main.backWasPressed = false;
        Main.backCounter = 0;
    }

    @JavascriptInterface
    public boolean hasNetwork () {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null for a network type the device lacks, hence the null checks.
        // Only Wi-Fi and mobile count, so other connection types give false.
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected()));
    } 
    
    /**
     * Runs one request off the main thread. execute takes {url, headerURL}, and onPostExecute
     * delivers the response to the page. As an inner class it uses the fragment's comms and
     * webView.
     */
    public class NetworkSpecifiedRequest extends AsyncTask<String, Integer, String> {
    	private String specifiedRequestUrl = null;
    	private String headerURL = null;
    	
		@Override
		protected String doInBackground(String... strings) {
			Log.d("Javascript Callback", "doInBackground() >>> "+strings[0]+" --> "+strings[1]);
			// Kept in a field so onPostExecute, which gets only the response, can choose how to
			// deliver it.
			specifiedRequestUrl = strings[0];
	    	headerURL = strings[1];
	    	
	    	return comms.specifiedRequest(strings[0], strings[1]);
		}
		
		@Override
		protected void onPostExecute(final String s){
		    super.onPostExecute(s);

		    webView.post(new Runnable() {			
				@Override
				public void run() {
					// Analytics and error-log requests return nothing to the page
					if(!(specifiedRequestUrl.indexOf("pi.php") > 0 || specifiedRequestUrl.indexOf("piwik.php") > 0 || specifiedRequestUrl.indexOf("logapperror") > 0)){
						if(specifiedRequestUrl.indexOf("api/v1/getContent?name=mtn%20zone") > 0)
						{
							// This content is stored under "mtnzone_html" and not passed inline;
							// the page receives only '1' and can read the body with
							// getValueForKey.
							Main.setKeyValuePair("mtnzone_html", s);
							webView.loadUrl("javascript:asyncReturn('1')");
						}
						else
						{
							// quote wraps the body as an escaped JavaScript string literal. %
							// becomes %25 because a javascript: URL is percent-decoded before it
							// runs, so a body 50% is sent as "50%25" and arrives as "50%".
							String jZon = JSONObject.quote(s).replace("%", "%25");
							
							Log.d("JZON ZTRING", jZon);
							
							webView.loadUrl("javascript:asyncReturn("+jZon+")");
						}
					}
				}
			});
		}
    }
}

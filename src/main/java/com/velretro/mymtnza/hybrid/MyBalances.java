/*
 * Loads default_url into a WebView for the balances screen and attaches the "my_balances" bridge
 * to every page, without checking the URL or intercepting links. The bridge adds email, plain
 * alerts, token lookup, a switch to the main fragment's tab 1 and a native hook, reloadData, that
 * reruns the page's viewDidAppear. onCreateView must run before any bridge call, because it
 * creates webView, dialog and comms. Async requests go through NetworkSpecifiedRequest and come
 * back to the page through asyncReturn.
 */
package com.velretro.mymtnza.hybrid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

public class MyBalances extends Fragment implements WebViewControllerInterface {

	public WebView webView;
    AlertDialog alert;
    MTNCommunications comms;
	/**
	 * Read once in onCreateView, so it must be assigned before the fragment's view is created.
	 */
	public String default_url = "";    
	WebSettings webSettings;
    ProgressDialog dialog;

	String result;
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	Log.d("onCreateView", "Called");

        View rootView = inflater.inflate(R.layout.fragment_my_balances, container, false);

        // Shown at once, then reshown by onPageStarted and closed by onPageFinished for each load.
        dialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
        

		webView = (WebView)rootView.findViewById(R.id.webView_my_balances);

		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
            // Every load goes to the network and never to the cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
	    });
        
        // Attached before loadUrl so the first page already has the bridge; unlike More, it is
        // attached for any URL.
        webView.addJavascriptInterface(this, "my_balances");
        
        Log.d("MyBalances URL", default_url);
        
        webView.loadUrl(default_url);
        
        alert = new AlertDialog.Builder(getActivity()).create();
        comms = new MTNCommunications(Main.sharedPreferences, getActivity());
        return rootView;
    }
	
	@Override
	public void nativeBackPressed() {

		// Posted so the loadUrl runs on the WebView's thread whichever thread reports the Back
		// press.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:onNativeBackPressed()");        
	        }
		});
	}
	
    @JavascriptInterface
	public String g(String input) {
		return Welcome.gg(input, getActivity());
	}
	
    @JavascriptInterface
	public void sendEmail(String body, String subject){
	    Log.i("Send email", "");
	    String[] TO = {"feedback@company.example"};
	    String[] CC = {""};
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	
	    emailIntent.setData(Uri.parse("mailto:"));
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
	    emailIntent.putExtra(Intent.EXTRA_CC, CC);
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
	
	    try {
	        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	        Log.i("Finished sending email...", "");
	    } catch (ActivityNotFoundException ex) {
	        Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
	    }
	}

    /**
     * This is not a bridge method; native code calls it to rerun the page's viewDidAppear. It does
     * not post, so it must be called on the UI thread.
     */
    public void reloadData() {
        Log.d("BALANCES reload", "YES");
        webView.loadUrl("javascript:viewDidAppear()");
    }
    
    @JavascriptInterface
    public boolean hasNetwork () {
        // Uses Main.connManager, so that must be set before the page asks. A missing network type
        // gives null, which counts as not connected.
        NetworkInfo mWifi = Main.connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = Main.connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected()));  
    }
    @JavascriptInterface
    public void upPushCount(String no){
	
   }
    
    @JavascriptInterface
	public void log(String text) {
		Log.i("JAVASCRIPT LOG", text);
	}
	
	@JavascriptInterface
	public void goToBuy(){
	    Log.d("BUY", "CLICKED!");
	}

    @JavascriptInterface
    public void goToBuy(String buyIndex){
        Log.d("BUY", "CLICKED! with index"+ buyIndex);
        // Switches to index 1 whatever buyIndex holds; the index is only logged.
        Main.mainFragment.setSelectedIndex(1);
    }
    
    @JavascriptInterface
    public void showAlert(String title, String body){
        // The OK listener is empty; the button closes the dialog by itself.
        new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setMessage(body)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            }
         })
         .show();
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
    public String toBase64(String encoded_number)
    {
    	return Main.toBase64(encoded_number);
    }
    
    @JavascriptInterface
    public String performSpecifiedRequest(String url, String hURL)
    {
    	return performSpecifiedRequest(url, hURL, "0");
    }
    
    @JavascriptInterface
    public String performSpecifiedRequest(String url, String hURL, String async)
    {
    	// Same modes as More: null or empty means "0", "1" returns "" and answers later through
    	// asyncReturn, and any other value returns "".
    	async = (async == null || async.equals("")) ? "0" : async;      	
    	if(async.equals("1")) {
    		String[] parameters = {url, hURL};
    		new NetworkSpecifiedRequest().execute(parameters);
    	} else if(async.equals("0")) {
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
    public String getTokens() {
        // Returns only the stored access token from Main.sharedPreferences, or "" when none is
        // stored.
        return Main.sharedPreferences.getString("accessToken", "");
    }



    @JavascriptInterface
    public void backPressedHandled() {
        Main.backWasPressed = false;
        // Clears Main's back-press flag and counter.
        Main.backCounter = 0;
    }

    /**
     * Same delivery as More's task, except that requests it skips are also logged.
     */
    public class NetworkSpecifiedRequest extends AsyncTask<String, Integer, String> {
    	private String specifiedRequestUrl = null;
    	private String headerURL = null;
    	
		@Override
		protected String doInBackground(String... strings) {
			Log.d("Javascript Callback", "doInBackground() >>> "+strings[0]+" --> "+strings[1]);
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
							Main.setKeyValuePair("mtnzone_html", s);
							webView.loadUrl("javascript:asyncReturn('1')");
						}
						else
						{
							Log.d("Javascript Callback", "onPostExecute() >>>");
							// Quoted as a JavaScript string literal, with % escaped as %25 so the
							// javascript: URL decoding gives back the original percent signs.
							String jZon = JSONObject.quote(s).replace("%", "%25");
							
							Log.d("FFFFFFFFFSSSS", jZon);
							
							webView.loadUrl("javascript:asyncReturn("+jZon+")");
						}
					}
					else
					{
						Log.e("Piwki", "Piwki , OS RETURN");
					}
				}
			});
		}
    }
}

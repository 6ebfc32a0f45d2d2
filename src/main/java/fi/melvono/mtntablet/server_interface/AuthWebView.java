/*
 * Shows a web login page from a URL passed as an intent extra and watches its page loads through
 * MyWebViewClient. When a load ends on a URL other than the one it began with, the text after the
 * last '?' is parsed. If the key is error or code, it is sent back to the caller as a result
 * Intent carrying the msisdn extra and a status, plus the token on success. The activity then
 * finishes.
 */
package fi.melvono.mtntablet.server_interface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.melvono.mtntablet.R;

public class AuthWebView extends Activity{
	
	private final String DEBUG_NAME = "[AuthWebView]";
	public static final int AUTH_WEBVIEW_REQUEST_CODE = 100;


	private String msisdn;
	
	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auth_webview);
		
		// Read extras
		String url = getIntent().getStringExtra("fi.melvono.mtntablet.server_interface.authwebview.url");
		// Kept in a field so it can be sent back in the result Intent once the redirect is seen.
		msisdn = getIntent().getStringExtra("fi.melvono.mtntablet.server_interface.authwebview.msisdn");
		
		WebView webview = (WebView) findViewById(R.id.auth_webview_webview);
		
		// The client is set before loadUrl so that the first page's start and finish callbacks
		// reach it.
		webview.setWebViewClient(new MyWebViewClient());
		webview.loadUrl(url);
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		/**
		 * This holds the URL of the page load in progress. Each page started replaces it, so only
		 * a finished URL that differs from its own load's start is taken as a redirect.
		 */
		String pending_url = null;//used for checking if redirect or not
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Log.i(DEBUG_NAME, "page started " +url); 
			pending_url = url;
		}
		
		 @Override
		 public void onPageFinished(WebView view, String url) {
			 Log.i(DEBUG_NAME, "page finished " + url);
			 if (!url.equals(pending_url))
			 {
				 Log.i(DEBUG_NAME, "Detected HTTP redirect " + pending_url + "->" + url);
				 
				 Intent toreturn = new Intent();
				 
				 // For example, .../cb?code=abc gives the key "code" and the value "abc". The
				 // value is everything after the first '=', so "code=abc&x=1" yields "abc&x=1". A
				 // URL with no '?' is parsed whole.
				 String splitted[] = (url.split("\\?"));//get params
				 String temp_string = splitted[splitted.length -1];
				 String key_and_value[] = temp_string.split("\\=");
				 int temp_pos = temp_string.indexOf('=');
				 String temp_value = temp_string.substring(temp_pos+1);
				 temp_string = key_and_value[0];
				 
				 toreturn.putExtra("fi.melvono.mtntablet.server_interface.authwebview.msisdn", msisdn);
				 
				 // Any other key sets no result before finish.
				 if (temp_string.compareTo("error") ==0)
				 {
					 toreturn.putExtra("fi.melvono.mtntablet.server_interface.authwebview.status", temp_value);//put the reason
					 toreturn.putExtra("fi.melvono.mtntablet.server_interface.authwebview.status", temp_value);
					 setResult(RESULT_OK, toreturn);
				 }
				 else if (temp_string.compareTo("code") ==0)
				 {
					 toreturn.putExtra("fi.melvono.mtntablet.server_interface.authwebview.status", "success");
					 toreturn.putExtra("fi.melvono.mtntablet.server_interface.authwebview.token", temp_value);//insert the token
					 setResult(RESULT_OK, toreturn);
				 }
				 // Finish self	
				 finish();
				 // Reset the pending url
				 pending_url = null;
			 }
		 }
		 
		 @Override
		 public boolean shouldOverrideUrlLoading (WebView view, String url)
		 {// cut the url's question mark (and after) off
			 int query_pos = url.indexOf('?');
			 String url_holder = query_pos >= 0 ? url.substring(0, query_pos) : url;
			 Log.i(DEBUG_NAME, "checking should override " + url);
			 // The query is cut off and case is ignored, so any load of the redirect address is
			 // kept out of the WebView.
			 if (url_holder.equalsIgnoreCase(ServerInterface.redirect_url))
			 {
				 Log.i(DEBUG_NAME, "overriding " + url);
				 return true;
			 }
			 else
			 {
				 Log.i(DEBUG_NAME, "leaving" + url);
				 return false;
			 }
		 }

	}
	
}

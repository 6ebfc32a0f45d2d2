/*
 * Hosts the welcome and login-entry screen of a hybrid app. A WebView loads bundled or downloaded
 * HTML and calls back into this activity through the JavaScript bridge named my_balances. On
 * creation the activity reconciles the stored HTML version with localHtmlVersion to pick the base
 * URL, starts a background BaasBox login behind a blocking dialog, and chooses a route from the
 * WelcomeSeen flag and the current connection. On each resume, checkConnection may start an
 * asynchronous authenticateSub request; its result sets the cookie flags in Main's key-value
 * store, and reloadWebview then picks the route again. Navigation to LogIn, Main and the terms
 * screen is driven from the page.
 */
package com.velretro.mymtnza.hybrid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velretro.mymtnza.hybrid.c.E;
import com.velretro.mymtnza.hybrid.c.r;

import org.json.JSONObject;

import java.util.ArrayList;

public class Welcome extends Activity {

    WebView webView;
    private String connectionType;
    MTNCommunications comms;
    String welcomeURL;
    public int backCounter;
    /**
     * Version number of the HTML bundled in assets. It is compared with the stored html_version
     * string to decide whether the copy under the files directory or the bundled copy is loaded.
     */
    public static int localHtmlVersion=5;
    BaasBoxHelper bHelper;
	AlertDialog dialog;
    /**
     * Static, so it is shared between checkConnection and NetworkSpecifiedRequest.onPostExecute.
     * checkConnection sets it before starting the authenticateSub request; onPostExecute clears it
     * and treats the response as the auth result instead of passing it to the page.
     */
    public static boolean checkingAuthsub = false;
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
	Context context;


    /**
     * Makes the stored html_version at least localHtmlVersion, and resets html_location to the
     * bundled assets whenever it raises it. Example with localHtmlVersion 5: stored "3" becomes
     * "5" with the asset location, stored "7" is left as is, and an empty value is written as "5".
     * Needs sharedPreferences and editor set first; Integer.parseInt throws on a non-numeric
     * stored value.
     */
    private void checkLocalVersionBiggerThanStored(){
        String version = sharedPreferences.getString("html_version","");
        int versionInt = localHtmlVersion;
        if(version != null && !version.equals("")){
        	if(Integer.parseInt(version) < versionInt){
            	Log.e("Version set to from "+ versionInt + " to 2","Version set to from "+ versionInt + " to 2");
            	editor.putString("html_version","" + versionInt);
		        editor.putString("html_location","file:///android_asset/Hybrid_myMTNza/index.html?");
		        editor.commit();
        	}else{
        		Log.e("Nothing2 to do ","Nothing 222: v "+version + " local : " + versionInt);
        	}
		}
        else if(version.equals("")){
        	Log.e("Version set to 2222","Version set to 2222");
        	editor.putString("html_version","" + versionInt);
        	editor.putString("html_location","file:///android_asset/Hybrid_myMTNza/index.html?");
        	editor.commit();
        }else{
        	Log.e("Nothing to do ","Nothing : v "+version + " local : " + versionInt);
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.e("Welcome oncreate","Welcome oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        this.context = this;
        sharedPreferences = this.getSharedPreferences("myMTNza_preferences",Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Must run after the preferences and editor are set above, and before the version test
        // below reads html_version.
        checkLocalVersionBiggerThanStored();

        if(!sharedPreferences.getString("html_version","").equals("")
        		&& Integer.parseInt(sharedPreferences.getString("html_version",""+localHtmlVersion)) != localHtmlVersion){
        	Main.html5_url = "file:///"+getFilesDir()+"/htmlHybrid_myMTNza/index.html?";
        }
        else{
        	editor.putString("html_location","file:///android_asset/Hybrid_myMTNza/index.html?");
        	editor.commit();
        	Main.html5_url = "file:///android_asset/Hybrid_myMTNza/index.html?";
        }
        // Default route. It is replaced below by a login route once WelcomeSeen is true and a
        // connection exists.
        this.welcomeURL=Main.html5_url + "/#/welcome";
        // The dialog cannot be cancelled and is passed into the BaasBox login on the background
        // thread; nothing in this class dismisses it.
        dialog = new AlertDialog.Builder(this).setMessage("Checking for updates. Please be patient. This might take a while...").setCancelable(false).show();
        new BaasBoxThread().execute();

        Log.d("LOGGGGG",this.getFilesDir().getAbsolutePath());

        // Main's static preferences may not be set when this activity starts first, and the
        // WelcomeSeen lookup below reads them, so they are filled here.
        if(Main.sharedPreferences == null) {
            Main.sharedPreferences = this.getSharedPreferences("myMTNza_preferences",Context.MODE_PRIVATE);
            Main.editor = Main.sharedPreferences.edit();
            Main.setupScopeVairables(this);
        }

        /*
        * Get Network Status
        * */
        connectionType = getConnection();



        // With no connection the route stays at the welcome page here, unlike reloadWebview, which
        // falls back to the wifi login route.
        if(Main.sharedPreferences.getBoolean("WelcomeSeen",false)){
            if (connectionType.equals("Wifi")) {
                welcomeURL=Main.html5_url + "/#/login/wifi";
                Main.setKeyValuePair("connectionType","wifi");
                Main.isConnected=true;
            } else if (connectionType.equals("Mobile")) {
                welcomeURL=Main.html5_url + "/#/login/cell";
                Main.setKeyValuePair("connectionType","cell");
                Main.isConnected=true;
            }else{
                Main.isConnected=false;
            }
            // getActionBar only exists from API 11, one level above GINGERBREAD.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD) {
                ActionBar actionBar = getActionBar();

                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        }

        comms = new MTNCommunications(Main.sharedPreferences,this);


        webView =(WebView) findViewById(R.id.webView_welcome);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From API 16, pages loaded from file URLs may read other file URLs but may not reach
            // other origins.
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
        Log.d("Welcome URL",welcomeURL);
        // Every public method marked @JavascriptInterface becomes callable from the page as
        // my_balances.<name>. Such calls run on the WebView's bridge thread, not the UI thread,
        // which is why page-facing work below is posted to webView.
        webView.addJavascriptInterface(this, "my_balances");

        String cookieloaded = Main.getValueForKey("cookieloaded");
        String cookiefailed = Main.getValueForKey("cookiefailed");
        Main.getValueForKey("logged_in");
           
            if(Main.sharedPreferences.getBoolean("WelcomeSeen",false)) {
                // When the welcome page was already seen, a connection exists and neither cookie
                // flag is "1", loading is deferred. onResume then runs checkConnection, and its
                // authenticateSub response calls reloadWebview. In every other case the route is
                // loaded now.
                if(hasNetwork() && !(cookieloaded.equalsIgnoreCase("1") || cookiefailed.equalsIgnoreCase("1"))) {
                    // no loading
                }else {
                	Log.e("","Should load , because cookieloaded "+ cookieloaded + " cookieloaded " +  cookieloaded);
                    webView.loadUrl(welcomeURL);
                    webView.reload();
                }
            }else{
                webView.loadUrl(welcomeURL);
                webView.reload();
            }
       
        // Reset so the first back press only counts.
        backCounter = 0;
    }

    @JavascriptInterface
    public boolean hasNetwork(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mWifi!=null && mWifi.isConnected()) {
            Log.d("!!!Wifi: ",mWifi.getState().toString());
        } else if (mMobile!=null && mMobile.isConnected()) {
            Log.d("!!!Mobile: ",mMobile.getState().toString());
        } else {
            Log.d("No connection Mobile: ","No connection");
            return false;
        }
        return true;
    }
    
    /**
     * Returns the single character at position number of the string that r.r3 gives for "i".
     * substring throws if number is negative or not smaller than that string's length.
     */
    private static String pickChar(int number, Context ctx) {
		String s1 = r.r3("i", ctx);
		return s1.substring(number, number + 1);
	}

    // Looks up a stored value by its index and decrypts it.
    public static String gg(String encodedString, Context ctx) {
        Log.e("","DDD gg " + encodedString);
		r.r3(pickChar(20, ctx),ctx);
		E e1 = new E();
		String s4 =( "l" + "/" + "g");
		String s = r.r4(s4,ctx);
		// encodedString must be a decimal integer, or parseInt throws NumberFormatException. The
		// number picks a character via pickChar, and the r.r3 result for that character is handed
		// with s to e1.d.
		int number = Integer.parseInt(encodedString);
		String s2 = r.r3(pickChar(number, ctx),ctx);
		String decoded = e1.d(s, s2);
		return decoded;
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown, so this activity's own menu never
        // reaches onOptionsItemSelected.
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
	public void goToLogIn(){

     // Writes only while the flag is still false, so an already-seen welcome costs no commit.
     if(!Main.sharedPreferences.getBoolean("WelcomeSeen",false)){
         Main.editor.putBoolean("WelcomeSeen",true);
         Main.editor.commit();
     }
		

        Intent in = new Intent(this,LogIn.class);
        // NEW_TASK together with CLEAR_TASK clears the current task before LogIn starts, so this
        // activity is removed even though finish is not called here.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);

	}
    @JavascriptInterface
    public void goToMain(){
        // Marks the welcome screen as seen unconditionally before leaving; finish then closes this
        // activity.
        Main.editor.putBoolean("WelcomeSeen",true);
        Main.editor.commit();
        Intent in = new Intent(this,Main.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);

        this.finish();
    }
	@JavascriptInterface
    public String NetworkSpecifiedRequest(String url,String hURL){
        // Always takes the synchronous path, so the response is returned directly to the calling
        // script.
        return performSpecifiedRequest(url, hURL, "0");
    }

    @JavascriptInterface
    public void showAlert(String title, String message){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    @JavascriptInterface
    public void displayDialog(String s){
        comms.displayDialog(this, s);
    }

    @JavascriptInterface
    public void dismissDialog(){
        comms.dismissDialog(this);
    }

    /**
     * Runs one request off the UI thread for the async path of performSpecifiedRequest, then
     * delivers the result on the UI thread through webView.post. Which branch handles the result
     * depends on checkingAuthsub when the task finishes, not when it started.
     */
    public class NetworkSpecifiedRequest extends AsyncTask<String, Integer, String> {

        private String specifiedRequestUrl = null;
        @Override
        protected void onPostExecute(final String result){
            super.onPostExecute(result);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(checkingAuthsub ){
                        Log.e("Welcome.checkingAuthsub","RWelcome.checkingAuthsub");
                        dismissDialog();
                        checkingAuthsub =false;
                        JSONObject response = null;
                        try {
                            // An unparseable result leaves response null, so the cookie flags stay
                            // unchanged but the page is still reloaded.
                            response = new JSONObject(result);
                        }catch (Exception e1){
                            Log.e("","Errir"+e1.getMessage());
                        }
                        if(response != null) {
                            Log.e("Result for AUTGHSUN BBB : ", "Result for AUTGHSUN BBB : " + response);
                            // A "status" key marks failure and stores its value as the reason. A
                            // "cookie" key marks success and clears the reason. A JSON object with
                            // neither key changes no flags.
                            if(response.has("status")){
                                Main.setKeyValuePair("cookiefailed","1");
                                Main.setKeyValuePair("cookieloaded","0");
                                try {
                                Main.setKeyValuePair("cookieFailedReason",response.getString("status"));
                                }catch (Exception e2){
                                    Log.e("","Errir"+e2.getMessage());
                                }
                            }else if (response.has("cookie")) {
                                Main.setKeyValuePair("cookiefailed","0");
                                Main.setKeyValuePair("cookieloaded","1");
                                Main.setKeyValuePair("cookieFailedReason","");

                            }
                        }
                        reloadWebview();
                    }else{

                        // Responses to these URLs are not passed on to the page. indexOf > 0
                        // counts a match only when it does not start at the first character.
                        if(NetworkSpecifiedRequest.this.specifiedRequestUrl.indexOf("pi.php") > 0 || NetworkSpecifiedRequest.this.specifiedRequestUrl.indexOf("piwik.php") > 0 || NetworkSpecifiedRequest.this.specifiedRequestUrl.indexOf("logapperror") > 0){
                            // nothing to be done here .. 
                        }else {
                        	// Special case where we get CMS content , we cache it to be loaded locally from here. 
                        	if(NetworkSpecifiedRequest.this.specifiedRequestUrl.indexOf("api/v1/getContent?name=mtn%20zone") > 0){
                        		Main.setKeyValuePair("mtnzone_html", result);
                        		webView.loadUrl("javascript:asyncReturn('1')");
                    		}else{
                    			String jZstring = "''";
	                            if(result !=null){
	                                // quote turns the result into a JavaScript string literal with
	                                // quotes and escapes. Each % is then written as %25 so it
	                                // survives the percent-decoding of the javascript: URL; for
	                                // example, 50% becomes "50%25", which the page receives as
	                                // "50%". A null result becomes an empty literal.
	                                jZstring = JSONObject.quote(result).replace("%","%25");
	                            }
	                            Log.d("JZON ZTRING", jZstring);
	                            webView.loadUrl("javascript:asyncReturn(" + jZstring + ")");
                    		}
                            
                        }
                    }

                }
            });
        }

        private String headerURL = null;

        @Override
        protected String doInBackground(String... strings){
            Log.d("Javascript Callback", "doInBackground() >>> " + strings[0] + " --> " + strings[1]);

            // Stored so onPostExecute can decide by URL how to deliver the result. strings must
            // hold at least the URL and the header argument.
            this.specifiedRequestUrl = strings[0];
            this.headerURL = strings[1];
            return comms.specifiedRequest(strings[0], strings[1]);
        }
    }
    @JavascriptInterface
    public void log(String x){
        Log.i("JAVASCRIPT LOG", x);
    }
    @JavascriptInterface
    public void openWebPage(String url){
        Log.e("OPEN URL","OPEN URL  "+ url);
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.e("","SHOULD Redir to URL");
            }
        });
    }
    @JavascriptInterface
    public String performSpecifiedRequest(String url,String hURL,String async) {
        // A null or empty flag means synchronous. With "1", a NetworkSpecifiedRequest starts and
        // "" returns at once; the real result reaches the page later through asyncReturn. With
        // "0", the bridge thread blocks until comms.specifiedRequest returns. Any other value
        // returns "" without a request.
        if(async == null || async.equals("")){
            async = "0";
        }
        Log.e("Welcome : ", "performSpecifiedRequest : "+url+" Async? " + async);
        if(async.equals("1")){
            new NetworkSpecifiedRequest().execute(url, hURL);
        }else if(async.equals("0")){
        	String dataString = comms.specifiedRequest(url,hURL);
            Log.e("Welcome : ", "performSpecifiedRequest Return : "+ dataString);
            return dataString;
        }
        return "";
    }

    @JavascriptInterface
    public String getValueForKey(String key){
        return Main.getValueForKey(key);
    }

    @JavascriptInterface
    public String setKeyValuePair(String key,String value){
        return Main.setKeyValuePair(key, value);
    }

    @JavascriptInterface
    public void upPushCount(String key) {

    }

    @JavascriptInterface
    public String toBase64(String x){
        return Main.toBase64(x);
    }
    @JavascriptInterface
    public String getConnection(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mWifi!=null && mWifi.isConnected()) {
            return "Wifi";
        } else if (mMobile!=null && mMobile.isConnected()) {
            return "Mobile";
        } else {
            return "";
        }
    }
    @JavascriptInterface
    public void showMultiOptionDialog(String title, String message,String buttons){
        // Labels are split on commas, so a label cannot contain one itself. A label's position in
        // the list is what the page receives.
        String buttonsArray[] = buttons.split(",");
        ArrayList<String> buttonsList = new ArrayList<String>();
        for(int i =0; i < buttonsArray.length;i++){
            Log.e("Button ", "Button " + i + " : "+ buttonsArray[i]);
            buttonsList.add(buttonsArray[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.alert_dialog_multioption, null);
        final ListView lv = (ListView) convertView.findViewById(R.id.list);
        TextView tv_message_body = (TextView) convertView.findViewById(R.id.message_body);
        tv_message_body.setText(message);
        ListAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, buttonsList);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        builder.setView(convertView);
        final AlertDialog alert = builder.create();

        alert.show();

        // Example with buttons "Yes,No": tapping No dismisses the dialog and calls
        // buyOptionSelected(1) on the UI thread.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, final int i, long id)
            {
                alert.dismiss();
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:buyOptionSelected(" + i + ")");
                    }
                });
            }
        });
    }
    @JavascriptInterface
    public void sendEmail(String body, String subject){

        Log.i("Send email", "");

        String[] TO = {"contact@mail.example"};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        // If no app can handle the chooser, a short toast is shown instead.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            Log.i("Finished sending email...", "");
        }
        catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }



    @JavascriptInterface
    public void openLoginTsCs(){
        // Posted to the UI thread because bridge methods run on another thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Welcome.this, LoginTsCs.class);
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public String g(final String encodedString) {
        // Delegates to gg with this activity as the Context.
        String decoded = gg(encodedString, this);        
        return decoded;
    }

    @Override
    public void onResume(){
        Log.d("onResume", "Welcome onResume");
        super.onResume();

        // onResume runs after onCreate and on every return to this screen, so the auth check
        // repeats each time the activity comes back.
        checkConnection(this);
    }

    @Override
    public void onBackPressed(){
        Log.d("onbackpressed", "onbackpressed");
        // Example: the first press increments backCounter from 0 to 1 and does nothing else. The
        // second press sees 1, calls super and resets to 0, then the increment leaves it at 1
        // again.
        if(backCounter > 0) {
            super.onBackPressed();
            backCounter =0;
        }
        backCounter++;
    }

    /**
     * Calls onNativeBackPressed in the page, posted to the UI thread; nothing in this class calls
     * this method.
     */
    public void nativeBackPressed(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:onNativeBackPressed()");
            }
        });
    }

    /**
     * Without a network the page is reloaded at once, with a route chosen from the connection
     * state. With a network, and with neither all_loading nor logged_in set to "1", it raises
     * checkingAuthsub, starts authenticateSub asynchronously with header argument "1", and shows a
     * loading dialog that onPostExecute dismisses. Otherwise nothing loads here.
     */
    public static void checkConnection(Welcome welcome){
        String all_loading = Main.getValueForKey("all_loading");
        String logged_in = Main.getValueForKey("logged_in");

        if(!welcome.hasNetwork()) {
            checkingAuthsub=false;
            welcome.reloadWebview();
        }else{
            if (welcome.hasNetwork() && !(all_loading.equalsIgnoreCase("1")) && !logged_in.equalsIgnoreCase("1")){
                checkingAuthsub =true;
                welcome.performSpecifiedRequest("oauth/v1/authenticateSub", "1", "1");
                welcome.displayDialog("Loading...");
            }else{
                checkingAuthsub=false;
            }

        }
    }

    public void reloadWebview(){
        // Recomputes the route from scratch each time: welcome if not yet seen, otherwise the wifi
        // or cell login route by connection, defaulting to the wifi login route when offline.
        this.welcomeURL=Main.html5_url + "/#/welcome";
        connectionType = getConnection();



        if(Main.sharedPreferences.getBoolean("WelcomeSeen",false)){
            if (connectionType.equals("Wifi")) {
                welcomeURL=Main.html5_url + "/#/login/wifi";
                Main.setKeyValuePair("connectionType","wifi");
                Main.isConnected=true;
            } else if (connectionType.equals("Mobile")) {
                welcomeURL=Main.html5_url + "/#/login/cell";
                Main.setKeyValuePair("connectionType","cell");
                Main.isConnected=true;
            }else{
                welcomeURL=Main.html5_url + "/#/login/wifi"; // Default to wifi screen
                Main.isConnected=false;
            }

            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD) {
                ActionBar actionBar = getActionBar();

                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        }
        // Always loads the chosen route, whatever the cookie flags.
        webView.loadUrl(welcomeURL);
    }
    /**
     * Runs BaasBoxHelper setup and login off the UI thread, using the activity context stored in
     * onCreate. The result string is always empty, and onPostExecute adds nothing to the base
     * behaviour.
     */
    public class BaasBoxThread extends AsyncTask<String,Integer,String>{


    	@Override
    	protected String doInBackground(String... params) {
    		// bHelper is replaced on every run, so only the most recently started helper stays
    		// referenced.
    		bHelper = new BaasBoxHelper();
    		bHelper.init(context);
    	    bHelper.login(dialog);
    		return "";
    	}
    	
    	@Override
    	protected void onPostExecute(String result){
    		super.onPostExecute(result);
        }
    }
}

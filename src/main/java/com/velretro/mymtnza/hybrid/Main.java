/*
 * Hosts the app's single screen: on create it styles the action bar, opens the
 * "myMTNza_preferences" store, picks whether the hybrid HTML loads from bundled assets or from the
 * app's files directory, and installs a MainFragment whose tabs build their start URLs from
 * html5_url. The static fields are shared state for the rest of the app, and sharedPreferences and
 * editor are only set in onCreate, so updateHTMLURL, setupScopeVairables, setKeyValuePair and
 * getValueForKey need onCreate to have run first. scopeVariables is a key/value store that accepts
 * only preregistered keys, and a fixed subset of those keys is also written through to
 * preferences. Back presses go to the visible tab's web view before the activity itself handles
 * them.
 */
package com.velretro.mymtnza.hybrid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Shared static state lives here, so every reader sees the values of the most recently created
 * instance.
 */
public class Main extends FragmentActivity {
	public static String html5_url;
	public static ConnectivityManager connManager;
	public static boolean isConnected = true;
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences.Editor editor;
	public static int backCounter = 0;
	public static boolean backWasPressed = false;
	public static MainFragment mainFragment;
	public static int selectedTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("Main oncreate!", "Main oncreate!");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.show();
				actionBar = getActionBar();
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#373737")));
			}
		}

		// Finds the platform's action bar title view by resource name; findViewById gives null
		// when that view does not exist, which is why the typeface is only applied after a null
		// check.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) getWindow().findViewById(actionBarTitleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Semibold.otf");
		if (actionBarTitle != null) {
			actionBarTitle.setTypeface(font);
		}

		sharedPreferences = getSharedPreferences("myMTNza_preferences", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		// The files-directory copy is used only when a stored html_version exists and differs from
		// Welcome.localHtmlVersion. For example, stored "5" with a local version of 3 selects the
		// files copy, while an empty or equal value selects the assets. Only the assets branch
		// rewrites html_location.
		if (!sharedPreferences.getString("html_version", "").equals("") && Integer.parseInt(sharedPreferences.getString("html_version", "" + Welcome.localHtmlVersion)) != Welcome.localHtmlVersion) {
			html5_url = "file:///" + getFilesDir() + "/htmlHybrid_myMTNza/index.html?";
		} else {
			editor.putString("html_location", "file:///android_asset/Hybrid_myMTNza/index.html?");
			editor.commit();
			html5_url = "file:///android_asset/Hybrid_myMTNza/index.html?";
		}

		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// The instance is kept statically so onBackPressed can ask it for the visible tab.
		mainFragment = new MainFragment();
		fragmentManager.beginTransaction().replace(R.id.content_frame, mainFragment).commit();
		connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Every selected item id is recorded, including ones this method does not consume.
		selectedTab = id;

		if (id == R.id.action_settings) {
			return true;

		}

		return super.onOptionsItemSelected(item);

	}

	// UPDATES THE URL OF HTML -> SAVES THE NEW LOCATION IN SHARED PREFERENCES
	public static void updateHTMLURL(String newURL) {
		Main.editor.putString("html_location", newURL);
		Main.editor.commit();
		html5_url = newURL;
	}

	@Override
	public void onBackPressed() {
		Log.d("onbackpressed", "onbackpressed");
		// backCounter counts delegated presses: with the counter at 0 or 1 the press goes to the
		// tab and the counter rises, and at 2 the activity's default back runs and the counter
		// returns to 0. Nothing else in this file resets it.
		if (backCounter > 1) {
			super.onBackPressed();
			backCounter = 0;
		} else {
			try {
				Log.d("Selected fragment ", "Selected fragment " + mainFragment.getSelectedFragment());
				// The cast comes before backWasPressed and backCounter are set, so a visible
				// fragment that is not a WebViewControllerInterface throws here and leaves both
				// unchanged.
				WebViewControllerInterface webviewInterface = (WebViewControllerInterface) mainFragment.getSelectedFragment();
				backWasPressed = true;
				backCounter++;
				// if more page and news page open go to previous history, else
				// let the fragment handle the back press
				if (mainFragment.mViewPager.getCurrentItem() == 3) {
					// Tab 3 is the More tab, as MainFragment's getItem arranges. When its web view
					// is on a news_vanilla page, the web view's own history is used instead of the
					// fragment's handler.
					String url = ((More) mainFragment.getSelectedFragment()).webView.getUrl();
					Log.d("moreeeeee outside", url);
					if (url.contains("news_vanilla")) {
						Log.d("moreeeeee inside", url);
						((More) mainFragment.getSelectedFragment()).webView.goBack();
					} else {
						webviewInterface.nativeBackPressed();
					}
				} else {
					webviewInterface.nativeBackPressed();
				}
			} catch (Exception e) {
				// Any failure, such as a null selected fragment or a null URL, is logged and
				// swallowed, so the press is simply lost.
				Log.e("Error", "Error : " + e.getMessage() + " --- > " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null until setupScopeVairables runs; setKeyValuePair and getValueForKey dereference it
	 * directly.
	 */
	public static HashMap<String, String> scopeVariables;

	/**
	 * Registers every allowed key with a non-null value. This matters because setKeyValuePair and
	 * getValueForKey treat a null from get as "not registered". Calling it again replaces the map
	 * and drops all in-memory values, but preference-backed keys are still read from preferences.
	 */
	public static void setupScopeVairables(Context context) {
		scopeVariables = new HashMap<String, String>();
		scopeVariables.put("details", "");
		scopeVariables.put("summarydetails", "");
		scopeVariables.put("summarydetails_v2", "");
		scopeVariables.put("discount", "");
		scopeVariables.put("pricePlan", "");
		scopeVariables.put("cookieFailedReason", "");
		scopeVariables.put("serviceProviderNumber", "");
		scopeVariables.put("upgrade_message", "");
		scopeVariables.put("redirect_to_url", "");
		scopeVariables.put("code", "");
		scopeVariables.put("cookie", "");
		scopeVariables.put("currentname", "");
		scopeVariables.put("subType", "");
		scopeVariables.put("buy_index", "");
		scopeVariables.put("amountSpentSinceLastReload", "");

		scopeVariables.put("non_mtn", "");
		scopeVariables.put("logged_in", "");
		scopeVariables.put("wasredirected", "");
		scopeVariables.put("cookiefailed", "");
		scopeVariables.put("cookieloaded", "");
		scopeVariables.put("waiting_for_auth", "");
		scopeVariables.put("had_invalid_ip", "");
		scopeVariables.put("should_login", "");

		scopeVariables.put("mtnzone_html", "");
		scopeVariables.put("BalanceConfig", "");
		Log.e("YEAH ", "NEWSCOPE VARSSRSRSR ");
		scopeVariables.put("appVersion", "");
		scopeVariables.put("bundles", "");
		scopeVariables.put("accessToken", "");
		scopeVariables.put("refreshToken", "");
		scopeVariables.put("MSISDN", "");
		scopeVariables.put("YMSISDN", "");
		scopeVariables.put("uneditedMSISDN", "");
		scopeVariables.put("yaccessToken", "");
		scopeVariables.put("yrefreshToken", "");
		scopeVariables.put("force_message", "");
		scopeVariables.put("force", "");

		scopeVariables.put("balancesSummary", "");
		scopeVariables.put("balancesDetailed", "");

		scopeVariables.put("connectionType", "");

		// The os value is fixed here from the screen size class.
		if (isTablet(context)) {
			scopeVariables.put("os", "androidtab");
			Log.e("APPP PLATFORM", "APPP PLATFORM tablet: " + scopeVariables.get("os"));
			
		} else {
			scopeVariables.put("os", "androidphone");
			Log.e("APPP PLATFORM", "APPP PLATFORM phone : " + scopeVariables.get("os"));
		
		}

		Log.e("APPP PLATFORM", "APPP PLATFORM YEAH : " + scopeVariables.get("os"));
		scopeVariables.put("showHotspot", "0");
		scopeVariables.put("pushcount", "0");
		scopeVariables.put("all_loading", "0");
		// The in-memory html_version is seeded from preferences, so sharedPreferences must already
		// be set.
		scopeVariables.put("html_version", sharedPreferences.getString("html_version", ""));
	}
	
	
	
	public static boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout; the size constants are ordered, so both large
		// and xlarge screens count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static boolean isTabletDevice(Context activityContext) {
		// Unlike isTablet, only exactly large screens qualify, and the context must be an Activity
		// because of the cast below.
		boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		if (device_large) {
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "1" after storing the value when the key was registered, and otherwise "0" with
	 * nothing changed. The keys listed below are also committed to preferences synchronously
	 * before the map is updated, so they survive a restart.
	 */
	public static String setKeyValuePair(String key, String value) {
		String ret = "0";
		Log.d("MAIN SETKEYVALUEPAIR ", "MAIN SETKEYVALUEPAIR " + key);
		if (scopeVariables.get(key) != null) {

			if (key.equals("bundles")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("BalanceConfig")) {
				Log.e("OH NO   ::", "OH YEAH BALANCEOCN SETTT ::" + value);
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("accessToken")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("refreshToken")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("MSISDN")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("YMSISDN")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("uneditedMSISDN")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("yaccessToken")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("yrefreshToken")) {
				editor.putString(key, value);
				editor.commit();

			}

			if (key.equals("force_message")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("force")) {
				editor.putString(key, value);
				editor.commit();

			}

			if (key.equals("mtnzone_html")) {
				editor.putString(key, value);
				editor.commit();

			}
			if (key.equals("html_version")) {
				editor.putString(key, value);
				editor.commit();

			}

			// The map is always updated, including for keys that were also persisted above.
			scopeVariables.put(key, value);
			if (key.equalsIgnoreCase("BalanceConfig")) {
				Log.e("OH NO YEAH  ::", "OH YEAH SETTT ::" + scopeVariables.get(key));
			}
			ret = "1";
		}
		return ret;
	}

	/**
	 * Registered keys from the persisted list are answered from preferences, with a default of "",
	 * and not from the map; the other registered keys come from the map. An unregistered key
	 * yields "0", which cannot be told apart from a stored "0".
	 */
	public static String getValueForKey(String key) {
		String ret = "0";
		if (scopeVariables.get(key) != null) {

			if (key.equals("bundles")) {

				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("BalanceConfig")) {
				Log.e(" ::", "YEAH BALANCECONFIG ::" + sharedPreferences.getString(key, ""));
				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("accessToken")) {

				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("refreshToken")) {

				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("MSISDN")) {
				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("YMSISDN")) {
				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("uneditedMSISDN")) {
				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("yaccessToken")) {

				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("yrefreshToken")) {
				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("force_message")) {
				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("force")) {
				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("mtnzone_html")) {
				ret = sharedPreferences.getString(key, "");

			} else if (key.equals("html_version")) {
				ret = sharedPreferences.getString(key, "");

			} else {
				ret = scopeVariables.get(key);
			}
		} else {
			if (key.equalsIgnoreCase("BalanceConfig")) {
				Log.e("OH NO  ::", "OH NO BALANCECONFIG ::" + scopeVariables.get(key));
			}
		}
		return ret;
	}

	/**
	 * Converts a hex string to its raw bytes and Base64-encodes them. DEFAULT mode adds line
	 * breaks, including a trailing newline. For example, "0aff" becomes the bytes 0x0A and 0xFF,
	 * which encode as "Cv8=" followed by a newline.
	 */
	public static String toBase64(String encoded_number) {
		byte[] b = hexStringToByteArray(encoded_number);
		String base64 = Base64.encodeToString(b, Base64.DEFAULT);
		return base64;
	}

	/**
	 * Each pair of hex digits becomes one byte, with the high digit shifted left by four. For
	 * example, "1f" gives 1<<4 + 15 = 31. An odd length makes charAt(i + 1) throw on the last
	 * digit, and a non-hex character gives -1 from Character.digit, which skews that byte.
	 */
	public static byte[] hexStringToByteArray(String hex_string) {
		int len = hex_string.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex_string.charAt(i), 16) << 4) + Character.digit(hex_string.charAt(i + 1), 16));
		}
		return data;
	}
}

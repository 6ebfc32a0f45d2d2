/*
 * Each instance wraps one private SharedPreferences file, named by WIDGET_SHARED_PREF or
 * APP_SHARED_PREF, and reuses one editor for every write. Writes use commit(), so each save or
 * removal is written synchronously before the call returns. The static getString and saveString
 * bypass the instance and always use the widget file through the caller's application context.
 */
package widget.android.example.com.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import widget.android.example.com.app_specific.MyApplication;

/**
 * SharedPreferencesHelper
 *
 * @ingroup Helpers
 * @brief Wrapper class for SharedPreferences Class
 */
public class SharedPreferencesHelper {
    public static final String WIDGET_SHARED_PREF = "widget_shared_pref";
    public static final String APP_SHARED_PREF = "loginhelper_preferences";
    private static String DEBUG_NAME = SharedPreferencesHelper.class.getSimpleName();

    private SharedPreferences shared_prefs;
    private SharedPreferences.Editor prefs_editor;

    public SharedPreferencesHelper(String shared_pref) {
        shared_prefs = MyApplication.getContext().getSharedPreferences(shared_pref, Context.MODE_PRIVATE);
        // The editor is created only once. Every method commits straight after its change, so no
        // change is left pending in the editor.
        prefs_editor = shared_prefs.edit();
        Log.i(DEBUG_NAME, "" + shared_prefs);
    }

    public String getString(String key_prefs) {
        // A missing key comes back as "" rather than null, so callers test for emptiness.
        return shared_prefs.getString(key_prefs, "");
    }

    public void saveString(String key_prefs, String text) {
        prefs_editor.putString(key_prefs, text);
        prefs_editor.commit();
        Log.i(DEBUG_NAME, "Key Saved: | " + key_prefs);
    }

    /**
     * Removes every key in this instance's file, not just one entry.
     */
    public void clearPrefs() {
        try {
            prefs_editor.clear();
            prefs_editor.commit();
            Log.i(DEBUG_NAME, "Preferences cleared");
        } catch (Exception e) {
            Log.i(DEBUG_NAME, "Preferences NOT cleared: " + e.getMessage());
        }
    }

    public void clearSpecific(String key) {
        try {
            prefs_editor.remove(key);
            prefs_editor.commit();
            Log.i(DEBUG_NAME, "va cleared");
        } catch (Exception e) {
            Log.i(DEBUG_NAME, "va NOT cleared: " + e.getMessage());
        }
    }


    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(WIDGET_SHARED_PREF, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key) {
        // Returns "" for a missing key, like the instance getString. An instance opened on
        // WIDGET_SHARED_PREF reads the same file, so a value saved one way can be read the other
        // way.
        return context.getApplicationContext().getSharedPreferences(WIDGET_SHARED_PREF, Context.MODE_PRIVATE).getString(key, "");
    }



}

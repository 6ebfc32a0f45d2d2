/*
 * Advances the balance items shown by the widgets one step each time an intent arrives, then asks
 * for the view to be refreshed. The isBig extra picks the small widget, which shows one total at a
 * time, or the big one, which shows two. Each side keeps its current slice in a static listData on
 * its widget class and mirrors it as JSON in widget_shared_pref, so a fresh process resumes from
 * the saved slice. The next slice comes from finding the slice's first item in BalanceTotals'
 * shared list and stepping forward, wrapping to the start.
 */
package widget.android.example.com.models;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import widget.android.example.com.app_specific.MyApplication;
import widget.android.example.com.dynamic_priceplan.BalanceTotals;
import widget.android.example.com.dynamic_priceplan.BalanceTotalsDB;
import widget.android.example.com.helpers.SharedPreferencesHelper;
import widget.android.example.com.mtn_widget.MTNWidget;
import widget.android.example.com.mtn_widget.MTNWidgetSmall;

public class ScrollThroughList extends IntentService {

    private String TAG = "ScrollThroughList";
    private SharedPreferencesHelper widget_prefs;

    public ScrollThroughList() {
        // The name given to the superclass labels the worker thread on which onHandleIntent runs,
        // one intent at a time.
        super("SctollThroughList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        Log.i(TAG, "scrollthroughlist");
        try {
            widget_prefs = new SharedPreferencesHelper("widget_shared_pref");
        } catch (Exception ex) {
            Log.e("ScrollThroughList", "issue with reading from gson" + ex.getMessage());
        }

        // A missing extra is treated as the big widget.
        boolean isBig = intent.getBooleanExtra("isBig", true);
        if (!isBig) {
            Log.i("SBONGILES", " initial List" + BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size() + " SIZE : SMALL");

            // nothing loaded yet and no call running: skip rotating, only refresh the view
            if (BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size() == 0
                    && !BalanceTotals.getInstance().busy_doing_call) {
                Log.e("DONT Send FIRST ~tiME HER`e!!!!", "DONT Send FIRST ~tiME HER`e!!!!2222");
            } else {

                // listData is null in a fresh process, so the slice saved by an earlier intent is
                // read back from preferences.
                if (MTNWidgetSmall.listData == null){
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<BalanceTotalsDB>>(){}.getType();
                    MTNWidgetSmall.listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_small_data"), type);
                }
                // fromJson gives null for a missing string, so size() can throw; the catch reads
                // the same key again, and with no slice saved the list starts empty.
                try{
                    Log.i(TAG, "LISTSIZESSSSSSSS" + MTNWidgetSmall.listData.size());
                }catch (Exception ex){
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<BalanceTotalsDB>>(){}.getType();
                    MTNWidgetSmall.listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_small_data"), type);
                    if (MTNWidgetSmall.listData == null)
                        MTNWidgetSmall.listData = new ArrayList<BalanceTotalsDB>();
                }

                Log.i("Now do small SIS", "is small");

                if (MTNWidgetSmall.listData.size() != 0) {
                    int current = 0;

                    try {
                        // indexOf matches by equals; if the shown item matches no total it returns
                        // -1, which the step below turns into index 0, so rotation restarts at the
                        // first total.
                        current = BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.indexOf(MTNWidgetSmall.listData.get(0));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Step of one with wrap-around: with 3 totals and the shown item at index 2,
                    // current becomes 3 and wraps to 0.
                    current += 1;
                    if (current >= BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size()) {
                        current = 0;
                    }

                    MTNWidgetSmall.listData.clear();
                    // The bound check matters while a call is running with no totals yet: current
                    // is then 0, the loop breaks at once and an empty slice is saved.
                    for (int i = 0; i < 1; i++) {
                        if ((current + i) >= BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size()) {
                            break;
                        }
                        MTNWidgetSmall.listData.add(BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(current + i));
                    }
                } else if (BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size() > 0) {
                    // The small widget shows one item at a time: the first total.
                    MTNWidgetSmall.listData.add(BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(0));

                    Log.i("SBONGILES", " List: " + MTNWidgetSmall.listData.size());

                }
                // Clearing and then saving the key keeps the stored JSON equal to the slice just
                // built, which the next intent reads back if its static list is gone.
                try{
                    Gson gson = new Gson();
                    String json = gson.toJson(MTNWidgetSmall.listData);
                    widget_prefs.clearSpecific("mtn_widget_list_small_data");
                    widget_prefs.saveString("mtn_widget_list_small_data", json);
                }catch (Exception ex){
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<BalanceTotalsDB>>(){}.getType();
                    // If serializing or saving fails, the in-memory slice is replaced with the
                    // last saved one.
                    MTNWidgetSmall.listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_small_data"), type);
                }
            }
        } else {
            Log.i("Now do bigSIS", "big");
            Log.i("SBONGILES", " initial List" + BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size() + " SIZE : BIG");
            try {
                // nothing loaded yet and no call running: skip rotating, only save and refresh the view
                if (BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size() == 0
                        && !BalanceTotals.getInstance().busy_doing_call) {
                    Log.e("DONT Send FIRST ~tiME HER`e!!!!", "DONT Send FIRST ~tiME HER`e!!!!2222");
                } else {

                    // Same restore as the small widget, from the big slice's own key.
                    if (MTNWidget.listData == null) {
                        Log.i(TAG, "MTNWIDGET LISTDATA IS NULL");
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<BalanceTotalsDB>>(){}.getType();
                        MTNWidget.listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_data"), type);
                    }
                    try{
                        Log.i(TAG, "LISTSIZESSSSSSSS" + MTNWidget.listData.size());
                    }catch (Exception ex){
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<BalanceTotalsDB>>(){}.getType();
                        MTNWidget.listData = gson.fromJson(widget_prefs.getString("mtn_widget_list_data"), type);
                        if (MTNWidget.listData == null)
                            MTNWidget.listData = new ArrayList<BalanceTotalsDB>();
                    }


                    if (MTNWidget.listData.size() != 0) {
                        int current = 0;
                        try {
                            // A first item that matches no total gives -1 here, which becomes 1
                            // after the step below, so the slice then starts at index 1, not 0.
                            current = BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.indexOf(MTNWidget.listData.get(0));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Step of two: with 5 totals and the slice starting at 2, current becomes
                        // 4, the loop adds index 4 and stops at 5, so a one-item slice is shown;
                        // the next intent gives 4 + 2 = 6, which wraps to 0.
                        current += 2;
                        if (current >= BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size()) {
                            current = 0;
                        }

                        MTNWidget.listData.clear();
                        // Up to two consecutive totals fill the slice; the bound check keeps an
                        // odd-length list from being read past its end.
                        for (int i = 0; i < 2; i++) {
                            if ((current + i) >= BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.size()) {
                                break;
                            }
                            MTNWidget.listData.add(BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(current + i));
                        }
                    } else {
                        // With no slice yet, the first two totals are taken directly; if fewer
                        // than two exist, get throws, the outer catch logs it and the save below
                        // is skipped, leaving one item or none in memory.
                        MTNWidget.listData.add(BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(0));
                        MTNWidget.listData.add(BalanceTotals.getInstance().BalanceTypeTotals_TOTALS.get(1));
                        Log.i(TAG, "asdasdasdasdList: " + MTNWidget.listData.size());
                    }
                }

                // Runs on both paths, so the saved slice is rewritten even when rotation was
                // skipped, unless no list was ever loaded (a new process with nothing to rotate).
                if (MTNWidget.listData != null) {
                try {
                for (int i = 0; i < MTNWidget.listData.size(); i++) {

                    Log.i(TAG, "before thing" + MTNWidget.listData.get(i).getName());
                }

                Gson gson = new Gson();

                    String json = gson.toJson(MTNWidget.listData);

                    widget_prefs.clearSpecific("mtn_widget_list_data");
                    widget_prefs.saveString("mtn_widget_list_data", json);

                        for (int i = 0; i < MTNWidget.listData.size(); i++) {

                            Log.i(TAG, "safter tjing" + MTNWidget.listData.get(i).getName());
                        }
                    } catch (Exception ex) {
                    // The same save is tried again here with no further catch, so a second failure
                    // goes to the outer catch.
                    Log.e(TAG, "error big data list" + ex.getMessage());

                    Gson gson = new Gson();
                    String json = gson.toJson(MTNWidget.listData);

                    widget_prefs.clearSpecific("mtn_widget_list_data");
                    widget_prefs.saveString("mtn_widget_list_data", json);

                    for (int i = 0; i < MTNWidget.listData.size(); i++) {

                        Log.i(TAG, "safter tjing" + MTNWidget.listData.get(i).getName());
                    }
                }
                }
            } catch (Exception ex) {
                // Any failure in the big branch ends here, yet the refresh broadcast below is
                // still sent.
                Log.e("SHOUDL NTO HAVE Exception here!!!", "SHOUDL NTO HAVE Exception here!!!" + ex.getMessage());
            }

        }

        // Sent on every path, including skipped rotations and caught failures, so BCReceiver is
        // asked to refresh the view after each intent from whatever listData now holds.
        Intent temp_intent = new Intent();
        temp_intent.setAction("widget.android.example.com.models.PROCESS")
                .putExtra(BCReceiver.METHOD_TO_START, BCReceiver.REFRESH_VIEW);
        MyApplication.getContext().sendBroadcast(temp_intent);

    }
}

/*
 * getInstance caches one parsed configuration until a reload is asked for. addAllTotals reads each
 * configured row's value from the replies in VariableManager, formats it with its unit, and skips
 * rows with no value. It then writes the rows to both BalanceTotals lists and to the two widgets'
 * lists, which are also saved as Gson text in the widget preferences.
 */
package widget.android.example.com.helpers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import widget.android.example.com.app_specific.VariableManager;
import widget.android.example.com.dynamic_priceplan.BalanceTotals;
import widget.android.example.com.dynamic_priceplan.BalanceTotalsDB;
import widget.android.example.com.mtn_widget.MTNWidget;
import widget.android.example.com.mtn_widget.MTNWidgetSmall;

/**
 * The balance configuration: which balance rows the widgets show, in order, and where each row's
 * value is read. It comes from the "BalanceConfig" preference, else from the asset
 * balance-config.txt: {"balanceType":[{"name", "reply" (summary, details or discount), "wallet",
 * "unit"}]}. A summary or details row takes the first wallet of that reply's
 * walletInformationList whose name contains "wallet"; a discount row takes the field "wallet" of
 * the zone discount reply.
 */
public class BalanceConfig {

    private static final String DEBUG_NAME = BalanceConfig.class.getSimpleName();
    /**
     * Built on first use and rebuilt only when doReload is true.
     */
    private static BalanceConfig instance = null;

    private JSONObject config;

    private BalanceConfig(Context context) throws Exception {
        String stored = SharedPreferencesHelper.getString(context, "BalanceConfig");
        // An empty stored value falls back to the bundled asset.
        if (stored.equals("")) {
            stored = ServerHelper.getStringFromInputStream(context.getAssets().open("balance-config.txt"));
        }
        config = new JSONObject(stored);
    }

    /**
     * Throws when the chosen text does not parse as JSON; instance then keeps its previous value.
     */
    public static BalanceConfig getInstance(Context context, boolean doReload) throws Exception {
        if (instance == null || doReload) {
            instance = new BalanceConfig(context);
        }
        return instance;
    }

    /**
     * Builds the balance rows from the replies the ServerHelper chain stored in VariableManager,
     * puts them in both BalanceTotals lists, and shows the first two on the big widget and the
     * first one on the small widget.
     */
    public void addAllTotals() throws Exception {
        List<BalanceTotalsDB> rows = new ArrayList<>();
        JSONArray types = config.getJSONArray("balanceType");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            String reply = type.getString("reply");
            String wallet = type.getString("wallet");
            String value = null;
            if (reply.equals("discount")) {
                // A missing discount reply, or one without the wallet field, leaves the row
                // without a value.
                if (VariableManager.discount != null && VariableManager.discount.has(wallet))
                    value = VariableManager.discount.getString(wallet);
            } else {
                // Any reply name other than summary, details included, reads the details reply.
                JSONObject json = reply.equals("summary") ? VariableManager.summarydetails_v2 : VariableManager.details;
                JSONArray wallets = json == null ? null : json.optJSONArray("walletInformationList");
                for (int w = 0; wallets != null && w < wallets.length() && value == null; w++) {
                    // Only the wallet's name is lowercased, so a configured wallet must be
                    // lowercase to match: "airtime" matches "Airtime Wallet". The first match
                    // wins.
                    if (wallets.getJSONObject(w).getString("name").toLowerCase().contains(wallet))
                        value = wallets.getJSONObject(w).getString("value");
                }
            }
            // Rows without a value are dropped, so the widgets can show fewer rows than are
            // configured.
            if (value == null)
                continue;

            BalanceTotalsDB row = new BalanceTotalsDB();
            row.setName(type.getString("name"));
            row.unit = type.getString("unit");
            // R12.50, 35%, 40.00 MB
            row.setTotal(row.unit.equals("R") ? row.unit + value : row.unit.equals("%") ? value.split("%")[0] + row.unit : value + " " + row.unit);
            rows.add(row);
        }
        Log.i(DEBUG_NAME, "balance rows: " + rows.size());

        BalanceTotals.BalanceTypeTotals.clear();
        // Both lists receive the same row objects.
        BalanceTotals.BalanceTypeTotals.addAll(rows);
        BalanceTotals.BalanceTypeTotals_TOTALS.clear();
        BalanceTotals.BalanceTypeTotals_TOTALS.addAll(rows);

        // Copies of the first two rows and the first row; an empty result leaves both lists empty.
        MTNWidget.listData = new ArrayList<>(rows.subList(0, Math.min(2, rows.size())));
        MTNWidgetSmall.listData = new ArrayList<>(rows.subList(0, Math.min(1, rows.size())));
        SharedPreferencesHelper widget_prefs = new SharedPreferencesHelper(SharedPreferencesHelper.WIDGET_SHARED_PREF);
        // The lists are saved as Gson text so the widgets can read them back from preferences.
        widget_prefs.saveString("mtn_widget_list_data", new Gson().toJson(MTNWidget.listData));
        widget_prefs.saveString("mtn_widget_list_small_data", new Gson().toJson(MTNWidgetSmall.listData));
    }
}

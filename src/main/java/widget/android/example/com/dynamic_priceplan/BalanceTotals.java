/*
 * Lazily created singleton whose lists and AffordibilityTotal are static, so all code shares them
 * whether or not it goes through getInstance; only busy belongs to the instance.
 */
package widget.android.example.com.dynamic_priceplan;

import java.util.ArrayList;
import java.util.List;

public class BalanceTotals
{
    private static final String DEBUG_NAME = "[BalanceTotals]";
    private static final String BALANCE_TOTALS_PREFS_NAME = "balancetotals_preferences";

    private static BalanceTotals instance = null;

    public static String AffordibilityTotal = "";
    public static List<BalanceTotalsDB> BalanceTypeTotals = new ArrayList<>();
    public static List<BalanceTotalsDB> BalanceTypeTotals_TOTALS = new ArrayList<>();
    public boolean busy = false;
    public static boolean busy_doing_call = false;

    private BalanceTotals() { }

    /**
     * Creates the instance on the first call and returns it on every later one.
     */
    public static BalanceTotals getInstance() {
        if (instance == null) {
            instance = new BalanceTotals();
        }

        return instance;
    }

}

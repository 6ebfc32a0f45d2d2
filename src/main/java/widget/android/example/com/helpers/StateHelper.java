/*
 * Holds fixed string keys and labels next to a few mutable static flags and price plan strings,
 * all shared process-wide, so any write to them is seen by every other reader.
 */
package widget.android.example.com.helpers;

public class StateHelper {

    public static final String PURCHASEBUTTON = "0";

    public static final String DEFAULTPRICEPLAN = "default";

    public static final String NODETAILEDBALANCE = "no detailed balance";

    public static final String DISPLAYNOBALANCE = "Display no balance";

    public static final String WALLETINFORMATIONLIST = "walletinformationlist";

    public static final String POSTPAIDINFORMATIONLIST = "postpaidinformationlist";

    public static final String SPECIALPRICEPLAN = "specialpriceplan";

    public static final String SPECIALSERVICEOPTION = "specialserviceoption";

    public static final String AFFORDABILITY = "affordability";

    /**
     * A boxed Boolean, so it can hold null; code that unboxes it would then throw.
     */
    public static Boolean can_buy_bundles = true;

    public static Boolean is_postpaid = false;

    /**
     * Both start as empty strings rather than null, so callers can call equals on them before any
     * value is set.
     */
    public static String priceplantype = "";
    public static String priceplan = "";


    public static boolean connection_trusted = true;
}

/*
 * Singleton front for two static lists of wallet and postpaid entries. Because the lists are
 * static, adds made through any path reach the same shared data.
 */
package widget.android.example.com.dynamic_priceplan;

import java.util.ArrayList;
import java.util.List;

public class FormattedBalanceViewModel {
    private static final String DEBUG_NAME = "[FormattedBalanceViewModel]";
    private static final String NEWBALANCE_HELPER_PREFS_NAME = "FormattedBalanceViewModelPreferences";

    private static FormattedBalanceViewModel instance = null;

    public static List<WalletInformation> WalletList = new ArrayList<>();
    public static List<PostPaidInformation> PostPaidList = new ArrayList<>();
    public boolean busy = false;

    private FormattedBalanceViewModel() { }

    public static FormattedBalanceViewModel getInstance() {
        if (instance == null) {
            instance = new FormattedBalanceViewModel();
        }

        return instance;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in later reads.
     */
    public List<WalletInformation> getWalletList() {
        return WalletList;
    }
    /**
     * Appends without checking for duplicates or null; clearing can only be done through direct
     * access to the public list.
     */
    public void addWalletInfo(WalletInformation wallet_info) {
        WalletList.add(wallet_info);
    }


    public List<PostPaidInformation> getPostPaidList() {
        return PostPaidList;
    }
    public void addPostpaidInfo(PostPaidInformation postpaid_info) {
        PostPaidList.add(postpaid_info);
    }
}

/*
 * Holds one wallet balance entry as plain strings, together with its bundle list, and names a
 * wallet_information table and its columns for storage. Every text field starts as an empty string
 * and the list starts empty, so getters return non-null values until a setter is given null. The
 * class implements Serializable, so a whole entry, bundles included, can be written with Java
 * serialization.
 */
package widget.android.example.com.dynamic_priceplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WalletInformation implements Serializable{

    public static final String TABLE = "wallet_information";

    public String balanceTypeName = "";
    public String name = "";
    public String value = "";
    public String unit = "";
    public String carryover = "";
    public String accountCap = "";
    public String activationDate = "";
    public String expirationDate ="";
    public String accountType = "";

    /**
     * setbundleInfo stores the caller's list reference, not a copy, so later changes to that list
     * show through here.
     */
    public List<BundleInfo> bundleInfo = new ArrayList<>();

    public String getBalanceTypeName() {
        return balanceTypeName;
    }

    public void setBalanceTypeName(String balanceTypeName) {
        this.balanceTypeName = balanceTypeName;
    }

    public List<BundleInfo> getbundleInfo() {
        return bundleInfo;
    }

    public void setbundleInfo(List<BundleInfo> bundleInfo) {
        this.bundleInfo = bundleInfo;
    }

    public String getName() {
        return name;
    }
    public void setName(String Name) {
        this.name = Name;
    }

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getCarryOver() {
        return carryover;
    }
    public void setCarryOver(String carryover) {
        this.carryover = carryover;
    }

    /**
     * getcap and setcap read and write accountCap. getExpiryDate and setExpiryDate further down
     * use expirationDate, so the accessor names do not match the field names.
     */
    public String getcap() {
        return accountCap;
    }
    public void setcap(String cap) {
        this.accountCap = cap;
    }

    public String getActivationDate() {
        return activationDate;
    }
    public void setActivationDate(String activationdate) {
        this.activationDate = activationdate;
    }

    public String getExpiryDate() {
        return expirationDate;
    }
    public void setExpiryDate(String expirationdate) {
        this.expirationDate = expirationdate;
    }

    public String getAccountType() {
        return accountType;
    }
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * Column keys for the wallet_information table. COLUMN_NAME and COLUMN_BALANCE_TYPE_NAME are
     * separate keys, even though both begin with balance_type_name.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "balance_type_name";
    public static final String COLUMN_VALUE = "balance_type_total";
    public static final String COLUMN_UNIT = "balance_type_unit";
    public static final String COLUMN_BALANCE_TYPE_NAME = "balance_type_name_balance";

}

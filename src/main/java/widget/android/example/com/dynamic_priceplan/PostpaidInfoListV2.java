/*
 * Holds one postpaid entry as strings for date, bundle name and code, wallet type, carried-over
 * units, cap, remaining balance and unit of measure, plus its ProductInfoV2 products. The same
 * fields appear in PostPaidInformation, which adds balanceTypeName. The classes share no type, so
 * moving data between them means copying each field.
 */
package widget.android.example.com.dynamic_priceplan;

import java.util.ArrayList;
import java.util.List;

public class PostpaidInfoListV2 {
    public String date = "";
    public String bundleTypeName = "";
    public String bundleTypeCode = "";
    public String walletType = "";
    public String carriedOverUnits = "";
    public String cap = "";
    /**
     * Defaults to an empty string, like every other string field here, and is never parsed as a
     * number.
     */
    public String remainingBalance = "";
    public String unitOfMeasure = "";
    /**
     * Defaults to an empty list; setproductInfo stores the given list itself, so a null or shared
     * list passes straight through.
     */
    public List<ProductInfoV2> productInfo = new ArrayList<>();

    public List<ProductInfoV2> getproductInfo() {
        return productInfo;
    }
    public void setproductInfo(List<ProductInfoV2> productInfo) {
        this.productInfo = productInfo;
    }

    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }

    public String getbundleTypeName() {
        return bundleTypeName;
    }
    public void setbundleTypeName(String bundleTypeName) {
        this.bundleTypeName = bundleTypeName;
    }

    public String getbundleTypeCode() {
        return bundleTypeCode;
    }
    public void setbundleTypeCode(String bundleTypeCode) {
        this.bundleTypeCode = bundleTypeCode;
    }

    public String getwalletType() {
        return walletType;
    }
    public void setwalletType(String walletType) {
        this.walletType = walletType;
    }

    public String getcarriedOverUnits() {
        return carriedOverUnits;
    }
    public void setcarriedOverUnits(String carriedOverUnits) {
        this.carriedOverUnits = carriedOverUnits;
    }

    public String getcap() {
        return cap;
    }
    public void setcap(String cap) {
        this.cap = cap;
    }

    public String getremainingBalance() {
        return remainingBalance;
    }
    public void setremainingBalance(String remainingBalance) {
        this.remainingBalance = remainingBalance;
    }

    public String getunitOfMeasure() {
        return unitOfMeasure;
    }
    public void setunitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }
}

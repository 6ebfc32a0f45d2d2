/*
 * Describes one product under a postpaid entry: its bundle code, activation, expiry and refresh
 * dates, product type and status, all as strings with get and set methods.
 */
package widget.android.example.com.dynamic_priceplan;

public class ProductInfoV2 {

    public String bundleTypeCode = "";
    /**
     * Dates are stored exactly as set; nothing here parses, orders or checks them, and each starts
     * as an empty string.
     */
    public String activationDate = "";
    public String expiryDate = "";
    public String refreshDate = "";
    public String productType = "";
    public String status = "";

    /**
     * Accessors keep the field's lower-case first letter, as in getbundleTypeCode and
     * setexpiryDate.
     */
    public String getbundleTypeCode() {
        return bundleTypeCode;
    }
    public void setbundleTypeCode(String bundleTypeCode) {
        this.bundleTypeCode = bundleTypeCode;
    }

    public String getactivationDate() {
        return activationDate;
    }
    public void setactivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public String getexpiryDate() {
        return expiryDate;
    }
    public void setexpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getrefreshDate() {
        return refreshDate;
    }
    public void setrefreshDate(String refreshDate) {
        this.refreshDate = refreshDate;
    }

    public String getproductType() {
        return productType;
    }
    public void setproductType(String productType) {
        this.productType = productType;
    }

    public String getstatus() {
        return status;
    }
    public void setstatus(String status) {
        this.status = status;
    }
}

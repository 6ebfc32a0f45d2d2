/*
 * Carries one affordability record as eight string fields with paired getters and setters. Every
 * field starts as an empty string, so a getter returns null only after a setter has stored null.
 * The fields are public, so callers may also bypass the accessors.
 */
package widget.android.example.com.dynamic_priceplan;

public class Affordability
{
    public String technique = "";
    public String bundlePurchaseMessage = "";
    public String subType = "";
    /**
     * Kept as plain text; nothing here parses or splits the wallet data or the delimited lists.
     */
    public String summarisedWalletArray = "";
    public String detailedWalletArray = "";
    public String delimitedSummarisedList = "";
    public String delimitedDetailedList = "";
    public String name = "";

    public String getTechnique() {
        return technique;
    }
    public void setTechnique(String technique) {
        this.technique = technique;
    }

    public String getBundlePurchaseMessage() {
        return bundlePurchaseMessage;
    }
    public void setBundlePurchaseMessage(String bundlePurchaseMessage) {
        this.bundlePurchaseMessage = bundlePurchaseMessage;
    }

    public String getSubType() {
        return subType;
    }
    public void setSubType(String subtype) {
        this.subType = subtype;
    }

    public String getSummarisedWalletArray() {
        return summarisedWalletArray;
    }
    public void setSummarisedWalletArray(String summarisedwalletarray) {
        this.summarisedWalletArray = summarisedwalletarray;
    }

    public String getDetailedWalletArray() {
        return detailedWalletArray;
    }
    public void setDetailedWalletArray(String detailedWalletArray) {
        this.detailedWalletArray = detailedWalletArray;
    }

    public String getDelimitedSummarisedList() {
        return delimitedSummarisedList;
    }
    public void setDelimitedSummarisedList(String delimitedsummarisedlist) {
        this.delimitedSummarisedList = delimitedsummarisedlist;
    }

    /**
     * The getter says Details while the setter and the field say Detailed; both read and write the
     * same delimitedDetailedList field.
     */
    public String getDelimitedDetailsList() {
        return delimitedDetailedList;

    }
    public void setDelimitedDetailedList(String delimitedDetailsList) {
        this.delimitedDetailedList = delimitedDetailsList;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}

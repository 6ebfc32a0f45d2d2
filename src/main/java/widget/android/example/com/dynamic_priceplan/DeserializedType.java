/*
 * Holds one deserialized balance-type entry as ten string fields with getters and setters. It
 * repeats every Affordability field and adds display, alternative and value. The two classes share
 * no type, so data moves between them only by copying fields. All fields start empty, and none is
 * parsed or validated.
 */
package widget.android.example.com.dynamic_priceplan;

public class DeserializedType
{
    public String display = "";
    public String technique = "";
    public String subType = "";
    public String alternative = "";
    public String summarisedWalletArray = "";
    public String detailedWalletArray = "";
    public String delimitedSummarisedList = "";
    public String delimitedDetailedList = "";
    /**
     * Kept as text, so any numeric use requires the caller to parse it and to handle an empty
     * string.
     */
    public String value = "";
    public String name = "";

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getTechnique() {
        return technique;
    }
    public void setTechnique(String technique) {
        this.technique = technique;
    }

    public String getSubType() {
        return subType;
    }
    public void setSubType(String subtype) {
        this.subType = subtype;
    }

    public String getAlternative() {
        return alternative;
    }
    public void setAlternative(String alternative) {
        this.alternative = alternative;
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
     * The getter is named Details while the setter and the field say Detailed; both act on
     * delimitedDetailedList.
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

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
}

/*
 * Holds one bundle's name, status, type and three dates as strings with getters and setters; the
 * dates are stored as given, with no parsing or checking.
 */
package widget.android.example.com.dynamic_priceplan;

public class BundleInfo {
    /**
     * Every field defaults to an empty string, never null, until a setter stores something else.
     */
    public String name = "";
    public String status = "";
    public String typeId = "";
    public String expirationDate = "";
    public String activationDate = "";
    public String reprovisioningDate = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Accessor names differ from the fields here: TypeID maps to typeId, ExpiryDate to
     * expirationDate and ReprovisionDate to reprovisioningDate.
     */
    public String getTypeID() {
        return typeId;
    }

    public void setTypeID(String typeid) {
        this.typeId = typeid;
    }

    public String getExpiryDate() {
        return expirationDate;
    }

    public void setExpiryDate(String expirationdate) {
        this.expirationDate = expirationdate;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(String activationdate) {
        this.activationDate = activationdate;
    }

    public String getReprovisionDate() {
        return reprovisioningDate;
    }

    public void setReprovisionDate(String reprovisiondate) {
        this.reprovisioningDate = reprovisiondate;
    }
}

/*
 * Groups a price plan's name, its list of DeserializedType balance entries and one Affordability
 * record; all three start non-null.
 */
package widget.android.example.com.dynamic_priceplan;

import java.util.ArrayList;
import java.util.List;

public class FormattedPricePlan {

    public String name = "";
    public List<DeserializedType> balanceType = new ArrayList<>();
    public Affordability affordability = new Affordability();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public List<DeserializedType> getBalanceType() {
        return balanceType;
    }
    /**
     * Stores the given list itself, so later changes the caller makes to it show here; passing
     * null replaces the empty default.
     */
    public void setBalanceType(List<DeserializedType> balancetype) {
        this.balanceType = balancetype;
    }

    public Affordability getAffordability() {
        return affordability;
    }
    public void setAffordability(Affordability affordability) {
        this.affordability = affordability;
    }
}

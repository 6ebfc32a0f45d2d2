/*
 * A balance row whose equality and hash use the name alone, so collections treat rows of the same
 * type as duplicates. name must not be null, or equals and hashCode throw. unit has no setter and
 * is assigned directly.
 */
package widget.android.example.com.dynamic_priceplan;

/**
 * One balance row of the widgets: its type name (rand, data, sms, mtntomtn, ...), the total shown
 * and its unit. Rows are kept as Gson text in the widget preferences, so two rows are the same row
 * when their names match.
 */
public class BalanceTotalsDB {

    public String name = "";
    public String total = "";
    public String unit = "";

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getTotal() {
        return total;
    }
    public void setTotal(String total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BalanceTotalsDB && name.equals(((BalanceTotalsDB) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

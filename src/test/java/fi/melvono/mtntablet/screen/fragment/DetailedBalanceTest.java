/*
 * Switches the daily data bundle on and off from the data details of a prepaid number and a
 * contract number. After each switch it checks both the button label in the list and the status
 * the server keeps for that number's first service option. toggle drives the tap, the Ok
 * confirmation and the wait for the label to change. The test then waits for the result dialog and
 * reads the server status.
 */
package fi.melvono.mtntablet.screen.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.Tablet;
import fi.melvono.mtntablet.screen.MainViewPager;
import host.AppTestRunner;
import standin.StandIn;

/** Activating and deactivating the daily data bundle from the data details (issue 5). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DetailedBalanceTest {

    /**
     * Started once for both tests, so server-side statuses can carry over between them.
     */
    @ClassRule
    public static final ExternalResource SERVER = StandIn.server();

    private static String dailyBundleStatus(String msisdn) throws Exception {
        // Only the first entry of serviceOptions is read, which the tests treat as the daily
        // bundle.
        JSONObject option = Tablet.server(msisdn).getJSONArray("serviceOptions").getJSONObject(0);
        return option.getString("status");
    }

    /** Taps the bundle's button, confirms with Ok and waits until the list shows the other label. */
    private static void toggle(MainViewPager host, int list, String from, String to) throws Exception {
        Tablet.find(host.findViewById(list), Button.class, from).performClick();
        // The confirmation title is the tapped label followed by " Bundle", for example Activate
        // Bundle.
        Tablet.click(Tablet.awaitDialog(from + " Bundle"), "Ok");
        Tablet.await("the change", () -> Tablet.texts(host.findViewById(list)).contains(to + "\n"));
    }

    @Test
    public void dailyBundleIsActivatedAndDeactivatedFromTheDataDetails() throws Exception {
        MainViewPager host = Tablet.openWithCatalogue("0831234567");
        // The prepaid dashboard opens its data details from dc_layout_data. Tablet.idle lets the
        // list load before anything is read.
        host.findViewById(R.id.dc_layout_data).performClick();
        Tablet.idle();
        // The status starts as loaded, becomes active after activation and expired after
        // deactivation.
        assertEquals("loaded", dailyBundleStatus("0831234567"));

        toggle(host, R.id.fdb_layout_list, "Activate", "Deactivate");
        Tablet.awaitDialog("Your 1-day bundle has been activated successfully and will be active for 24 hours");
        assertEquals("active", dailyBundleStatus("0831234567"));

        toggle(host, R.id.fdb_layout_list, "Deactivate", "Activate");
        Tablet.awaitDialog("Your 1-day bundle has been deactivated successfully");
        assertEquals("expired", dailyBundleStatus("0831234567"));
    }

    @Test
    public void contractDataDetailsDeactivateTheDailyBundle() throws Exception {
        // The contract screen uses its own ids, fdc_layout_data and fdbc_layout_list, and this
        // number's bundle is already active.
        MainViewPager host = Tablet.openWithCatalogue("0836789012");
        host.findViewById(R.id.fdc_layout_data).performClick();
        Tablet.idle();
        assertEquals("active", dailyBundleStatus("0836789012"));

        toggle(host, R.id.fdbc_layout_list, "Deactivate", "Activate");
        assertEquals("expired", dailyBundleStatus("0836789012"));
    }
}

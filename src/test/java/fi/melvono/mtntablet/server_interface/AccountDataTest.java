/*
 * Checks how the signed-in account is sorted into StateHelper's static fields. Wallets are split
 * into typed lists and four totals, and a contract's spend limit is filled in. The test also
 * covers the usage history and zone discount replies and saving state to the database and
 * restoring it. Each test signs in first, because the helpers read the signed-in account. A second
 * sign-in refills the same static fields, as the contract half of the first test shows.
 */
package fi.melvono.mtntablet.server_interface;

import static fi.melvono.mtntablet.screen.MainViewPagerTest.CONTRACT;
import static fi.melvono.mtntablet.screen.MainViewPagerTest.PREPAID;
import static fi.melvono.mtntablet.screen.MainViewPagerTest.ZONE;
import static fi.melvono.mtntablet.Tablet.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import fi.melvono.mtntablet.datatypes.UsageMonth;
import fi.melvono.mtntablet.datatypes.Wallet;
import fi.melvono.mtntablet.helper.StateHelper;
import host.AppTestRunner;
import standin.StandIn;

/** The rules the main screen rests on: wallet typing, usage and zone replies, and the saved state. */
@RunWith(AppTestRunner.class)
public class AccountDataTest {

    /**
     * Shared by all tests in the class.
     */
    @ClassRule
    public static final ExternalResource SERVER = StandIn.server();

    /**
     * Keeps list order, so the assertions check both which wallets were chosen and their sequence.
     */
    private static List<String> names(ArrayList<Wallet> wallets) {
        List<String> names = new ArrayList<String>();
        for (Wallet w : wallets) names.add(w.bundle_name);
        return names;
    }

    @Test
    public void walletsAreTypedByTheirNames() throws Exception {
        signIn(ZONE);
        // "airtime" and names containing it count in Rand; only plain airtime can pay for bundles
        assertEquals(List.of("Bonus Airtime", "Airtime"), names(StateHelper.wallet_list_airtime_1));
        // wallet_type index 0 holds airtime. Its total of 55 covers both airtime wallets, while
        // remaining_for_purchase of 20 counts only plain Airtime.
        assertEquals(55f, StateHelper.wallet_type[0].total, 0.001);
        assertEquals(20f, StateHelper.wallet_type[0].remaining_for_purchase, 0.001);
        // "minute" wins over everything, in H:MM:SS
        assertEquals(List.of("Anytime Minutes"), names(StateHelper.wallet_list_airtime_2));
        assertEquals("1.5 hours", StateHelper.wallet_list_airtime_2.get(0).available_display);
        // Index 1 holds minutes, the only minute wallet.
        assertEquals(5415f, StateHelper.wallet_type[1].total, 0.001);
        // internet sized by the last word of its name; a bundle not yet active and unknown names are left out
        assertEquals(List.of("Internet 1GB"), names(StateHelper.wallet_list_data));
        // Index 2 counts data in bytes, so 1GB is 1024 × 1024 × 1024. A delta of 1 allows for
        // float rounding.
        assertEquals(1024f * 1024 * 1024, StateHelper.wallet_type[2].total, 1);
        assertEquals(List.of("SMS Bundle"), names(StateHelper.wallet_list_sms));
        // Index 3 counts SMS messages.
        assertEquals(15f, StateHelper.wallet_type[3].total, 0.001);

        signIn(CONTRACT);
        // the spend limit is no wallet: its total comes from the bundle names after the last R
        assertEquals(150f, StateHelper.spending_limit, 0.001);
        assertEquals(200f, StateHelper.spending_limit_total, 0.001);
        assertEquals(List.of("Internet Bundle"), names(StateHelper.wallet_list_data));
        // After the contract sign-in the data total is 2 × 1024³ bytes.
        assertEquals(2f * 1024 * 1024 * 1024, StateHelper.wallet_type[2].total, 1);
    }

    @Test
    public void usageHistoryIsKeptNewestFirstForTheMonthsAsked() throws Exception {
        signIn(PREPAID);
        // Six months are asked for, but only three come back: the test expects last month, then
        // the two before it.
        ArrayList<UsageMonth> months = UsageHelper.getInstance().getUsageHistory(6);
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance();
        List<String> expected = new ArrayList<String>();
        // Each pass steps the calendar back one month, so a run in June expects May, April and
        // March in that order.
        for (int i = 1; i <= 3; i++) {
            c.add(Calendar.MONTH, -1);
            expected.add(month.format(c.getTime()));
        }
        List<String> got = new ArrayList<String>();
        for (UsageMonth m : months) got.add(month.format(m.date));
        assertEquals(expected, got);
        // Index 1 is the month two back.
        assertEquals("3480", months.get(1).calls_total_outgoing_time);
        assertEquals("0", months.get(1).mms_quantity); // a missing section stays at zero
        // Asking for one month caps the list at one entry.
        assertEquals(1, UsageHelper.getInstance().getUsageHistory(1).size());

        StandIn.admin("expire?msisdn=" + PREPAID);
        // After the server expires the token, the refresh reports status 11336 and the history is
        // left empty.
        assertEquals("11336", UsageHelper.getInstance().refreshUsageHistory().get("status"));
        assertEquals(0, UsageHelper.getInstance().getUsageHistory(6).size());
    }

    @Test
    public void zoneDiscountWithoutAKnownCellIsTheServersDefault() throws Exception {
        signIn(PREPAID);
        // cell -1: the optional cellId parameter is left out
        Hashtable<String, String> zone = MiscHelper.getInstance().getZoneDiscount(-1);
        // With no cell given, the reply still carries status, both discounts, the start and end
        // times and a text.
        assertEquals("success", zone.get("status"));
        assertEquals("10%", zone.get("on_net"));
        assertEquals("5%", zone.get("off_net"));
        assertEquals("00:00", zone.get("start_date"));
        assertEquals("23:59", zone.get("end_date"));
        assertEquals("Standard discount in this area", zone.get("text"));
    }

    @Test
    public void stateIsSavedToTheDatabaseAndRestored() throws Exception {
        signIn(ZONE);
        // The discount is changed after sign-in. A restored 35% therefore proves the value came
        // from the saved copy and not from the server.
        StateHelper.zone_on_net_discount = "35%";
        StateHelper.saveState();
        // This clears the in-memory state, so everything asserted below must be read back from the
        // database.
        StateHelper.destroyCurrentState();

        // retrieveLastState returns true when a saved state exists.
        assertTrue(StateHelper.retrieveLastState());
        assertEquals("Prepaid", StateHelper.subscriber_type);
        assertEquals("MTNZone", StateHelper.price_plan);
        assertEquals("35%", StateHelper.zone_on_net_discount);
        assertEquals("R12.30", StateHelper.unbilled_usage_display);
        assertEquals(25f, StateHelper.wallet_type[0].remaining, 0.001);
        assertEquals("256 MB", StateHelper.wallet_type[2].remaining_display);
        assertEquals(15f, StateHelper.wallet_type[3].total, 0.001);
        assertEquals(List.of("Bonus Airtime", "Airtime"), names(StateHelper.wallet_list_airtime_1));
        assertEquals("1.5 hours", StateHelper.wallet_list_airtime_2.get(0).available_display);
        assertEquals(List.of("Internet 1GB"), names(StateHelper.wallet_list_data));

        StateHelper.clearPersistentState();
        // Once the saved state is cleared, there is nothing to restore and the call returns false.
        assertFalse(StateHelper.retrieveLastState());
    }

    @Test
    public void bundleSizesAndTimeAreCountedInTheirOwnUnits() throws Exception {
        // each SMS bundle's size comes from its own name
        signIn("0837890123");
        // This number's SMS bundles add up to 150.
        assertEquals(150f, StateHelper.wallet_type[3].total, 0.001);
        // a contract's recurring value in H:MM:SS is counted in minutes
        signIn("0838901234");
        // Remaining and total are both counted in minutes, 90 and 130, and the display shows two
        // decimals.
        assertEquals(90f, StateHelper.wallet_type[0].remaining, 0.001);
        assertEquals(130f, StateHelper.wallet_type[0].total, 0.001);
        assertEquals("90.00 minutes", StateHelper.wallet_type[0].remaining_display);
    }

    @Test
    public void postedJsonValuesAreNotLogged() throws Exception {
        // ShadowLog.clear runs just before the post, so only log lines from this request are
        // checked.
        ServerInterface.init(true);
        ShadowLog.clear();
        ServerInterface.postJSONToServer("https://live.api.example/oauth/v1/token", new JSONObject().put("pin", "4321").put("client_secret", "s3cr3t"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[ServerInterface]")) {
            // Every message under the tag must contain neither posted value. The message itself is
            // the failure text, so a failing line shows what was logged.
            assertFalse(item.msg, item.msg.contains("4321") || item.msg.contains("s3cr3t"));
        }
    }
}

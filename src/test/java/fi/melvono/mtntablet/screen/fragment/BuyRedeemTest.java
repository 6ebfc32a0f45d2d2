/*
 * Exercises the Buy page for prepaid numbers through its UI: redeeming voucher PINs, the lock that
 * follows repeated failures, and buying internet and SMS bundles. Each test calls buyPage first,
 * because every helper looks up views on the pager it returns. Results are checked in two places:
 * the text on the page, and the account that Tablet.airtime and Tablet.server read back from the
 * test server. Airtime is read before each action and asserted as a difference. The server rule
 * starts once for the whole class, so balances can carry over from earlier tests, and only
 * relative checks stay valid.
 */
package fi.melvono.mtntablet.screen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.Tablet;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.MainViewPager;
import fi.melvono.mtntablet.screen.TandC;
import host.AppTestRunner;
import standin.StandIn;

/** The Buy page: vouchers and bundles for a prepaid subscriber signed in against the stand-in (issue 5). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class BuyRedeemTest {

    /**
     * PREPAID is used by most tests. LOW_AIRTIME holds less airtime than R29, the cost of its
     * second internet bundle, which the refusal test depends on.
     */
    private static final String PREPAID = "0831234567", LOW_AIRTIME = "0834567890";

    /**
     * As a ClassRule, the ExternalResource starts the server before the first test of the class
     * and stops it after the last one.
     */
    @ClassRule
    public static final ExternalResource SERVER = StandIn.server();

    /**
     * Opens the pager through Tablet.openWithCatalogue for the given number and moves it to page
     * 2, where the Buy views live. Callers need the returned host for every later findViewById.
     */
    private static MainViewPager buyPage(String msisdn) throws Exception {
        MainViewPager host = Tablet.openWithCatalogue(msisdn);
        Tablet.page(host, 2);
        return host;
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(MainViewPager host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /**
     * Looks for the Buy Bundle button only inside the bundle details layout, so callers pick a
     * type and a bundle first. It then blocks until the dialog titled Purchase Bundle appears and
     * returns it.
     */
    private static Dialog confirm(MainViewPager host) throws InterruptedException {
        Tablet.find(host.findViewById(R.id.fb_layout_details_desc), Button.class, "Buy Bundle").performClick();
        return Tablet.awaitDialog("Purchase Bundle");
    }

    /**
     * Takes the last entry of walletInformationList, which the tests treat as the wallet added by
     * the latest purchase. On an empty list the index becomes -1 and getJSONObject throws
     * JSONException.
     */
    private static JSONObject lastWallet(String msisdn) throws Exception {
        JSONArray wallets = Tablet.server(msisdn).getJSONArray("walletInformationList");
        return wallets.getJSONObject(wallets.length() - 1);
    }

    @Test
    public void redeemingAVoucherRaisesTheAirtime() throws Exception {
        MainViewPager host = buyPage(PREPAID);
        double before = Tablet.airtime(PREPAID);
        Tablet.redeem(host, "1111222233334444");

        Tablet.awaitDialog("Your R12.5 airtime voucher");
        // The voucher adds exactly 12.5. The 0.001 delta absorbs floating-point error in the
        // double sum.
        assertEquals(before + 12.5, Tablet.airtime(PREPAID), 0.001);
        // The page shows the new balance with two decimals, so a balance of 100 before redeeming
        // reads R112.50 afterwards.
        assertEquals(String.format("Available Airtime for Bundle purchases: R%.2f", before + 12.5), text(host, R.id.fb_voucher_text));
    }

    @Test
    public void voucherOfTheWrongLengthIsRefusedBeforeAnyRequest() throws Exception {
        MainViewPager host = buyPage(PREPAID);
        // The PIN has 15 characters, one short of 16. The page shows a toast whose text ends in a
        // newline, and no dialog of any kind opens.
        Tablet.redeem(host, "111122223333444");
        assertEquals("Voucher must have 16 characters\n", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void usedAndUnknownVouchersFailAndThreeFailuresLockRedeemingFor600Seconds() throws Exception {
        MainViewPager host = buyPage(PREPAID);
        // One used voucher and two unknown PINs follow in turn. The fourth attempt is refused,
        // which shows that all three failures count toward the lock.
        Tablet.redeem(host, "9999000011112222");
        Tablet.click(Tablet.awaitDialog("Voucher already redeemed"), "Ok");
        Tablet.redeem(host, "0000000000000000");
        Tablet.click(Tablet.awaitDialog("Invalid voucher PIN"), "Ok");
        Tablet.redeem(host, "0000000000000001");
        Tablet.click(Tablet.awaitDialog("Invalid voucher PIN"), "Ok");

        // Airtime is read after the failures, so it is the baseline both for the refused attempt
        // and for the R50 redeem at the end.
        double before = Tablet.airtime(PREPAID);
        Tablet.redeem(host, "5555666677778888");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Functionality currently disabled, please try again in 600 seconds"));
        // While locked, the valid PIN leaves airtime unchanged.
        assertEquals(before, Tablet.airtime(PREPAID), 0.001);

        StateHelper.voucher_lock_date -= 130_000_000_000L; // the lock started 130 s ago (System.nanoTime)
        // With 130 s already counted, the remaining wait is 600 - 130 = 470 s.
        Tablet.redeem(host, "5555666677778888");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Functionality currently disabled, please try again in 470 seconds"));
        // This moves the start back another 470 s, so 600 s have passed in all and the next redeem
        // goes through.
        StateHelper.voucher_lock_date -= 470_000_000_000L;
        Tablet.redeem(host, "5555666677778888");
        Tablet.awaitDialog("Your R50 airtime voucher");
        assertEquals(before + 50, Tablet.airtime(PREPAID), 0.001);
    }

    @Test
    public void buyingABundleTakesItsCostFromAirtime() throws Exception {
        MainViewPager host = buyPage(PREPAID);
        // Index 0 in each spinner selects Internet Bundles and then the Daily 50MB bundle. The
        // returned text carries one newline after each line of the item.
        assertEquals("Internet Bundles\n", Tablet.pick(host, R.id.fb_type_select, 0));
        assertEquals("Daily\n50MB (R5)\n", Tablet.pick(host, R.id.fb_bundle_select, 0));
        // The bundle label keeps a trailing space after the size.
        assertEquals("Daily 50MB ", text(host, R.id.fb_bundle_text));
        assertEquals("R5", text(host, R.id.fb_cost));
        assertEquals("50MB", text(host, R.id.fb_size));

        double before = Tablet.airtime(PREPAID);
        Dialog dialog = confirm(host);
        // The confirmation names the bundle and its price together.
        assertTrue(Tablet.texts(dialog.getWindow().getDecorView()).contains("You chose to buy the Daily 50MB @ R5"));
        // The dialog's first checkbox is the terms box. The next test shows that Yes does nothing
        // until it is ticked.
        Tablet.first(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        Tablet.click(dialog, "Yes");

        Tablet.awaitDialog("Woohoo! Your purchase was successful. Thank you! Your account has been updated with 50MB");
        // R5 comes off airtime, so 100 becomes 95 and the page shows R95.00.
        assertEquals(before - 5, Tablet.airtime(PREPAID), 0.001);
        JSONObject bundle = lastWallet(PREPAID);
        assertEquals("Daily 50MB", bundle.getJSONArray("bundleInfo").getJSONObject(0).getString("name"));
        // A once-off bundle stores "-" as its reprovisioningDate. The recurring SMS test expects a
        // date in that field instead.
        assertEquals("-", bundle.getJSONArray("bundleInfo").getJSONObject(0).getString("reprovisioningDate"));
        assertEquals(String.format("Available Airtime for Bundle purchases: R%.2f", before - 5), text(host, R.id.fb_voucher_text));
    }

    @Test
    public void withoutTheTermsTickedTheDialogStaysOpenAndItsLabelOpensTheTerms() throws Exception {
        MainViewPager host = buyPage(PREPAID);
        Tablet.pick(host, R.id.fb_type_select, 0);
        Tablet.pick(host, R.id.fb_bundle_select, 0);
        double before = Tablet.airtime(PREPAID);
        Dialog dialog = confirm(host);
        // The terms message starts INVISIBLE, so it keeps its place in the layout while hidden.
        View message = Tablet.find(dialog.getWindow().getDecorView(), TextView.class, "Please agree to the Terms and Conditions to continue");
        assertEquals(View.INVISIBLE, message.getVisibility());

        // Pressing Yes with the box unticked leaves the dialog open and only reveals the message.
        Tablet.click(dialog, "Yes");
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, message.getVisibility());

        Tablet.find(dialog.getWindow().getDecorView(), TextView.class, "I accept the Terms and Conditions").performClick();
        // Tapping the label starts an activity. The test builds TandC from the intent recorded by
        // shadowOf(host).getNextStartedActivity() to check that the terms screen opens.
        TandC terms = Robolectric.buildActivity(TandC.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("Terms and Conditions", ((TextView) terms.findViewById(R.id.tandc_heading)).getText().toString());
        Tablet.click(dialog, "Cancel");
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog without charging anything.
        assertEquals(before, Tablet.airtime(PREPAID), 0.001);
    }

    @Test
    public void swipingAwayAndBackHidesTheClearedBundleWithItsBuyButton() throws Exception {
        MainViewPager host = buyPage(PREPAID);
        Tablet.pick(host, R.id.fb_type_select, 0);
        Tablet.pick(host, R.id.fb_bundle_select, 0);
        // Moving to page 3 and back to 2 clears the picked bundle. The whole details layout,
        // including the Buy Bundle button inside it, is then INVISIBLE.
        Tablet.page(host, 3);
        Tablet.page(host, 2);
        assertEquals(View.INVISIBLE, host.findViewById(R.id.fb_layout_details_desc).getVisibility());
    }

    @Test
    public void aBundleCostingMoreThanTheAirtimeIsRefused() throws Exception {
        MainViewPager host = buyPage(LOW_AIRTIME);
        Tablet.pick(host, R.id.fb_type_select, 0);
        // Index 1 is the R29 bundle, which costs more than this number's airtime.
        Tablet.pick(host, R.id.fb_bundle_select, 1);
        assertEquals("R29", text(host, R.id.fb_cost));
        View desc = host.findViewById(R.id.fb_layout_details_desc);
        assertTrue(Tablet.texts(desc).startsWith("Oops! It seems as if you do not have sufficient AIRTIME to buy this bundle."));
        // The details show the insufficient-airtime text in place of the Buy Bundle button.
        assertFalse(Tablet.texts(desc).contains("Buy Bundle"));
    }

    @Test
    public void aRecurringSmsBundleIsBoughtAsBrSms() throws Exception {
        MainViewPager host = buyPage(PREPAID);
        assertEquals("SMS Bundles\n", Tablet.pick(host, R.id.fb_type_select, 1));
        assertEquals("15\nSMS (R3.5)\n", Tablet.pick(host, R.id.fb_bundle_select, 0));
        // This ticks the first checkbox of the details layout before confirming, the recurring
        // option according to the test name. The dialog's own first checkbox is then ticked as the
        // terms box.
        Tablet.first(host.findViewById(R.id.fb_layout_details_desc), CheckBox.class).setChecked(true);
        Dialog dialog = confirm(host);
        Tablet.first(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        Tablet.click(dialog, "Yes");

        Tablet.awaitDialog("Your account has been updated with 15 SMS's");
        JSONObject bundle = lastWallet(PREPAID);
        assertEquals("SMS Bundle", bundle.getString("name"));
        // For this bundle, reprovisioningDate equals the wallet's expirationDate, where the
        // once-off bundle stored "-".
        assertEquals(bundle.getString("expirationDate"), bundle.getJSONArray("bundleInfo").getJSONObject(0).getString("reprovisioningDate"));
    }
}

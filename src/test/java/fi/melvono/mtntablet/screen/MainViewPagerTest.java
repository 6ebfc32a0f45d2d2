/*
 * Robolectric tests of MainViewPager and its pages for three subscribers the StandIn server holds.
 * Each test signs in through Tablet.signIn, builds the screen and finds pages among the fragment
 * manager's added fragments. It then checks the texts and views each page builds from the
 * balances, usage, news and account data the app fetched. Server state is changed through
 * StandIn.admin to see refreshes. Activities started by taps are read back from the application's
 * shadow, and dialogs are awaited by their text.
 */
package fi.melvono.mtntablet.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fi.melvono.mtntablet.Tablet.await;
import static fi.melvono.mtntablet.Tablet.awaitDialog;
import static fi.melvono.mtntablet.Tablet.click;
import static fi.melvono.mtntablet.Tablet.idle;
import static fi.melvono.mtntablet.Tablet.signIn;
import static fi.melvono.mtntablet.Tablet.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.custom.widget.BarChart;
import fi.melvono.mtntablet.custom.widget.BarGraph;
import fi.melvono.mtntablet.custom.widget.PieChart;
import fi.melvono.mtntablet.datatypes.Wallet;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.fragment.BuyRedeem;
import fi.melvono.mtntablet.screen.fragment.Dashboard;
import fi.melvono.mtntablet.screen.fragment.DashboardContract;
import fi.melvono.mtntablet.screen.fragment.DetailedBalance;
import fi.melvono.mtntablet.screen.fragment.DetailedBalanceContract;
import fi.melvono.mtntablet.screen.fragment.Feedback;
import fi.melvono.mtntablet.screen.fragment.Info;
import fi.melvono.mtntablet.screen.fragment.News;
import fi.melvono.mtntablet.screen.fragment.Usage;
import fi.melvono.mtntablet.server_interface.LoginHelper;
import fi.melvono.mtntablet.server_interface.OmniHelper;
import standin.StandIn;

/** The main screen and its pages, for subscribers signed in against the stand-in server (issue 4). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MainViewPagerTest {

    /**
     * Numbers as typed at login; signIn swaps the leading 0 for 27 before sending. The tests show
     * which kind each is: CONTRACT gets the contract pages, ZONE the zone text.
     */
    public static final String PREPAID = "0831234567", ZONE = "0835678901", CONTRACT = "0832345678";

    @ClassRule
    public static final ExternalResource SERVER = StandIn.server();

    /**
     * Unlike Tablet.openWithCatalogue, this neither starts OmniService nor waits for a catalogue;
     * one idle runs the pages' posted setup.
     */
    public static MainViewPager open(String msisdn) throws Exception {
        signIn(msisdn);
        MainViewPager screen = Robolectric.buildActivity(MainViewPager.class).setup().get();
        idle();
        return screen;
    }

    /** The page of the given class that the pager holds. */
    public static <T extends Fragment> T page(MainViewPager screen, Class<T> type) {
        // The fragment list can hold fragments no longer added, so only added ones count. The
        // first added fragment of the type wins, so an extra instance added later is not returned
        // here.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Intent nextActivity() {
        // Takes the next started activity off the application shadow's queue, so each call returns
        // a different intent, or null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void dashboardShowsTheBalancesAndTheTitleBarRefreshReloadsThem() throws Exception {
        MainViewPager screen = open(ZONE);
        View dashboard = page(screen, Dashboard.class).getView();
        // The trailing space in each expected text is part of what the page sets.
        assertEquals("R25.00 Available ", text(dashboard, R.id.dc_airtime_1_text_available));
        assertEquals("1.5 hours Available ", text(dashboard, R.id.dc_airtime_2_text_available));
        assertEquals("256 MB Available ", text(dashboard, R.id.dc_data_text_available));
        assertEquals("12 SMS's Available ", text(dashboard, R.id.dc_sms_text_available));
        assertEquals("Unbilled usage: R12.30", text(dashboard, R.id.dc_unbilled_text));
        // Each of the four balance bars holds a BarGraph as its first child.
        for (int bar : new int[] {R.id.dc_layout_airtime_1, R.id.dc_layout_airtime_2, R.id.dc_layout_data, R.id.dc_layout_sms})
            assertTrue(((ViewGroup) dashboard.findViewById(bar)).getChildAt(0) instanceof BarGraph);
        assertEquals("We're sorry but we are unable to retrieve your zone discounts", text(dashboard, R.id.dc_zone_text1));

        // an expired token is refreshed on the way, and the balance changed on the server shows
        String token = LoginHelper.getAccessToken();
        // The token is expired before the balance changes, so the refresh must get a new token
        // before it can read the new value.
        StandIn.admin("expire?msisdn=" + ZONE);
        StandIn.admin("set-balance?msisdn=" + ZONE + "&wallet=Airtime&value=99.00");
        View refresh = screen.findViewById(R.id.title_bar_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        // The line shows R104.00 and not R99.00, so it adds more to the total than the Airtime
        // wallet alone.
        await("the new balance", () -> text(page(screen, Dashboard.class).getView(), R.id.dc_airtime_1_text_available).equals("R104.00 Available "));
        // A changed token shows the expired one was refreshed on the way.
        assertFalse(token.equals(LoginHelper.getAccessToken()));
    }

    @Test
    public void buyButtonsOpenTheBuyPageWithTheTypePreselected() throws Exception {
        MainViewPager screen = open(PREPAID);
        page(screen, Dashboard.class).getView().findViewById(R.id.dc_button_buy_sms).performClick();
        idle();
        // Buy SMS moves the pager to item 2 and hands "sms" to BuyRedeem as its preselected_type
        // argument.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.main_pager)).getCurrentItem());
        assertEquals("sms", page(screen, BuyRedeem.class).getArguments().getString("preselected_type"));
    }

    @Test
    public void callSmsAndHelpStartTheirIntents() throws Exception {
        MainViewPager screen = open(ZONE);
        View dashboard = page(screen, Dashboard.class).getView();
        dashboard.findViewById(R.id.dc_button_call).performClick();
        // Each tap starts one activity, read straight after the tap: call dials, SMS opens the
        // messaging type, and help dials a tel URI.
        assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());
        dashboard.findViewById(R.id.dc_button_sms).performClick();
        assertEquals("vnd.android-dir/mms-sms", nextActivity().getType());
        dashboard.findViewById(R.id.dc_layout_help).performClick();
        assertEquals(Uri.parse("tel:0800 123 456"), nextActivity().getData());
    }

    @Test
    public void tappingABalanceOpensItsDetailsAndBackReturnsThenAsksToExit() throws Exception {
        MainViewPager screen = open(ZONE);
        page(screen, Dashboard.class).getView().findViewById(R.id.dc_layout_airtime_1).performClick();
        idle();
        View details = page(screen, DetailedBalance.class).getView();
        // The details page repeats the total the dashboard bar showed.
        assertTrue(text(details, R.id.fdb_available).startsWith("R25.00 Available"));
        // bundles in order of expiry, then the airtime that does not expire
        assertEquals("Bonus Airtime", text(details, R.id.fdb_bar_title1));
        assertEquals("28 Feb", text(details, R.id.fdb_bar_time1));
        assertEquals("Airtime", text(details, R.id.fdb_bar_title2));
        // Two rows are titled Airtime, and "-" is the time shown for the one that does not expire.
        assertEquals("Airtime", text(details, R.id.fdb_bar_title3));
        assertEquals("-", text(details, R.id.fdb_bar_time3));
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.fdb_layout_list)).getChildCount());

        // The first back closes the details and returns to Dashboard. The second asks whether to
        // exit, and No keeps the screen open.
        screen.onBackPressed();
        idle();
        assertTrue(page(screen, Dashboard.class).isAdded());
        screen.onBackPressed();
        click(awaitDialog("Are you sure you want to exit myMTNza?"), "No");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void contractSubscriberGetsTheContractPagesAndDetails() throws Exception {
        MainViewPager screen = open(CONTRACT);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.main_pager);
        // A contract subscriber gets six pages, with News at index 4.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("News", pager.getAdapter().getPageTitle(4));
        View dashboard = page(screen, DashboardContract.class).getView();
        assertEquals("R145.30 available ", text(dashboard, R.id.fdc_airtime_text_available));
        assertEquals("1.5 GB available ", text(dashboard, R.id.fdc_data_text_available));
        assertEquals("R150.00 available ", text(dashboard, R.id.fdc_spending_limit_text_available));
        assertTrue(((ViewGroup) dashboard.findViewById(R.id.fdc_layout_spending_limit)).getChildAt(0) instanceof BarGraph);

        dashboard.findViewById(R.id.fdc_layout_sms).performClick();
        idle();
        View details = page(screen, DetailedBalanceContract.class).getView();
        // Opening SMS details shows the available SMS and a carried-over amount of 0.
        assertEquals("64 SMS's available ", text(details, R.id.fdbc_bar_text_available));
        assertEquals("0 SMS's", text(details, R.id.fdbc_carried_over_available));
        assertTrue(texts(details.findViewById(R.id.fdbc_layout_list)).contains("Anytime 200 SMS"));
    }

    /** A refresh after one without bundles shows the bars again; details made with no type show the SMS. */
    @Test
    public void prepaidBarsShowAgainAndUntypedDetailsShowTheSms() throws Exception {
        MainViewPager screen = open(ZONE);
        Dashboard dashboard = page(screen, Dashboard.class);
        // setContent runs once with no data or SMS bundles and once with them; the bars must be
        // visible after the second run.
        refreshWithoutThenWithBundles(dashboard::setContent);
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.dc_layout_data).getVisibility());
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.dc_layout_sms).getVisibility());
        // newInstance is given no type, and the page then shows the SMS balance.
        assertTrue(text(add(screen, DetailedBalance.newInstance()), R.id.fdb_available).startsWith("12 SMS's Available"));
    }

    @Test
    public void contractBarsShowAgainAndUntypedDetailsShowTheSms() throws Exception {
        MainViewPager screen = open(CONTRACT);
        DashboardContract dashboard = page(screen, DashboardContract.class);
        refreshWithoutThenWithBundles(dashboard::setContent);
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.fdc_layout_data).getVisibility());
        assertEquals("64 SMS's available ", text(add(screen, DetailedBalanceContract.newInstance()), R.id.fdbc_bar_text_available));
    }

    private static void refreshWithoutThenWithBundles(Runnable setContent) {
        // The data and SMS wallet lists are swapped for empty ones for the first render, then the
        // same list objects are put back for the second. The lists are restored only if the first
        // render returns normally.
        ArrayList<Wallet> data = StateHelper.wallet_list_data, sms = StateHelper.wallet_list_sms;
        StateHelper.wallet_list_data = new ArrayList<Wallet>();
        StateHelper.wallet_list_sms = new ArrayList<Wallet>();
        setContent.run();
        StateHelper.wallet_list_data = data;
        StateHelper.wallet_list_sms = sms;
        setContent.run();
    }

    private static View add(MainViewPager screen, Fragment fragment) {
        // The fragment is put over the whole content area. executePendingTransactions runs the
        // commit now, so getView below is not null.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        screen.getSupportFragmentManager().executePendingTransactions();
        return fragment.getView();
    }

    @Test
    public void usageSpinnersSwitchBetweenPieBarChartAndTable() throws Exception {
        MainViewPager screen = open(PREPAID);
        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(1);
        idle();
        View usage = page(screen, Usage.class).getView();
        ViewGroup pie = (ViewGroup) usage.findViewById(R.id.fu_pie_chart_layout);
        ViewGroup bars = (ViewGroup) usage.findViewById(R.id.fu_bar_chart_layout);
        ViewGroup table = (ViewGroup) usage.findViewById(R.id.fu_table_layout);
        // All types over 3 months: a pie chart of the costs
        assertEquals(View.VISIBLE, pie.getVisibility());
        assertTrue(pie.getChildAt(0) instanceof PieChart);
        assertEquals("Total cost: R453.10", text(usage, R.id.fu_text_total));

        ((Spinner) usage.findViewById(R.id.fu_spinner_type)).setSelection(1);
        await("the calls table", () -> table.getVisibility() == View.VISIBLE);
        assertEquals("Total cost: R143.60", text(usage, R.id.fu_text_total));
        // The table has 3 rows over the default period and 1 after one month is chosen below.
        assertEquals(3, table.getChildCount());
        assertEquals(View.GONE, pie.getVisibility());

        // The toggle swaps the table for the bar chart; pressed again, it brings the table back.
        usage.findViewById(R.id.fu_button_toggle).performClick();
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertTrue(bars.getChildAt(0) instanceof BarChart);
        assertEquals(View.GONE, table.getVisibility());

        ((Spinner) usage.findViewById(R.id.fu_spinner_month)).setSelection(0);
        await("one month", () -> text(usage, R.id.fu_text_total).equals("Total cost: R61.20"));
        usage.findViewById(R.id.fu_button_toggle).performClick();
        assertEquals(1, table.getChildCount());
    }

    @Test
    public void tappingAPieSliceOpensItsUsageType() throws Exception {
        MainViewPager screen = open(PREPAID);
        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(1);
        idle();
        View usage = page(screen, Usage.class).getView();
        PieChart pie = (PieChart) ((ViewGroup) usage.findViewById(R.id.fu_pie_chart_layout)).getChildAt(0);
        // PieChart's private labels list and onClick(int) are reached by reflection, so a slice is
        // tapped without touch coordinates. The slice is found by its label "Data: ", and onClick
        // takes that label's index. If the label were missing, indexOf would pass -1.
        Field labels = PieChart.class.getDeclaredField("labels");
        Method tap = PieChart.class.getDeclaredMethod("onClick", int.class);
        labels.setAccessible(true);
        tap.setAccessible(true);
        tap.invoke(pie, ((List<?>) labels.get(pie)).indexOf("Data: "));
        // Tapping the slice selects its type, Data, in the type spinner.
        assertEquals("Data", ((Spinner) usage.findViewById(R.id.fu_spinner_type)).getSelectedItem());
    }

    @Test
    public void closingTheScreenBeforeUsageFirstDrawsIsSafe() throws Exception {
        signIn(PREPAID);
        ActivityController<MainViewPager> controller = Robolectric.buildActivity(MainViewPager.class).setup();
        controller.pause().stop().destroy(); // Usage, the page beside the first, draws 100 ms after its setup
        // 200 ms of looper time runs past the 100 ms delayed draw after the activity is destroyed;
        // the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void newsBlocksOpenTheExternalLinkDialog() throws Exception {
        MainViewPager screen = open(PREPAID);
        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(5);
        idle();
        ViewGroup blocks = (ViewGroup) page(screen, News.class).getView().findViewById(R.id.fn_layout_list);
        // The fourth of the four news blocks leads out of the app, so a dialog asks first, and Ok
        // opens the link.
        assertEquals(4, blocks.getChildCount());
        blocks.getChildAt(3).performClick();
        click(awaitDialog("you will now be taken out of the app"), "Ok");
        assertEquals(Uri.parse("http://www.blog.example/internet-at-the-speed-of-lte/"), nextActivity().getData());
    }

    @Test
    public void infoShowsTheAccountAndCallsTheServiceProvider() throws Exception {
        MainViewPager screen = open(CONTRACT);
        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(5);
        idle();
        View info = page(screen, Info.class).getView();
        assertEquals("Cellphone Number: 0832345678", text(info, R.id.fi_text3));
        assertEquals("Account Type: Contract", text(info, R.id.fi_text4));
        assertEquals("Price Plan: Anytime 200", text(info, R.id.fi_text5));
        assertEquals("Service Provider: Service Plus", text(info, R.id.fi_text6));
        assertEquals("Service Provider Details: 0800 123 456", text(info, R.id.fi_text7));
        // The page's "last updated" line starts with fixed text, followed by the time of the last
        // update.
        assertTrue(text(info, R.id.fi_text2).startsWith("last updated at "));
        // Calendar months count from 0, so month 11 is shown as Dec; setContent rereads
        // last_update_date.
        VariableManager.last_update_date = new GregorianCalendar(2026, 11, 16, 0, 30, 5).getTime();
        page(screen, Info.class).setContent();
        assertTrue(text(info, R.id.fi_text2).endsWith(" 16 Dec 2026 00:30:05"));
        info.findViewById(R.id.fi_button_call).performClick();
        assertEquals(Uri.parse("tel:0800 123 456"), nextActivity().getData());
    }

    @Test
    public void feedbackIsSentOnceAndRateOpensTheStoreAndAReplyAfterTheScreenIsGoneIsDropped() throws Exception {
        signIn(PREPAID);
        ActivityController<MainViewPager> controller = Robolectric.buildActivity(MainViewPager.class).setup();
        MainViewPager screen = controller.get();
        idle();
        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(3);
        idle();
        View feedback = page(screen, Feedback.class).getView();
        ((Spinner) feedback.findViewById(R.id.ff_spinner_feedback)).setSelection(2);
        feedback.findViewById(R.id.ff_button_submit_feedback).performClick();
        click(awaitDialog("Thank you for sharing your valuable feedback"), "Ok");
        assertTrue(StandIn.admin("state").contains("\"feedback\":[{\"optionID\":\"2\"}]"));
        // OmniHelper keeps the id that was sent, and with it set a second submit only shows a
        // toast.
        assertEquals("2", OmniHelper.getFeedbackSentId());
        feedback.findViewById(R.id.ff_button_submit_feedback).performClick();
        assertEquals("You have already submitted feedback", ShadowToast.getTextOfLatestToast());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Store";
        Application app = RuntimeEnvironment.getApplication();
        // A store activity is registered for market intents, so the rate button finds one and
        // opens this app's details page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), store);
        feedback.findViewById(R.id.ff_button_rate).performClick();
        assertEquals(Uri.parse("market://details?id=fi.melvono.mtntablet"), nextActivity().getData());

        // the server's one thread is held, so the reply comes after the screen is closed
        OmniHelper.setFeedbackSentId("");
        Throwable[] crash = new Throwable[1];
        // Any throw from the app's threads is recorded instead of reported, so it can be asserted
        // on afterwards; the old handler is put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try (Socket hold = new Socket(StandIn.ip(), 80)) {
            // The request claims a one-byte body but sends none yet, so the server's one thread
            // waits for it. The 300 ms sleep gives the server time to accept the connection and
            // start reading.
            hold.getOutputStream().write("POST /standin/state HTTP/1.1\r\nHost: portal.example\r\nContent-Length: 1\r\n\r\n".getBytes());
            Thread.sleep(300);
            // The submit's request queues behind the held one, and the screen is destroyed before
            // any reply can come.
            feedback.findViewById(R.id.ff_button_submit_feedback).performClick();
            controller.pause().stop().destroy();
            // Sending the missing byte frees the server. read waits for its answer, after which
            // the feedback request is served and its reply arrives after the screen is gone.
            hold.getOutputStream().write('x');
            hold.getInputStream().read();
            // The test waits until no thread named sendFeedbackThread is left, so the reply has
            // been fully handled before the check.
            await("the feedback thread", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("sendFeedbackThread")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No recorded throw means the late reply was dropped without an error.
        assertNull(crash[0]);
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        MainViewPager screen = open(PREPAID);
        page(screen, Dashboard.class).getView().findViewById(R.id.dc_button_logout).performClick();
        click(awaitDialog("Are you sure you want to logout?"), "Ok");
        Intent next = nextActivity();
        // Logout starts Login with skip_previous_login set to true and finishes the main screen.
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("skip_previous_login", false));
        assertTrue(screen.isFinishing());
    }

}

package com.velretro.mymtnza.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fi.melvono.mtntablet.server_interface.ServerInterface;
import host.AppTestRunner;
import standin.StandIn;

@RunWith(AppTestRunner.class)
public class HybridTest {

    /**
     * Tests append a route to this prefix; for example PAGE + "welcome" is the address the Welcome
     * screen is expected to load.
     */
    static final String PAGE = "file:///android_asset/Hybrid_myMTNza/index.html?/#/";

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The hybrid keeps its store in statics; each test is a fresh start of the app. */
    @Before
    public void freshStart() {
        // The app's saved preferences are not cleared here, only these statics.
        // persistedKeysSurviveARestart relies on this when it calls freshStart to imitate a
        // restart.
        Main.sharedPreferences = null;
        Main.scopeVariables = null;
        Main.html5_url = null;
        Main.backCounter = 0;
        Welcome.checkingAuthsub = false;
    }

    /**
     * The deadline is in wall-clock time, while idleFor advances the looper's own clock by 50 ms
     * per pass. A condition that never holds therefore fails with "timed out" after about 20 real
     * seconds, not after 400 passes.
     */
    static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * This is the last address passed to loadUrl, so a javascript: call into the page replaces the
     * route the page first loaded.
     */
    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** LogIn as opened, once its subscriber check is over. */
    static LogIn logIn() {
        // setup takes the activity through create, start and resume. The wait keeps a subscriber
        // check that is still running from changing the page after the caller looks at it.
        LogIn logIn = Robolectric.buildActivity(LogIn.class).setup().get();
        await(() -> !Welcome.checkingAuthsub);
        return logIn;
    }

    /** Signs in through the login page's steps and opens Main as goToMain does. */
    static Main signedIn() {
        LogIn logIn = logIn();
        // The three steps run in this order, each naming the server path it calls; only step 1
        // takes the number.
        logIn.loginStep1("oauth/v1/authenticateSub", "0831234567");
        logIn.loginStep2("oauth/v1/authoriseApp");
        logIn.loginStep3("oauth/v1/getToken/");
        logIn.goToMain();
        // goToMain only records the intent it starts, so Main is built from that intent here to
        // get the same extras.
        Intent main = shadowOf(logIn).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        Main shown = Robolectric.buildActivity(Main.class, main).setup().get();
        // Runs posted work, such as setting up the tabs, before the caller inspects Main.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void welcomeLoadsItsPageAndRunsBothChecks() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Both conditions are needed: the cookie flag is set by one check and the dialog is closed
        // by the other.
        await(() -> Main.getValueForKey("cookieloaded").equals("1") && !welcome.dialog.isShowing());
        assertEquals(PAGE + "welcome", loaded(welcome.webView));
        assertFalse(welcome.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals("0", Main.getValueForKey("cookiefailed"));
        // With "0" the reply comes back at once as the method's return value instead of through
        // the page.
        assertTrue(welcome.NetworkSpecifiedRequest("api/v1/getContent?name=mtn%20zone", "0").contains("Zone discounts"));

        welcome.goToLogIn();
        assertEquals(LogIn.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // A second Welcome opened after goToLogIn is expected on the login/cell route rather than
        // welcome. The route is read only after the subscriber check ends, because that check may
        // still change it.
        Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
        await(() -> !Welcome.checkingAuthsub);
        assertEquals(PAGE + "login/cell", loaded(again.webView));
    }

    @Test
    public void termsOpenFromTheLoginPage() {
        LogIn logIn = logIn();
        logIn.openLoginTsCs();
        shadowOf(Looper.getMainLooper()).idle();
        Intent terms = shadowOf(logIn).getNextStartedActivity();
        assertEquals(LoginTsCs.class.getName(), terms.getComponent().getClassName());
        LoginTsCs shown = Robolectric.buildActivity(LoginTsCs.class, terms).setup().get();
        // The terms screen gets its content as data rather than an address, so getLastLoadData is
        // what is checked.
        assertNotNull(shadowOf((WebView) shown.findViewById(fi.melvono.mtntablet.R.id.tandc_webview)).getLastLoadData());
    }

    @Test
    public void signInOpensMainWithItsFourTabs() throws Exception {
        Main main = signedIn();
        assertFalse(Main.getValueForKey("accessToken").isEmpty());
        assertEquals("0831234567", Main.getValueForKey("uneditedMSISDN"));

        MainFragment tabs = Main.mainFragment;
        SlidingTabLayout strip = (SlidingTabLayout) main.findViewById(R.id.sliding_tabs);
        // The tab titles are the children of the strip's first child, one per tab.
        android.view.ViewGroup titles = (android.view.ViewGroup) strip.getChildAt(0);
        assertEquals(4, titles.getChildCount());
        assertEquals("My Usage", ((TextView) titles.getChildAt(2)).getText().toString());
        String[] routes = {"balances", "buy", "usage", "more"};
        // Starting at 1 and ending at 0 means every click changes the page. Tabs 0 and 1 expect
        // the viewDidAppear call, while tabs 2 and 3 expect their route; for example i = 2 expects
        // PAGE + "usage".
        for (int i : new int[] {1, 2, 3, 0}) {
            titles.getChildAt(i).performClick();
            assertEquals(i, tabs.mViewPager.getCurrentItem());
            WebView page = (WebView) tabs.getSelectedFragment().getView().findViewById(R.id.webView_my_balances);
            assertEquals(i < 2 ? "javascript:viewDidAppear()" : PAGE + routes[i], loaded(page));
            assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        }
        ((MyBalances) tabs.adapter.getItem(0)).goToBuy("0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.mViewPager.getCurrentItem());
    }

    @Test
    public void signInStopsWhereTheServerRefuses() throws Exception {
        LogIn logIn = logIn();
        assertEquals("11309", new JSONObject(logIn.loginStep1("oauth/v1/authenticateSub", "0833456789")).getString("status"));
        // Replacing the stored cookie with "spent" makes step 2 come back with access_denied, and
        // step 3 then with 11322.
        Main.setKeyValuePair("cookie", "spent");
        assertEquals("access_denied", new JSONObject(logIn.loginStep2("oauth/v1/authoriseApp")).getString("status"));
        assertEquals("11322", new JSONObject(logIn.loginStep3("oauth/v1/getToken/")).getString("status"));
        // After the refusals no access token has been stored; an unset key reads as an empty
        // string.
        assertEquals("", Main.getValueForKey("accessToken"));
    }

    @Test
    public void tabRequestsAnswerDirectlyAndThroughAsyncReturn() throws Exception {
        signedIn();
        MyBalances balances = (MyBalances) Main.mainFragment.getSelectedFragment();
        String path = "payments/v2/getBalanceSummary?token=" + balances.getTokens();
        // The two-argument form returns the reply directly.
        assertTrue(new JSONObject(balances.performSpecifiedRequest(path, "1")).has("walletInformationList"));

        // A third argument of "1" makes the call asynchronous. The reply reaches the page later as
        // a javascript:asyncReturn(...) address loaded into the tab's WebView.
        balances.performSpecifiedRequest(path, "1", "1");
        await(() -> loaded(balances.webView).startsWith("javascript:asyncReturn("));
        assertTrue(loaded(balances.webView).contains("walletInformationList"));

        MTNCommunications comms = new MTNCommunications(Main.sharedPreferences, balances.getActivity());
        ServerInterface.server_url = "unserved.example"; // no way to a server: the reply is still JSON
        try {
            comms.specifiedRequest(path, "1");
        } finally {
            // Runs even if the request throws, so that server_url is set up again for the tests
            // that follow.
            ServerInterface.init(true);
        }
        // The failed request still leaves a JSON reply, with status "error".
        assertEquals("error", comms.specified_request_response_json.getString("status"));
    }

    /**
     * Lets method references from screens of different classes share one map.
     */
    interface Bridge {
        String performSpecifiedRequest(String url, String hURL, String async);
    }

    /** What the page's asyncReturn(reply) gets: the literal of the javascript: address, read as the WebView reads it. */
    static JSONObject asyncReturned(WebView page) throws Exception {
        String url = loaded(page);
        assertTrue(url, url.startsWith("javascript:asyncReturn("));
        // Index 23 is the length of "javascript:asyncReturn(" and the final character is the
        // closing parenthesis. The part between is URL-decoded, read by JSONTokener as a
        // JavaScript string literal, and that string is then parsed as the JSON reply.
        return new JSONObject((String) new JSONTokener(Uri.decode(url.substring(23, url.length() - 1))).nextValue());
    }

    @Test
    public void eachAsyncRequestGetsItsOwnReplyWhole() throws Exception {
        // The newline, quotes and percent sign must all survive encoding into a javascript:
        // address.
        String notes = "Faster balances.\nThe \"Zone\" page: 20% off.";
        StandIn.admin("set-version?details=" + URLEncoder.encode(notes, "UTF-8"));
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        await(() -> !Welcome.checkingAuthsub);
        LogIn logIn = logIn();
        signedIn();
        // LinkedHashMap keeps the screens in the order they were added, so any failure points at a
        // predictable screen.
        Map<Bridge, WebView> screens = new LinkedHashMap<>();
        screens.put(welcome::performSpecifiedRequest, welcome.webView);
        screens.put(logIn::performSpecifiedRequest, logIn.webView);
        MyBalances balances = (MyBalances) Main.mainFragment.adapter.getItem(0);
        screens.put(balances::performSpecifiedRequest, balances.webView);
        BuyRecharge buy = (BuyRecharge) Main.mainFragment.adapter.getItem(1);
        screens.put(buy::performSpecifiedRequest, buy.webView);
        MyUsage usage = (MyUsage) Main.mainFragment.adapter.getItem(2);
        screens.put(usage::performSpecifiedRequest, usage.webView);
        More more = (More) Main.mainFragment.adapter.getItem(3);
        screens.put(more::performSpecifiedRequest, more.webView);
        for (Map.Entry<Bridge, WebView> screen : screens.entrySet()) {
            screen.getKey().performSpecifiedRequest("api/v1/appVersion?currentversion=2.0.0", "1", "1");
            // Waits until every task queued before it on AsyncTask.SERIAL_EXECUTOR has run, since
            // that executor runs tasks one at a time in order.
            CountDownLatch backgroundDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(backgroundDone::countDown);
            backgroundDone.await();
            // a direct request ends before the first one's reply reaches the page
            screen.getKey().performSpecifiedRequest("payments/v2/getBalanceSummary?token=" + Main.getValueForKey("accessToken"), "1", "0");
            shadowOf(Looper.getMainLooper()).idle();
            // The page must get the appVersion reply with its details intact, not the balance
            // reply from the direct request that was sent after it.
            assertEquals(notes, asyncReturned(screen.getValue()).getString("details"));
        }
    }

    @Test
    public void aDownloadedPageLoadsFromTheAppsOwnFiles() {
        // With an html_version stored, Welcome and Main are expected to load the copy of the pages
        // under the app's files directory instead of the bundled assets.
        RuntimeEnvironment.getApplication().getSharedPreferences("myMTNza_preferences", 0).edit().putString("html_version", "6").commit();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        String own = "file:///" + welcome.getFilesDir() + "/htmlHybrid_myMTNza/index.html?";
        assertEquals(own, Main.html5_url);
        // Clearing the value shows that Main works out the same address on its own, not merely
        // that it kept Welcome's.
        Main.html5_url = null;
        Robolectric.buildActivity(Main.class).setup();
        assertEquals(own, Main.html5_url);
    }

    @Test
    public void persistedKeysSurviveARestart() {
        signedIn();
        More more = (More) Main.mainFragment.adapter.getItem(3);
        // setKeyValuePair returns "1" for a key it stores and "0" for one it does not, as
        // no_such_key shows.
        assertEquals("1", more.setKeyValuePair("MSISDN", "0831234567"));
        assertEquals("1", more.setKeyValuePair("logged_in", "1"));
        assertEquals("0", more.setKeyValuePair("no_such_key", "1"));
        String token = more.getValueForKey("accessToken");

        freshStart(); // the app is started again, at the login screen
        LogIn logIn = logIn();
        assertEquals("0831234567", logIn.getValueForKey("MSISDN"));
        assertEquals(token, logIn.getValueForKey("accessToken"));
        // MSISDN and the access token outlive the restart, but logged_in reads as empty.
        assertEquals("", logIn.getValueForKey("logged_in"));
        assertTrue(logIn.getLoginCredentials().contains(token));
        assertEquals(PAGE + "login/cell", loaded(logIn.webView));
    }

    @Test
    public void multiOptionChoiceComesBackThroughBuyOptionSelected() {
        signedIn();
        MyUsage usage = (MyUsage) Main.mainFragment.adapter.getItem(2);
        // The third argument is the comma-separated list of options, which gives three list
        // entries here.
        usage.showMultiOptionDialog("My Usage", "Show the usage of the last", "1 month,3 months,6 months", "usage");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = (ListView) dialog.findViewById(R.id.list);
        assertEquals(3, options.getAdapter().getCount());
        // Clicking position 2 is expected to close the dialog and pass the index to the page as
        // buyOptionSelected(2).
        options.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("javascript:buyOptionSelected(2)", loaded(usage.webView));
    }

    @Test
    public void openedPagesAndBackGoWhereThePageExpects() {
        Main main = signedIn();
        BuyRecharge buy = (BuyRecharge) Main.mainFragment.adapter.getItem(1);
        // openWebPage adds a page to Main's back stack, and the first back press removes it.
        buy.openWebPage(PAGE + "news_vanilla");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        MyBalances balances = (MyBalances) Main.mainFragment.getSelectedFragment();
        // With an empty back stack, back on a tab is handed to the page through
        // onNativeBackPressed.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onNativeBackPressed()", loaded(balances.webView));

        More more = (More) Main.mainFragment.adapter.getItem(3);
        Main.mainFragment.mViewPager.setCurrentItem(3);
        more.webView.loadUrl(PAGE + "news_vanilla"); // the page went there in place: it has a way back
        shadowOf(more.webView).setCanGoBack(true);
        // With the page able to go back and the counter at zero, back is expected to call goBack
        // on the WebView once.
        Main.backCounter = 0;
        main.onBackPressed();
        assertEquals(1, shadowOf(more.webView).getGoBackInvocations());
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheBridge() {
        Main main = signedIn();
        More more = (More) Main.mainFragment.adapter.getItem(3);
        more.openWebPage(PAGE + "news_vanilla");
        shadowOf(Looper.getMainLooper()).idle();
        More own = (More) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A page at the app's own address gets the fragment itself as its "my_balances" interface,
        // while an outside address gets none.
        assertEquals(own, shadowOf(own.webView).getJavascriptInterface("my_balances"));
        more.openWebPage("https://portal.example/offers");
        shadowOf(Looper.getMainLooper()).idle();
        More other = (More) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("https://portal.example/offers", loaded(other.webView));
        assertEquals(null, shadowOf(other.webView).getJavascriptInterface("my_balances"));
    }

    @Test
    public void logoutForgetsTheTokensAndOpensLogIn() {
        Main main = signedIn();
        ((More) Main.mainFragment.adapter.getItem(3)).logout();
        assertEquals(LogIn.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Main.getValueForKey("accessToken"));
        assertEquals("0", Main.getValueForKey("logged_in"));
    }
}

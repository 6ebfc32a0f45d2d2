package fi.melvono.mtntablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fi.melvono.mtntablet.Tablet.await;
import static fi.melvono.mtntablet.Tablet.awaitDialog;
import static fi.melvono.mtntablet.Tablet.click;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;


import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import host.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.Login;
import fi.melvono.mtntablet.screen.MainViewPager;
import fi.melvono.mtntablet.server_interface.AuthWebView;
import fi.melvono.mtntablet.server_interface.LoginHelper;
import fi.melvono.mtntablet.server_interface.ServerInterface;
import standin.StandIn;

/** Signing in to the tablet app against the stand-in server (issue 3). */
@RunWith(AppTestRunner.class)
public class LoginTest {

    @ClassRule
    public static final ExternalResource SERVER = StandIn.server();

    @Before
    public void setUp() {
        // The store, the variables, the server settings and the state are all set up again for
        // each test, so a sign-in in one test does not carry into the next.
        VariableManager.initDatabase(MyApplication.getAppContext());
        VariableManager.init(true);
        ServerInterface.init(true);
        StateHelper.resetState();
    }

    /**
     * Both the active network and the TYPE_WIFI entry are set, so a check of either one agrees; on
     * mobile data the Wi-Fi entry is marked disconnected.
     */
    static void useWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = wifi
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi ? info
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // as the platform does, the connectivity state is a sticky broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * getNextStartedActivity hands each intent out only once, so the one-element array keeps the
     * intent that satisfied the poll. An interrupted wait is turned into a test failure.
     */
    private static Intent nextActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        try {
            await("an activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return next[0];
    }

    private Login openLogin(boolean wifi) {
        useWifi(wifi);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Runs the screen's posted start-up work before the caller looks at its sections.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * Each call opens a new Login on Wi-Fi, where the number form is expected, and submits the
     * given number.
     */
    private Login typeNumber(String number) {
        Login login = openLogin(true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_section).getVisibility());
        ((EditText) login.findViewById(R.id.login_msisdn)).setText(number);
        login.findViewById(R.id.login_button_login).performClick();
        return login;
    }

    @Test
    public void signsInOnWifiWithTypedNumber() throws Exception {
        typeNumber("0831234567");
        // A valid number first brings up a confirmation naming that number, and OK lets the
        // sign-in go on.
        click(awaitDialog("0831234567 will need to allow"), "OK");
        Intent next = nextActivity();
        assertNotNull("sign-in opened nothing", next);
        assertEquals(MainViewPager.class.getName(), next.getComponent().getClassName());
        assertEquals("0831234567", LoginHelper.getLoggedInMSISDN());
        assertFalse(LoginHelper.getAccessToken().isEmpty());
        assertFalse(StateHelper.wallet_list_airtime_1.isEmpty());
        assertEquals("prepaid", StateHelper.subscriber_type.toLowerCase());
    }

    @Test
    public void msisdnCheckRefusesBadNumbersBeforeAnyRequest() {
        // Cleared so that the final check sees only dialogs from this test. No dialog means none
        // of the four numbers reached the confirmation step.
        ShadowDialog.reset();
        typeNumber("");
        assertEquals("Please enter a mobile number\n", ShadowToast.getTextOfLatestToast());
        typeNumber("08312345678901");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are not allowed to use this service."));
        // Ten digits but not starting with 0, so the number is refused as invalid rather than for
        // its length.
        typeNumber("1831234567");
        assertEquals("Please enter a valid mobile number\n", ShadowToast.getTextOfLatestToast());
        typeNumber("083123");
        assertEquals("Please enter a 10/12 digit mobile number\n", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unknownNumberGetsTheLoginError() throws Exception {
        Login login = typeNumber("0839999999");
        click(awaitDialog("0839999999"), "OK");
        // The refused number ends with the general login error dialog, no next screen and no
        // token.
        awaitDialog(login.getString(R.string.unexpected_login_error));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", LoginHelper.getAccessToken());
    }

    @Test
    public void signsInOnMobileDataAsTheNetworkSubscriber() throws Exception {
        Login login = openLogin(false);
        assertEquals(View.VISIBLE, login.findViewById(R.id.welcome_section).getVisibility());
        login.findViewById(R.id.welcome_button_login).performClick();
        Intent next = nextActivity();
        assertNotNull(next);
        assertEquals(MainViewPager.class.getName(), next.getComponent().getClassName());
        assertEquals("0834567890", LoginHelper.getLoggedInMSISDN());
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheBalancesLoad() throws Exception {
        Login login = openLogin(false);
        login.findViewById(R.id.welcome_button_login).performClick();
        assertNotNull(nextActivity());
        String old_token = LoginHelper.getAccessToken();
        StandIn.admin("expire?msisdn=0834567890");

        // signed in before: the welcome login refreshes the state, gets 11336 and refreshes the token
        login = openLogin(false);
        login.findViewById(R.id.welcome_button_login).performClick();
        Intent next = nextActivity();
        assertNotNull(next);
        assertEquals(MainViewPager.class.getName(), next.getComponent().getClassName());
        // The new screen opened only after the refresh, and the stored token is now a different
        // one.
        assertFalse(old_token.equals(LoginHelper.getAccessToken()));
    }

    @Test
    public void barredSubscriberGetsM14D() throws Exception {
        // Makes 0833456789 the network's subscriber. The finally block sets 0834567890 back so
        // that later tests sign in as before.
        StandIn.admin("set-network?msisdn=0833456789");
        try {
            Login login = openLogin(false);
            login.findViewById(R.id.welcome_button_login).performClick();
            awaitDialog("You are not allowed to use this service. Please use the machine self-service portal.");
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // the login section's hotspot check shows the self-service picture and disables the button
            login = openLogin(true);
            Login shown = login;
            await("the hotspot check", () -> !shown.findViewById(R.id.login_hotspot).isEnabled()
                    && shadowOf(((ImageView) shown.findViewById(R.id.login_hotspot_image)).getDrawable()).getCreatedFromResId() == R.drawable.mtn_self_service_pic);
        } finally {
            StandIn.admin("set-network?msisdn=0834567890");
        }
    }

    @Test
    public void hotspotCheckEnablesTheHotspotLogin() throws Exception {
        Login login = openLogin(true);
        await("the hotspot check", () -> login.findViewById(R.id.login_hotspot).isEnabled()
                && shadowOf(((ImageView) login.findViewById(R.id.login_hotspot_image)).getDrawable()).getCreatedFromResId() == R.drawable.view_account_info);
    }

    /**
     * Prefix of the extra names that AuthWebView and Login exchange.
     */
    private static final String AUTH = "fi.melvono.mtntablet.server_interface.authwebview.";

    @Test
    public void authPageSuccessRunsPhaseTwoOffTheResultsThread() throws Exception {
        Login login = openLogin(true);
        Application app = RuntimeEnvironment.getApplication();
        // Phase 1 gives the grant token that the auth page would pass back on success.
        String grant = LoginHelper.getInstance().doLoginPhase1("27831234567").get("token");
        // The broadcast count before the result is kept, so that an equal count afterwards shows
        // the sign-in had not yet sent anything when the call returned.
        int sent = shadowOf(app).getBroadcastIntents().size();
        shadowOf(login).callOnActivityResult(AuthWebView.AUTH_WEBVIEW_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(AUTH + "status", "success").putExtra(AUTH + "token", grant).putExtra(AUTH + "msisdn", "27831234567"));
        // the result returns at once; the sign-in's requests are still under way
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        assertEquals(MainViewPager.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void authPageRefusedOrCancelledEndsTheLoginWithAnError() throws Exception {
        useWifi(true);
        // Both result codes carry an access_denied status, and either one is expected to end the
        // sign-in with the general error dialog.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            ShadowDialog.reset();
            ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
            controller.pause(); // the authentication page is on top
            shadowOf(controller.get()).callOnActivityResult(AuthWebView.AUTH_WEBVIEW_REQUEST_CODE, result,
                    new Intent().putExtra(AUTH + "status", "access_denied").putExtra(AUTH + "msisdn", "27831234567"));
            // Once resumed, the screen shows the error dialog that this loop waits for.
            controller.resume();
            awaitDialog(controller.get().getString(R.string.unexpected_login_error));
        }
    }

    @Test
    public void authPageWaitsThroughTheLoginFormForTheRedirect() {
        AuthWebView page = Robolectric.buildActivity(AuthWebView.class, new Intent(RuntimeEnvironment.getApplication(), AuthWebView.class)
                .putExtra(AUTH + "url", "https://portal.example/auth").putExtra(AUTH + "msisdn", "27831234567")).setup().get();
        WebView web = (WebView) page.findViewById(R.id.auth_webview_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Loads within the auth address, including the posted login form, leave the page open.
        client.onPageStarted(web, "https://portal.example/auth", null);
        client.onPageFinished(web, "https://portal.example/auth");
        client.onPageStarted(web, "https://portal.example/auth/login", null); // the login form is sent
        client.onPageFinished(web, "https://portal.example/auth/login");
        assertFalse(page.isFinishing());
        // Only a load of redirect_url finishes the page. Its code parameter, G123 here, goes back
        // as the token extra.
        client.onPageFinished(web, ServerInterface.redirect_url + "?code=G123");
        assertTrue(page.isFinishing());
        assertEquals("G123", shadowOf(page).getResultIntent().getStringExtra(AUTH + "token"));
    }
}

/*
 * Static helpers the screen tests share. signIn resets the app's static state and signs a
 * subscriber in through LoginHelper, BalanceHelper and UsageHelper against the StandIn server.
 * openWithCatalogue adds OmniService's catalogue and opens MainViewPager. The other methods drive
 * and read views, dialogs and pickers. All waiting goes through await, which alternates idling the
 * paused main looper with real sleeps so the app's background threads can finish and post. server
 * and airtime read the server's own state back through the "state" admin call, to check what the
 * app changed.
 */
package fi.melvono.mtntablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import antistatic.spinnerwheel.AbstractWheel;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.ChooseBundleDialog;
import fi.melvono.mtntablet.screen.MainViewPager;
import fi.melvono.mtntablet.server_interface.BalanceHelper;
import fi.melvono.mtntablet.server_interface.LoginHelper;
import fi.melvono.mtntablet.server_interface.ServerInterface;
import fi.melvono.mtntablet.server_interface.UsageHelper;
import fi.melvono.mtntablet.service.OmniService;
import standin.StandIn;

/**
 * Test helper: the tablet app started, a subscriber signed in through the app's own code against
 * the stand-in server, the bundle catalogue filled by OmniService, and MainViewPager open.
 */
public final class Tablet {

    private Tablet() {
    }

    /** Starts as Main does and signs in as Login does for a typed number: both phases, balances and usage. */
    public static void signIn(String msisdn) throws Exception {
        StateHelper.destroyCurrentState(); // statics outlive a test in Robolectric, not a new process
        // The database, variables and server interface are set up in this order before the state
        // is reset, all with init flags set to true.
        VariableManager.initDatabase(MyApplication.getAppContext());
        VariableManager.init(true);
        ServerInterface.init(true);
        StateHelper.resetState();
        StateHelper.connection_trusted = false;
        // The typed number's first digit is replaced by 27, so "0831234567" is sent as
        // "27831234567". An empty string throws here, because substring(1) is past its end.
        String number = "27" + msisdn.substring(1);
        // Phase 2 takes the token from phase 1's result table, so phase 1 must have put a "token"
        // entry there.
        Hashtable<String, String> phase1 = LoginHelper.getInstance().doLoginPhase1(number);
        LoginHelper.getInstance().doLoginPhase2(number, phase1.get("token"));
        // Both refreshes must report success. A failing server call then stops the test here, not
        // later as a wrong text on a screen.
        assertEquals("success", BalanceHelper.getInstance().refreshBalanceData().get("status"));
        assertEquals("success", UsageHelper.getInstance().refreshUsageHistory().get("status"));
    }

    /** Signs in, lets OmniService fill the bundle catalogue as after sign-in, and opens the main screen. */
    public static MainViewPager openWithCatalogue(String msisdn) throws Exception {
        signIn(msisdn);
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates OmniService and runs its onCreate before preLoginSetup is called.
        Robolectric.setupService(OmniService.class);
        VariableManager.preLoginSetup(app);
        // The catalogue counts as filled once any omni_update broadcast has been sent; the shadow
        // keeps every broadcast, so one sent earlier also satisfies the wait.
        await("the bundle catalogue", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "fi.melvono.mtntablet.action.omni_update".equals(i.getAction())));
        // The screen is built only after the broadcast, so its pages can find the catalogue when
        // they are set up.
        return Robolectric.buildActivity(MainViewPager.class).setup().get();
    }

    /** Types the voucher on the Buy page and taps Redeem. */
    public static void redeem(MainViewPager host, String voucher) {
        ((EditText) host.findViewById(R.id.fb_voucher_number)).setText(voucher);
        // Idling after the click runs whatever the click posted to the main looper.
        host.findViewById(R.id.fb_button_redeem).performClick();
        idle();
    }

    /** Taps a picker of the Buy page, turns the wheel to the item and taps Ok; returns the item's texts. */
    public static String pick(MainViewPager host, int picker, int item) {
        host.findViewById(picker).performClick();
        // The picker starts ChooseBundleDialog for a result; the shadow gives back the intent
        // along with its request code.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The dialog gets a copy made through a parcel, so its extras arrive as they do between
        // activities, and an extra that cannot be parcelled fails here.
        ChooseBundleDialog dialog = Robolectric.buildActivity(ChooseBundleDialog.class, parcelled(started.intent)).setup().get();
        AbstractWheel wheel = dialog.findViewById(R.id.cbd_wheel);
        wheel.setCurrentItem(item);
        String shown = texts(wheel.getChildAt(1)); // the middle row is the chosen one
        // Ok must finish the dialog. receiveResult then hands the dialog's result code and intent
        // to the host under the request code of the intent it started.
        dialog.findViewById(R.id.cbd_ok_select).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
        return shown;
    }

    public static void page(MainViewPager host, int page) {
        ((ViewPager) host.findViewById(R.id.main_pager)).setCurrentItem(page);
        idle();
    }

    public static void idle() {
        // Each call moves looper time on by only 50 ms, so tasks posted with a longer delay stay
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper while the app's threads work, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 600 rounds of a 50 ms idle plus a 50 ms sleep give about 30 s of looper time and at
        // least 30 s of real time before the wait fails.
        for (int i = 0; i < 600; i++) {
            idle();
            // The condition is checked after idling, so results just posted by the app's threads
            // are seen in the same round.
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until a dialog shows whose texts contain the given text. */
    public static Dialog awaitDialog(String text) throws InterruptedException {
        // A one-element array holds the match, because a lambda cannot assign a local. The loop
        // does not break, so the last matching dialog found is the one returned.
        Dialog[] found = new Dialog[1];
        try {
            await("a dialog", () -> {
                for (Dialog d : ShadowDialog.getShownDialogs())
                    if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) found[0] = d;
                return found[0] != null;
            });
        } catch (AssertionError e) {
            // On timeout, the error lists the texts of every dialog still showing, each followed
            // by a "--" line, to show what was on screen instead.
            StringBuilder shown = new StringBuilder();
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing()) shown.append(texts(d.getWindow().getDecorView())).append("--\n");
            throw new AssertionError("no dialog with '" + text + "'; showing:\n" + shown);
        }
        return found[0];
    }

    /**
     * Walks the tree depth first and appends each TextView's text followed by a newline; buttons
     * and edit texts count because they are TextViews. A tree with no text gives an empty string.
     */
    public static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** The view of the type under root whose text contains the given text, shown or not. */
    public static View find(View root, Class<?> type, String text) {
        View found = seek(root, type, text);
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " '" + text + "' in " + texts(root));
        return found;
    }

    private static View seek(View view, Class<?> type, String text) {
        // The match casts to TextView after the type check, so type must be TextView or one of its
        // subclasses. The first match depth first wins, visible or not, and any text containing
        // the given one matches.
        if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = seek(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of the type under root, depth first. */
    public static <T extends View> T first(View root, Class<T> type) {
        // The root itself is returned when it has the type; null means no view of that type exists
        // in the tree.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    public static void click(Dialog dialog, String button) {
        // The button is the first one depth first whose text contains the given text, so "Ok" also
        // matches a longer label that includes it.
        find(dialog.getWindow().getDecorView(), Button.class, button).performClick();
        idle();
    }

    /** The subscriber as the stand-in holds it now. */
    public static JSONObject server(String msisdn) throws Exception {
        // Subscribers are matched by exact msisdn string against the server's state. An unknown
        // number fails with the number as the message.
        JSONArray subs = new JSONObject(StandIn.admin("state")).getJSONArray("subscribers");
        for (int i = 0; i < subs.length(); i++)
            if (subs.getJSONObject(i).getString("msisdn").equals(msisdn)) return subs.getJSONObject(i);
        throw new AssertionError(msisdn);
    }

    public static double airtime(String msisdn) throws Exception {
        // The wallet value is held as a JSON string, so it is read as text and parsed; a
        // subscriber with no wallet named Airtime fails the test.
        JSONArray wallets = server(msisdn).getJSONArray("walletInformationList");
        for (int i = 0; i < wallets.length(); i++)
            if (wallets.getJSONObject(i).getString("name").equals("Airtime"))
                return Double.parseDouble(wallets.getJSONObject(i).getString("value"));
        throw new AssertionError("no airtime");
    }

    /** Hands a started activity's intent on as the platform does, through a parcel. */
    public static Intent parcelled(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // After writing, the read position is set back to 0, or createFromParcel would read past
        // the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The parcel goes back to its pool once the copy exists, and the copy does not depend on
        // it.
        parcel.recycle();
        return copy;
    }
}

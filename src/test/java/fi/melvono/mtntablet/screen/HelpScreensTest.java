/*
 * Robolectric tests of LoginHelp and ConnectionInstructions on an extra-large landscape
 * configuration. Each activity is built from an intent carrying the extras it reads. Buttons are
 * found by their shown text, and outcomes are read from Robolectric's shadows: the latest toast
 * and dialog, started activities and the result code.
 */
package fi.melvono.mtntablet.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.server_interface.LoginHelper;

/** LoginHelp and ConnectionInstructions: nothing in the app starts them, so they are started directly. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class HelpScreensTest {

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches text containing the given words,
     * ignoring case. The first Button among the matches is returned, and matching views of other
     * kinds are passed over.
     */
    private static Button button(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view instanceof Button) return (Button) view;
        throw new AssertionError("no button " + text);
    }

    @Test
    public void loginHelpReportsTheIssueAndCloses() {
        // The last used number is passed as an extra, and the report dialog shows it unchanged.
        Intent intent = new Intent().putExtra("fi.melvono.mtntablet.screen.lh.last_used_number", "27831234567");
        LoginHelp help = Robolectric.buildActivity(LoginHelp.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the help image is scaled to its area
        ImageView image = help.findViewById(R.id.lh_image);
        // After scaling, the image's height equals the height of its scroll area. The check that
        // it is positive rules out both being 0.
        assertEquals(help.findViewById(R.id.lh_layout_image_scroll).getHeight(), image.getLayoutParams().height);
        assertTrue(image.getLayoutParams().height > 0);

        help.findViewById(R.id.lh_button_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("27831234567", ((TextView) report.findViewById(R.id.dr_text2)).getText().toString());
        ((EditText) report.findViewById(R.id.dr_description)).setText("no network message");
        // This one click sends the report; the toast, the closed dialog and the finishing help
        // screen below all follow from it.
        button(report.getWindow().getDecorView(), "Send").performClick();

        assertEquals("Report has been sent. Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isShowing());
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpImageIsLeftAsItIsWhileItsAreaHasNoHeight() {
        // With create only, nothing is laid out, so the image's area has no height to scale to.
        LoginHelp help = Robolectric.buildActivity(LoginHelp.class, new Intent()).create().get(); // never laid out
        ImageView image = help.findViewById(R.id.lh_image);
        Drawable unscaled = image.getDrawable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The very same drawable object means no scaled copy replaced it after 200 ms of looper
        // time.
        assertSame(unscaled, image.getDrawable());
    }

    @Test
    public void connectionInstructionsOpenWifiSettingsAndReturnOk() {
        Intent intent = new Intent().putExtra("wifi_on", true);
        ConnectionInstructions screen = Robolectric.buildActivity(ConnectionInstructions.class, intent).setup().get();
        View root = screen.findViewById(R.id.connection_instructions_linear_layout);
        // Opening the screen leaves LoginHelper's first-time flag true.
        assertTrue(LoginHelper.getFirstTimeUseApp());
        // Back does not close this screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        button(root, "Know how to turn off my WiFi").performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // Even when the settings screen comes back cancelled, this screen sets RESULT_OK and
        // finishes.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}

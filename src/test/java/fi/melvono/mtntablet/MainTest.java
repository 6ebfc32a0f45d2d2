package fi.melvono.mtntablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fi.melvono.mtntablet.screen.Login;
import fi.melvono.mtntablet.service.ErrorLogService;
import fi.melvono.mtntablet.service.OmniService;
import fi.melvono.mtntablet.service.ZoneService;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** Runs the main looper while background threads work, until an activity is started. */
    public static Intent waitForStartedActivity(android.app.Application app, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        return null;
    }

    @Test
    public void introStartsServicesFlipsAndOpensLogin() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        android.app.Application app = main.getApplication();

        assertEquals(ZoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(OmniService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ErrorLogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        // the second image of each pair is shown once the first is edge-on
        assertEquals(View.VISIBLE, main.findViewById(R.id.flip_image42b).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.flip_image42a).getVisibility());

        Intent next = waitForStartedActivity(app, 20000);
        assertNotNull("Main opened nothing", next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());

        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertTrue(login.findViewById(R.id.welcome_section).getVisibility() == View.VISIBLE
                || login.findViewById(R.id.login_section).getVisibility() == View.VISIBLE);
    }
}

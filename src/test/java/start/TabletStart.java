/*
 * Plays the tablet app's launch the way the system would. Main is set up, each service it asked to
 * start is built and given one start command, the window gets focus, and the activity Main then
 * starts is built from its intent. Robolectric only records startService and startActivity, so the
 * test itself turns each recorded intent into a running component by its class name. The intro and
 * the screen that follows are printed and drawn for a person to inspect.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fi.melvono.mtntablet.Main;
import fi.melvono.mtntablet.MainTest;
import standin.StandIn;

/**
 * Start of the tablet app: opens the launcher activity Main in Robolectric as a user opens the
 * app, with the stand-in server running, runs the intro and its services, follows it to the
 * screen it opens and shows that screen (texts, and target/tablet-start.png).
 * Run: mvn -q test -Dtest=TabletStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class TabletStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        try {
            ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
            Application app = main.get().getApplication();
            Intent service;
            // getNextStartedService hands out each recorded intent once; the loop ends when the
            // queue is empty, so services started during another service's startCommand are run
            // here too.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // startCommand(0, 1) delivers no flags and start id 1, as for a first start.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
                System.out.println("service started: " + type.getSimpleName());
            }
            // Focus is given only after every recorded service has run.
            main.windowFocusChanged(true);
            System.out.println("intro: " + Screen.png(main.get().getWindow().getDecorView(), "tablet-intro", 1280, 800));
            // Waits up to 30000 ms for Main to start its next activity; the intent's component
            // names the class to build.
            Intent next = MainTest.waitForStartedActivity(app, 30000);
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent is passed on, so the new activity sees the extras Main put in it.
            Activity shown = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("on screen: " + shown.getClass().getName());
            for (String text : Screen.texts(shown.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            System.out.println("picture: " + Screen.png(shown.getWindow().getDecorView(), "tablet-start", 1280, 800));
        } finally {
            StandIn.stop();
        }
    }
}

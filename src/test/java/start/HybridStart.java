package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import com.velretro.mymtnza.hybrid.Main;
import com.velretro.mymtnza.hybrid.R;
import com.velretro.mymtnza.hybrid.Welcome;
import host.AppTestRunner;
import standin.StandIn;

/**
 * Start of the hybrid front end: opens its launcher activity Welcome in Robolectric as a user opens
 * the app, with the stand-in server running, lets its update check and subscriber check finish and
 * shows what it shows: the activity, the page its WebView loaded (Robolectric's WebView runs no
 * JavaScript, so the page draws nothing), the texts and target/hybrid-start.png.
 * Run: mvn -q test -Dtest=HybridStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HybridStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        try {
            Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
            long deadline = System.currentTimeMillis() + 20000;
            // idleFor advances Robolectric's clock by 100 ms and runs what became due; the
            // deadline is in real time, so a check that never finishes ends the loop after 20 s
            // and the output shows the state as it stands.
            while (Welcome.checkingAuthsub && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            WebView page = (WebView) welcome.findViewById(R.id.webView_welcome);
            System.out.println("on screen: " + welcome.getClass().getName());
            // Taken from the shadow's record of the URL the WebView was asked to load, since
            // nothing is rendered.
            System.out.println("page loaded: " + shadowOf(page).getLastLoadedUrl());
            System.out.println("subscriber check: cookieloaded=" + Main.getValueForKey("cookieloaded")
                    + " cookiefailed=" + Main.getValueForKey("cookiefailed"));
            for (String text : Screen.texts(welcome.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            System.out.println("picture: " + Screen.png(welcome.getWindow().getDecorView(), "hybrid-start", 480, 800));
        } finally {
            StandIn.stop();
        }
    }
}

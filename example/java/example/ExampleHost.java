package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import java.time.Clock;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;
import stubs.VTapStandIn;

/**
 * The example host, run under Robolectric (the Android host here):
 * {@code mvn -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false}.
 * It plays Android's part only: it runs the example app's activity through its lifecycle, gives
 * the secure field the focus a user's tap gives it, and lets the main looper run so that what
 * VGuard sends back reaches the app, which prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(); // the app's servers, on this machine
        new VTapStandIn(server, Clock.systemUTC());
        ExampleActivity.serverUrl = server.url();
        ExampleActivity.out.println("== example host: app starts");
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        runUntil(() -> app.get().vGuard != null, Duration.ofSeconds(60)); // VGuard loads its assets, starts the VOS
        runUntil(() -> false, Duration.ofMillis(500));

        app.get().secureField.requestFocus(); // the user taps the secure field
        app.get().secureField.onCreateInputConnection(new EditorInfo());
        runUntil(() -> false, Duration.ofMillis(300));

        app.get().startVTap(); // VTap sets up on the VGuard that runs, which resume reports again
        app.pause();
        app.resume();
        runUntil(() -> app.get().vTapStatus != 0, Duration.ofSeconds(60));

        app.pause().stop().destroy();
        runUntil(() -> false, Duration.ofMillis(300));
        ExampleActivity.out.println("== example host: app ended");

        ExampleActivity.out.println("== example host: a Cordova app's host loads the plugins");
        CordovaHost.run(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        server.stop();
    }

    /** Lets the app's main looper run, as Android would, until done or for at most this long. */
    private static void runUntil(BooleanSupplier done, Duration d) {
        long end = System.currentTimeMillis() + d.toMillis();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

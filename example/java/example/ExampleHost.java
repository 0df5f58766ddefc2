package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
    public void run() {
        ExampleActivity.out.println("== example host: app starts");
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        runUntil(() -> app.get().vGuard != null, Duration.ofSeconds(60)); // VGuard loads its assets, starts the VOS
        runUntil(() -> false, Duration.ofMillis(500));

        app.get().secureField.requestFocus(); // the user taps the secure field
        app.get().secureField.onCreateInputConnection(new EditorInfo());
        runUntil(() -> false, Duration.ofMillis(300));

        app.pause();
        app.resume();
        runUntil(() -> false, Duration.ofMillis(300));

        // VTap part: the app starts VTap through VTapFactory here (to be added).
        // Cordova host part: cordova-android's PluginManager loads the plugins from config.xml and
        // dispatches actions to them here (to be added).

        app.pause().stop().destroy();
        ExampleActivity.out.println("== example host: app ended");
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

package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's own threads work, until a condition holds. */
public final class MainLooper {
    private MainLooper() {}

    /** Moves the looper's clock 50 ms at a time. */
    public static void waitFor(BooleanSupplier done, long ms) {
        waitFor(done, ms, Duration.ofMillis(50));
    }

    /** Moves the looper's clock by step each round; Duration.ZERO runs only what is already due. */
    public static void waitFor(BooleanSupplier done, long ms, Duration step) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}

/*
 * Plays a device's part during the app's start. Every 50 ms of real time the main looper moves on
 * 50 ms, then the driver looks for an activity started by the current activity or else by the
 * application. A permission request is granted and answered on the same activity; an activity of
 * this package is built and becomes current; any other intent is printed and the current activity
 * stays. Between switches a screen is printed and pictured when its texts change, at most once per
 * 1.5 s, and once more at the end.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import testsupport.StubServer;
import testsupport.ViewTexts;

/**
 * The host's part of a start, run under Robolectric: sends the launcher intent, runs the main looper
 * in step with real time, starts each activity the app starts, prints each screen's visible texts
 * and writes a PNG of each screen to target/screens/. Not a test: run it with
 * {@code mvn test -Dtest=StartDriver} (see README). -Dapi=URL uses a stand-in server that is already
 * running; -Dseconds=N sets how long the run lasts (default 40); -Dnetwork=mobile keeps a metered network.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h410dp-land-xhdpi")
public class StartDriver {
    /**
     * Every controller built is kept for the run; the driver never pauses or destroys one.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * One counter for all screenshots, so the files are numbered in the order taken.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String api = System.getProperty("api");
        // Without -Dapi the server is started here and its base URL used.
        if (api == null) {
            api = StubServer.start();
        } else {
            StubServer.useApi(api);
        }
        if (!"mobile".equals(System.getProperty("network"))) {
            // The host's network is Wi-Fi unless -Dnetwork=mobile keeps Robolectric's metered mobile one.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        System.out.println("[host] API server: " + api);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // When the package manager gives no launch intent, the splash activity is started by its
        // class name.
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app, "com.dornevio.launcher.ui.SplashActivity"));
        }
        Activity current = open(launch);
        // With the default of 40, the run ends 40000 ms after this point.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 40L) * 1000;
        long shownAt = System.currentTimeMillis();
        String lastTexts = null;
        while (System.currentTimeMillis() < end && current != null) {
            Thread.sleep(50);
            // Sleeping and advancing the looper by the same 50 ms keeps posted delays in step with
            // the real time the server and worker threads use.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(current).getNextStartedActivity();
            // An activity started from a non-activity context shows up on the application instead.
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                // The user allows what the app asks for, as on a device's permission prompt.
                ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
                System.out.println("[host] the user allows " + Arrays.toString(asked.requestedPermissions));
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission
                // is answered as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                continue;
            }
            if (next != null) {
                show(current, "left");
                // For an outside intent report returns the same activity, so the loop goes on
                // watching it.
                current = next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())
                        ? open(next) : report(next, current);
                shownAt = System.currentTimeMillis();
                lastTexts = null;
                continue;
            }
            String texts = texts(current);
            // Texts that change within 1.5 s of the last print are held back until that time has
            // passed.
            if (!texts.equals(lastTexts) && System.currentTimeMillis() - shownAt > 1500) {
                show(current, "shows");
                lastTexts = texts;
                shownAt = System.currentTimeMillis();
            }
        }
        if (current != null) show(current, "at the end");
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[host] start " + cls.getSimpleName() + " " + intent);
        // setup runs the activity through create, start and resume, so it is visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        running.add(controller);
        // Work posted during setup runs before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Activity report(Intent intent, Activity from) {
        System.out.println("[host] the app asks the system for: " + intent + " data=" + intent.getData());
        return from;
    }

    private void show(Activity activity, String when) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("[host] " + activity.getClass().getSimpleName() + " " + when + ":\n" + texts(activity));
        // A decor view not yet laid out has no size, so only its texts are printed.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the third picture of a splash screen is 03-SplashActivity.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screenshot " + file);
    }

    static String texts(Activity activity) {
        return ViewTexts.of(activity.getWindow().getDecorView());
    }
}

package host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android device that hosts the app (not a test): it starts the app the way Android
 * does, the manifest's launcher activity inside the manifest's Application, under Robolectric, and
 * follows each screen and service the app starts, printing them. Where the app rests, it taps the
 * views named in -Dtaps (ids, comma-separated), as a person would, and goes on. It writes a PNG of
 * the screen it rests on to target/device/screen.png and keeps the device's SharedPreferences in
 * target/device/prefs.properties from one run to the next (delete target/device for a new device).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final File device = new File(System.getProperty("user.dir"), "target/device");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        device.mkdirs();
        restorePrefs(app);
        Deque<String> taps = new ArrayDeque<String>();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = open(launch);
        while (true) {
            Intent next = awaitNext(app);
            if (next != null) {
                current = open(next);
            } else if (!taps.isEmpty()) {
                String id = taps.poll();
                View view = current.findViewById(current.getResources().getIdentifier(id, "id", app.getPackageName()));
                System.out.println("tap: " + id + (view == null ? " (not on this screen)" : ""));
                if (view != null) {
                    view.performClick();
                }
            } else {
                break;
            }
        }
        System.out.println("rests on: " + current.getClass().getSimpleName());
        screenshot(current);
        savePrefs(app);
    }

    private Activity open(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        System.out.println("screen: " + cls.getSimpleName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the app's main thread and clock for up to 6 s, starting the services it asks for; the next activity asked for, or null. */
    private Intent awaitNext(Application app) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service = shadowApp.getNextStartedService();
            if (service != null) {
                ComponentName name = service.getComponent();
                System.out.println("service: " + name.getShortClassName());
                Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(android.app.Service.class), service)
                        .create().startCommand(0, 1);
            }
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(device, "screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }

    /** Entries are kept as "file/key" = "type:value". */
    private void savePrefs(Application app) throws Exception {
        Properties props = new Properties();
        File dir = new File(app.getDataDir(), "shared_prefs");
        for (String name : dir.list() == null ? new String[0] : dir.list()) {
            String file = name.replaceAll("\\.xml$", "");
            for (Map.Entry<String, ?> e : app.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().entrySet()) {
                Object v = e.getValue();
                props.setProperty(file + "/" + e.getKey(), (v instanceof Boolean ? "b:" : "s:") + v);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(device, "prefs.properties"))) {
            props.store(out, "device storage kept by host.AppStart");
        }
    }

    private void restorePrefs(Application app) throws Exception {
        File file = new File(device, "prefs.properties");
        if (!file.exists()) {
            return;
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            int slash = key.indexOf('/');
            String value = props.getProperty(key);
            SharedPreferences.Editor editor = app.getSharedPreferences(key.substring(0, slash), Context.MODE_PRIVATE).edit();
            if (value.startsWith("b:")) {
                editor.putBoolean(key.substring(slash + 1), Boolean.parseBoolean(value.substring(2)));
            } else {
                editor.putString(key.substring(slash + 1), value.substring(2));
            }
            editor.commit();
        }
    }
}

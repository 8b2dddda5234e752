package ru.talrolor.kino.hd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.IOException;

import standin.Kinokong;
import standin.Site;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: what the device does before and while one of the app's launchers runs. */
public final class Host {

    private static Site site;

    private Host() {
    }

    /** The stand-in site, started once, with the app's site setting pointed at it. */
    public static Site site() throws IOException {
        if (site == null) site = Site.start(Kinokong::register);
        RuntimeEnvironment.getApplication().getSharedPreferences("Global", 0).edit()
                .putString("default_kinokong_domain", site.url()).commit();
        return site;
    }

    /** Starts the launcher activity whose class name ends in the given simple name, as a device's home screen does. */
    public static Activity start(String launcher) throws Exception {
        site();
        Application app = RuntimeEnvironment.getApplication();
        // Fresco's SoLoader needs a native library folder, which a device gives every app.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            if (name.endsWith("." + launcher)) {
                Intent intent = new Intent(main).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
                idle();
                return activity;
            }
        }
        throw new IllegalArgumentException("no launcher " + launcher);
    }

    /** Runs the main thread's work until done() holds, while the app's own threads fetch pages; fails after 10 s. */
    public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** Runs what the app's threads handed to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's title and the texts of its shown views, one per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("Title: ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}

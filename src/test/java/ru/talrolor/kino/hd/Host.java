package ru.talrolor.kino.hd;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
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

    /** The stand-in site, started once, with the app's site setting pointed at it; no request leaves the machine (noOutside). */
    public static Site site() throws IOException {
        if (site == null) site = Site.start(Kinokong::register);
        if (java.net.ProxySelector.getDefault() == DEFAULT_PROXIES) noOutside();
        RuntimeEnvironment.getApplication().getSharedPreferences("Global", Context.MODE_PRIVATE).edit()
                .putString("default_kinokong_domain", site.url()).commit();
        return site;
    }

    private static Site kinosha;

    /**
     * The second UI's stand-in site (standin.KinoshaSite), started once, with default_kinosha_domain
     * pointed at it. Until offline(), it is the app's HTTP proxy (all of Ion's requests, the JVM's
     * as ROUTES says), as a network that knows its "api." hosts: requests for any other host are
     * recorded there and fail.
     */
    public static Site kinosha() throws IOException {
        if (kinosha == null) kinosha = Site.start(standin.KinoshaSite::register);
        RuntimeEnvironment.getApplication().getSharedPreferences("Global", Context.MODE_PRIVATE).edit()
                .putString("default_kinosha_domain", kinosha.url()).commit();
        java.net.Proxy proxy = proxy(kinosha);
        com.koushikdutta.ion.Ion.getDefault(RuntimeEnvironment.getApplication()).configure().proxy("127.0.0.1", ((java.net.InetSocketAddress) proxy.address()).getPort());
        route(proxy);
        standin.KinoshaSite.seen.clear();
        return kinosha;
    }

    /** The stand-in site as an HTTP proxy, which it is to a client that sends it requests for other hosts. */
    private static java.net.Proxy proxy(Site site) {
        return new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", Integer.parseInt(site.url().substring(site.url().lastIndexOf(':') + 1))));
    }

    private static Site lookups;
    /** The lookup hosts the film pages ask (their names hard-coded), answered by standin.Lookups. */
    private static final java.util.List<String> LOOKUPS = java.util.Arrays.asList("4h0y.yohoho.cc", "visearch.info");
    private static java.net.Proxy elsewhere;

    /**
     * The JVM's HTTP routes (OkHttp's, URLConnection's): 127.0.0.1 direct, the lookup hosts to their
     * stand-in, any other host to `elsewhere`. One selector for good, as an OkHttp client keeps the
     * one it was built with: route() moves `elsewhere`.
     */
    private static final java.net.ProxySelector ROUTES = new java.net.ProxySelector() {
        @Override public java.util.List<java.net.Proxy> select(java.net.URI uri) {
            return java.util.Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? java.net.Proxy.NO_PROXY : LOOKUPS.contains(uri.getHost()) ? proxy(lookups) : elsewhere);
        }
        @Override public void connectFailed(java.net.URI uri, java.net.SocketAddress address, IOException e) { }
    };

    private static void route(java.net.Proxy elsewhere) throws IOException {
        if (lookups == null) lookups = Site.start(standin.Lookups::register);
        Host.elsewhere = elsewhere;
        java.net.ProxySelector.setDefault(ROUTES);
    }

    /**
     * Lets the app's fetches from that site run out (a late reply would reach the next test, as the
     * screens keep their lists in static fields), then ends what kinosha() set up for the app's
     * network (the clients built meanwhile keep its routes until the next noOutside()). Call it
     * after each test that used kinosha().
     */
    public static void offline() throws InterruptedException {
        for (int seen = -1; seen != standin.KinoshaSite.seen.size(); pass(300)) seen = standin.KinoshaSite.seen.size();
        com.koushikdutta.ion.Ion.getDefault(RuntimeEnvironment.getApplication()).configure().disableProxy();
        java.net.ProxySelector.setDefault(DEFAULT_PROXIES);
    }

    private static final java.net.ProxySelector DEFAULT_PROXIES = java.net.ProxySelector.getDefault();

    /** The first lines of the requests for outside hosts since noOutside(), e.g. "POST http://host/ HTTP/1.1". */
    public static final java.util.List<String> outside = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static java.net.ServerSocket refuser;

    /**
     * Keeps the JVM's HTTP (OkHttp's, URLConnection's) off real outside hosts until offline():
     * 127.0.0.1 goes direct, the lookup hosts to their stand-in, any other host to a local port that
     * records the request line and closes.
     */
    public static void noOutside() throws IOException {
        if (refuser == null) {
            refuser = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(() -> {
                while (true)
                    try (java.net.Socket socket = refuser.accept()) {
                        outside.add(new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine());
                    } catch (IOException e) {
                    }
            });
            thread.setDaemon(true);
            thread.start();
        }
        route(new java.net.Proxy(java.net.Proxy.Type.HTTP, refuser.getLocalSocketAddress()));
        outside.clear();
    }

    /** As noOutside(), and Ion's requests go to that port too, until offline(): Ion takes one proxy for every host, so only for screens that ask outside hosts alone. */
    public static void ionOutside() throws IOException {
        noOutside();
        com.koushikdutta.ion.Ion.getDefault(RuntimeEnvironment.getApplication()).configure().proxy("127.0.0.1", refuser.getLocalPort());
    }

    private static Site filmix;

    /** The third UI's stand-in site (standin.Filmix), started once, with default_filmix_domain pointed at it. */
    public static Site filmix() throws IOException {
        if (filmix == null) filmix = Site.start(standin.Filmix::register);
        RuntimeEnvironment.getApplication().getSharedPreferences("Global", Context.MODE_PRIVATE).edit()
                .putString("default_filmix_domain", filmix.url()).commit();
        return filmix;
    }

    private static final java.util.Map<String, Site> others = new java.util.HashMap<>();

    /** The stand-in of one more site the app reads at a setting (e.g. default_kodik_domain), started once, with the setting pointed at it. */
    public static Site site(String setting, java.util.function.Consumer<Site> pages) throws IOException {
        if (!others.containsKey(setting)) others.put(setting, Site.start(pages));
        RuntimeEnvironment.getApplication().getSharedPreferences("Global", Context.MODE_PRIVATE).edit().putString(setting, others.get(setting).url()).commit();
        return others.get(setting);
    }

    /** Starts the launcher activity whose class name ends in the given simple name, as a device's home screen does. */
    public static Activity start(String launcher) throws Exception {
        site();
        filmix();
        site("default_kodik_domain", standin.KodikSite::register);
        site("default_onlainfilm_domain", standin.OnlainfilmSite::register);
        site("default_zona_domain", standin.Zona::register);
        if (launcher.equals("new_main")) kinosha();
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
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); pass(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** Waits the given time while the app's threads work, and moves the device's clock by it, running the main thread's work that falls due. */
    public static void pass(long millis) throws InterruptedException {
        if (!ticking) tick(com.koushikdutta.ion.Ion.getDefault(RuntimeEnvironment.getApplication()).getServer());
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private static boolean ticking;

    /**
     * Keeps Ion's network thread (AndroidAsync 2.2.1's AsyncServer) from sleeping through work that
     * another thread hands it, e.g. a host lookup's result: its selectNow() clears a wakeup() that
     * comes after its last look at its queue, and its select() then sleeps until its next timed task,
     * the request's 30 s time-out. A task it runs every 20 ms ends each select() by then.
     */
    private static void tick(com.koushikdutta.async.AsyncServer server) {
        ticking = true;
        server.postDelayed(() -> tick(server), 20);
    }

    /** Runs what the app's threads handed to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user of the first UI's stand-in, kept in the app's account settings as a login keeps it (the login form's host is hard-coded). */
    public static standin.KinokongAccount.User login() throws Exception {
        String password = "pass" + System.nanoTime();
        standin.KinokongAccount.User user = standin.KinokongAccount.add("user" + System.nanoTime(), "user@example.org", password);
        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        String hash = String.format("%032x", new java.math.BigInteger(1, md5.digest(String.format("%032x", new java.math.BigInteger(1, md5.digest(password.getBytes("UTF-8")))).getBytes("UTF-8"))));
        RuntimeEnvironment.getApplication().getSharedPreferences("Global", Context.MODE_PRIVATE).edit().putString("account_user_id", user.id)
                .putString("account_user_pass", hash).putString("account_user_name", user.name).putBoolean("account_user_has", true).commit();
        return user;
    }

    /** Picks row `which` of the list dialog (material-dialogs) the screen shows last, as a tap on it does. */
    public static void choose(int which) {
        com.afollestad.materialdialogs.MaterialDialog dialog = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.onItemSelected(dialog, new View(dialog.getContext()), which, dialog.getItems().get(which), false);
        idle();
    }

    /** Scrolls the list to its end, as a reader does, until it holds `count` rows (lists load their next page there). */
    public static void scroll(android.widget.ListView list, int count) throws InterruptedException {
        until(() -> {
            if (list.getAdapter() == null) return false;
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getAdapter().getCount() == count;
        });
    }

    /** The text of view `id` in each row that the list's adapter makes, in order. */
    public static java.util.List<String> rows(android.widget.ListView list, int id) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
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

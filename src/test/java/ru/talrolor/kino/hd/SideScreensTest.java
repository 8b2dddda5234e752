package ru.talrolor.kino.hd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Extensions.ContactUs;
import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Views.Donate;
import ru.talrolor.kino.hd.Views.UpdaterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainPage's side screens: Donate, the updater, the feedback form and the plugins. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

    @After
    public void local() throws Exception {
        Host.offline();
    }

    @Test
    public void donateLinksAndTheSwitchThatHidesTheEntry() throws Exception {
        MainPage main = (MainPage) Host.start("MainPage");
        Donate donate = OfflineListsTest.open(main, R.id.donate, Donate.class);
        donate.on_yandex_click(null);
        assertEquals("http://wallet.example/to/000000000000000", shadowOf(donate).getNextStartedActivity().getDataString());
        donate.on_qiwi_click(null);
        assertEquals("https://wallet.example/qiwi/00000000-0000-0000-0000-000000000000", shadowOf(donate).getNextStartedActivity().getDataString());
        donate.on_pp_click(null);
        assertEquals("https://wallet.example/paypal/donor", shadowOf(donate).getNextStartedActivity().getDataString());
        donate.on_web_money_click(null);
        Intent link = shadowOf(donate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://wallet.example/webmoney/project-support/donate", link.getAction() + " " + link.getDataString());
        // One opening and four links count 5; the switch shows from the 6th opening after (count 10).
        assertEquals(5, (int) Settings.Launched.get(donate));
        for (int i = 0; i < 5; i++) Robolectric.buildActivity(Donate.class).setup();
        assertEquals(View.GONE, donate.findViewById(R.id.switch1).getVisibility());
        Donate last = Robolectric.buildActivity(Donate.class).setup().get();
        SwitchCompat hide = last.findViewById(R.id.switch1);
        assertEquals(View.VISIBLE, hide.getVisibility());
        hide.setChecked(true);
        assertEquals(main.getPackageName(), shadowOf(last).getNextStartedActivity().getComponent().getPackageName());
        MainPage again = (MainPage) Host.start("MainPage");
        assertFalse(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.donate).isVisible());
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.donate).isVisible());
    }

    @Test
    public void updaterAsksItsHostsAndDownloadFailsOnScreen() throws Exception {
        // Both hosts are hard-coded: the requests are recorded, no reply comes, so no update dialog
        // (its button starts UpdaterView as below) and no known size.
        MainPage main = (MainPage) Host.start("MainPage");
        Host.until(() -> Host.outside.contains("CONNECT raw.githubusercontent.com:443 HTTP/1.1"));
        Host.ionOutside();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdaterView view = Robolectric.buildActivity(UpdaterView.class, new Intent(main, UpdaterView.class)).setup().get();
        view.on_btn_h_click(null);
        TextView error = view.findViewById(R.id.installing_text);
        Host.until(() -> error.getVisibility() == View.VISIBLE && Host.outside.size() == 2);
        assertTrue(Host.outside.toString(), Host.outside.contains("GET http://updates.example/api/khd/version.php?t=1 HTTP/1.1"));
        assertTrue(Host.outside.toString(), Host.outside.contains("CONNECT github.com:443 HTTP/1.1"));
        assertEquals(view.getString(R.string.error_while_download_upd_file), error.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_panel).getVisibility());
        assertTrue(new File(view.getFilesDir(), "Update").isDirectory()); // not shared storage, where another app could swap it
    }

    @Test
    public void anUpdateRefusedTheStoragePermissionLetsTheScreenClose() throws Exception {
        Host.ionOutside();
        UpdaterView view = Robolectric.buildActivity(UpdaterView.class).setup().get();
        view.on_btn_click(null);
        assertEquals(view.getString(R.string.try_fs_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(view.onSupportNavigateUp());
    }

    @Test
    public void contactFormChecksItsFieldsAndSends() throws Exception {
        MainPage main = (MainPage) Host.start("MainPage");
        Host.noOutside();
        ContactUs form = OfflineListsTest.open(main, R.id.email_us, ContactUs.class);
        String version = ((EditText) form.findViewById(R.id.c_app_ver)).getText().toString();
        ((EditText) form.findViewById(R.id.c_user_name)).setText("Иван & Co");
        ((EditText) form.findViewById(R.id.c_email)).setText("ivan@example.org");
        ((EditText) form.findViewById(R.id.c_subject)).setText("Ошибка");
        form.on_email_send_click(null);
        assertEquals("Не все поля заполнены, заполните все поля и повторите попытку.", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.c_message)).setText("a=b");
        form.on_email_send_click(null);
        Host.until(form::isFinishing);
        assertEquals(form.getString(R.string.message_not_sended), ShadowToast.getTextOfLatestToast());
        // Over TLS: the outside sees the host alone, not the name, address and message in the query.
        assertEquals("CONNECT contact.example:443 HTTP/1.1", String.join("\n", Host.outside));
    }

    @Test
    public void aDirectPluginDownloadGoesToTheAppsOwnFiles() throws Exception {
        MainPage main = (MainPage) Host.start("MainPage");
        Host.ionOutside();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Plugins plugins = OfflineListsTest.open(main, R.id.plugins, Plugins.class);
        plugins.findViewById(R.id.fab).performClick();
        Host.choose(0);
        Host.choose(1);
        Host.until(() -> plugins.getString(R.string.mw_plugin_load_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("CONNECT files.example:443 HTTP/1.1", String.join("\n", Host.outside));
        // Not shared storage, where another app could swap the package before it is installed.
        assertTrue(new File(plugins.getFilesDir(), "Update").isDirectory());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "PellaTo/Update").exists());
    }

    @Test
    public void pluginIsOfferedFromTheStoreAndRemovedOnceInstalled() throws Exception {
        MainPage main = (MainPage) Host.start("MainPage");
        Plugins plugins = OfflineListsTest.open(main, R.id.plugins, Plugins.class);
        assertEquals(View.VISIBLE, plugins.findViewById(R.id.plugins_empty).getVisibility());
        plugins.findViewById(R.id.fab).performClick();
        Host.choose(0);
        Host.choose(0);
        Intent store = shadowOf(plugins).getNextStartedActivity();
        assertEquals("market://details?id=ru.veldetra.lib.mw", store.getDataString());
        PackageInfo mw = new PackageInfo();
        mw.packageName = "ru.veldetra.lib.mw";
        shadowOf(plugins.getPackageManager()).installPackage(mw);
        shadowOf(plugins).receiveResult(store, Activity.RESULT_OK, null);
        ListView list = plugins.findViewById(R.id.plugins_list_view);
        assertEquals(View.GONE, plugins.findViewById(R.id.fab).getVisibility());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent remove = shadowOf(plugins).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:ru.veldetra.lib.mw", remove.getAction() + " " + remove.getDataString());
    }
}

package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.Downloaders;

import net.pellato.Views.new_main;
import net.pellato.Views.new_settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;

import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.veldetra.lib.torrents.Helpers.Domains;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewSettingsTest {

    @After
    public void offline() throws InterruptedException {
        System.setSecurityManager(null);
        Host.offline();
    }

    private new_main main;
    private new_settings settings;

    /** new_settings as new_main's drawer opens it. */
    private new_settings settings() throws Exception {
        main = (new_main) Host.start("new_main");
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.settings));
        return settings = Robolectric.buildActivity(new_settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** settings_N as new_settings' list opens it. */
    private Activity open(int position) {
        AbsListView list = settings.findViewById(R.id.new_settings_list);
        list.performItemClick(list, position, position);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Flips the switch, as a tap does; its new state. */
    private static boolean flip(Activity screen, int id) {
        ((SwitchCompat) screen.findViewById(id)).toggle();
        return ((SwitchCompat) screen.findViewById(id)).isChecked();
    }

    /** Runs what restarts the app: the app's System.exit is stopped, as the test's process must go on. */
    private static void restarting(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            action.run();
            Host.idle();
            throw new AssertionError("no restart");
        } catch (SecurityException exited) {
            // the app restarted itself
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static String launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName();
    }

    @Test
    public void eachSettingIsSavedAndReadBackByTheScreenThatUsesIt() throws Exception {
        Site site = Host.kinosha();
        for (String app : new String[]{"com.dv.get", "com.mxtech.videoplayer.ad"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        settings();
        Activity general = open(0);
        boolean check = flip(general, R.id.check_domain_btn), update = flip(general, R.id.new_updater_button);
        NewProfileTest.pick(general, R.id.new_downloaders, "DVGet");
        assertEquals(Arrays.asList(check, update), Arrays.asList(Settings.DOMAIN_CHECK.get(general), NewVersionSettings.Read(general)));
        assertEquals(Downloaders.Services(general).indexOf("DVGet"), (int) Downloaders.GetSelectedService(general));
        restarting(() -> NewProfileTest.pick(general, R.id.new_s_themes, "Тёмная"));
        assertEquals(launcher(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
        new_main dark = NewMainTest.reopen(main);
        assertEquals(R.style.AppDarkTheme_NoActionBar, (int) shadowOf(dark).callGetThemeResId());

        Activity lists = open(1);
        ((TextView) lists.findViewById(R.id.settings_portrait_grid_columns)).setText("3");
        ((TextView) lists.findViewById(R.id.settings_landscape_grid_columns)).setText("5");
        java.util.List<Boolean> switches = new java.util.ArrayList<>();
        for (int id : new int[]{R.id.beta_search_btn, R.id.disable_images_btn, R.id.notifications_toggle}) switches.add(flip(lists, id));
        assertTrue(flip(lists, R.id.new_camrip_button));
        NewProfileTest.pick(lists, R.id.new_list_items_type_setting, "Сетка");
        NewProfileTest.pick(lists, R.id.new_topbar_items_settings, "Фильмы");
        assertEquals(Arrays.asList(3, 5), Arrays.asList(Settings.GRID_COLUMS.get(lists), Settings.GRID_COLUMS_LAND.get(lists)));
        assertEquals(switches, Arrays.asList(Settings.BETA_SEARCH.get(lists), Settings.DISABLE_IMAGES.get(lists), Settings.NOTIFICATIONS_STATE.get(lists)));
        // new_main opens on the films, in a grid, without the CAMRip ones.
        new_main films = NewMainTest.reopen(dark);
        AbsListView grid = films.findViewById(R.id.grid_items_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        java.util.List<String> expected = NewMainTest.titles(site, f -> f.section.equals("films") && !f.quality.equals("CAMRip"), NewMainTest.NEWEST);
        Host.until(() -> NewMainTest.scrolled(grid) == expected.size() && NewMainTest.titles(grid).equals(expected));

        Activity playback = open(2);
        NewProfileTest.pick(playback, R.id.new_s_player, "MX Player");
        NewProfileTest.pick(playback, R.id.new_qualtys, "Высокое");
        NewProfileTest.pick(playback, R.id.new_trailer_service, "YouTube");
        assertEquals(Arrays.asList("MX Player", "2", 2), Arrays.asList(Settings.Player.Get(playback), Settings.Quality.GetQuality(playback), Settings.TRAILERS_SOURCE.get(playback)));

        Activity domains = open(3);
        int[] fields = {R.id.filmix_domain, R.id.kodik_domain, R.id.zona_domain, R.id.onlainfilm_domain, R.id.rutor_domain};
        for (int id : fields) ((TextView) domains.findViewById(id)).setText("http://" + domains.getResources().getResourceEntryName(id) + ".test");
        domains.onBackPressed();
        assertEquals(Arrays.asList("http://filmix_domain.test", "http://kodik_domain.test", "http://zona_domain.test", "http://onlainfilm_domain.test", "http://rutor_domain.test"),
                Arrays.asList(Domain.Get(domains), Settings.DEFAULT_KODIK_DOMAIN.get(domains), Domain.Zona(domains), Domain.Onlainfilm(domains), Domains.RUTOR(domains)));
    }

    @Test
    public void exportImportAndReset() throws Exception {
        Host.kinosha();
        settings();
        Settings.Quality.SetQuality(settings, "2");
        shadowOf(settings).clickMenuItem(R.id.export_settings);
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "PellaTo/Backup/PellaTo_Backup.khd").exists());

        Settings.Quality.SetQuality(settings, "1");
        shadowOf(settings).clickMenuItem(R.id.import_settings);
        restarting(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick());
        assertEquals("2", Settings.Quality.GetQuality(settings));
        assertEquals(launcher(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        new_settings again = Robolectric.buildActivity(new_settings.class, settings.getIntent()).setup().get();
        shadowOf(again).clickMenuItem(R.id.reset_settings);
        restarting(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick());
        assertTrue(again.getSharedPreferences("Global", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(launcher(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}

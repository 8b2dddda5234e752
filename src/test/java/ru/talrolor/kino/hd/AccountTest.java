package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Views.Favourites;
import ru.talrolor.kino.hd.Views.Registration;
import standin.Catalogue;
import standin.KinokongAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void registerButtonSignsUpOnTheSite() throws Exception {
        MainPage main = (MainPage) Host.start("MainPage");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Registration.class.getName(), intent.getComponent().getClassName());
        Registration reg = Robolectric.buildActivity(Registration.class, intent).setup().get();
        fill(reg, "viewer", "viewer@mail.example", "secret1", "0");
        reg.findViewById(R.id.registration_submit).performClick();
        Host.until(() -> reg.getString(R.string.registration_failed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(Settings.Account.GetHasAccount(reg));

        fill(reg, "viewer", "viewer@mail.example", "secret1", null);
        reg.findViewById(R.id.registration_submit).performClick();
        Host.until(() -> Settings.Account.GetHasAccount(reg));
        KinokongAccount.User user = KinokongAccount.named("viewer");
        assertEquals(user.id, Settings.Account.GetUserID(reg));
        assertEquals(user.cookie(), Settings.Account.GetPass(reg));
        assertTrue(reg.isFinishing());
        Activity again = Host.start("MainPage");
        assertEquals("viewer", ((TextView) again.findViewById(R.id.user_name_top_bar)).getText().toString());
    }

    /** Fills the form; a null code is the one the screen's captcha shows (the stand-in knows it per PHP session). */
    private static void fill(Registration reg, String login, String mail, String pass, String code) throws Exception {
        Host.until(() -> KinokongAccount.code(ReflectionHelpers.getField(reg, "PHPSESSID")) != null);
        ((EditText) reg.findViewById(R.id.registration_login)).setText(login);
        ((EditText) reg.findViewById(R.id.registration_email)).setText(mail);
        ((EditText) reg.findViewById(R.id.registration_password)).setText(pass);
        ((EditText) reg.findViewById(R.id.registration_password2)).setText(pass);
        if (code == null) code = KinokongAccount.code(ReflectionHelpers.getField(reg, "PHPSESSID"));
        ((EditText) reg.findViewById(R.id.registration_sec_code)).setText(code);
    }

    @Test
    public void favouritesShowTheUsersListPageByPage() throws Exception {
        Catalogue catalogue = Host.site().catalogue;
        KinokongAccount.User user = Host.login();
        for (int id : new int[]{101, 201, 301}) user.list("favorites").add(id);
        user.list("viewed").add(102);
        MainPage main = (MainPage) Host.start("MainPage");
        main.onNavigationItemSelected(new RoboMenuItem(R.id.favs));
        Favourites favs = Robolectric.buildActivity(Favourites.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = favs.findViewById(R.id.favourites_list_view);
        // Page 1 holds two films, newest first; the last row on screen asks for page 2, and page 3 is the end.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        Host.until(() -> Host.screen(favs).contains(favs.getString(R.string.end_of_list)));
        String screen = Host.screen(favs);
        assertTrue(screen, screen.indexOf("Лис и заяц") < screen.indexOf("Город дождей") && screen.contains("Северный ветер"));
        assertFalse(screen.contains("Ночь в музее теней"));
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent film = shadowOf(favs).getNextStartedActivity();
        assertEquals(Host.site().url() + catalogue.byId(101).link(), film.getStringExtra("uri"));

        // The film's page takes it off the user's favourites on the site; the list shows that.
        Profile profile = Robolectric.buildActivity(Profile.class, film).setup().get();
        Host.until(() -> profile.FILM_ID != null);
        profile.on_fav(null);
        Host.until(() -> !user.list("favorites").contains(101));
        main.onNavigationItemSelected(new RoboMenuItem(R.id.favs));
        Favourites again = Robolectric.buildActivity(Favourites.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.until(() -> Host.screen(again).contains(again.getString(R.string.end_of_list)));
        assertFalse(Host.screen(again).contains("Северный ветер"));
    }

    @Test
    public void favouritesRefreshAfterAFailedLoadShowsTheList() throws Exception {
        Host.login().list("favorites").add(103);
        MainPage main = (MainPage) Host.start("MainPage");
        // The site can't be reached while the list first loads.
        main.getSharedPreferences("Global", Context.MODE_PRIVATE).edit().putString("default_kinokong_domain", "http://127.0.0.1:9").commit();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.favs));
        Favourites favs = Robolectric.buildActivity(Favourites.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.until(() -> favs.findViewById(R.id.favourites_error_1).isShown());
        Host.site();
        favs.on_refresh_clicked(null);
        Host.until(() -> Host.screen(favs).contains("Звёздный путь домой"));
        assertFalse(favs.findViewById(R.id.favourites_error_1).isShown());
    }
}

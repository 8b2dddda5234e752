package ru.talrolor.kino.hd;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellato.filmix.Notification.NotificationReceiver;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.About;
import com.pellato.filmix.Views.CommentsFilmix;
import com.pellato.filmix.Views.FAQ;
import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.ProfileFilmix;
import com.pellato.filmix.Views.Randomizer;
import com.pellato.filmix.Views.ReviewsFilmix;
import com.pellato.filmix.Views.Support;
import com.pellato.filmix.Widgets.GridImageView;

import net.pellato.Views.Settings.settings_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.talrolor.kino.hd.Extensions.ContactUs;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import standin.Catalogue;
import standin.Filmix;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The third UI's screens that open from FilmixMain and its title page, and its episode notifications. */
@RunWith(RobolectricTestRunner.class)
public class FilmixScreensTest {

    @After
    public void online() throws Exception {
        Host.offline();
    }

    /** Opens a title from FilmixMain's list of the given drawer category, as a tap on its row does. */
    static ProfileFilmix title(int category, Catalogue.Film f) throws Exception {
        FilmixMain main = (FilmixMain) Host.start("FilmixMain");
        Site site = Host.filmix();
        Host.noOutside();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(category));
        ListView list = main.findViewById(R.id.new_main_items_list);
        Host.until(() -> FilmixMainTest.links(list).contains(Filmix.link(site, f)));
        int row = FilmixMainTest.links(list).indexOf(Filmix.link(site, f));
        list.performItemClick(null, row, row);
        ProfileFilmix page = Robolectric.buildActivity(ProfileFilmix.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.until(() -> f.title.equals(((TextView) page.findViewById(R.id.filmix_title)).getText().toString()));
        return page;
    }

    @Test
    public void aNewEpisodeGivesOneNotificationThatOpensTheTitle() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        settings_2 settings = Robolectric.buildActivity(settings_2.class).setup().get();
        ((CompoundButton) settings.findViewById(R.id.notifications_toggle)).setChecked(true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        android.app.PendingIntent poll = shadowOf(alarms).getNextScheduledAlarm().operation;

        Site site = Host.filmix();
        Catalogue.Film serial = site.catalogue.byId(201);
        ProfileFilmix page = title(R.id.nav_serials, serial);
        Host.until(() -> {
            shadowOf(page).clickMenuItem(R.id.filmix_menu_notification);
            return Sql.Notification.Serials.exists(String.valueOf(serial.id));
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> season = serial.seasons.get(serial.seasons.size() - 1);
        String news = "Вышла " + (season.size() + 1) + " серия " + serial.seasons.size() + " сезона";
        season.add("Новая серия");
        try {
            poll.send(); // the alarm's broadcast
            Host.until(() -> shadowOf(notifications).getAllNotifications().size() > 0);
            // The broadcast was held open until the request had ended, so the process lived meanwhile.
            ShadowApplication.Wrapper polled = shadowOf((Application) app).getRegisteredReceivers().stream()
                    .filter(w -> w.broadcastReceiver instanceof NotificationReceiver).findFirst().get();
            assertTrue(shadowOf(polled.broadcastReceiver).wentAsync());
            assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(shadowOf(polled.broadcastReceiver).getOriginalPendingResult())).getFuture().isDone());
            app.unregisterReceiver(polled.broadcastReceiver); // the next one as a device gives it, to a new receiver
            app.registerReceiver(new NotificationReceiver(), polled.intentFilter);
            poll.send(); // unchanged since
            Host.pass(2000);
        } finally {
            season.remove(season.size() - 1);
        }
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(news, shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ProfileFilmix.class.getName(), open.getComponent().getClassName());
        assertEquals(Filmix.link(site, serial), open.getStringExtra("u"));
    }

    @Test
    public void afterBootTheServiceNotifiesANewEpisodeOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.NOTIFICATIONS_STATE.set(app, true);
        Site site = Host.filmix();
        Catalogue.Film serial = site.catalogue.byId(202);
        ProfileFilmix page = ProfileFilmixTest.open(serial);
        Host.until(() -> {
            shadowOf(page).clickMenuItem(R.id.filmix_menu_notification);
            return Sql.Notification.Serials.exists(String.valueOf(serial.id));
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, com.pellato.filmix.Notification.Notification.class);
        // The device lists the started service as running (Ion hands a service's replies on only then).
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(running));
        List<String> season = serial.seasons.get(serial.seasons.size() - 1);
        season.add("Новая серия");
        try {
            for (int poll = 0; poll < 2; poll++) { // the new episode; then unchanged since
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                Host.idle();
                Robolectric.buildService(com.pellato.filmix.Notification.Notification.class, shadowOf(app).getNextStartedService()).create().startCommand(0, poll);
                if (poll == 0) {
                    Host.until(() -> shadowOf(notifications).size() == 1);
                    Notification n = shadowOf(notifications).getAllNotifications().get(0);
                    assertEquals("Вышла " + season.size() + " серия " + serial.seasons.size() + " сезона", shadowOf(n).getContentText().toString());
                    Intent open = shadowOf(n.contentIntent).getSavedIntent();
                    assertEquals(ProfileFilmix.class.getName() + " " + Filmix.link(site, serial), open.getComponent().getClassName() + " " + open.getStringExtra("u"));
                    notifications.cancelAll();
                }
            }
            long end = System.currentTimeMillis() + 2000;
            Host.until(() -> System.currentTimeMillis() > end); // the unchanged poll's reply comes in
            assertEquals(0, shadowOf(notifications).size());
        } finally {
            season.remove(season.size() - 1);
            java.lang.reflect.Field timer = com.pellato.filmix.Notification.Notification.class.getDeclaredField("timer");
            timer.setAccessible(true); // the service's static timer would poll on every two minutes, into the next tests
            ((java.util.Timer) timer.get(null)).cancel();
            timer.set(null, new java.util.Timer());
        }
    }

    /** The next screen of the given class that the activity starts, skipping other intents (e.g. a permission request). */
    static Intent opened(android.app.Activity activity, Class<?> screen) throws Exception {
        Intent[] found = {null};
        Host.until(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The texts of one view id in each row of a list. */
    static List<String> column(ListView list, int id) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void commentsAndReviewsOfATitleOrTheirEmptyLabels() throws Exception {
        Site site = Host.filmix();
        for (Catalogue.Film f : new Catalogue.Film[]{site.catalogue.byId(101), site.catalogue.byId(501)}) {
            ProfileFilmix page = title(f.id == 101 ? R.id.nav_films : R.id.nav_documentary, f);
            shadowOf(page).clickMenuItem(R.id.filmix_menu_comments);
            CommentsFilmix comments = Robolectric.buildActivity(CommentsFilmix.class, shadowOf(page).getNextStartedActivity()).setup().get();
            ListView list = comments.findViewById(R.id.filmix_comment_list);
            TextView none = comments.findViewById(R.id.filmix_comment_empty);
            Host.until(() -> list.getAdapter() != null || none.getVisibility() == View.VISIBLE);
            List<String> texts = new java.util.ArrayList<>();
            for (Catalogue.Comment c : f.comments) texts.add(c.author + ": " + c.text);
            List<String> shown = new java.util.ArrayList<>();
            for (int i = 0; i < column(list, R.id.comment_user_name).size(); i++)
                shown.add(column(list, R.id.comment_user_name).get(i) + ": " + column(list, R.id.comment_text).get(i));
            assertEquals(texts, shown);
            assertEquals(f.comments.isEmpty() ? View.VISIBLE : View.GONE, none.getVisibility());

            shadowOf(page).clickMenuItem(R.id.filmix_menu_reviews);
            ReviewsFilmix reviews = Robolectric.buildActivity(ReviewsFilmix.class, shadowOf(page).getNextStartedActivity()).setup().get();
            ListView rlist = reviews.findViewById(R.id.filmix_review_list);
            TextView rnone = reviews.findViewById(R.id.filmix_review_empty);
            Host.until(() -> rlist.getAdapter() != null || rnone.getVisibility() == View.VISIBLE);
            texts.clear();
            for (Catalogue.Review r : f.reviews) texts.add(r.author + ": " + r.title.toUpperCase() + ": " + r.text);
            shown.clear();
            for (int i = 0; i < column(rlist, R.id.review_user_name).size(); i++)
                shown.add(column(rlist, R.id.review_user_name).get(i) + ": " + column(rlist, R.id.review_title).get(i) + ": " + column(rlist, R.id.review_text).get(i));
            assertEquals(texts, shown);
            assertEquals(f.reviews.isEmpty() ? View.VISIBLE : View.GONE, rnone.getVisibility());
        }
    }

    @Test
    public void randomPickByYearsGenreCountryAndTypeOpensATitleOrSaysNone() throws Exception {
        FilmixMain main = (FilmixMain) Host.start("FilmixMain");
        Site site = Host.filmix();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_random));
        Randomizer random = Robolectric.buildActivity(Randomizer.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText min = random.findViewById(R.id.min_year_edittext), max = random.findViewById(R.id.max_year_edittext);
        min.requestFocus();
        min.setText("1800");
        max.requestFocus(); // leaving a year field refuses a year out of 1902-2018
        max.setText("2030");
        min.requestFocus();
        assertEquals("1902", min.getText().toString());
        assertEquals("2018", max.getText().toString());
        min.setText("2010");
        Spinner genres = random.findViewById(R.id.randomizer_genres_spinner), countries = random.findViewById(R.id.randomizer_countrys_spinner);
        // Драмы (f3) and Франция (f5); then a genre (Комедии), a country (Россия) and a type (serials) that no title of those years has
        for (int[] pick : new int[][]{{3, 5, 0}, {2, 5, 0}, {3, 1, 0}, {3, 5, 1}}) {
            genres.setSelection(pick[0]);
            countries.setSelection(pick[1]);
            ((Spinner) random.findViewById(R.id.randomizer_spinner)).setSelection(pick[2]);
            Host.idle();
            List<String> fits = new java.util.ArrayList<>();
            for (Catalogue.Film f : site.catalogue.films)
                if (f.section.equals(pick[2] == 0 ? "films" : "serial") && f.year >= 2010 && f.year <= 2018 && f.country.equals(countries.getSelectedItem())
                        && f.genres.stream().anyMatch(g -> site.catalogue.genreNames.get(g).equals(genres.getSelectedItem())))
                    fits.add(Filmix.link(site, f));
            ShadowToast.reset();
            random.findViewById(R.id.randomizer_btn).performClick();
            if (fits.isEmpty()) {
                Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals(random.getString(R.string.randomizer_not_found_err_1), ShadowToast.getTextOfLatestToast());
            } else {
                String open = opened(random, ProfileFilmix.class).getStringExtra("u");
                assertTrue(fits + " has " + open, fits.contains(open));
            }
        }
        min.setText("2016");
        max.setText("2012");
        random.findViewById(R.id.randomizer_btn).performClick();
        assertEquals(random.getString(R.string.randomizer_min_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAndFaqShowTheVersionAnswersAndLinks() throws Exception {
        FilmixMain main = (FilmixMain) Host.start("FilmixMain");
        Host.noOutside();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.about_app));
        About about = Robolectric.buildActivity(About.class, opened(main, About.class)).setup().get();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(String.format(about.getString(R.string.version), version), ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        about.on_history_click(null);
        assertEquals("http://app-site.example/whats_new", shadowOf(about).getNextStartedActivity().getDataString());
        about.on_faq_click(null);
        assertEquals("http://app-site.example/faq", shadowOf(about).getNextStartedActivity().getDataString());
        about.on_email_click(null);
        assertEquals(Support.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.on_update_click(null); // the update check's host is written in the code: its request is what can be checked
        Host.until(() -> Host.outside.toString().contains("updates.example"));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.faq));
        FAQ faq = Robolectric.buildActivity(FAQ.class, opened(main, FAQ.class)).setup().get();
        ListView answers = faq.findViewById(R.id.faq_lst);
        assertEquals(4, answers.getAdapter().getCount());
        assertEquals(faq.getString(R.string.faq_1_title), answers.getAdapter().getItem(0));
        answers.performItemClick(null, 0, 0);
        MaterialDialog answer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(faq.getString(R.string.faq_1), Host.filmix().url()), answer.getContentView().getText().toString());
        faq.findViewById(R.id.fab).performClick();
        assertEquals(ContactUs.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridImageViewTakesItsRatioFromItsLayout() {
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "1.5px").build();
        GridImageView view = new GridImageView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), attrs);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(300 * 3 / 2 + 60, view.getMeasuredHeight());
    }
}

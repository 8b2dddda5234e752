/*
 * Shows the detail page for one title. onCreate resets the static per-title state and calls Get,
 * which downloads the page at the URL passed in the intent and hands the HTML to Parse. Parse cuts
 * each field out with indexOf and substring, fills the views, and calls GetYoho with the title and
 * year so that a second request can build the list of playback sources in SERVICES. The play,
 * download and cast actions all go through on_play_checked, which picks a source from a saved
 * setting or from that list; Play and ParsePlay ask the site's API for the stream and hand it to
 * VideoLauncher. The favourite, watch-later and watched buttons toggle entries in local profile
 * tables keyed by the parsed film ID.
 */
package net.pellato.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.pellato.Helpers.DateTime;
import net.pellato.Helpers.Domain;
import net.pellato.Services.Kinosha;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.CommentsHelper;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Helpers.TrailerHelper;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.Filmix;
import ru.talrolor.kino.hd.Services.HDGO;
import ru.talrolor.kino.hd.Services.UAKino;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;

/**
 * Most per-title state lives in static fields, so values outlive one instance of this activity
 * until onCreate or Parse overwrites them; the network callbacks that change them run on the UI
 * thread, through Ion's callback or runOnUiThread.
 */
public class new_profile extends AppCompatActivity {

    /**
     * Per-title strings filled by Parse and ParseYoho, then sent to the profile tables, the source
     * activities and the player; a field whose marker is not on the page is simply not assigned by
     * Parse.
     */
    private static String BASE_URL, DESC, KPID, FilmYear, FilmName, FilmID, GENRES, R_FilmName, YOHO_NAME, MOONWALK_URI,
            HDGO_URI, POSTER, dle_group;
    /**
     * IMAGES_ARRAY holds full-size image URLs for the viewer, with the poster first and the
     * screenshots after it; SERVICES holds the source names shown in the choice dialog, in the
     * order ParseYoho or the fallback adds them.
     */
    private static ArrayList<String> IMAGES_ARRAY, SERVICES;
    /**
     * Person ID to display name, filled from the director and cast lines; being HashMaps, the
     * dialogs list names in no fixed order, and a repeated ID keeps only the last name.
     */
    private static Map<String, String> DIRECTORS_LIST, ACTORS_LIST;
    /**
     * This is only set in ParsePlay, so it reads false until playback of this title has been
     * requested once.
     */
    private static boolean isSerial;
    /**
     * Session token cut from the page script by Parse and sent with the trailer and play requests;
     * it stays empty if the page has no session_id.
     */
    private static String Session = "";
    /**
     * One OkHttp client per activity instance, used only by GetYoho.
     */
    private OkHttpClient client = new OkHttpClient();

    private static int PLAY_ACTION = 0;

    /**
     * Progress dialog created in Get; the trailer and play requests show it again, and each path
     * through their callbacks dismisses it.
     */
    MaterialDialog prog;

    // объявляем кнопки

    ImageButton _fav_btn, _eye_btn, _check_btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so that the
        // inflated layout uses it; a theme name containing neither word leaves the activity's
        // default theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.new_profile_information_title));

        // подготовка массива с изображения
        IMAGES_ARRAY = new ArrayList<>();

        // массив для режиссеров
        DIRECTORS_LIST = new HashMap<>();

        // массив для актеров
        ACTORS_LIST = new HashMap<>();

        // массив для сервисов
        SERVICES = new ArrayList<>();

        // The previous title's player links and kind are static too: they go with its lists.
        MOONWALK_URI = HDGO_URI = KPID = null;
        // YOHO_NAME is built by appending in Parse, so it has to start empty here or the previous
        // title's name would prefix the source lookup.
        YOHO_NAME = "";
        isSerial = false;


        // определяем кнопки

        _fav_btn = (ImageButton) findViewById(R.id.new_fav_button);
        _eye_btn = (ImageButton) findViewById(R.id.new_eye_btn);
        _check_btn = (ImageButton) findViewById(R.id.new_check_btn);

        // получаем базовую ссылку и запускаем загрузку данных
        BASE_URL = getIntent().getExtras().getString("u");

        // Records the page URL, read from intent extra "u" just above, as the profile's last item;
        // the intent is expected to carry this extra.
        Sql.Profile.LastItem.set(BASE_URL);

        // Get shows the progress dialog. It is closed once the source list is known: by ParseYoho,
        // which runs after the page is parsed, or where GetYoho falls back to the fixed list.
        Get();
    }


    /**
     * Loads BASE_URL asynchronously. Parse runs only when Ion reports no exception; on failure the
     * progress dialog closes with a toast.
     */
    private void Get() {
        // показываем диалог
        prog = new MaterialDialog.Builder(this)
                .content(R.string.downloading)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        // проверяем, есть ли мы уже в кэше

        MemoryCache.checkCache(this);

        // загружаем данные с базового url

        Ion.with(this)
                .load(BASE_URL)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Ion delivers this callback on the main thread, so Parse can update views
                        // directly; getResult() is the page body as a string.
                        if (e == null) {
                            String res = result.getResult();
                            Parse(res);
                        } else {
                            // On a download error only the dialog closes and a toast shows;
                            // GetYoho never runs, so SERVICES stays as the empty list from
                            // onCreate.
                            prog.dismiss();
                            Toast.makeText(new_profile.this, R.string.download_error_text, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }


    @Override
    public void onStart() {
        super.onStart();
    }


    // функция разбора данных со страницы
    private void Parse(String res) {
        // сначала - название фильма из тега h1

        try {
            // Each field is parsed in its own try block, so a missing or malformed fragment leaves
            // that view untouched while the later fields still load. The offset 18 is the marker's
            // length, so the substring starts right after the opening tag; i > 0 treats a miss
            // (-1) as absent.
            int i = res.indexOf("<h1 class=\"title\">");
            CommentsHelper.Comments(this, i);
            if (i > 0) {
                String text = res.substring(i + 18);
                int end = text.indexOf("</h1>");
                text = text.substring(0, end);
                // Newlines are dropped and runs of two or more whitespace characters become one
                // space, so "A\n    B" becomes "A B".
                text = text.replace("\n", "").replaceAll("[\\s]{2,}", " ").trim();
                TextView title = (TextView) findViewById(R.id.new_Title);
                // R_FilmName is the display title used for the player, the trailer and the
                // sources; FilmName keeps the raw heading text and goes to the profile tables.
                R_FilmName = AnyHelper.ZonaHelper.RightFilmName(text);
                title.setText(R_FilmName);
                YOHO_NAME = R_FilmName;
                FilmName = text;
            }
        } catch (Exception ignored) {

        }


        // теперь - дата выхода данного видео
        try {
            int i = res.indexOf("ya:ovs:upload_date\" content=\"");
            if (i > 0) {
                // 29 is the length of the upload_date marker up to and including the opening quote
                // of content; the value runs to the next quote-bracket and is converted by
                // DateTime.ISO8601 before display.
                String text = res.substring(i + 29);
                int end = text.indexOf("\">");
                text = text.substring(0, end);
                text = text.replace("\n", "").replaceAll("[\\s]{2,}", " ");
                text = DateTime.ISO8601(text);
                TextView txt = (TextView) findViewById(R.id.new_Date);
                txt.setText(text);
            }
        } catch (Exception ignored) {

        }

        // Теперь - качество видео
        try {
            // Quality and sound follow the title's pattern, but a missing marker hides the whole
            // panel instead of leaving an empty row.
            int i = res.indexOf("<span class=\"quality\">");
            if (i > 0) {
                String text = res.substring(i + 22);
                int end = text.indexOf("</span>");
                text = text.substring(0, end);
                text = text.replace("\n", "").replaceAll("[\\s]{2,}", " ").trim();
                TextView txt = (TextView) findViewById(R.id.new_Quality);
                txt.setText(text);
            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.new_quality_panel);
                ll.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }

        // Теперь - информация о звуке
        try {
            int i = res.indexOf("<span class=\"voice\">");
            if (i > 0) {
                String text = res.substring(i + 20);
                int end = text.indexOf("</span>");
                text = text.substring(0, end);
                text = text.replace("\n", "").replaceAll("[\\s]{2,}", " ").trim();
                TextView txt = (TextView) findViewById(R.id.new_Sound);
                txt.setText(text);
            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.new_sound_panel);
                ll.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }

        // теперь - перечень жанров
        try {
            String genres = "";
            String search = res;
            // Walks every genre link: each pass takes the text between nofollow"> (10 characters)
            // and the next </a>, then continues from that </a>, so the marker just used is
            // consumed and the loop ends. Two links named A and B give "A, B".
            while (search.contains("class=\"catlink\" data-id")) {
                int i = search.indexOf("class=\"catlink\" data-id");
                String tail = search.substring(i);
                int start = tail.indexOf("nofollow\">");
                String name = tail.substring(start + 10);
                int end = name.indexOf("</a>");
                search = name.substring(end);
                name = name.substring(0, end);
                if (genres.length() == 0) {
                    genres = name;
                } else {
                    genres += ", " + name;
                }
            }
            // GENRES is saved with profile entries; it is empty, not null, when the page has no
            // genre links.
            GENRES = genres;
            TextView txt = (TextView) findViewById(R.id.new_Genres);
            txt.setText(genres);
        } catch (Exception e) {
        }

        // теперь - год выхода фильма
        try {
            int i = res.indexOf("<li><b>Год:</b> <span>");
            if (i > 0) {
                String text = res.substring(i + 22);
                int end = text.indexOf("</span>");
                text = text.substring(0, end);
                text = text.replace("\n", "").replaceAll("[\\s]{2,}", " ").trim();
                TextView txt = (TextView) findViewById(R.id.new_Year);
                txt.setText(text);
                // FilmYear feeds the source activities; appending it gives a lookup name such as
                // "Title(2010)", with no space before the parenthesis.
                FilmYear = text;
                YOHO_NAME += "(" + text + ")";
            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.new_year_panel);
                ll.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }

        // получаем список сервисов через yoho
        GetYoho(YOHO_NAME);

        // теперь - перечень стран, где был снят данный фильм
        String countries = "", search = res;
        // Same loop shape as the genres, ending at </span>. An empty result hides the country
        // panel.
        try {
            // The country name starts two characters after the first quote-bracket that follows
            // the marker.
            while (search.contains("class=\"country\" data-id=")) {
                int i = search.indexOf("class=\"country\" data-id=");
                String tail = search.substring(i);
                int start = tail.indexOf("\">");
                String name = tail.substring(start + 2);
                int end = name.indexOf("</span>");
                search = name.substring(end);
                name = name.substring(0, end);
                if (countries.length() == 0) {
                    countries = name;
                } else {
                    countries += ", " + name;
                }
            }
            TextView txt = (TextView) findViewById(R.id.new_Country);
            txt.setText(countries);
            // если тут пусто
            if (countries.length() == 0) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.new_country_panel);
                ll.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        // теперь - продолжительность видео

        try {
            int i = res.indexOf("og:duration\" content=\"");
            if (i > 0) {
                String text = res.substring(i + 22);
                int end = text.indexOf("\">");
                text = text.substring(0, end);
                text = text.replace("\n", "").replaceAll("[\\s]{2,}", " ").trim();
                // 22 is the marker length through the content quote; DateTime.Seconds turns the
                // raw value into the displayed duration.
                text = DateTime.Seconds(text);
                TextView txt = (TextView) findViewById(R.id.new_Duration);
                txt.setText(text);
            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.new_duration_panel);
                ll.setVisibility(View.GONE);
            }

        } catch (Exception ignored) {

        }

        // теперь - рейтинг фильма
        try {
            // 40 is the marker's length, ending just after width:, so the digits before % are the
            // percentage.
            int i = res.indexOf("<li class=\"current-rating\" style=\"width:");
            String text = res.substring(i + 40);
            int end = text.indexOf("%");
            int r = Integer.parseInt(text.substring(0, end));
            // The percentage maps to a five-star bar: 80 gives 80*5/100f = 4.0 and 85 gives
            // 425/100f = 4.25, since the multiply is done in int and only the divide in float.
            float rating = (r * 5 / 100f);
            RatingBar rating_b = (RatingBar) findViewById(R.id.new_ratingBar);
            rating_b.setRating(rating);
        } catch (Exception ignored) {

        }

        // теперь - постер фильма
        try {
            // The images list is rebuilt here so the poster is always index 0, ahead of the
            // screenshots added later; on_image_click opens the viewer at the index held in the
            // clicked view's tag.
            IMAGES_ARRAY = new ArrayList<>();
            int i = res.indexOf("<div class=\"side-poster\">");
            String text = res.substring(i);
            int start = text.indexOf("<img src=\"");
            String url = text.substring(start + 10);
            int end = url.indexOf("\"");
            url = url.substring(0, end);
            // The viewer gets the URL with the "200x300/" segment removed, so ".../200x300/p.jpg"
            // becomes ".../p.jpg", while the poster view and POSTER keep the sized URL.
            IMAGES_ARRAY.add(url.replace("200x300/", ""));
            POSTER = url;
            Picasso
                    .with(this)
                    .load(url)
                    .error(R.drawable.null_poster)
                    .into((ImageView) findViewById(R.id.new_Poster));
        } catch (Exception ignored) {

        }

        // теперь - рейтинг КиноПоиска
        try {
            // Both rating offsets run seven characters past the end of their marker (28 + 7 = 35
            // here, 23 + 7 = 30 for IMDb), so those seven characters after the label are skipped
            // before the value is read up to </span>.
            int i = res.indexOf("<div class=\"name\">Кинопоиск:");
            if (i > 0) {
                String text = res.substring(i + 35);
                int end = text.indexOf("</span>");
                text = text.substring(0, end);
                TextView txt = (TextView) findViewById(R.id.new_kp_rating);
                txt.setText(text.trim());
            }
        } catch (Exception ignored) {

        }

        // а теперь - рейтинг IMDB
        try {
            int i = res.indexOf("<div class=\"name\">IMDb:");
            if (i > 0) {
                String text = res.substring(i + 30);
                int end = text.indexOf("</span>");
                text = text.substring(0, end);
                TextView txt = (TextView) findViewById(R.id.new_imdb_rating);
                txt.setText(text.trim());
            }
        } catch (Exception ignored) {

        }

        // теперь - описание фильма/сериала

        try {
            // 32 is the marker's length; <br /> tags in the description become line breaks.
            int i = res.indexOf("<div class=\"film-disciption ns\">");
            if (i > 0) {
                String text = res.substring(i + 32);
                int end = text.indexOf("</div>");
                text = text.substring(0, end).replace("<br />", "\n");
                // DESC is the short form stored with profile entries: text over 100 characters
                // keeps its first 97 plus " ...", so a 150-character description becomes 101
                // characters. The view still shows the full trimmed text.
                if (text.length() > 100) {
                    DESC = text.substring(0, 97) + " ...";
                } else {
                    DESC = text;
                }
                TextView txt = (TextView) findViewById(R.id.new_Description);
                txt.setText(text.trim());
            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.new_description_panel);
                ll.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }


        // надо отыскать скриншоты фильма, показываются первые 3


        try {
            // The first </div> after the screens marker bounds the search, so images after it are
            // not read.
            int i = res.indexOf("<div class=\"screens\">");
            if (i > 0) {
                String block = res.substring(i);
                int end = block.indexOf("</div>");
                block = block.substring(0, end);
                int index = -1;
                // index counts the images found. Every image is added to IMAGES_ARRAY, but only
                // indexes 0 to 2 are loaded into the three screen views. For example,
                // ".../thumbs/a.jpg" is shown as ".../250x152/a.jpg" and stored for the viewer as
                // ".../a.jpg"; because the poster is added first, the first screenshot sits at
                // viewer position 1.
                while (block.contains("<img src=")) {
                    index++;
                    int start = block.indexOf("<img src=\"");
                    String src = block.substring(start + 10);
                    int src_end = src.indexOf("\"");
                    // Keeping the text from the closing quote onward drops the current <img src=
                    // from block, so the next pass finds the next image.
                    block = src.substring(src_end);
                    src = src.substring(0, src_end).replace("thumbs", "250x152");
                    IMAGES_ARRAY.add(src.replace("250x152/", ""));
                    switch (index) {
                        case 0:
                            Picasso
                                    .with(this)
                                    .load(src)
                                    .error(R.drawable.null_poster)
                                    .into((ImageView) findViewById(R.id.new_screen1));
                            break;
                        case 1:
                            Picasso
                                    .with(this)
                                    .load(src)
                                    .error(R.drawable.null_poster)
                                    .into((ImageView) findViewById(R.id.new_screen2));
                            break;
                        case 2:
                            Picasso
                                    .with(this)
                                    .load(src)
                                    .error(R.drawable.null_poster)
                                    .into((ImageView) findViewById(R.id.new_screen3));
                            break;
                    }
                }

            } else {
                HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.new_screens_panel);
                scrollView.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
            // Any parse error here hides the screenshot strip, while the other blocks leave their
            // panel in place.
            HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.new_screens_panel);
            scrollView.setVisibility(View.GONE);
        }

        // теперь - режиссеры. это сложная тема

        try {
            // The director line is cut at its </li>. Within it, each person is found by
            // data-persone-id=" (17 characters); the ID runs to the next quote, and the name runs
            // from the following quote-bracket to the next <.
            int i = res.indexOf("<li><b>Режиссёр:</b>");
            if (i > 0) {
                String block = res.substring(i);
                int end = block.indexOf("</li>");
                block = block.substring(0, end);
                DIRECTORS_LIST = new HashMap<>();
                String directors = "", id, name;
                while (block.contains("data-persone-id=\"")) {
                    int i_start = block.indexOf("data-persone-id=\"");
                    String tmp_id = block.substring(i_start + 17);
                    int id_end = tmp_id.indexOf("\"");
                    String find = tmp_id.substring(id_end);
                    id = tmp_id.substring(0, id_end);
                    int name_start = find.indexOf("\">");
                    String tmp_name = find.substring(name_start + 2);
                    int name_end = tmp_name.indexOf("<");
                    // block continues from that <, which lies past the consumed ID marker, so each
                    // pass finds the next person.
                    block = tmp_name.substring(name_end);
                    name = tmp_name.substring(0, name_end);
                    DIRECTORS_LIST.put(id, name);
                    if (directors.length() == 0) {
                        directors = name;
                    } else {
                        directors += ", " + name;
                    }
                }

                TextView txt = (TextView) findViewById(R.id.new_Director);
                txt.setText(directors);

            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.new_director_panel);
                ll.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }

        // актеры тоже не лучше

        try {
            int i = res.indexOf("<li><b>В ролях:</b>");
            if (i > 0) {
                String block = res.substring(i);
                int end = block.indexOf("</li>");
                block = block.substring(0, end);
                // Same parse as for the directors; ACTORS_LIST is replaced only when the cast line
                // exists, and otherwise the empty map from onCreate stays.
                ACTORS_LIST = new HashMap<>();
                String actors = "", id, name;
                while (block.contains("data-persone-id=\"")) {
                    int i_start = block.indexOf("data-persone-id=\"");
                    String tmp_id = block.substring(i_start + 17);
                    int id_end = tmp_id.indexOf("\"");
                    String find = tmp_id.substring(id_end);
                    id = tmp_id.substring(0, id_end);
                    int name_start = find.indexOf("\">");
                    String tmp_name = find.substring(name_start + 2);
                    int name_end = tmp_name.indexOf("<");
                    block = tmp_name.substring(name_end);
                    name = tmp_name.substring(0, name_end);
                    ACTORS_LIST.put(id, name);
                    if (actors.length() == 0) {
                        actors = name;
                    } else {
                        actors += ", " + name;
                    }
                }

                TextView txt = (TextView) findViewById(R.id.new_Actors);
                txt.setText(actors);


            } else {
                LinearLayout ll = (LinearLayout) findViewById(R.id.new_actors_panel);
                ll.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }

        // теперь - надо поймать лакомство. а именно - ID сессии

        try {
            // The session value is the trimmed text between the first two single quotes after
            // session_id, so session_id = 'abc' gives "abc".
            int i = res.indexOf("session_id");
            if (i > 0) {
                String text = res.substring(i);
                int start = text.indexOf("'");
                String rest = text.substring(start + 1);
                int end = rest.indexOf("'");
                Session = rest.substring(0, end).trim();

            } else {
                Log.e("ss", "not");
            }
        } catch (Exception e) {
            Log.e("see", e.getMessage());
        }


        // получаем ID видео из плеера

        try {
            // FilmID is the player's data-key attribute; it keys all three profile tables and the
            // API requests, so the button states can be restored only once it is found.
            int i = res.indexOf("class=\"kinoproplayer\"");
            if (i > 0) {
                String text = res.substring(i);
                int start = text.indexOf("data-key=\"");
                String rest = text.substring(start + 10);
                int end = rest.indexOf("\"");
                FilmID = rest.substring(0, end).trim();

                // если видео в избранном или в списке "посмотреть позже", подсвечиваем кнопки


                if (Sql.Profile.Favourites.exists(FilmID)) {
                    // Icons are switched here only to the active state; the layout's default icons
                    // stand for not-in-list.
                    _fav_btn.setImageResource(R.drawable.a_heart);
                }

                if (Sql.Profile.NextList.exists(FilmID)) {
                    _eye_btn.setImageResource(R.drawable.eye_light);
                }

                if (Sql.Profile.History.exists(FilmID)) {
                    _check_btn.setImageResource(R.drawable.check_all);
                }

            }
        } catch (Exception ignored) {

        }



        try {
            // dle_group is the trimmed text between "= " and the next semicolon after var
            // dle_group.
            int i = res.indexOf("var dle_group");
            if (i > 0) {
                    String text = res.substring(i);
                int start = text.indexOf("= ");
                String rest = text.substring(start + 2);
                int end = rest.indexOf(";");
                dle_group = rest.substring(0, end).trim();
            }
        } catch (Exception ignored) {

        }


    }



    // клик на обложку фильма
    public void on_image_click(View v) {
        // The view's tag has to hold a number; it becomes the start index into IMAGES_ARRAY, where
        // 0 is the poster.
        int position = Integer.parseInt(v.getTag().toString());
        new ImageViewer.Builder(this, IMAGES_ARRAY)
                .setStartPosition(position)
                .show();
    }


    // кнопка запуска видео
    public void on_play_click(View view) {
        // Resets the play action to 0 before routing, then marks the title as watched immediately,
        // whether or not a source actually starts.
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);
        on_play_checked();
        Sql.Profile.History.set(FilmID, BASE_URL, POSTER, GENRES, DESC, FilmName, "0", "0", "Kinosha"
        );
        // The icon now matches the watched state just written.
        _check_btn.setImageResource(R.drawable.check_all);
    }


    // просмотр трейлера
    public void on_trailer_click(View view) {
        // prog was created in Get, so it can be shown again here; the API host is "api." plus the
        // host taken from Domain.Get().
        prog.show();
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);
        Ion.with(this)
                .load("POST", "http://api." + Uri.parse(Domain.Get()).getHost() + "/getplay")
                .addQuery("key[id]", FilmID)
                .addQuery("pl_type", "trayler")
                .addQuery("session", Session)
                .addQuery("is_mobile", "0")
                .addQuery("dle_group", "5")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            // ParseTrailer dismisses the dialog on both success and failure.
                            ParseTrailer(result.getResult());
                        } else {
                            prog.dismiss();
                            Toast.makeText(new_profile.this, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    // обрабатываем ссылку на трейлер
    private void ParseTrailer(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // The reply has to be JSON with a "file" string, which goes to TrailerHelper with the
            // display title; a JSON error or a missing key lands in the catch.
            String youtube = object.getString("file");
            TrailerHelper.Launch(this, youtube, R_FilmName);
            prog.dismiss();
        } catch (Exception e) {
            prog.dismiss();
            Toast.makeText(this, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
        }
    }

    public void ShowDownload(View view) {
        // Uses the same source routing as play, with play action 2 stored first; unlike
        // on_play_click, it does not touch the watched list.
        Settings.DEFAULT_PLAY_ACTION.set(this, 2);
        on_play_checked();

    }

    // поиск в сервисе торрентов
    public void torrent_finder(View view) {
        String type;

        // The S or M type chosen from isSerial is passed with the display title to the torrent
        // search.
        if (this.isSerial) {
            type = "S";
        } else {
            type = "M";
        }

        Launchers.Torrent(this, R_FilmName, type);

    }


    // кнопка next list
    public void on_eye(View view) {
        // Each toggle checks its table by FilmID first, so a second press removes what the first
        // press added, and the icon follows the stored state.
        if (Sql.Profile.NextList.exists(FilmID)) {
            Sql.Profile.NextList.remove(FilmID);
            _eye_btn.setImageResource(R.drawable.eye_outline);
        } else {
            Sql.Profile.NextList.set(FilmID, BASE_URL, POSTER, GENRES, DESC, FilmName);
            _eye_btn.setImageResource(R.drawable.eye_light);
        }
    }

    // кнокпа fav
    public void on_fav(View view) {
        if (Sql.Profile.Favourites.exists(FilmID)) {
            Sql.Profile.Favourites.remove(FilmID);
            _fav_btn.setImageResource(R.drawable.a_heart_outline);
        } else {
            Sql.Profile.Favourites.set(FilmID, BASE_URL, POSTER, GENRES, DESC, FilmName);
            _fav_btn.setImageResource(R.drawable.a_heart);
        }
    }


    // кнопка просмотреннного
    public void on_check(View view) {
        // Adding writes the same record as on_play_click, with the same two "0" values and source
        // label.
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            _check_btn.setImageResource(R.drawable.a_check);
        } else {
            Sql.Profile.History.set(FilmID, BASE_URL, POSTER, GENRES, DESC, FilmName, "0", "0", "Kinosha");
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }



    // кликаем на просмотр актеров
    public void on_actors_view_clicked(View view) {
        // Lists the cast names from ACTORS_LIST in HashMap order; a page without a cast line gives
        // an empty list.
        new MaterialDialog.Builder(this)
                .title(R.string.search_films_with_actors)
                .items(ACTORS_LIST.values())
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                    }
                }).show();
    }

    // тоже с режисером

    public void on_directors_view_clicked(View view) {
        // Lists director names from DIRECTORS_LIST in the same way as the cast dialog.
        new MaterialDialog.Builder(this)
                .title(R.string.search_with_directors)
                .items(DIRECTORS_LIST.values())
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    }
                })
                .show();
    }


    public void refresh_profile(View view) {



    }


    public void on_play_checked() {

        // Picks the source from the saved default. The ask-every-time value shows SERVICES in a
        // dialog, each named value opens that source directly, and a value that matches no case
        // does nothing.
        switch (Settings.VIDEO_SOURCES_DEFAULT.get(this)) {
            case "Всегда спрашивать":
                // покажем диалог
                new MaterialDialog.Builder(this)
                        .title(R.string.change_source)
                        .items(SERVICES)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The dialog text is matched against the names that ParseYoho or
                                // the fallback list put in SERVICES.
                                switch (text.toString()) {
                                    case "Kinosha":
                                        Play();
                                        break;
                                    case "Filmix":
                                        // Each source activity gets the display title plus what it
                                        // needs: the year, HDGO_URI, KPID, or, for the search
                                        // activity, a query such as "Title (2010)".
                                        Intent intent = new Intent(new_profile.this, Filmix.class);
                                        intent.putExtra("y", FilmYear);
                                        intent.putExtra("t", R_FilmName);
                                        startActivity(intent);
                                        break;
                                    // MOONWALK_URI is set only when ParseYoho adds this entry, so
                                    // choosing the entry from the dialog implies a non-empty
                                    // value.
                                    case ("Moonwalk"):
                                        if (MOONWALK_URI.length() > 0) {
                                            // This launcher needs a separate plugin app. When
                                            // checkMW reports it missing, the dialog offers the
                                            // app's store page, first through the market: scheme
                                            // and, if no app handles that, through the web URL.
                                            if (Launchers.checkMW(new_profile.this)) {
                                                Launchers.Moonwalk(new_profile.this, MOONWALK_URI, R_FilmName);
                                            } else {
                                                new MaterialDialog.Builder(new_profile.this)
                                                        .title(R.string.profile_plugin_not_exist)
                                                        .content(R.string.profile_mw_plguin_not_exist_message)
                                                        .positiveText(R.string.profile_yes_btn)
                                                        .negativeText(R.string.profile_no_btn)
                                                        .onAny(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                if (which == DialogAction.POSITIVE) {
                                                                    try {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                                                    } catch (ActivityNotFoundException e) {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .show();
                                            }
                                        } else {
                                            Toast.makeText(new_profile.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case "HDGO":
                                        intent = new Intent(new_profile.this, HDGO.class);
                                        intent.putExtra("t", R_FilmName);
                                        intent.putExtra("hdgo", HDGO_URI);
                                        startActivity(intent);
                                        break;
                                    case "Yadoma":
                                        intent = new Intent(new_profile.this, UAKino.class);
                                        intent.putExtra("q", R_FilmName + " (" + FilmYear + ")");
                                        startActivity(intent);
                                        break;
                                    case "VideoFrame":
                                        intent = new Intent(new_profile.this, VideoFrame.class);
                                        intent.putExtra("t", R_FilmName);
                                        intent.putExtra("kp", KPID);
                                        startActivity(intent);
                                        break;
                                    case "Zona":
                                        // Likewise, this entry is added to SERVICES only when KPID
                                        // is non-empty.
                                        if (KPID.length() > 0) {
                                            intent = new Intent(new_profile.this, Zona.class);
                                            intent.putExtra("u", R_FilmName);
                                            intent.putExtra("y", FilmYear);
                                            intent.putExtra("k", KPID);
                                            intent.putExtra("s", isSerial);
                                            startActivity(intent);
                                        } else {
                                            Toast.makeText(new_profile.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                }
                            }
                        })
                        .show();
                break;
            case "Kinosha (рекомендуем)":
                // The recommended value goes straight to the site's own player request.
                Play();
                break;
            case "Filmix":
            case "Filmix (рекомендуем)":
                Intent intent = new Intent(this, Filmix.class);
                intent.putExtra("y", FilmYear);
                intent.putExtra("t", R_FilmName);
                startActivity(intent);
                break;
            case ("Moonwalk"):
                // Unlike the dialog path, these checks also cover null, because the saved setting
                // can name a source that ParseYoho did not find for this title.
                if (MOONWALK_URI != null && MOONWALK_URI.length() > 0) {
                    if (Launchers.checkMW(this)) {
                        Launchers.Moonwalk(this, MOONWALK_URI, R_FilmName);
                    } else {
                        new MaterialDialog.Builder(this)
                                .title(R.string.profile_plugin_not_exist)
                                .content(R.string.profile_mw_plguin_not_exist_message)
                                .positiveText(R.string.profile_yes_btn)
                                .negativeText(R.string.profile_no_btn)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (which == DialogAction.POSITIVE) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                            } catch (ActivityNotFoundException e) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                            }
                                        }
                                    }
                                })
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case "Yadoma":
                intent = new Intent(this, UAKino.class);
                // The query here has a space and no parentheses, as in "Title 2010", unlike the
                // dialog's "Title (2010)".
                intent.putExtra("q", R_FilmName + " " + FilmYear);
                startActivity(intent);
                break;
            case "Zona":
                if (KPID != null && KPID.length() > 0) {
                    intent = new Intent(this, Zona.class);
                    intent.putExtra("u", R_FilmName);
                    intent.putExtra("y", FilmYear);
                    intent.putExtra("k", KPID);
                    intent.putExtra("s", isSerial);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case "HDGo":
                if (HDGO_URI != null && HDGO_URI.length() > 0) {
                    intent = new Intent(this, HDGO.class);
                    intent.putExtra("t", R_FilmName);
                    intent.putExtra("hdgo", HDGO_URI);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case "VideoFrame":
                intent = new Intent(this, VideoFrame.class);
                intent.putExtra("t", R_FilmName);
                intent.putExtra("kp", KPID);
                startActivity(intent);
                break;
        }
    }

    // запускаем воспроизведение
    private void Play() {
        // Uses a fixed API host and pl_type "movie" with FilmID and the page's Session; ParsePlay
        // handles the reply.
        prog.show();
        Ion.with(this)
                .load("POST", "http://api.kinosha.net/getplay")
                .addQuery("key[id]", FilmID)
                .addQuery("pl_type", "movie")
                .addQuery("session", Session)
                .addQuery("is_mobile", "0")
                .addQuery("dle_group", "5")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            ParsePlay(result.getResult());
                        } else {
                            prog.dismiss();
                            Toast.makeText(new_profile.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    // разбираем ответ плеера и запускаем видео
    private void ParsePlay(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // A "pl" key means a playlist reply: the title is marked as a serial and handed to the
            // Kinosha activity by ID instead of being played here.
            if (object.has("pl")) {
                isSerial = true;
                Intent intent = new Intent(this, Kinosha.class);
                intent.putExtra("id", FilmID);
                intent.putExtra("title", R_FilmName);
                startActivity(intent);
            } else {
                isSerial = false;
                JSONObject sources = object.getJSONObject("sources");
                String file = sources.getString("mp4");
                if (file.contains("mp4,http:")) {
                    // начинаем парсинг
                    int i = file.indexOf(",http:");
                    final String second = file.substring(i).substring(1);
                    final String first = file.substring(0, i);
                    // Quality setting "0" asks each time, with item 0 playing first and item 1
                    // playing second; "1" and "2" pick first or second directly, and any other
                    // value launches nothing.
                    if (Settings.Quality.GetQuality(this).equals("0")) {
                        // спрашиваем
                        CharSequence[] items = {
                                getBaseContext().getResources().getString(R.string.qualty_default),
                                getBaseContext().getResources().getString(R.string.high_quality)
                        };
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_quality)
                                .items(items)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        String url = "";
                                        if (position == 0) {
                                            url = first;
                                        }
                                        if (position == 1) {
                                            url = second;
                                        }
                                        dialog.dismiss();

                                        VideoLauncher.Launch(new_profile.this, url, R_FilmName, null, FilmID);
                                    }
                                })
                                .show();
                    } else {
                        if (Settings.Quality.GetQuality(this).equals("1")) {
                            VideoLauncher.Launch(this, first, R_FilmName, null, FilmID);
                        } else if (Settings.Quality.GetQuality(this).equals("2")) {
                            VideoLauncher.Launch(this, second, R_FilmName, null, FilmID);
                        }
                    }
                } else {
                    String url = file;
                    if (url.endsWith(",")) {
                        url = file.substring(0, file.length() - 1);
                    }
                    VideoLauncher.Launch(this, url, R_FilmName, null, FilmID);
                }
            }
            // This runs right after the quality dialog is shown, so the progress dialog closes
            // while the user is still choosing.
            prog.dismiss();
        } catch (Exception e) {
            prog.dismiss();
            Toast.makeText(this, R.string.error_while_launching_video_file, Toast.LENGTH_SHORT).show();
        }
    }

    // тут мы получаем список всех сервисов с которых можно посмотреть фильм
    public void GetYoho(String title) {

        // Posts the title with its year as a form naming the three player kinds wanted; ParseYoho
        // expects a JSON reply with one key per kind.
        RequestBody requestBody = new FormBody.Builder()
                .add("title", title)
                .add("player", "moonwalk,hdgo,iframe")
                .build();
        // The empty body given to method() is replaced by the later post(requestBody) call, so the
        // form is what gets sent.
        Request request = new Request.Builder()
                .url("http://4h0y.yohoho.cc/")
                .addHeader("Host", "4h0y.yohoho.cc")
                .addHeader("Origin", "http://yohoho.cc")
                .addHeader("X-Compress", "null")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:53.0) Gecko/20100101 Firefox/53.0")
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("Referer", "http://yohoho.cc/")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        // enqueue runs these callbacks on an OkHttp worker thread, so each change to SERVICES and
        // to the dialog is posted with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On any failure a fixed three-entry list is used, so the source dialog is never
                // empty. The list is filled on the UI thread, where it is read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SERVICES.add("Filmix");
                        SERVICES.add("Kinosha");
                        SERVICES.add("Yadoma");
                        prog.dismiss();
                    }
                });
            }


            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                if (response.isSuccessful()) {
                    final String json;
                    try {
                        // The body is read here on the worker thread; a read error is handled like
                        // a network failure.
                        json = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // ParseYoho catches its own errors, so this catch is a second
                                // fallback.
                                ParseYoho(json);
                            } catch (Exception e) {
                                SERVICES.add("Filmix");
                                SERVICES.add("Kinosha");
                                SERVICES.add("Yadoma");
                                prog.dismiss();
                            }

                        }
                    });
                } else {
                    // A non-2xx reply closes its body and takes the failure path, which gives the
                    // fixed list.
                    response.body().close();
                    onFailure(call, new IOException("Unexpected code " + response));
                }
            }
        });
    }

    // разбираем полученную строку
    private void ParseYoho(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // getString throws when a key is missing, and the catch then supplies the fallback
            // list; values of one character or fewer count as no link.
            String mw = object.getString("moonwalk");
            String hdgo = object.getString("hdgo");
            String iframe = object.getString("iframe");
            // The order of these adds sets the order of the choice dialog, with the optional
            // entries placed between the fixed ones.
            SERVICES.add("Filmix");
            if (hdgo.length() > 1) {
                SERVICES.add("HDGO");
                HDGO_URI = hdgo;
            }
            SERVICES.add("Kinosha");
            if (mw.length() > 1) {
                SERVICES.add("Moonwalk");
                MOONWALK_URI = mw;
            }
            if (iframe.length() > 1) {
                // KPID is the path segment after "kp/", so an iframe of ".../kp/123/..." gives
                // "123"; without "kp/" KPID becomes empty and only the search entry is added.
                int i = iframe.indexOf("kp/");
                String rest = iframe.substring(i + 3);
                int end = rest.indexOf("/");
                {
                    KPID = i < 0 ? "" : rest.substring(0, end);
                    if (KPID.length() > 0) {
                        SERVICES.add("VideoFrame");
                        SERVICES.add("Yadoma");
                        SERVICES.add("Zona");
                        prog.dismiss();
                    } else {
                        SERVICES.add("Yadoma");
                        prog.dismiss();
                    }
                }
            } else {
                SERVICES.add("Yadoma");
                prog.dismiss();
            }
        } catch (Exception e) {
            Log.e("ex", e.getMessage());
            prog.dismiss();
            // If the exception comes after some names were added, they stay and the fallback is
            // skipped; only an empty list gets the three fixed names.
            if (SERVICES.size() < 1) {
                SERVICES.add("Filmix");
                SERVICES.add("Kinosha");
                SERVICES.add("Yadoma");
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards each result unchanged, with FilmID, to VideoLauncher.
        VideoLauncher.activityResult(requestCode, resultCode, data, FilmID);
    }


    // меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_profile, menu);
        return true;
    }


    // пункты меню: воспроизведение на ТВ и комментарии
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_cast_to_tv:
                // With no cast apps only a notice appears, and break skips the watched mark below.
                if (Cast.Get(this).size() < 1) {
                    new MaterialDialog.Builder(this)
                            .content(R.string.cast_to_tv_not_found_message_text)
                            .positiveText(R.string.ok_button)
                            .title(R.string.cast_app_not_found)
                            .show();
                    break;
                } else {
                    // When Cast.Has returns true, routing starts at once with action 1; otherwise
                    // the chosen app is saved through DEFAULT_CAST_PLAYER before routing.
                    if (Cast.Has(this)) {
                        Settings.DEFAULT_PLAY_ACTION.set(this, 1);
                        on_play_checked();
                    } else {
                        // покажем список
                        new MaterialDialog.Builder(this)
                                .items(Cast.Get(this))
                                .title(R.string.choose_cast_player)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        Settings.DEFAULT_CAST_PLAYER.set(
                                                new_profile.this,
                                                text.toString()
                                        );
                                        Settings.DEFAULT_PLAY_ACTION.set(new_profile.this, 1);
                                        on_play_checked();
                                    }
                                }).show();
                    }

                }
                // Reached from both cast branches, so the title is marked watched as soon as the
                // menu item is used, even while the player list is still open.
                Sql.Profile.History.set(FilmID, BASE_URL, POSTER, GENRES, DESC, FilmName, "0", "0", "Kinosha"
                );
                _check_btn.setImageResource(R.drawable.check_all);
                break;
            case R.id.menu_comments:
                // Comments open in a separate activity that is given the page URL.
                Intent intent = new Intent(this, new_comments.class);
                intent.putExtra("uri", BASE_URL);
                startActivity(intent);
                break;

        }
        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this activity instead of opening a parent screen.
        finish();
        return true;
    }
}

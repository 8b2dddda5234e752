package ru.talrolor.kino.hd;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Catalogue;
import standin.Site;

/** The posters on the three home screens, which Picasso hands over a moment after it has loaded them, as the device's clock runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostersTest {

    @After
    public void offline() throws InterruptedException {
        Host.offline();
    }

    /** Waits until the poster shows the site's image of the film so titled (one colour, which the stand-ins take from its path). */
    private static void shows(ImageView poster, Site site, TextView title) throws InterruptedException {
        Host.until(() -> {
            Catalogue.Film film = site.catalogue.films.stream().filter(f -> f.title.contentEquals(title.getText())).findFirst().orElse(null);
            return film != null && poster.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) poster.getDrawable()).getBitmap().getPixel(0, 0) == (0xff000000 | film.poster.hashCode() & 0xffffff);
        });
    }

    @Test
    public void postersShowOnTheThreeHomeScreens() throws Exception {
        Activity main = Host.start("MainPage");
        shows(main.findViewById(R.id.p_1), Host.site(), main.findViewById(R.id.t_1));
        for (String launcher : new String[]{"FilmixMain", "new_main"}) { // new_main last: its site stays the app's proxy until offline()
            AbsListView list = Host.start(launcher).findViewById(R.id.new_main_items_list);
            Host.until(() -> list.getChildCount() > 0);
            View row = list.getChildAt(0);
            shows(row.findViewById(R.id.item_poster), launcher.equals("new_main") ? Host.kinosha() : Host.filmix(), row.findViewById(R.id.item_title));
        }
    }
}

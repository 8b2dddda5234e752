package ru.talrolor.kino.hd;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.ProfileFilmix;
import com.pellato.filmix.Views.Searcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Catalogue;
import standin.Filmix;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The third UI's search: suggestions while typing, the full search page by page, nothing found. */
@RunWith(RobolectricTestRunner.class)
public class SearcherTest {

    static Searcher searcher() throws Exception {
        FilmixMain main = (FilmixMain) Host.start("FilmixMain");
        shadowOf(main).clickMenuItem(R.id.filmix_search);
        return Robolectric.buildActivity(Searcher.class, FilmixScreensTest.opened(main, Searcher.class)).setup().get();
    }

    static List<Catalogue.Film> titled(Site site, String words) {
        List<Catalogue.Film> found = new ArrayList<>();
        for (Catalogue.Film f : site.catalogue.films) if (f.title.toLowerCase().contains(words)) found.add(f);
        return found;
    }

    @Test
    public void suggestionsWhileTypingOpenTheirTitle() throws Exception {
        Site site = Host.filmix();
        Searcher searcher = searcher();
        ((AutoCompleteTextView) searcher.findViewById(R.id.autoCompleteTextView)).setText("вет");
        ListView suggestions = searcher.findViewById(R.id.search_listView);
        List<String> expected = new ArrayList<>();
        for (Catalogue.Film f : titled(site, "вет")) expected.add(f.title + " / " + f.original + " / " + f.year);
        Host.until(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == expected.size());
        assertEquals(expected, FilmixScreensTest.column(suggestions, R.id.search_title));
        suggestions.performItemClick(null, 1, 1);
        assertEquals(Filmix.link(site, titled(site, "вет").get(1)), FilmixScreensTest.opened(searcher, ProfileFilmix.class).getStringExtra("u"));
    }

    @Test
    public void fullSearchPageByPageOrNothingFound() throws Exception {
        Site site = Host.filmix();
        List<Catalogue.Film> echoes = new ArrayList<>();
        for (int i = 1; i <= 17; i++) { // more than one page of 15
            Catalogue.Film f = new Catalogue.Film();
            f.id = 900 + i;
            f.title = "Эхо " + i;
            f.original = "Echo " + i;
            f.slug = "eho-" + i;
            f.section = "films";
            f.quality = "HD";
            f.sound = "Оригинал";
            f.poster = "/uploads/posts/" + f.id + ".jpg";
            f.date = "01.01.2020";
            echoes.add(f);
        }
        site.catalogue.films.addAll(echoes);
        try {
            Searcher searcher = searcher();
            AutoCompleteTextView field = searcher.findViewById(R.id.autoCompleteTextView);
            ListView results = searcher.findViewById(R.id.searcher_filmix_list);
            field.setText("echo");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Host.until(() -> FilmixMainTest.links(results).size() == 15);
            Host.until(() -> { // scrolled to the end, the list asks for the next page
                results.setSelection(results.getCount() - 1);
                return FilmixMainTest.links(results).size() == echoes.size();
            });
            assertEquals(FilmixMainTest.links(site, echoes), FilmixMainTest.links(results));
            results.performItemClick(null, 16, 16);
            Intent open = FilmixScreensTest.opened(searcher, ProfileFilmix.class);
            assertEquals(Filmix.link(site, echoes.get(16)), open.getStringExtra("u"));

            for (String words : new String[]{"quiet harbour", "кварц"}) { // a space, Cyrillic: both go into the path
                List<Catalogue.Film> found = new ArrayList<>();
                for (Catalogue.Film f : site.catalogue.films)
                    if ((f.title + "\n" + f.original).toLowerCase().contains(words)) found.add(f);
                field.setText(words);
                field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                Host.until(() -> FilmixMainTest.links(results).equals(FilmixMainTest.links(site, found)));
            }
            field.setText("nothing");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(searcher.getString(R.string.filmix_search_not_found), ShadowToast.getTextOfLatestToast());
        } finally {
            site.catalogue.films.removeAll(echoes);
        }
    }
}

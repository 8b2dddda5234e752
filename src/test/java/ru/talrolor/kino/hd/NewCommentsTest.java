package ru.talrolor.kino.hd;

import android.widget.ListView;
import android.widget.TextView;

import net.pellato.Views.new_comments;
import net.pellato.Views.new_profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewCommentsTest {

    @After
    public void offline() throws InterruptedException {
        Host.offline();
    }

    @Test
    public void profileMenuOpensTheTitlesComments() throws Exception {
        Site site = Host.kinosha();
        Catalogue.Film film = site.catalogue.byId(101);
        new_profile profile = NewProfileTest.profile(NewProfileTest.main(), film);
        shadowOf(profile).clickMenuItem(R.id.menu_comments);
        new_comments comments = Robolectric.buildActivity(new_comments.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ListView list = comments.findViewById(R.id.new_comment_list);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == film.comments.size());
        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        for (int i = 0; i < film.comments.size(); i++) {
            expected.add(film.comments.get(i).author + ": " + film.comments.get(i).text + " (" + film.comments.get(i).date + ")");
            android.view.View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.comment_user_name)).getText() + ": " + ((TextView) row.findViewById(R.id.comment_text)).getText()
                    + " (" + ((TextView) row.findViewById(R.id.comment_date)).getText() + ")");
        }
        assertEquals(expected, shown);
    }
}

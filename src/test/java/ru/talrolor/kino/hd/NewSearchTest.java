package ru.talrolor.kino.hd;

import android.content.Intent;
import android.widget.AbsListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.pellato.Views.new_main;
import net.pellato.Views.new_profile;
import net.pellato.Views.new_search;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewSearchTest {

    @After
    public void offline() throws InterruptedException {
        Host.offline();
    }

    @Test
    public void searchesTheSiteByTitlePageByPageAndOpensAResult() throws Exception {
        Site site = Host.kinosha();
        new_main main = (new_main) Host.start("new_main");
        shadowOf(main).clickMenuItem(R.id.menu_new_search);
        new_search search = Robolectric.buildActivity(new_search.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ask.getInputEditText().setText("вет");
        ask.getActionButton(DialogAction.POSITIVE).performClick();

        AbsListView list = search.findViewById(R.id.new_search_results_list_view);
        List<String> found = NewMainTest.titles(site, f -> (f.title + " " + f.original).toLowerCase().contains("вет"), NewMainTest.NEWEST);
        Host.until(() -> NewMainTest.scrolled(list) == found.size());
        assertEquals(found, NewMainTest.titles(list));

        list.performItemClick(list, 1, 1);
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(new_profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(site.url() + site.catalogue.films.stream().filter(f -> f.title.equals(found.get(1))).findFirst().get().link(), profile.getStringExtra("u"));
    }
}

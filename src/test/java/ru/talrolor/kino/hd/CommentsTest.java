package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.talrolor.kino.hd.Views.WriteComment;
import standin.Catalogue;
import standin.KinokongAccount;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A film's comments (Comments) and writing one (WriteComment) on the first UI's stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private Site site;

    @Before
    public void setUp() throws Exception {
        site = Host.site();
    }

    /** Comments as Profile starts it ("uri": the film page), once the page is read. */
    private Comments open(int id) throws Exception {
        Comments comments = Robolectric.buildActivity(Comments.class, new Intent(RuntimeEnvironment.getApplication(), Comments.class)
                .putExtra("uri", site.url() + site.catalogue.byId(id).link())).setup().get();
        Host.until(() -> ((ListView) comments.findViewById(R.id.comment_list)).getAdapter() != null);
        return comments;
    }

    /** The screen's menu as the action bar prepares it. */
    private static android.view.Menu menu(Comments comments) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(comments);
        comments.onCreateOptionsMenu(menu);
        comments.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Each row as "author|date|text". */
    private static List<String> rows(Comments comments) {
        ListView list = comments.findViewById(R.id.comment_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.comment_user_name)).getText() + "|" + ((TextView) row.findViewById(R.id.comment_date)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.comment_text)).getText());
        }
        return rows;
    }

    @Test
    public void readsTheFilmsComments() throws Exception {
        List<String> expected = new ArrayList<>();
        for (Catalogue.Comment comment : site.catalogue.byId(101).comments) expected.add(comment.author + "|" + comment.date + "|" + comment.text);
        Comments comments = open(101);
        assertEquals(expected, rows(comments));
        assertEquals(View.GONE, comments.findViewById(R.id.comment_empty).getVisibility());
        assertFalse(menu(comments).findItem(R.id.action_comment_write).isVisible());
    }

    @Test
    public void writesACommentWithTheSitesCaptchaAndTheListReloads() throws Exception {
        KinokongAccount.User user = Host.login();
        Comments comments = open(102);
        comments.onOptionsItemSelected(menu(comments).findItem(R.id.action_comment_write));
        ShadowActivity.IntentForResult write = shadowOf(comments).getNextStartedActivityForResult();
        WriteComment writer = Robolectric.buildActivity(WriteComment.class, write.intent).setup().get();
        Host.until(() -> ((ImageView) writer.findViewById(R.id.comment_captcha)).getDrawable() != null);
        Field session = WriteComment.class.getDeclaredField("PHPSESSID");
        session.setAccessible(true);
        String text = "Интересно снято " + System.nanoTime();
        ((EditText) writer.findViewById(R.id.comment_text)).setText(text);
        ((EditText) writer.findViewById(R.id.comment_sec_code)).setText(KinokongAccount.code((String) session.get(writer)));
        writer.on_comment_write(null);
        Host.until(writer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
        shadowOf(comments).receiveResult(write.intent, Activity.RESULT_OK, new Intent());
        Host.until(() -> rows(comments).size() == site.catalogue.byId(102).comments.size() + 1);
        assertTrue(rows(comments).toString(), rows(comments).get(rows(comments).size() - 1).matches(user.name + "\\|.*\\|" + text));
    }

    @Test
    public void writeCommentRefusesATooShortTextOrCode() throws Exception {
        WriteComment writer = Robolectric.buildActivity(WriteComment.class, new Intent(RuntimeEnvironment.getApplication(), WriteComment.class)
                .putExtra("u", site.url() + site.catalogue.byId(101).link())).setup().get();
        for (String[] input : new String[][]{{"Ок", "12345"}, {"Хороший фильм", "12"}}) {
            ((EditText) writer.findViewById(R.id.comment_text)).setText(input[0]);
            ((EditText) writer.findViewById(R.id.comment_sec_code)).setText(input[1]);
            int toasts = ShadowToast.shownToastCount();
            writer.on_comment_write(null);
            assertEquals(input[0], toasts + 1, ShadowToast.shownToastCount());
            assertEquals(writer.getString(R.string.filelds_empty), ShadowToast.getTextOfLatestToast());
        }
    }
}

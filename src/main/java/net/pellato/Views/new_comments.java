/*
 * Shows the comments of one page. onCreate applies the saved theme, shows a progress dialog and
 * fetches the address passed as the "uri" extra with Ion, bypassing its cache. On success the
 * callback hands the page text to Parse and closes the dialog. On failure it shows a toast, closes
 * the dialog and finishes the activity. Parse scrapes each comment's avatar, author, date and text
 * with plain string searches into four lists, binds them to a ListView through the Comments
 * adapter, and shows an empty-state view when the page lacks the comment list marker.
 */
package net.pellato.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Adapters.Comments;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class new_comments extends AppCompatActivity {
    /**
     * Static, so the last address loaded is shared by every instance of this activity.
     */
    protected static String _URI = "";
    /**
     * Shown before the request starts and dismissed in both branches of the request callback.
     */
    MaterialDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the layout is
        // inflated with the manifest theme; a theme name containing neither "White" nor "Dark"
        // keeps that theme.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_comments);
        setTitle(R.string.comments_title);
        dialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.comments_is_loading)
                .show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Callers must supply the "uri" extra; an intent with no extras makes getExtras() return
        // null here.
        _URI = getIntent().getExtras().getString("uri");
        // noCache makes every visit refetch the page, and withResponse wraps the body so the
        // callback receives both the error and the result.
        Ion.with(this)
                .load(_URI)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // e is null only for a completed request; the body is then parsed before
                        // the dialog closes.
                        if(e == null) {
                            Parse(result.getResult());
                            dialog.dismiss();
                        } else {
                            // On any request error the screen has nothing to show, so it closes
                            // itself after the toast.
                            Toast.makeText(new_comments.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finish();
                        }
                    }
                });

    }
    private boolean hasWrite = false;
    /**
     * Consumes res from the front: each step cuts res at the end of the field it just read, so the
     * next step searches only the text after it, and the loop ends once no avatar marker remains.
     */
    private void Parse(String res) {
        ArrayList<String> user = new ArrayList<String>();
        ArrayList<String> text = new ArrayList<String>();
        ArrayList<String> ava = new ArrayList<String>();
        ArrayList<String> date = new ArrayList<String>();

        TextView txt = (TextView) findViewById(R.id.new_comment_empty);
        // The empty-state text depends only on the list container marker, not on whether any
        // avatar entries are found below.
        if(!res.contains("dle-comments-list")) {
            txt.setVisibility(View.VISIBLE);
        } else {
            txt.setVisibility(View.GONE);
        }
        // Scrape avatar, user name, date and text of each comment from the page
        while (res.contains("class=\"ava\"><img src=\"")) {
            // A step that throws leaves res where it was; the name, date and text steps then add an
            // empty entry so the lists stay aligned.
            try {
                int i = res.indexOf("class=\"ava\"><img src=\"");
                // 22 is the length of the marker class="ava"><img src=", so d starts at the avatar
                // address and i1 is its closing quote.
                String d = res.substring(i + 22);
                int i1 = d.indexOf("\"");
                // res keeps the text from the closing quote on, which drops the marker matched
                // above and moves the loop forward.
                res = d.substring(i1);
                d = d.substring(0, i1);
                ava.add(d);
            } catch (Exception e) {}
            try {
                // The name is the text between the first > after data-user-id= and the next <, so
                // data-user-id="5">Ann</a> gives Ann.
                int i = res.indexOf("data-user-id=");
                String d = res.substring(i);
                int i1 = d.indexOf(">");
                String d1 = d.substring(i1+1);
                int i2 = d1.indexOf("<");
                res = d1.substring(i2);
                d1 = d1.substring(0, i2);
                user.add(d1);
            } catch (Exception e) { user.add(""); }
            try {
                int i = res.indexOf("class=\"date\">");
                // 13 is the length of class="date">, so d starts at the date text, which ends at
                // the next <.
                String d = res.substring(i+13);
                int i1 = d.indexOf("<");
                res = d.substring(i1);
                d = d.substring(0, i1);
                date.add(d);
            } catch (Exception e) { date.add(""); }
            try {
                // The comment body is everything from the end of the opening comm-id div tag to
                // the first following </div>.
                int i = res.indexOf("<div id='comm-id-");
                String d = res.substring(i);
                int i1 = d.indexOf(">");
                String d1 = d.substring(i1+1);
                int i2 = d1.indexOf("</div>");
                res = d1.substring(i2);
                // Line breaks become newlines before the remaining tags are stripped, so Hi<br
                // /><b>x</b> &quot;y&quot; becomes Hi, a newline, then x "y".
                d1 = d1.substring(0, i2).replace("<br />","\n");
                d1 = d1.replaceAll("<[^>]*>", "").replace("&quot;", "\"");
                text.add(d1);
            } catch (Exception e) { text.add(""); }

            // Each array is sized from its list, so toArray fills it in place and returns that
            // same array.
            String[] _ava = new String[ava.size()];
            String[] _ava1 = ava.toArray(_ava);

            String[] _user = new String[user.size()];
            String[] _user1 = user.toArray(_user);

            String[] _text = new String[text.size()];
            String[] _text1 = text.toArray(_text);

            String[] _date = new String[date.size()];
            String[] _date1 = date.toArray(_date);

            // A fresh adapter is built inside the loop from everything collected so far, so after
            // the last comment the list shows all of them.
            Comments adapter = new Comments(this, _ava1, _user1, _date1, _text1);
            ListView lst = (ListView) findViewById(R.id.new_comment_list);

            lst.setAdapter(adapter);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen.
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation finishes this activity instead of building a parent stack.
        finish();
        return true;
    }
}

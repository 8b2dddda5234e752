/*
 * Loads one title's comment page and lists the avatar, author, date and text of each comment.
 * onCreate takes the subtitle from extra t and the page URL from extra u, then fetches the page
 * with Ion using a random user agent and no cache. It passes the HTML to Parse, which cuts out the
 * comment list, walks it one comment at a time, and hands four parallel arrays to the Comments
 * adapter. A failed download shows a toast and closes the screen.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Adapters.Comments;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class CommentsFilmix extends AppCompatActivity {
    /**
     * The progress dialog shown during the load; the Ion callback dismisses it.
     */
    MaterialDialog dialog;
    /**
     * This field is static, so the most recently loaded URL is shared by every instance of this
     * screen.
     */
    protected static String _URI = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        }
        else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_filmix);
        setTitle(getString(R.string.filmix_comments_for));
        // getExtras is read without a check, so the starting Intent must carry extras t and u.
        getSupportActionBar().setSubtitle(getIntent().getExtras().getString("t"));
        dialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.comments_is_loading)
                .show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _URI = getIntent().getExtras().getString("u");
        // A random user agent from AnyHelper is sent with each load, and noCache forces a fresh
        // copy of the page.
        Ion.with(this)
                .load(_URI)
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String res = result.getResult();
                            Parse(res);
                            dialog.dismiss();
                        }
                        else {
                            Toast.makeText(CommentsFilmix.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finish();
                        }
                    }
                });

    }
    private void Parse(String res){
        ArrayList<String> user = new ArrayList<>();
        ArrayList<String> text = new ArrayList<>();
        ArrayList<String> ava = new ArrayList<>();
        ArrayList<String> date = new ArrayList<>();
        TextView txt = (TextView)findViewById(R.id.filmix_comment_empty);
        // A page without the list marker shows the empty label and returns before any list is
        // built.
        if (!res.contains("dle-comments-list")){
            txt.setVisibility(View.VISIBLE);
            return;
        }
        else {
            txt.setVisibility(View.GONE);
        }
        // The block runs from the list's opening div up to the filter script, so later page markup
        // is kept out of the search.
        int listStart = res.indexOf("<div id=\"dle-comments-list\"");
        String block = res.substring(listStart);
        int listEnd = block.indexOf("<script> var filter");
        block = block.substring(0, listEnd);
        // Each pass reads one comment. Every step that succeeds reassigns block to the text after
        // the value it read, so the loop ends once no avatar img remains.
        while (block.contains("<img src=\"")) {
            try {
                int start = block.indexOf("<img src=\"");
                // 10 is the length of <img src=", so value starts at the URL, and block resumes at
                // its closing quote.
                String value = block.substring(start + 10);
                int end = value.indexOf("\"");
                block = value.substring(end);
                value = value.substring(0, end);
                if (value.startsWith("/")){
                    value = Domain.Get(this)+value;
                }
                ava.add(value);
            } catch (Exception ex) {

            }
            try {
                int start = block.indexOf("<div class=\"comment-name \">");
                // 27 skips the marker. A linked name such as <a href="/u">Name</a> loses its first
                // <, is cut at the next <, gets < back, and has the a tag removed, leaving Name.
                // Plain text such as Name</div> becomes <Name and then Name.
                String value = block.substring(start + 27);
                if (value.startsWith("<")){
                    value = value.trim().substring(1);
                }
                int end = value.indexOf("<");
                block = value.substring(end);
                value = "<"+value.substring(0, end).trim();
                user.add(value.replaceAll("<a.*?>","").replace("<",""));
            } catch (Exception ex) {
                Log.e("user_err", ex.getMessage()+"/");
            }
            try {
                int start = block.indexOf("<div class=\"comment-date\">");
                // 26 is the date marker's length, and the date runs up to the next tag.
                String value = block.substring(start + 26);
                int end = value.indexOf("<");
                block = value.substring(end);
                value = value.substring(0, end).trim();
                date.add(value);
            } catch (Exception ex) {

            }
            try {
                // Jumps past the comm-id div's own > so that value is the comment's inner HTML up
                // to its closing div.
                int start = block.indexOf("<div id='comm-id-");
                String value = block.substring(start);
                int end = value.indexOf(">");
                value = value.substring(end+1);
                end = value.indexOf("</div>");
                block = value.substring(end);
                // Line breaks turn into newlines before the remaining tags are stripped, and
                // &quot; is decoded.
                value = value.substring(0, end).replace("<br />", "\n");
                value = value.replaceAll("<[^>]*>", "").replace("&quot;", "\"");

                text.add(value);
            } catch (Exception ex) {

            }
            // The arrays are rebuilt and the adapter replaced on every pass, so the list ends up
            // showing every comment parsed so far. A step that failed leaves its list shorter than
            // the others.
            String[] _ava = new String[ava.size()];
            final String[] AVA = ava.toArray(_ava);
            String[] _user = new String[user.size()];
            final String[] USER = user.toArray(_user);
            String[] _text = new String[text.size()];
            final String[] TEXT = text.toArray(_text);
            String[] _date = new String[date.size()];
            final String[] DATE = date.toArray(_date);
            ru.talrolor.kino.hd.Adapters.Comments adapter = new Comments(this, AVA, USER, DATE, TEXT);
            ListView lst = (ListView)findViewById(R.id.filmix_comment_list);
            lst.setAdapter(adapter);
        }

    }
    @Override
    public void onStart() {
        super.onStart();
        // checkCache runs each time the screen becomes visible, not just when it is first created.
        MemoryCache.checkCache(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returns true after finish instead of calling super, so this screen handles the up press
        // itself.
        return true;
    }
}

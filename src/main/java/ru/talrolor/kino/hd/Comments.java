/*
 * Shows the comments of the page whose address arrives in the "uri" intent extra. onCreate applies
 * the theme, builds a progress dialog and calls GetIt, which fetches the page through OkHttp on a
 * background thread, sending the stored login as cookies. The response is handed back to the UI
 * thread, where Parse scrapes avatar, user, text and date out of the HTML and fills the list.
 * Parse also sets hasWrite, and the menu refresh it triggers shows or hides the write item.
 * Choosing that item opens WriteComment for a result, and a RESULT_OK return calls GetIt again to
 * reload the list.
 */
package ru.talrolor.kino.hd;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Auth;
import ru.talrolor.kino.hd.Helpers.Settings.Theme;
import ru.talrolor.kino.hd.Views.WriteComment;

public class Comments extends AppCompatActivity {

    /**
     * Static, so every instance shares it; onCreate overwrites it, and GetIt and the WriteComment
     * launch both read it, so the most recently created instance's address wins.
     */
    protected static String _URI = "";


    private OkHttpClient client = new OkHttpClient();
    MaterialDialog dialog;
    /**
     * Stays false until the first Parse, so the write item is hidden while the page is loading.
     */
    private boolean hasWrite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the layout inflates with it; a theme
        // value containing neither word keeps the manifest theme.
        if( Theme.GetTheme(this).contains("White") ) {
            setTheme(R.style.AppTheme);
        } else if(Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        setTitle(R.string.comments_title);

        dialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content("Загрузка комментариев ...")
                .build();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Assumes the launching intent carries extras; with none, getExtras returns null and this
        // line throws before the try below.
        _URI = getIntent().getExtras().getString("uri");
        // GetIt only builds and enqueues the request, so this catch sees setup errors; network
        // errors arrive later in the callback.
        try {
            GetIt();
        } catch (Exception ex) {
            Log.e("ex", ex.getMessage());
        }


    }


    public void GetIt() throws Exception {
        dialog.show();
        MemoryCache.checkCache(this);
        // The cookie pair carries the user id and password from Auth, so the page is requested as
        // the logged-in user; Parse then looks in it for the add-comment form.
        Request request = new Request.Builder().url(_URI).addHeader("Cookie", "dle_user_id=" + Auth.UserID(this) + "; dle_password=" + Auth.UserPASS(this) + ";").build();
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which is why
        // every dialog, toast or view access below goes through runOnUiThread.
        client.newCall(request).enqueue(

                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Comments.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Comments.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()) {
                            final String body;
                            try {
                                // The body is read here, off the UI thread, because string() does
                                // network I/O; a read failure reuses onFailure so the user sees
                                // the same toast.
                                body = response.body().string();
                            } catch (IOException e) {
                                onFailure(call, e);
                                return;
                            }
                            Comments.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Parse touches views and therefore runs on the UI thread;
                                        // if it throws, the toast is shown and the dialog is still
                                        // dismissed.
                                        Parse(body);
                                        dialog.dismiss();
                                    } catch( Exception ex ) {
                                        Log.e("ex", "" + ex.getMessage());
                                        Toast.makeText(Comments.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                 }
                            });
                        } else {
                            // On a non-success status the body is closed to release the
                            // connection, and only the dialog is dismissed: no toast, and the list
                            // keeps whatever it showed before.
                            response.body().close();
                            Comments.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }

                });

    }

    /**
     * Scrapes comments by searching for fixed markers in the HTML and cutting res after each field
     * found, so the next search starts beyond it; the four lists are collected in page order and
     * passed to the adapter.
     */
    private void Parse(String res) {


        ArrayList<String> user = new ArrayList<String>();
        ArrayList<String> text = new ArrayList<String>();
        ArrayList<String> ava = new ArrayList<String>();
        ArrayList<String> date = new ArrayList<String>();

        // The "addcomm-title" marker means the page offers a comment form; without it, a logged-in
        // user gets a snackbar explaining when commenting becomes available.
        if (res.contains("addcomm-title")) {
            hasWrite = true;
        } else {
            hasWrite = false;

            if(Auth.isAuthed(this))
            {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_comments),
                        "Вы можете оставить комментарий через 5 дней после регистрации.",
                        Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }

        // repaint options_menu
        invalidateOptionsMenu();

        // The empty-state text is visible only when the page has no comment-list marker.
        TextView txt = (TextView) findViewById(R.id.comment_empty);
        if( !res.contains("dle-comments-list") ) {
            txt.setVisibility(View.VISIBLE);
        } else {
            txt.setVisibility(View.GONE);
        }


        // Each pass consumes one comment. Every field sits in its own try, so a field that cannot
        // be found adds nothing to its list and leaves res as it was.
        while (res.contains("comm-ava")) {
            // If no field is found, res keeps its length while still containing "comm-ava", and
            // the check at the end breaks out instead of looping forever.
            int before = res.length();

            try { // AVATAR

                int s1 = res.indexOf("comm-ava");
                String c = res.substring(s1);
                int s2 = c.indexOf("src=");
                // substring(5) skips the five characters of src=" so that x begins at the image
                // address; s3 then finds the closing quote, which ends the value.
                String x = c.substring(s2).substring(5);

                int s3 = x.indexOf("\"");
                String y = x.substring(s3);
                res = y;
                String z = x.substring(0, s3);

                ava.add(z);

            } catch (Exception ex) {
            }


            try { //USER

                int s1 = res.indexOf("nofollow");
                // substring(10) skips "nofollow" (8 characters) plus two more, so for
                // nofollow">Name< the name runs from there to the next "<", giving "Name".
                String c = res.substring(s1).substring(10);
                int s2 = c.indexOf("<");
                String x = c.substring(s2);
                res = x;
                String y = c.substring(0, s2);
                user.add(y);

            } catch (Exception ex) {
            }


            try { // TEXT

                int s1 = res.indexOf("comm-id-");
                String c = res.substring(s1);
                int s2 = c.indexOf("'>");
                // The text starts after the "'>" that follows the comm-id- marker and ends at
                // "</div></span>", which stays at the head of res for the date search.
                String x = c.substring(s2).substring(2);
                int s3 = x.indexOf("</div></span>");
                String y = x.substring(0, s3);
                String z = x.substring(s3);

                // Line breaks are converted before the tag strip; otherwise the regex would delete
                // them and join the lines.
                y = y.replace("<br />", "\n"); // nl2br
                y = y.replaceAll("<[^>]*>", ""); // strip_tags

                y = y.replace("&quot;", "\""); // unescape quotes

                res = z;
                text.add(y);
            } catch (Exception ex) {
            }

            try { // DATE

                int s1 = res.indexOf("comm-date");
                // substring(11) skips "comm-date" (9 characters) plus two more, so
                // comm-date">text</span> yields "text".
                String c = res.substring(s1).substring(11);
                int s2 = c.indexOf("</span>");

                String x = c.substring(s2);
                res = x;
                String y = c.substring(0, s2);
                date.add(y);

            } catch (Exception ex) {
            }

            if (res.length() == before) {
                break;
            }
        }



        String[] arava = new String[ava.size()];
        String[] ava_id = ava.toArray(arava);

        String[] auser = new String[user.size()];
        String[] user_id = user.toArray(auser);

        String[] atext = new String[text.size()];
        String[] text_id = text.toArray(atext);

        String[] adate = new String[date.size()];
        String[] date_id = date.toArray(adate);

        // The adapter takes the arrays in the order avatar, user, date, text.
        ru.talrolor.kino.hd.Adapters.Comments adp = new ru.talrolor.kino.hd.Adapters.Comments(Comments.this, ava_id, user_id, date_id, text_id);
        ListView lst = (ListView) findViewById(R.id.comment_list);
        lst.setAdapter(adp);


    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == R.id.action_comment_write ) {
            Intent intent = new Intent(this, WriteComment.class);
            intent.putExtra("u", _URI);
            // Request code 1 is passed, but onActivityResult acts on resultCode alone.
            startActivityForResult(intent, 1);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (hasWrite) {
            // Toggles the first item of the inflated comments menu; it runs again whenever Parse
            // calls invalidateOptionsMenu, so the item follows the last loaded page.
            menu.getItem(0).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comments, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp ()
    {
        // Up navigation only finishes this activity and returns to whatever screen started it.
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("myLogs", "requestCode = " + requestCode + ", resultCode = " + resultCode);

        // RESULT_OK from WriteComment reloads the comments so a new post appears; any other result
        // is only logged.
        if (resultCode == RESULT_OK) {
            try
            {
                GetIt();
            } catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }
        else
        {
            Log.e("result", "err");
        }
    }
}

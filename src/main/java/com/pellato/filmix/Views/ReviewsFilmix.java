/*
 * Loads the reviews page for one title and shows its reviews in a list. onCreate reads two extras
 * from the starting intent: "t" is shown as the subtitle and "u" is the page URL. It then shows a
 * progress dialog and fetches the page without cache. On success, Parse turns each review in the
 * HTML into a JSON string with the keys ava, user, count, date, title and text, and gives the
 * array to the Reviews adapter of the list. On a network error, a toast is shown and the activity
 * closes.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.Reviews;
import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class ReviewsFilmix extends AppCompatActivity {

    /**
     * The field is static, so one URL is shared by all instances and replaced on each onCreate.
     */
    private static String URI;
    MaterialDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if(Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews_filmix);
        this.setTitle(getString(R.string.filmix_reviews_for));
        // The starting intent must carry extras, because both "t" and "u" are read from them.
        this.getSupportActionBar().setSubtitle(getIntent().getExtras().getString("t"));

        dialog = new MaterialDialog.Builder(ReviewsFilmix.this)
                .progress(true,0)
                .progressIndeterminateStyle(true)
                .content(R.string.comments_is_loading)
                .show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        URI = getIntent().getExtras().getString("u");
        Ion.with(this)
                .load(URI)
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // On success the dialog closes after Parse has filled the list. On failure
                        // the activity finishes after the toast.
                        if(e==null) {
                            Parse(result.getResult());
                            dialog.dismiss();
                        }
                        else {
                            Toast.makeText(ReviewsFilmix.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finish();
                        }
                    }
                });
    }

    /**
     * Reviews are cut from the page by fixed markers, in this order: avatar, author, count, date,
     * title, text. After each field, sub is moved past what was read, so the next search runs
     * forward and the loop ends once no "<img src=\"" is left. If a marker is missing, indexOf
     * returns -1 and substring can throw. Reviews read before that are still shown; if none were
     * read, the outer catch reports that the reviews could not be loaded.
     */
    private void Parse(String res) {
        try {
            int index = res.indexOf("<div class=\"avatar-block\">");
            // Reviews start at the first avatar block. Without that block the empty text is shown;
            // a block at index 0 is treated the same way.
            if(index > 0){
                String sub = res.substring(index);
                // The block is cut off before the filter script that follows the reviews. If that
                // marker is absent, start is -1, substring throws, and the outer catch shows the
                // error toast.
                int start = sub.indexOf("script> var filter_data={};");
                sub = sub.substring(0,start);
                ArrayList<String> elements = new ArrayList<>();
                try {
                while (sub.contains("<img src=\"")){
                    JSONObject object = new JSONObject();
                    // 10 is the length of <img src=", so img starts at the URL. A relative URL
                    // gets the domain prepended; for example, "/a.jpg" becomes the domain followed
                    // by "/a.jpg".
                    int image = sub.indexOf("<img src=\"");
                    String img = sub.substring(image+10);
                    int s = img.indexOf("\"");
                    sub = img.substring(s);
                    img = img.substring(0,s);
                    if(img.startsWith("/"))
                        img = Domain.Get(this)+img;
                    object.put("ava",img);

                    // 20 skips the author div tag. Tags inside the name are stripped, so
                    // "<a>Name</a>" gives "Name".
                    int u = sub.indexOf("<div class=\"author\">");
                    String user = sub.substring(u+20);
                    int s_u = user.indexOf("</div>");
                    sub = user.substring(s_u);
                    user = user.substring(0,s_u).trim();
                    user = user.replaceAll("<.*?>", "");
                    object.put("user",user);

                    // 18 skips the count tag, and the count is the trimmed text up to the next
                    // tag.
                    int c = sub.indexOf("<em class=\"count\">");
                    String count = sub.substring(c+18);
                    int s_c = count.indexOf("<");
                    sub = count.substring(s_c);
                    count = count.substring(0,s_c).trim();
                    object.put("count",count);

                    // The date is read from the element text after the marker's closing ">", not
                    // from its content attribute.
                    int d = sub.indexOf("itemprop=\"datePublished\" content=\"");
                    String date = sub.substring(d);
                    int d_s = date.indexOf(">");
                    date = date.substring(d_s+1);
                    int s_d = date.indexOf("<");
                    sub = date.substring(s_d);
                    date = date.substring(0,s_d).trim();
                    object.put("date",date);

                    // 46 is the length of the headline div tag. The title is stored upper-cased.
                    int t = sub.indexOf("<div itemprop=\"headline\" class=\"review-title\">");
                    String title = sub.substring(t+46);
                    int s_t = title.indexOf("<");
                    sub = title.substring(s_t);
                    title = title.substring(0,s_t).trim().toUpperCase();
                    object.put("title",title);

                    // 23 skips the text-full tag. The text keeps any inner markup up to the first
                    // closing div.
                    int te = sub.indexOf("<div class=\"text-full\">");
                    String text = sub.substring(te+23);
                    int s_te = text.indexOf("</div>");
                    sub = text.substring(s_te);
                    text = text.substring(0,s_te);
                    object.put("text",text);

                    elements.add(object.toString());
                }
                } catch (Exception ex) {
                    if(elements.isEmpty())
                        throw ex;
                    Toast.makeText(ReviewsFilmix.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
                }
                String[] buffer = new String[elements.size()];
                String[] comments_array = elements.toArray(buffer);

                Reviews adapter = new Reviews(this, comments_array);
                ListView lv = (ListView) findViewById(R.id.filmix_review_list);
                lv.setAdapter(adapter);

                // An empty array still gets an adapter, and the empty text is made visible as
                // well.
                if(comments_array.length == 0)
                    ((TextView) findViewById(R.id.filmix_review_empty)).setVisibility(View.VISIBLE);
            }
            else
                ((TextView) findViewById(R.id.filmix_review_empty)).setVisibility(View.VISIBLE);
        }catch (Exception e){
            Toast.makeText(ReviewsFilmix.this, R.string.comments_not_loaded, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }
}

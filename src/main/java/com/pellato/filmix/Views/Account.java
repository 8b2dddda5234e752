/*
 * Shows the signed-in user's profile by fetching the site's /profile page with the stored auth
 * cookies and scraping fields out of its HTML. Get starts the request from onCreate behind a
 * progress dialog the user cannot cancel. A network failure, an unreadable body or a non-success
 * status closes the activity. Parse runs on the main thread and fills the avatar, name, login,
 * registration date, location, sex, birthday and paid-plan text, each taken from a fixed marker in
 * the page. Logging out overwrites the stored credentials and closes the screen.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.CircleTransform;
import com.pellato.filmix.Helpers.Domain;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Account extends AppCompatActivity {
    /**
     * This one client handles the profile request for this activity instance.
     */
    private OkHttpClient client = new OkHttpClient();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it reaches the layout, using the same
        // White/Dark choice as the other screens.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        }
        else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.my_account));
        // Starts the fetch only after setContentView, because Parse later looks up views in this
        // layout.
        Get();
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
    private void Get(){
        // cancelable(false) stops the user from closing the spinner, so the screen waits for the
        // callback.
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        Request request = new Request.Builder()
                .url(Domain.Get(this)+"/profile")
                .addHeader("Cookie", Auth.GetCookies(this))
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any network failure closes the screen without showing a message.
                md.dismiss();
                finish();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if(response.isSuccessful()){
                    final String res;
                    try {
                        // The body is read here, off the main thread. If reading fails, the dialog
                        // is closed and the activity finishes before returning.
                        res = response.body().string();
                    } catch (Exception ex) {
                        md.dismiss();
                        finish();
                        return;
                    }
                    // Parse touches views, so it is posted to the main thread. An exception
                    // escaping it also finishes the activity.
                    Account.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parse(res);
                            } catch (Exception ex) {
                                finish();
                            }
                        }
                    });
                }
                else {
                    // A non-success response has its body closed unread, and the screen ends.
                    response.body().close();
                    finish();
                }
                // Reached on both the success and non-success branches. The read-failure path has
                // already dismissed the dialog and returned.
                md.dismiss();
            }
        });
    }
    /**
     * Each field is found with indexOf on a fixed marker, then cut with substring from the
     * marker's start plus its length, and ended at the next closing text. Every offset added to
     * start equals its marker's length, for example 18 for the name div and 23 for the login div,
     * so each value begins right after its marker.
     */
    private void Parse(String res){
        ImageView account_type = (ImageView) findViewById(R.id.account_type);
        TextView pro_date = (TextView) findViewById(R.id.user_pro_date);
        // Pro-plus is checked after pro, so when both flags appear the pro-plus icon and color
        // win.
        if (res.contains("is_user_pro: 1")){
            account_type.setImageResource(R.drawable.pro_icon);
            pro_date.setTextColor(getResources().getColor(R.color.pro_color));
        }
        if(res.contains("is_user_pro_plus: 1")){
            account_type.setImageResource(R.drawable.proplus_icon);
            pro_date.setTextColor(getResources().getColor(R.color.proplus_color));
        }
        try {
            int start = res.indexOf("poster\"><img src=\"");
            String value = res.substring(start+18);
            int end = value.indexOf("\"");
            value = value.substring(0, end);
            // A relative avatar path gets the domain in front. For example, /uploads/a.jpg becomes
            // the domain followed by /uploads/a.jpg.
            if (value.startsWith("/")){
                value = String.format("%s%s", Domain.Get(this), value);
            }
            // The site's default no-photo path is swapped for the template's no-avatar image.
            value = value.replace("/uploads/social/no_foto.jpg", "/templates/Filmix/dleimages/noavatar.png");
            ImageView img = (ImageView) findViewById(R.id.user_image);
            // With images disabled, the placeholder is set and nothing is downloaded.
            if(Settings.DISABLE_IMAGES.get(this)){
                img.setImageResource(R.drawable.null_poster);
            }
            else {
                // CircleTransform crops the avatar before it is displayed. A failed load shows the
                // null poster drawable.
                Picasso.with(this)
                        .load(value)
                        .transform(new CircleTransform())
                        .error(R.drawable.null_poster)
                        .into(img);
            }
        }
        catch (Exception ex) {

        }
        try {
            int start = res.indexOf("<div class=\"name\">");
            // A missing marker throws straight into the empty catch, leaving this field as it is
            // in the layout.
            if (start < 0) throw new IllegalStateException();
            String value = res.substring(start+18);
            int end = value.indexOf("</div>");
            value = value.substring(0, end);
            TextView user_name = (TextView) findViewById(R.id.user_name);
            user_name.setText(value.trim());
            // The name also becomes the action-bar subtitle, which the login step below extends.
            getSupportActionBar().setSubtitle(value);
        }
        catch (Exception ex) {

        }
        try {
            int start = res.indexOf("<div class=\"eng-name \">");
            if (start < 0) throw new IllegalStateException();
            String value = res.substring(start+23);
            int end = value.indexOf("</div>");
            value = value.substring(0, end);
            TextView user_name = (TextView) findViewById(R.id.user_login);
            user_name.setText(value.trim());
            // Appends the login in brackets, so the subtitle reads name (login).
            getSupportActionBar().setSubtitle(String.format("%s (%s)",getSupportActionBar().getSubtitle(), value));
        }
        catch (Exception ex) {

        }
        try {
            int start = res.indexOf("Зарегистрирован:</span>");
            if (start < 0) throw new IllegalStateException();
            String value = res.substring(start+23);
            int end = value.indexOf("</span>");
            value = value.substring(0, end);
            TextView user_name = (TextView) findViewById(R.id.user_reged);
            // The non-greedy pattern <.*?> strips every tag inside the value, leaving only its
            // text.
            user_name.setText(value.trim().replaceAll("<.*?>", ""));
        }
        catch (Exception ex) {

        }
        try {
            int start = res.indexOf("Откуда:</span>");
            if (start < 0) throw new IllegalStateException();
            String value = res.substring(start+14);
            int end = value.indexOf("</span>");
            value = value.substring(0, end);
            TextView user_name = (TextView) findViewById(R.id.user_location);
            user_name.setText(value.trim().replaceAll("<.*?>", ""));
        }
        catch (Exception ex) {

        }
        try {
            int start = res.indexOf("Пол:</span>");
            if (start < 0) throw new IllegalStateException();
            String value = res.substring(start+11);
            int end = value.indexOf("</span>");
            value = value.substring(0, end);
            TextView user_name = (TextView) findViewById(R.id.user_sex);
            user_name.setText(value.trim().replaceAll("<.*?>", ""));
        }
        catch (Exception ex) {

        }
        try {
            int start = res.indexOf("Дата рождения:</span>");
            if (start < 0) throw new IllegalStateException();
            String value = res.substring(start+21);
            // The birthday ends at the age span, so the age that follows it is not included.
            int end = value.indexOf("<span class=\"age\">");
            value = value.substring(0, end);
            TextView user_name = (TextView) findViewById(R.id.user_bday);
            user_name.setText(value.trim().replaceAll("<.*?>", ""));
        }
        catch (Exception ex) {

        }
        try {
            int start = res.indexOf("<div class=\"login-item my-pro-settings-page\">");
            // Without the paid-plan block, the pro date line is hidden entirely.
            if (start > 0){
                String value = res.substring(start);
                int end = value.indexOf("</div>");
                value = value.substring(0, end);
                // Tags become spaces, and then pro+ is bolded before pro, so the second replace
                // cannot split PRO+. Each pair of spaces then becomes one, and Html.fromHtml
                // renders the b tags. For example, text ending in pro+ shows PRO+ in bold.
                pro_date.setText(Html.fromHtml(value.trim().replaceAll("<.*?>", " ").trim().replace("pro+","<b>PRO+</b>").replace("pro","<b>PRO</b>").replace("  ", " ")));
            }
            else {
                pro_date.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {

        }
    }
    /**
     * Asks the user to confirm logout. The negative button performs it, and the neutral button
     * only closes the dialog.
     */
    public void on_logout_click(View v){
        new MaterialDialog.Builder(this)
                .content(R.string.logout_content)
                .negativeText(R.string.logout)
                .neutralText(R.string.no)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The stored credentials are overwritten with the string deleted rather
                        // than removed. HAS_USER is set to false before the screen closes.
                        Settings.USER_NAME.set(Account.this, "deleted");
                        Settings.USER_HASH.set(Account.this, "deleted");
                        Settings.USER_PASS.set(Account.this, "deleted");
                        Settings.USER_LOGIN.set(Account.this, "deleted");
                        Settings.HAS_USER.set(Account.this, false);
                        finish();
                    }
                })
                .show();
    }
}

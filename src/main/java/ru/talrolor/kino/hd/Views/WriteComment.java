/*
 * Lets the user post a comment on the page whose address arrives in the "u" intent extra, using
 * three network steps chained through callbacks. onCreate takes the post id from that address and
 * starts GetSESSISON, which loads the page and pulls the PHPSESSID value from its response
 * headers. Only when that succeeds does it call Get, which downloads the captcha image with that
 * session cookie and shows it. On submit, on_comment_write checks the field lengths and Write
 * posts the form with the session and login cookies. WriteParse then reads the reply to finish
 * with RESULT_OK, stay for another try, or go back; a failed step shows a toast and leaves the
 * screen.
 */
package ru.talrolor.kino.hd.Views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Auth;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class WriteComment extends AppCompatActivity {
    /**
     * Static, so shared by every instance of this activity, and each onCreate overwrites both from
     * its own intent. URI is the page address and PID is the post id sent with the comment.
     */
    private static String URI,PID;
    /**
     * Session id taken from the page response. Get and Write send it back as a cookie, so it must
     * be set before either of them runs.
     */
    private String PHPSESSID;
    /**
     * One client per activity, reused for all three requests.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Time in milliseconds of the latest captcha request, put into its query so each request
     * address differs.
     */
    private long rndval;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it; a value with neither word keeps the manifest theme.
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        }
        else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_comment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.write_comments));
        // Throws if the intent has no extras, so the caller must pass the page address under "u".
        URI=getIntent().getExtras().getString("u");
        // The post id is the part before the first '-' in the path after the host
        String after = URI.substring(9);
        int i = after.indexOf("/");
        String d = after.substring(i+1);
        int i1 = d.indexOf("-");
        PID = d.substring(0, i1).trim();
        GetSESSISON();
    }
    /**
     * Loads the page only to obtain a session id; the body is never read. MemoryCache.checkCache
     * runs first with this activity as its context.
     */
    public void GetSESSISON()
    {
        MemoryCache.checkCache(this);
        Request request = new Request.Builder()
                .url(URI)
                .addHeader("Host", "kinokong.cc")
                .addHeader("Upgrage-Insecure-Requests", "1")
                .addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:53.0) Gecko/20100101 Firefox/53.0")
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .addHeader("Accept-Language", "en-US,en;q=0.5")
                .addHeader("Referer", URI)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                // OkHttp callbacks run on a background thread, so toasts and navigation go through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(WriteComment.this, R.string.access_denied, Toast.LENGTH_SHORT).show();
                        WriteComment.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status and headers are needed, so the body is closed at once; both stay
                // readable afterwards.
                response.close();
                if (response.isSuccessful()) {
                    final Response response2 = response;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Example: headers holding "Set-Cookie: PHPSESSID=abc123; path=/"
                                // give "abc123". If no ';' follows the value, substring(0, -1)
                                // throws and the catch below treats it as denied access.
                                String cookie = response2.headers().toString();
                                int i = cookie.indexOf("PHPSESSID=");
                                String d = cookie.substring(i + "PHPSESSID=".length());
                                int i1 = d.indexOf(";");
                                d = d.substring(0, i1);
                                PHPSESSID = d;
                                // The captcha is requested only after the session id exists,
                                // because that request carries the session cookie.
                                Get();
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage() + "/");
                                Toast.makeText(WriteComment.this, R.string.access_denied, Toast.LENGTH_SHORT).show();
                                WriteComment.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(WriteComment.this, R.string.access_denied, Toast.LENGTH_SHORT).show();
                            WriteComment.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }
    /**
     * Fetches a captcha image bound to the current session and shows it in comment_captcha. It
     * also runs from on_captcha_click and after every submit, so the user gets a new image.
     */
    public void Get()
    {
         rndval = System.currentTimeMillis();
        Request request = new Request.Builder()
                .url(Domen.GET(this)+"/engine/modules/antibot/antibot.php?rndval="+rndval)
                .addHeader("Cookie", "PHPSESSID="+PHPSESSID)
                .addHeader("Host", "kinokong.cc")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "en-US,en;q=0.5")
                .addHeader("Referer", URI)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.e("errrrrrr",ioe.getMessage());
                        Toast.makeText(WriteComment.this, R.string.access_denied, Toast.LENGTH_SHORT).show();
                        WriteComment.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final Bitmap bmp;
                    try {
                        // decodeStream returns null for data it cannot decode, which leaves the
                        // view empty. The finally block closes the response whether decoding
                        // succeeds or throws.
                        bmp = BitmapFactory.decodeStream(response.body().byteStream());
                    } finally {
                        response.close();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Errors here are only logged, so a failed image display does not
                                // close the screen.
                                ImageView img=(ImageView)findViewById(R.id.comment_captcha);
                                img.setImageBitmap(bmp);
                            }
                            catch (Exception ex)
                            {
                                Log.e("ex", ex.getMessage() + "/");
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(WriteComment.this, R.string.access_denied, Toast.LENGTH_SHORT).show();
                            WriteComment.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Click handler that needs at least 5 characters of text and 4 of captcha code before sending.
     * Example: a 4-character text such as "Good" shows filelds_empty and sends nothing.
     */
    public void on_comment_write(View view){
        EditText text = (EditText) findViewById(R.id.comment_text);
        final String _t = text.getText().toString();
        EditText sec_code = (EditText) findViewById(R.id.comment_sec_code);
        final String _s = sec_code.getText().toString();
        if(_t.length()<5 | _s.length()<4)
        {
            Toast.makeText(WriteComment.this, R.string.filelds_empty, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Write(_t,_s);
        }
    }
    /**
     * Clicking the captcha asks for a fresh image under the same session.
     */
    public void on_captcha_click(View view){
        Get();
    }
    /**
     * Posts the comment form and keeps a progress dialog on screen until the reply arrives;
     * WriteParse interprets the reply.
     */
    public void Write(String text,String sec_code)
    {
        final MaterialDialog regdialog = new MaterialDialog.Builder(this)
                .progress(true, 0).progressIndeterminateStyle(true)
                .content(R.string.r_reg_dialog).build();
        // Only post_id, comments, name and sec_code carry user or post data; the other fields are
        // sent empty or fixed. name is the stored account name.
        RequestBody requestBody =new FormBody.Builder()
                .add("post_id", PID)
                .add("comments", text)
                .add("name", Settings.Account.GetName(this))
                .add("mail", "")
                .add("editor_mode","")
                .add("skin", "smartphone")
                .add("sec_code", sec_code)
                .add("question_answer", "")
                .add("recaptcha_response_field", "")
                .add("recaptcha_challenge_field", "")
                .add("allow_subscribe", "0")
                .build();
        regdialog.show();
        Request request = new Request.Builder()
                .url(Domen.GET(this)+"/engine/ajax/addcomments.php")
                .addHeader("Cookie", "dle_user_id="+Auth.UserID(this)+"; dle_password="+Auth.UserPASS(this)+"; PHPSESSID="+PHPSESSID)
                .addHeader("X-Compress", "null")
                .addHeader("Origin", Domen.GET(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Host","kinokong.cc")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("User-Agent",AnyHelper.RNDUserAgent(this))
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4")
                .addHeader("Referer",URI)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                // Both a network failure and a failure reading the reply body end here: the toast
                // shows, the screen is left, and the dialog is closed.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(WriteComment.this, R.string.err_while_sending_comment, Toast.LENGTH_SHORT).show();
                        WriteComment.super.onBackPressed();
                        regdialog.dismiss();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) {
                regdialog.dismiss();
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        // string() reads the whole body on the background thread and closes it. A
                        // read error goes to onFailure so it is handled like a network error.
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Parsing runs on the UI thread because it shows toasts and may
                                // finish the activity; its exceptions are only logged.
                                WriteParse(body);
                            }
                            catch (Exception ex)
                            {
                                Log.e("ex", ex.getMessage() + "/");
                            }
                        }
                    });
                } else {
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(WriteComment.this, R.string.err_while_sending_comment, Toast.LENGTH_SHORT).show();
                            WriteComment.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Decides the outcome by substring matches on the reply HTML, checked in order so the first
     * match wins. An unrecognised reply leaves the screen.
     */
    private void WriteParse(String string) {
        // Runs before the checks, so every attempt, failed or not, gets a new captcha image.
        Get();
        // Wrong security code: the screen stays so the user can type the new code.
        if(string.contains("Введен неверный код безопасности")) {
            Toast.makeText(this,R.string.err_captcha,Toast.LENGTH_SHORT).show();
        }
        else if(string.contains("Hacking attempt!")){
            Toast.makeText(this, R.string.err_while_sending_comment, Toast.LENGTH_SHORT).show();
            WriteComment.super.onBackPressed();
        }
        else if(string.contains("<div id='comment-id-")){
            Toast.makeText(this, R.string.comment_success, Toast.LENGTH_SHORT).show();
            Intent intent=new Intent();
            setResult(RESULT_OK,intent);
            WriteComment.super.finish();
        }
        else if(string.contains("Текст вашего комментария слишком короткий и по мнению администрации сайта не несет полезной информации.")){
            Toast.makeText(this, R.string.short_text_for_comment, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, R.string.unknown_response, Toast.LENGTH_SHORT).show();
            WriteComment.super.onBackPressed();
        }
    }
}

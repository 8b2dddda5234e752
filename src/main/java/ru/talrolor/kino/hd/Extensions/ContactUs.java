/*
 * Shows a contact form and sends its five fields to a web endpoint. onCreate applies the stored
 * theme and pre-fills the app version. The send handler requires every field to be non-empty
 * before Send builds a GET request with each value URL-encoded as a query parameter. The request
 * runs on OkHttp's thread behind a non-cancelable progress dialog, and every outcome posts a toast
 * to the UI thread and closes the screen through super.onBackPressed.
 */
package ru.talrolor.kino.hd.Extensions;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class ContactUs extends AppCompatActivity {

    private OkHttpClient client = new OkHttpClient();

    EditText userName, userEmail, userSubject, userMessage, appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it; a value containing neither "White" nor "Dark" leaves the manifest theme in place.
        if(Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if(Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MemoryCache.checkCache(this);
        setTitle(getString(R.string.email_with_developer));

        userName = (EditText) findViewById(R.id.c_user_name);
        userEmail = (EditText) findViewById(R.id.c_email);
        userSubject = (EditText) findViewById(R.id.c_subject);
        userMessage = (EditText) findViewById(R.id.c_message);
        appVersion = (EditText) findViewById(R.id.c_app_ver);

        // Pre-filling the version lets that field pass the empty check; if the package lookup
        // fails, the field stays empty and sending is refused until the user fills it.
        try {
            appVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void on_email_send_click(View view) {
        // Only the length is checked, so a field holding just spaces counts as filled.
        boolean flag = false;
        if(userName.getText().length() == 0)
            flag = true;
        if (userEmail.getText().length() == 0)
            flag = true;
        if (userSubject.getText().length() == 0)
            flag = true;
        if (userMessage.getText().length() == 0)
            flag = true;
        if (appVersion.getText().length() == 0)
            flag = true;

        if (flag) {
            Toast.makeText(this, "Не все поля заполнены, заполните все поля и повторите попытку.", Toast.LENGTH_SHORT).show();
        } else
            Send();
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The up arrow simply finishes the activity.
        finish();
        return true;
    }

    public void Send()
    {
        // The dialog cannot be cancelled, so the form stays blocked until a callback dismisses it.
        final MaterialDialog regdialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .content(R.string.c_sending)
                .build();
        regdialog.show();

        // Encoding each value keeps characters such as & or = in user text from starting a new
        // parameter; for example, "a&b" is sent as a%26b.
        Request request = new Request.Builder().url("https://contact.example/api/khd/message.php?action=add" + "&name=" + encode(userName.getText()) + "&email=" + encode(userEmail.getText()) + "&subject=" + encode(userSubject.getText()) + "&msg=" + encode(userMessage.getText()) + "&ver=" + encode(appVersion.getText())).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                // OkHttp calls back on a background thread, so the toast and the closing of the
                // screen are posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContactUs.this, R.string.message_not_sended, Toast.LENGTH_SHORT).show();
                        // ContactUs.super reaches the inherited onBackPressed from inside the
                        // anonymous class, which closes this screen.
                        ContactUs.super.onBackPressed();
                        regdialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                regdialog.dismiss();
                if (response.isSuccessful()) {
                    // The body is read here, off the UI thread; a read error is logged and
                    // reported to the user as not sent.
                    String text;
                    try{
                        text = response.body().string();
                    }catch (Exception ex){ Log.e("ex", ex.getMessage() + "/"); text = ""; }
                    final String body = text;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Parse(body);
                        }
                    });
                } else {
                    // The unread body is closed to release the connection.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ContactUs.this, R.string.message_not_sended, Toast.LENGTH_SHORT).show();
                            ContactUs.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    // URL-encodes a field value so it stays inside its own query parameter
    private static String encode(CharSequence value) {
        try {
            // UTF-8 is required on every Java platform, so the fallback to the raw text is not
            // expected to run.
            return URLEncoder.encode(value.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.toString();
        }
    }

    private void Parse(String string){
        // Success is a plain substring match, not JSON parsing: {"result":"ok","id":3} passes,
        // while {"result": "ok"} with a space fails and is reported as not sent.
        if(string.contains("{\"result\":\"ok\"")) {
            Toast.makeText(ContactUs.this, R.string.message_sended_success, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }else {
            Toast.makeText(ContactUs.this, R.string.message_not_sended, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }
}

package ru.talrolor.kino.hd.Views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Sign-up on the site at Domen.GET: the DataLife Engine form at index.php?do=register. The
 * security code image comes from the engine's antibot module and is bound to the PHP session, so
 * the session cookie of that image is sent with the form. The site answers a successful sign-up
 * with the dle_user_id and dle_password cookies: they are stored as the account, as a login does.
 */
public class Registration extends AppCompatActivity {

    private OkHttpClient client = new OkHttpClient();
    private volatile String PHPSESSID = "";

    EditText login, email, password, password2, secCode;
    ImageView captcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.registration);
        MemoryCache.checkCache(this);

        login = (EditText) findViewById(R.id.registration_login);
        email = (EditText) findViewById(R.id.registration_email);
        password = (EditText) findViewById(R.id.registration_password);
        password2 = (EditText) findViewById(R.id.registration_password2);
        secCode = (EditText) findViewById(R.id.registration_sec_code);
        captcha = (ImageView) findViewById(R.id.registration_captcha);

        // A tap on the image asks for a new code.
        captcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadCaptcha();
            }
        });
        findViewById(R.id.registration_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                on_register_click();
            }
        });

        LoadCaptcha();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void LoadCaptcha() {
        Request.Builder builder = new Request.Builder()
                .url(Domen.GET(this) + "/engine/modules/antibot/antibot.php?rndval=" + System.currentTimeMillis())
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("Referer", Domen.GET(this) + "/index.php?do=register");
        if (PHPSESSID.length() > 0)
            builder.addHeader("Cookie", "PHPSESSID=" + PHPSESSID);

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                Log.e("registration", "captcha: " + ioe.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful())
                        return;
                    String session = Cookie(response, "PHPSESSID");
                    if (session != null)
                        PHPSESSID = session;
                    final Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bmp != null)
                                captcha.setImageBitmap(bmp);
                        }
                    });
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Checks the fields as the login dialog does (login 3 to 29 characters, password at least 6),
     * then the e-mail and the repeated password, and sends the form.
     */
    public void on_register_click() {
        String _login = login.getText().toString().trim();
        String _email = email.getText().toString().trim();
        String _pass = password.getText().toString();
        String _pass2 = password2.getText().toString();

        if (_login.length() < 3 || _login.length() > 29) {
            Toast.makeText(this, R.string.r_login_error_1, Toast.LENGTH_SHORT).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(_email).matches()) {
            Toast.makeText(this, R.string.registration_email_error, Toast.LENGTH_SHORT).show();
        } else if (_pass.length() < 6) {
            Toast.makeText(this, R.string.r_pass_error_1, Toast.LENGTH_SHORT).show();
        } else if (!_pass.equals(_pass2)) {
            Toast.makeText(this, R.string.registration_pass_mismatch, Toast.LENGTH_SHORT).show();
        } else {
            Register(_login, _email, _pass, secCode.getText().toString().trim());
        }
    }

    public void Register(final String name, String mail, String pass, String code) {
        final MaterialDialog regdialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .content(R.string.r_reg_dialog)
                .build();
        regdialog.show();

        // The fields of the engine's sign-up form; submit_reg marks the filled-in form.
        RequestBody requestBody = new FormBody.Builder()
                .add("name", name)
                .add("email", mail)
                .add("password1", pass)
                .add("password2", pass)
                .add("sec_code", code)
                .add("question_answer", "")
                .add("submit_reg", "submit_reg")
                .add("do", "register")
                .build();
        Request.Builder builder = new Request.Builder()
                .url(Domen.GET(this) + "/index.php?do=register")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("Referer", Domen.GET(this) + "/index.php?do=register")
                .post(requestBody);
        if (PHPSESSID.length() > 0)
            builder.addHeader("Cookie", "PHPSESSID=" + PHPSESSID);

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        regdialog.dismiss();
                        Toast.makeText(Registration.this, R.string.registration_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String userID = Cookie(response, "dle_user_id");
                final String userPass = Cookie(response, "dle_password");
                response.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        regdialog.dismiss();
                        RegisterParse(name, userID, userPass);
                    }
                });
            }
        });
    }

    private void RegisterParse(String name, String userID, String userPass) {
        // The engine clears a cookie by setting it to "deleted", so that value is no account.
        if (userID != null && userPass != null && userID.length() > 0 && !userID.equals("deleted")) {
            Settings.Account.SetUserID(this, userID);
            Settings.Account.SetPass(this, userPass);
            Settings.Account.SetHasAccount(this, true);
            Settings.Account.SetName(this, name);
            Toast.makeText(this, R.string.registration_success, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // A used code is spent: a new one is loaded for the next try.
            Toast.makeText(this, R.string.registration_failed, Toast.LENGTH_LONG).show();
            secCode.setText("");
            LoadCaptcha();
        }
    }

    /**
     * The value of a cookie that the response sets, or null.
     */
    private static String Cookie(Response response, String name) {
        for (String header : response.headers("Set-Cookie")) {
            if (header.startsWith(name + "=")) {
                String value = header.substring(name.length() + 1);
                int end = value.indexOf(";");
                return end >= 0 ? value.substring(0, end) : value;
            }
        }
        return null;
    }
}

/*
 * Fetches a remote JSON message and shows it in a dialog when it targets the installed app
 * version. The request bypasses caching and appends a value from Generate.INTEGER to the URL. The
 * callback reads "show", "on", "title" and "text" and compares "on" with the package's
 * versionName. Any network or parse error ends silently with no dialog.
 */
package com.pellato.filmix.Background;

import android.annotation.SuppressLint;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Generate;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class Messages {

    /**
     * Set inside the callback only when "show" is true; if the lookup fails it keeps its previous
     * value, and if it was never set the equals check throws and the outer catch drops the
     * message.
     */
    private static String APP_VERSION;

    @SuppressLint("DefaultLocale")
    public static void Show(final Context c)
    {
        String url = String.format ("https://pellato.example/api/msg.json?rnd=%d", Generate.INTEGER());
        Ion.with(c).load(url).noCache().asString().withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(e == null)
                        {
                            try
                            {
                                JSONObject data = new JSONObject(result.getResult());
                                if(data.getBoolean("show"))
                                {
                                    String ver = data.getString("on");
                                    String title = data.getString("title");
                                    String text = data.getString("text");
                                    try {
                                        APP_VERSION = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
                                    } catch (Exception ignored) {}
                                    if(APP_VERSION.equals(ver))
                                    {
                                        // The body is the text, a blank line, then the bg_msg_ver
                                        // string and the version; only a negative OK button is
                                        // offered.
                                        new MaterialDialog.Builder(c)
                                                .content(String.format("%s\n \n%s %s", text, c.getString(R.string.bg_msg_ver), ver))
                                                .title(title)
                                                .negativeText(R.string.ok_button)
                                                .show();
                                    }

                                }
                            }
                            catch (Exception ignored)
                            {

                            }
                        }
                    }
                }
        );
    }

}

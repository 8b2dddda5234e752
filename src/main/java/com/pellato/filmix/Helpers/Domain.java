/*
 * Reads site domains from Settings and checks a remote list for a changed one. The getters return
 * stored values. When Settings.DOMAIN_CHECK is on, Check downloads a JSON object, compares one of
 * its values with the stored default domain and, if they differ, offers an update dialog.
 * Accepting saves the new domain and restarts the app; every failure is only logged.
 */
package com.pellato.filmix.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

// Domains
public class Domain {
    // Filmix
    public static String Get(Context c)
    {
        return Settings.DEFAULT_FILMIX_DOMAIN.get(c);
    }

    // Zona-HD
    public static String Zona(Context c)
    {
        return Settings.DEFAULT_ZONA_DOMAIN.get(c);
    }

    // Kodik
    public static String Kodik (Context c)
    {
        // Reads the same setting as Get, so both methods return one value.
        return Settings.DEFAULT_FILMIX_DOMAIN.get(c);
    }

    // OnlainFilm
    public static String Onlainfilm (Context c)
    {
        return Settings.DEFAULT_ONLAINFILM_DOMAIN.get(c);
    }

    // Domain Checker
    public static void Check(final Activity a)
    {
        if(Settings.DOMAIN_CHECK.get(a)) {
            String url = "https://pellato.example/api/domains.json";
            // noCache makes each check fetch the list from the network rather than use a cached
            // copy.
            Ion.with(a).load(url).noCache().asString().withResponse().setCallback(
                    new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                try {
                                    JSONObject data = new JSONObject(result.getResult());
                                    final String domain = data.getString("filmix");
                                    // A dialog appears only when the fetched value differs from
                                    // the stored one, compared as exact strings.
                                    if(!Settings.DEFAULT_FILMIX_DOMAIN.get(a).equals(domain))
                                    {
                                        // Back presses and outside taps cannot dismiss the dialog;
                                        // the neutral button has no callback, so choosing it keeps
                                        // the old domain until the next check.
                                        new MaterialDialog.Builder(a)
                                                .title(R.string.domain_for_filmix_title)
                                                .content(String.format(a.getString(R.string.domain_for_filmix_message), Settings.DEFAULT_FILMIX_DOMAIN.get(a), domain))
                                                .negativeText(R.string.update_btn)
                                                .neutralText(R.string.btn_not_now)
                                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        // The new domain is saved as both LAST_DOMAIN and
                                                        // the default before the restart, so it is already
                                                        // in place when the app launches again.
                                                        Settings.LAST_DOMAIN.set(a, domain);
                                                        Settings.DEFAULT_FILMIX_DOMAIN.set(a, domain);
                                                        // Relaunches the app's launch activity in a fresh,
                                                        // cleared task, then finishes this activity and ends
                                                        // the process, so the new launch starts in a new
                                                        // process.
                                                        Intent is = a.getBaseContext().getPackageManager().getLaunchIntentForPackage(a.getBaseContext().getPackageName());
                                                        is.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        a.startActivity(is);
                                                        a.finish();
                                                        System.exit(0);
                                                    }
                                                })
                                                .cancelable(false)
                                                .show();
                                    }
                                } catch (Exception ex) {
                                    // Parse errors and network errors are logged under the same
                                    // tag and message format.
                                    Log.e("DOMAIN_CHECKER", String.format(a.getString(R.string.domain_check_error), ex.getMessage()));
                                }
                            } else {
                                Log.e("DOMAIN_CHECKER", String.format(a.getString(R.string.domain_check_error), e.getMessage()));
                            }
                        }
                    }
            );
        } else {
            // With the check turned off, the log still records an error, with the disabled-by-user
            // reason as its message.
            Log.e("DOMAIN_CHECKER", String.format(a.getString(R.string.domain_check_error), a.getString(R.string.checker_disabled_by_user)));
        }
    }
}

/*
 * Hands a video URL to a playback target chosen from stored settings, and records playback
 * positions that come back from players. Launch reads Settings.DEFAULT_PLAY_ACTION: value 0 sends
 * an ACTION_VIEW intent to the external player named by Settings.Player, 1 passes the URL to
 * Cast.Launch and 2 to Downloaders.Download. Each branch for a named third-party player first
 * looks up that player's package and sets the intent's start position to what Sql.Get returns for
 * id. If the lookup or the launch throws, it falls back to Ask, a generic intent with no fixed
 * package. Activities started for a result use request code 0, and activityResult stores a
 * positive position from the returned intent through Sql.Work under the same id.
 */
package ru.talrolor.kino.hd.Extensions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.pellato.filmix.Helpers.Downloaders;

import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.PlayerHelper;
import ru.talrolor.kino.hd.Helpers.ProcessorHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Has no fields and only static methods, so callers pass the Activity and the content id on every
 * call.
 */
public class VideoLauncher {

    /**
     * Reads a playback position from a player's result intent and passes it to Sql.Work with id as
     * a decimal string. requestCode and resultCode are not read, so every result routed here is
     * handled the same way. Two keys are tried in turn, each in its own try block, so a failure on
     * the first does not skip the second.
     */
    public static void activityResult(int requestCode, int resultCode, Intent data, String id)
    {
        // If data or its extras bundle is null, the resulting NullPointerException is caught and
        // ignored, and nothing is saved. A missing "position" key reads as 0, which the check
        // below rejects.
        try
        {
            String position = Integer.toString(data.getExtras().getInt("position"));
            // Only positive values are saved, and 0, the default for a missing key, is skipped.
            // Example: an int extra of 125000 is stored as the string "125000".
            if(data.getExtras().getInt("position") > 0 )
            {
                Sql.Work(id, position);
            }
        }
        catch (Exception e)
        {

        }

        // Repeats the same steps for a long "extra_position" extra. When both keys hold positive
        // values, Sql.Work runs twice and this long value is written last.
        try
        {
            String position = Long.toString(data.getExtras().getLong("extra_position"));
            if(data.getExtras().getLong("extra_position") > 0)
            {
                Sql.Work(id, position);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Dispatches URL by the stored default action, and a value other than 0, 1 or 2 does nothing.
     * file_list and id are used only on the player path. file_list is sent as "video_list" only by
     * the MX Player branch and by Ask, and id selects the saved start position.
     */
    public static void Launch(Activity context, String URL, String FilmName, Uri[] file_list, String id) {
        switch (Settings.DEFAULT_PLAY_ACTION.get(context))
        {
            case 0:
                // pm and pi are shared by all player branches below, and each branch reassigns pi
                // with its own lookup.
                PackageManager pm = context.getPackageManager();
                PackageInfo pi;
                // The stored player name is matched against exact string literals. A name that
                // matches no case launches nothing and shows no message.
                switch (Settings.Player.Get(context)) {
                    case "Всегда спрашивать":
                        Ask(URL, FilmName, context, file_list, id);
                        break;
                    // Whether or not ProcessorHelper.isARMV7() holds, this choice ends in Ask, the
                    // same generic launch as the ask-every-time setting.
                    case "Встроенный плеер":
                        if (ProcessorHelper.isARMV7())
                            Ask(URL, FilmName, context, file_list, id);
                        else
                            Ask(URL, FilmName, context, file_list, id);
                        break;
                    case "MX Player":
                        try {
                            // getPackageInfo throws PackageManager.NameNotFoundException when the
                            // package is not installed, and the catch below then falls back to
                            // Ask. The same package name is set on the intent, so only that app
                            // can receive it.
                            pi = pm.getPackageInfo(PlayerHelper.MXPLAYER_PACKAGE(context), 0);
                            // A non-null pi is required, and if it were null nothing would launch
                            // and no fallback would run; every player branch below uses this
                            // check.
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                intent.putExtra("title", FilmName);
                                // Only this branch and Ask send file_list with the intent.
                                intent.putExtra("video_list", file_list);
                                intent.setPackage(PlayerHelper.MXPLAYER_PACKAGE(context));
                                // Requests a result, and with request code 0 the returned intent
                                // can carry the position extras that activityResult reads.
                                intent.putExtra("return_result", true);
                                // The start position is whatever Sql.Get stores for id, and the
                                // putExtra overload used follows that method's return type.
                                intent.putExtra("position", Sql.Get(id));
                                context.startActivityForResult(intent, 0);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "VLC Player":
                        try {
                            pi = pm.getPackageInfo("org.videolan.vlc", 0);
                            if (pi != null) {
                                Uri uri = Uri.parse(URL);
                                Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                                vlcIntent.setPackage("org.videolan.vlc");
                                vlcIntent.setDataAndType(uri, "video/*");
                                vlcIntent.putExtra("title", FilmName);
                                // from_start is false here and in Ask, and the start point comes
                                // from the "position" extra.
                                vlcIntent.putExtra("from_start", false);
                                vlcIntent.putExtra("position", Sql.Get(id));
                                // setComponent names the video activity explicitly, so resolution
                                // inside the package is bypassed. If that activity is not found,
                                // the start call throws and the catch falls back to Ask.
                                vlcIntent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                                context.startActivityForResult(vlcIntent, 0);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "ViMu Player":
                        try {
                            pi = pm.getPackageInfo("net.gtvbox.videoplayer", 0);
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                // ViMu gets the title under "forcename" plus a "forceresume" flag,
                                // instead of the "title" key used by the other branches.
                                intent.putExtra("forcename", FilmName);
                                intent.putExtra("forceresume", true);
                                intent.setPackage("net.gtvbox.videoplayer");
                                intent.putExtra("position", Sql.Get(id));
                                // Started with startActivity rather than for a result, so this
                                // player returns no position to activityResult. The same holds for
                                // every branch below this one.
                                context.startActivity(intent);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "KMPlayer":
                        try {
                            pi = pm.getPackageInfo("com.kmplayer", 0);
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                intent.putExtra("title", FilmName);
                                // The same name is sent under seven keys, three of them standard
                                // Intent extras. This block repeats for each following branch with
                                // only the package name changed.
                                intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                intent.putExtra(Intent.EXTRA_TITLE, FilmName);
                                intent.putExtra(Intent.EXTRA_TEXT, FilmName);
                                intent.putExtra("filename", FilmName);
                                intent.putExtra("file", FilmName);
                                intent.putExtra("name", FilmName);
                                intent.setPackage("com.kmplayer");
                                intent.putExtra("position", Sql.Get(id));
                                context.startActivity(intent);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "321 Player":
                        try {
                            // Same installed-package check and fallback as the branches above,
                            // keyed on this player's package name.
                            pi = pm.getPackageInfo("my.bhul.video.player", 0);
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                intent.putExtra("title", FilmName);
                                intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                intent.putExtra(Intent.EXTRA_TITLE, FilmName);
                                intent.putExtra(Intent.EXTRA_TEXT, FilmName);
                                intent.putExtra("filename", FilmName);
                                intent.putExtra("file", FilmName);
                                intent.putExtra("name", FilmName);
                                intent.setPackage("my.bhul.video.player");
                                intent.putExtra("position", Sql.Get(id));
                                context.startActivity(intent);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "BSPlayer":
                        try {
                            // Only the free BSPlayer package is looked up, so any other package
                            // name fails the lookup and takes the Ask fallback.
                            pi = pm.getPackageInfo("com.bsplayer.bspandroid.free", 0);
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                intent.putExtra("title", FilmName);
                                intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                intent.putExtra(Intent.EXTRA_TITLE, FilmName);
                                intent.putExtra(Intent.EXTRA_TEXT, FilmName);
                                intent.putExtra("filename", FilmName);
                                intent.putExtra("file", FilmName);
                                intent.putExtra("name", FilmName);
                                intent.setPackage("com.bsplayer.bspandroid.free");
                                intent.putExtra("position", Sql.Get(id));
                                context.startActivity(intent);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "MoboPlayer":
                        try {
                            pi = pm.getPackageInfo("com.clov4r.android.nil.noplug", 0);
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                intent.putExtra("title", FilmName);
                                intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                intent.putExtra(Intent.EXTRA_TITLE, FilmName);
                                intent.putExtra(Intent.EXTRA_TEXT, FilmName);
                                intent.putExtra("filename", FilmName);
                                intent.putExtra("file", FilmName);
                                intent.putExtra("name", FilmName);
                                intent.setPackage("com.clov4r.android.nil.noplug");
                                intent.putExtra("position", Sql.Get(id));
                                context.startActivity(intent);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "GOM Player":
                        try {
                            // Same extras and fallback as KMPlayer, with this package name.
                            pi = pm.getPackageInfo("com.gretech.gomplayerko", 0);
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                intent.putExtra("title", FilmName);
                                intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                intent.putExtra(Intent.EXTRA_TITLE, FilmName);
                                intent.putExtra(Intent.EXTRA_TEXT, FilmName);
                                intent.putExtra("filename", FilmName);
                                intent.putExtra("file", FilmName);
                                intent.putExtra("name", FilmName);
                                intent.setPackage("com.gretech.gomplayerko");
                                intent.putExtra("position", Sql.Get(id));
                                context.startActivity(intent);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "Google Фото":
                        try {
                            // Google Photos is targeted as a video viewer with the same extras as
                            // the players above, and a failed lookup again ends in Ask.
                            pi = pm.getPackageInfo("com.google.android.apps.photos", 0);
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                intent.putExtra("title", FilmName);
                                intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                intent.putExtra(Intent.EXTRA_TITLE, FilmName);
                                intent.putExtra(Intent.EXTRA_TEXT, FilmName);
                                intent.putExtra("filename", FilmName);
                                intent.putExtra("file", FilmName);
                                intent.putExtra("name", FilmName);
                                intent.setPackage("com.google.android.apps.photos");
                                intent.putExtra("position", Sql.Get(id));
                                context.startActivity(intent);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                        break;
                    case "Mi Видео":
                        try {
                            // Last player case, so control leaves the inner switch after it
                            // whether or not the launch succeeds.
                            pi = pm.getPackageInfo("com.miui.videoplayer", 0);
                            if (pi != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoUri = Uri.parse(URL);
                                intent.setDataAndType(videoUri, "video/*");
                                intent.putExtra("title", FilmName);
                                intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                intent.putExtra(Intent.EXTRA_TITLE, FilmName);
                                intent.putExtra(Intent.EXTRA_TEXT, FilmName);
                                intent.putExtra("filename", FilmName);
                                intent.putExtra("file", FilmName);
                                intent.putExtra("name", FilmName);
                                intent.setPackage("com.miui.videoplayer");
                                intent.putExtra("position", Sql.Get(id));
                                context.startActivity(intent);
                            }
                        } catch (Exception E) {
                            if (ProcessorHelper.isARMV7())
                                Ask(URL, FilmName, context, file_list, id);
                            else
                                Ask(URL, FilmName, context, file_list, id);
                        }
                }
                // Ends case 0 of the outer switch. Without it, control would fall into the Cast
                // branch after any player launch.
                break;
            case 1 :
                // Cast.Launch gets only the URL and the name, with no saved position or file list.
                Cast.Launch(context, URL, FilmName);
                break;
            case 2 :
                // The same two arguments go to Downloaders.Download, and as the last case it needs
                // no break.
                Downloaders.Download(context, URL, FilmName);
        }
    }

    public static void Ask(String URL, String FilmName, Activity context, Uri[] file_list, String id)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(URL), "video/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
            intent.putExtra(Intent.EXTRA_TITLE, FilmName);
            intent.putExtra(Intent.EXTRA_TEXT, FilmName);
            intent.putExtra("title", FilmName);
            intent.putExtra("filename", FilmName);
            intent.putExtra("file", FilmName);
            intent.putExtra("name", FilmName);
            intent.putExtra("video_list", file_list);
            intent.putExtra("from_start", false);
            intent.putExtra("position", Sql.Get(id));
            intent.putExtra("return_result", true);
            context.startActivityForResult(intent, 0);
        }
        catch (Exception E)
        {
            // The only message this class shows the user on failure. The player branches can reach
            // it only through their fallback to Ask, so a missing chosen player alone does not
            // show it unless Ask also fails.
            Toast.makeText(context, R.string.video_player_not_founded ,Toast.LENGTH_SHORT).show();
        }
    }

}

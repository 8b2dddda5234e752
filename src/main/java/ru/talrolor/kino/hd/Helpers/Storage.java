/*
 * Reads and writes small text files in the app's internal files directory that hold history,
 * favourites and other lists. History and favourites are JSON-shaped text edited with string
 * operations, not a parser. WriteHistory and WriteFav put a new GetAsJson object at the front of
 * the array, ReAddHistory and DeleteFav cut an entry out by name, and CheckHistory and CheckFav
 * search the raw text. WriteFile, ReadString and ReadFile are the shared raw operations, and
 * haveStoragePermission checks and requests external write permission.
 */
package ru.talrolor.kino.hd.Helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.talrolor.kino.hd.R;

public class Storage {

    public static void Start(Context context)
    {
        // Overwrites any saved history and favourites. The text written starts with a literal
        // quote and contains backslashes, so it does not begin with {"history":[. The first
        // WriteHistory therefore takes the else branch and replaces it with a one-entry array, and
        // WriteFav does the same for favourites.
        WriteFile(context, "history", "\"{\\\"history\\\":[]}");
        WriteFile(context, "favourites", "\"{\\\"favs\\\":[]}");
        WriteFile(context, "episodes", "|");
    }

    public static void WriteFav(Context context, String FilmName, String FilmURI)
    {
        File path = context.getFilesDir();
        File file = new File(path, "favourites");
        String Base = ReadFile(context, file);
        String Addon = GetAsJson(FilmName, FilmURI);
        // == compares references; it matches here because ReadFile's failure value and this
        // literal are the same interned "err" string.
        if(Base == "err") { Base = "{\"favs\":[" + Addon + "]}"; }
        else {
            if (Base.startsWith("{\"favs\":[")) {
                Base = Base.substring("{\"favs\":[".length());
                // Example: {"favs":[A]} loses its prefix and becomes "A]}", then the new object B
                // goes in front, giving {"favs":[B,A]}, newest first.
                Base = "{\"favs\":[" + Addon + "," + Base;
            } else {
                // Text that does not start with the expected prefix is discarded and replaced by
                // an array holding only the new entry.
                Base = "{\"favs\":[" + Addon + "]}";
            }
        }
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file),  Charset.forName("UTF-8"));
            try { writer.write(Base); } finally {writer.close();}
            // The confirmation toast appears only after a successful write; a failure shows the
            // error text instead.
            Toast.makeText(context, R.string.item_is_added_favs, Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            Toast.makeText(context, context.getString(R.string.error) + "\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void WriteHistory(Context context, String FilmName, String FilmURI)
    {
        File path = context.getFilesDir();
        File file = new File(path, "history");
        String Base = ReadFile(context, file);
        String Addon = GetAsJson(FilmName, FilmURI);
        if(Base == "err") { Base = "{\"history\":[" + Addon + "]}"; }
        else {
            if (Base.startsWith("{\"history\":[")) {
                Base = Base.substring("{\"history\":[".length());
                Base = "{\"history\":[" + Addon + "," + Base;
            } else {
                Base = "{\"history\":[" + Addon + "]}";
            }
        }
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file),  Charset.forName("UTF-8"));
            try { writer.write(Base); } finally {writer.close();}
        }
        catch (Exception ex)
        {
        }
    }

    public static Boolean CheckFav(Context context, String URI)
    {
        File path = context.getFilesDir();
        File file = new File(path, "favourites");
        String Base = ReadFile(context, file);

        // A plain substring test on the raw file text, so URI matching anywhere, in any field,
        // counts.
        if (Base.contains(URI)) {
            return true;
        }
        else
            {
            return false;
        }
    }

    public static Boolean CheckHistory(Context context, String URI)
    {
        File path = context.getFilesDir();
        File file = new File(path, "history");
        String Base = ReadFile(context, file);

        if (Base.contains(URI))
            {
            return true;
        }
        else
            {
            return false;
        }
    }

    public static void ReAddHistory(Context context, String FilmName, String FilmURI)
    {
        File path = context.getFilesDir();
        File file = new File(path, "history");
        String Base = ReadFile(context, file);
        // Quotes become spaces, the same way GetAsJson stores names, so the search text can match
        // the stored "name" value.
        FilmName = FilmName.replace("\"", " ");

        // An entry that is not first in the array is preceded by a comma. The cut runs from that
        // comma to the first "}" after it, so [A,X,B] becomes [A,B].
        if(Base.contains(",{\"name\":\"" + FilmName + "\","))
        {
            int index = Base.indexOf(",{\"name\":\"" + FilmName + "\",");
            String Last = Base.substring(index);
            int prIndex = Last.indexOf("}");
            String  x3 = Last.substring(0, prIndex + 1);
            Base = Base.replace(x3, "");
        }

        // The first entry follows "[". The cut starts after the "[" and also takes the comma after
        // the "}" when one is there, so [X,B] becomes [B].
        if(Base.contains("[{\"name\":\"" + FilmName + "\","))
        {
            int index = Base.indexOf("[{\"name\":\"" + FilmName + "\",");
            String Last = Base.substring(index).substring(1);
            int prIndex = Last.indexOf("}");
            String  x3 = Last.substring(0, Last.startsWith(",", prIndex + 1) ? prIndex + 2 : prIndex + 1);
            Base = Base.replace(x3, "");
        }

        // The pruned text must be saved first, because WriteHistory reads the file again and puts
        // a new entry for the film, stamped with the current time, at the front.
        WriteFile(context, "history", Base);

        WriteHistory(context,  FilmName,  FilmURI);
    }

    public static void DeleteFav(Context context, String FilmName)
    {
        File path = context.getFilesDir();
        File file = new File(path, "favourites");
        String Base = ReadFile(context, file);
        FilmName = FilmName.replace("\"", " ");

        if(Base.contains(",{\"name\":\"" + FilmName + "\","))
        {
            int index = Base.indexOf(",{\"name\":\"" + FilmName + "\",");
            String Last = Base.substring(index);
            int prIndex = Last.indexOf("}");
            String  x3 = Last.substring(0, prIndex + 1);
            Base = Base.replace(x3, "");
        }

        if(Base.contains("[{\"name\":\"" + FilmName + "\","))
        {
            int index = Base.indexOf("[{\"name\":\"" + FilmName + "\",");
            String Last = Base.substring(index).substring(1);
            int prIndex = Last.indexOf("}");
            String  x3 = Last.substring(0, Last.startsWith(",", prIndex + 1) ? prIndex + 2 : prIndex + 1);
            Base = Base.replace(x3, "");
        }

        WriteFile(context, "favourites", Base);

        // The toast appears whether or not an entry matched.
        Toast.makeText(context, R.string.fav_is_deleted, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the whole file with FileData encoded as UTF-8; any failure is swallowed.
     */
    public static void WriteFile(Context context, String FileName, String FileData)
    {
        File path = context.getFilesDir();
        File file = new File(path, FileName);
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file),  Charset.forName("UTF-8"));
            try { writer.write(FileData); } finally {writer.close();}
        }
        catch (Exception ex)
        {
        }
    }

    public static String ReadString(Context context, String FileName)
    {
        String dec = "";

        File path = context.getFilesDir();

        File file = new File(path, FileName);


        // A missing file has length 0, and the FileInputStream constructor then throws, giving
        // "err"; an existing empty file gives "".
        int length = (int) file.length();

        byte[] bytes = new byte[length];

        try {
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(bytes);
            } finally {
                in.close();
            }

            // new String uses the platform default charset, which is UTF-8 on Android and matches
            // what WriteFile writes.
            dec = new String(bytes);
        }
        catch (Exception ex)
        {
            dec = "err";
        }

        return dec;
    }

    public static String ReadFile(Context context, File file)
    {
        String dec = "";
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(bytes);
            } finally {
                in.close();
            }

            dec = new String(bytes);
        }
        catch (Exception ex)
        {
            dec = "err";
        }
        return dec;
    }

    public static String GetAsJson(String FilmName, String FilmURI)
    {
        // The date has the form day.month.year / hours:minutes:seconds, in the device time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy / HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        final String dateTimeString = sdf.format(new Date());
        // Only quotes in the name are replaced, by spaces, and the URI is inserted as given; the
        // result is one flat object with name, uri and date keys.
        String json = "{\"name\":\""+FilmName.replace("\"", " ")+"\",\"uri\":\""+FilmURI+"\",\"date\":\""+dateTimeString+"\"}";
        return json;

    }

    public static boolean haveStoragePermission(Context c) {
        // The cast requires c to be an Activity and throws ClassCastException for any other
        // context.
        Activity page = (Activity) c;

        // Runtime permissions exist from API 23; on older versions the permission is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            if (page.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("Permission", "You have permission");
                return true;
            } else {
                Log.e("Permission error", "You have asked for permission");
                // A missing permission starts the system request with request code 1 and returns
                // false at once; the user's answer arrives later through the Activity's permission
                // callback.
                ActivityCompat.requestPermissions(page, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.i("Permission", "You already have the permission");
            return true;
        }
    }
}

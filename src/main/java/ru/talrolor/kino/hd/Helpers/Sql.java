/*
 * Keeps the app's local state in SQLite: a playback position per id, one saved link, three lists
 * of titles (favourites, a next list and a history), notification rows and watched season/episode
 * markers. Writers keep one row per id by deleting any match and then inserting a fresh row.
 * Readers return a fixed default (0, "", false or null) when no row matches. The json methods turn
 * each row into a JSONObject string, walking from the last row the query returns to the first.
 * Each method creates its own table first, so the methods can be called in any order.
 */
package ru.talrolor.kino.hd.Helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every table lives in one SQLite file, PellaTo/DataBase/pellato.db under external storage. Each
 * method opens the file, creates its table if needed, does its work and closes it, so no
 * connection is held between calls. All columns are VARCHAR and every value is stored as text.
 * Failures are swallowed: writers do nothing and readers fall back to their default result.
 */
public class Sql {

    /**
     * Stores position as text under id, with at most one row per id from this method: a matching
     * row is deleted and a new one inserted. Example: Work("7","1500") and then Work("7","2000")
     * leaves the single row ("7","2000"). A null argument is stored as the text "null", because
     * String.valueOf(Object) turns null into that word.
     */
    public static void Work (String id,String position) {

        try {

            File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
            // The folder must exist before openOrCreateDatabase, which does not create missing
            // parent directories and would fail into the catch below.
            if(!folder.exists())
                folder.mkdirs();

            SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

            // Every method issues this CREATE, so reading before any write still finds an empty
            // table and returns the default.
            mydatabase.execSQL("CREATE TABLE IF NOT EXISTS positions(id VARCHAR,position VARCHAR);");

            // The cursor is used only for its row count; the id column it selects is never read.
            Cursor resultSet = mydatabase.rawQuery("SELECT id FROM positions WHERE id=?", new String[]{String.valueOf(id)});

            // Both branches end in the same INSERT; the delete step is what stops a second row
            // with the same id from building up.
            if(resultSet.getCount()>0) {

                mydatabase.execSQL("DELETE FROM positions WHERE id=?;", new Object[]{String.valueOf(id)});
                mydatabase.execSQL("INSERT INTO positions VALUES(?,?);", new Object[]{String.valueOf(id), String.valueOf(position)});

            } else {

                mydatabase.execSQL("INSERT INTO positions VALUES(?,?);", new Object[]{String.valueOf(id), String.valueOf(position)});

            }

            // The cursor is closed before the database it reads from.
            resultSet.close();
            mydatabase.close();

        } catch (Exception ignored) {}

    }

    /**
     * Returns the stored position parsed as an int, or 0 when no row matches, the text is not a
     * number, or anything fails. Example: a stored "1500" gives 1500, and a stored "abc" gives 0.
     * If several rows share the id, only the first row returned is read.
     */
    public static Integer Get (String id) {

        int position = 0;

        try {

            File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
            if(!folder.exists())
                folder.mkdirs();

            SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

            mydatabase.execSQL("CREATE TABLE IF NOT EXISTS positions(id VARCHAR,position VARCHAR);");

            // Only the position column is selected, so it sits at index 0 of the cursor.
            Cursor resultSet = mydatabase.rawQuery("SELECT position FROM positions WHERE id=?", new String[]{String.valueOf(id)});

            if(resultSet.getCount()>0) {

                resultSet.moveToFirst();
                String res = resultSet.getString(0);
                // parseInt throws on non-numeric text. The catch here then leaves position at 0.
                try {
                    position = Integer.parseInt(res);
                } catch (NumberFormatException ignored) {}
            }

            resultSet.close();
            mydatabase.close();

        } catch (Exception e) {
            // Any other failure is only logged under the tag "err", and position keeps its
            // starting value of 0.
            Log.e("err", e.getMessage());
        }

        return position;

    }

    /**
     * Groups the single saved link and three title tables. Favourites and NextList share one
     * column layout and one set of operations, and History adds four more columns.
     */
    public static class Profile {

        /**
         * The last_item table is used as a single slot holding one link.
         */
        public static class LastItem {

            /**
             * Empties the table and inserts link, so after a successful call the table holds
             * exactly one row. A null link is stored as the text "null".
             */
            public static void set (String link) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS last_item(link VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT * FROM last_item", null);

                    if(resultSet.getCount()>0) {

                        // DELETE without WHERE removes every row, which keeps the table at one row
                        // after the insert below.
                        mydatabase.execSQL("DELETE FROM last_item;");
                        mydatabase.execSQL("INSERT INTO last_item VALUES(?);", new Object[]{String.valueOf(link)});

                    } else {

                        mydatabase.execSQL("INSERT INTO last_item VALUES(?);", new Object[]{String.valueOf(link)});
                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * Returns the link in the first row, or "" when the table is empty or the read fails.
             */
            public static String get () {

                String link = "";

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS last_item(link VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT * FROM last_item", null);

                    if(resultSet.getCount()>0) {

                        resultSet.moveToFirst();
                        // SELECT * returns every column, so the link column is found by name
                        // rather than by position.
                        link = resultSet.getString(resultSet.getColumnIndex("link"));

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception ignored) {}

                return link;
            }

        }

        /**
         * Stores favourite titles in the favourites table, one row per id when written through
         * set.
         */
        public static class Favourites {

            /**
             * Replaces any row with the same id. The parameter order differs from the column
             * order, so the VALUES array maps FilmName to name and desc to descr. Any change to
             * the table or the parameters must keep this array in column order: id, name, link,
             * descr, poster, genres.
             */
            public static void set (String id, String link, String poster, String genres, String desc, String FilmName) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor resultSet = myDatabase.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(id)});

                    // Both branches insert the same six values; the extra DELETE in the first
                    // branch drops the old row for this id.
                    if (resultSet.getCount() > 0) {

                        myDatabase.execSQL("DELETE FROM favourites WHERE id=?;", new Object[]{String.valueOf(id)});
                        myDatabase.execSQL("INSERT INTO favourites VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(FilmName), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genres)});

                    } else {

                        myDatabase.execSQL("INSERT INTO favourites VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(FilmName), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genres)});

                    }

                    resultSet.close();
                    myDatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * Deletes every row whose id matches. The count check only skips a DELETE that would
             * match nothing, so a missing id leaves the table unchanged.
             */
            public static void remove (String id) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor resultSet = myDatabase.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        myDatabase.execSQL("DELETE FROM favourites WHERE id=?;", new Object[]{String.valueOf(id)});

                    }

                    resultSet.close();
                    myDatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * True when at least one row has this id. False when none does or when opening or
             * querying fails.
             */
            public static boolean exists (String id) {

                boolean result = false;

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        result = true;

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception ignored) {
                    result = false;
                }

                return result;

            }

            /**
             * Returns one JSON string per row, with keys id, name, link, poster, desc and genres,
             * ordered from the last row the query returns to the first. For rows A, B, C it gives
             * [C, B, A]. It returns null rather than an empty array when the table is empty or an
             * exception escapes.
             */
            @Nullable
            public static String[] json() {

                String[] array = null;

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT * FROM favourites", null);
                    // On an empty cursor moveToLast leaves the position before the first row, so
                    // isBeforeFirst is already true and the loop never runs.
                    resultSet.moveToLast();

                    ArrayList<String> list = new ArrayList<>();

                    // The loop ends once moveToPrevious steps back from row 0, which puts the
                    // cursor before the first row.
                    while (!resultSet.isBeforeFirst()) {

                        JSONObject object = new JSONObject();

                        try {

                            object.put("id", resultSet.getString(resultSet.getColumnIndex("id")));
                            object.put("name", resultSet.getString(resultSet.getColumnIndex("name")));
                            object.put("link", resultSet.getString(resultSet.getColumnIndex("link")));
                            object.put("poster", resultSet.getString(resultSet.getColumnIndex("poster")));
                            // The descr column is written under the key "desc", with newlines
                            // removed and the ends trimmed: " Plot\nline " becomes "Plotline". A
                            // null descr makes replace throw a NullPointerException, which reaches
                            // the outer catch and makes the whole result null.
                            object.put("desc", resultSet.getString(resultSet.getColumnIndex("descr")).replace("\n", "").trim());
                            object.put("genres", resultSet.getString(resultSet.getColumnIndex("genres")));

                            list.add(object.toString());

                            resultSet.moveToPrevious();

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }

                    }

                    // list.size() is 0 only when the table has no rows, and array then stays null.
                    if (list.size() > 0) {

                        array = new String[list.size()];
                        array = list.toArray(array);

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception e) {

                    // Any exception logs its message under the tag "ex" and drops any rows already
                    // gathered.
                    Log.e("ex", e.getMessage());
                    array = null;

                }

                return array;

            }

        }

        /**
         * Same columns and behaviour as Favourites, but on the separate nextlist table, so an id
         * can be present in both without one affecting the other.
         */
        public static class NextList {

            /**
             * Replaces any nextlist row with this id, with FilmName going to name and desc going
             * to descr as in Favourites.set.
             */
            public static void set (String id, String link, String poster, String genres, String desc, String FilmName) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor resultSet = myDatabase.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        myDatabase.execSQL("DELETE FROM nextlist WHERE id=?;", new Object[]{String.valueOf(id)});
                        myDatabase.execSQL("INSERT INTO nextlist VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(FilmName), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genres)});

                    }  else {

                        myDatabase.execSQL("INSERT INTO nextlist VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(FilmName), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genres)});

                    }

                    resultSet.close();
                    myDatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * Removes every nextlist row with this id; an unknown id does nothing.
             */
            public static void remove (String id) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor resultSet = myDatabase.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        myDatabase.execSQL("DELETE FROM nextlist WHERE id=?;", new Object[]{String.valueOf(id)});

                    }

                    resultSet.close();
                    myDatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * True when a nextlist row has this id; false when none does or on any failure.
             */
            public static boolean exists (String id) {

                boolean result = false;

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        result = true;

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception ignored) {
                    result = false;
                }

                return result;

            }

            /**
             * Builds the same six-key JSON strings as Favourites.json from nextlist rows, last row
             * first, and returns null when the table is empty or anything fails.
             */
            @Nullable
            public static String[] json() {

                String[] array = null;

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT * FROM nextlist", null);
                    resultSet.moveToLast();

                    ArrayList<String> list = new ArrayList<>();

                    while (!resultSet.isBeforeFirst()) {

                        JSONObject object = new JSONObject();

                        try {

                            object.put("id", resultSet.getString(resultSet.getColumnIndex("id")));
                            object.put("name", resultSet.getString(resultSet.getColumnIndex("name")));
                            object.put("link", resultSet.getString(resultSet.getColumnIndex("link")));
                            object.put("poster", resultSet.getString(resultSet.getColumnIndex("poster")));
                            // As in Favourites.json, newlines are removed and the ends trimmed
                            // before the value is stored under "desc", and a null descr makes the
                            // whole result null.
                            object.put("desc", resultSet.getString(resultSet.getColumnIndex("descr")).replace("\n", "").trim());
                            object.put("genres", resultSet.getString(resultSet.getColumnIndex("genres")));

                            list.add(object.toString());

                            resultSet.moveToPrevious();

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }

                    }

                    if (list.size() > 0) {

                        array = new String[list.size()];
                        array = list.toArray(array);

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception e) {

                    Log.e("ex", e.getMessage());
                    array = null;

                }

                return array;

            }

        }

        /**
         * Keeps viewed titles in the history table, which adds timestamp, season, episode and
         * service columns to the six used by Favourites.
         */
        public static class History {

            /**
             * Replaces any history row with this id and stamps it with the current time. season,
             * episode and service are stored as given; a null one is stored as the text "null".
             */
            public static void set (String id, String link, String poster, String genres, String desc, String FilmName, String season, String episode, String service) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");
                    Cursor resultSet = myDatabase.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(id)});

                    // Whole seconds since the Unix epoch, because dividing the millisecond clock
                    // by 1000 drops the fraction: 1234567 ms gives 1234. It is taken on each call,
                    // so saving an id again refreshes its time.
                    long timestamp = System.currentTimeMillis() / 1000L;
                    if (resultSet.getCount() > 0) {

                        myDatabase.execSQL("DELETE FROM history WHERE id=?;", new Object[]{String.valueOf(id)});
                        // The ten values follow the table's column order: id, name, link, descr,
                        // poster, genres, timestamp, season, episode, service.
                        myDatabase.execSQL("INSERT INTO history VALUES(?,?,?,?,?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(FilmName), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genres), String.valueOf(timestamp), String.valueOf(season), String.valueOf(episode), String.valueOf(service)});

                    } else {

                        myDatabase.execSQL("INSERT INTO history VALUES(?,?,?,?,?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(FilmName), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genres), String.valueOf(timestamp), String.valueOf(season), String.valueOf(episode), String.valueOf(service)});

                    }

                    resultSet.close();
                    myDatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * Removes every history row with this id; an unknown id does nothing.
             */
            public static void remove (String id) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");
                    Cursor resultSet = myDatabase.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        myDatabase.execSQL("DELETE FROM history WHERE id=?;", new Object[]{String.valueOf(id)});

                    }

                    resultSet.close();
                    myDatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * True when a history row has this id; false when none does or on any failure.
             */
            public static boolean exists (String id) {

                boolean result = false;

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        result = true;

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception ignored) {
                    result = false;
                }

                return result;

            }

            /**
             * Returns history rows as JSON strings, last row first, or null when the table is
             * empty or anything fails. Only the six keys shared with Favourites are written, so
             * timestamp, season, episode and service never appear in the output.
             */
            @Nullable
            public static String[] json() {

                String[] array = null;

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT * FROM history", null);
                    resultSet.moveToLast();

                    ArrayList<String> list = new ArrayList<>();

                    while (!resultSet.isBeforeFirst()) {

                        JSONObject object = new JSONObject();

                        try {

                            object.put("id", resultSet.getString(resultSet.getColumnIndex("id")));
                            object.put("name", resultSet.getString(resultSet.getColumnIndex("name")));
                            object.put("link", resultSet.getString(resultSet.getColumnIndex("link")));
                            object.put("poster", resultSet.getString(resultSet.getColumnIndex("poster")));
                            // A null descr here also throws in replace and makes json return null.
                            object.put("desc", resultSet.getString(resultSet.getColumnIndex("descr")).replace("\n", "").trim());
                            object.put("genres", resultSet.getString(resultSet.getColumnIndex("genres")));

                            list.add(object.toString());

                            resultSet.moveToPrevious();

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }

                    if (list.size() > 0) {

                        array = new String[list.size()];
                        array = list.toArray(array);

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception e) {

                    Log.e("ex", e.getMessage());
                    array = null;

                }

                return array;

            }

        }

    }

    /**
     * Groups the notification rows, which are kept apart from the Profile tables.
     */
    public static class Notification {

        /**
         * Stores one notifications row per id when written through set, with season, episode, a
         * datetime and an sid beside the name and link.
         */
        public static class Serials {

            /**
             * Replaces any row with this id. datetime is stored exactly as the caller gives it and
             * is not produced here. Values go in column order: id, name (from FilmName), link,
             * season, episode, datetime, sid.
             */
            public static void set (String id, String link, String FilmName, String season, String episode, String datetime, String sid) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");
                    Cursor resultSet = myDatabase.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        // The old row for this id is dropped first so the insert below does not
                        // create a second row.
                        myDatabase.execSQL("DELETE FROM notifications WHERE id=?;", new Object[]{String.valueOf(id)});
                        myDatabase.execSQL("INSERT INTO notifications VALUES(?,?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(FilmName), String.valueOf(link), String.valueOf(season), String.valueOf(episode), String.valueOf(datetime), String.valueOf(sid)});

                    } else {

                        myDatabase.execSQL("INSERT INTO notifications VALUES(?,?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(FilmName), String.valueOf(link), String.valueOf(season), String.valueOf(episode), String.valueOf(datetime), String.valueOf(sid)});

                    }

                    resultSet.close();
                    myDatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * Removes every notification row with this id; an unknown id does nothing.
             */
            public static void remove (String id) {

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");

                    Cursor resultSet = myDatabase.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        myDatabase.execSQL("DELETE FROM notifications WHERE id=?;", new Object[]{String.valueOf(id)});

                    }

                    resultSet.close();
                    myDatabase.close();

                } catch (Exception ignored) {}

            }

            /**
             * True when a notification row has this id; false when none does or on any failure.
             */
            public static boolean exists (String id) {

                boolean result = false;

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(id)});

                    if (resultSet.getCount() > 0) {

                        result = true;

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception ignored) {
                    result = false;
                }

                return result;

            }

            /**
             * Returns each notification as a JSON string with keys id, name, link, season,
             * episode, datetime and sid, last row first. It returns null when the table is empty
             * or anything fails.
             */
            @Nullable
            public static String[] json() {

                String[] array = null;

                try {

                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if(!folder.exists())
                        folder.mkdirs();

                    SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                    mydatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");
                    Cursor resultSet = mydatabase.rawQuery("SELECT * FROM notifications", null);
                    resultSet.moveToLast();

                    ArrayList<String> list = new ArrayList<>();

                    while (!resultSet.isBeforeFirst()) {

                        JSONObject object = new JSONObject();

                        try {

                            object.put("id", resultSet.getString(resultSet.getColumnIndex("id")));
                            object.put("name", resultSet.getString(resultSet.getColumnIndex("name")));
                            object.put("link", resultSet.getString(resultSet.getColumnIndex("link")));
                            object.put("season", resultSet.getString(resultSet.getColumnIndex("season")));
                            // Only the episode value is trimmed. A null episode throws in trim,
                            // and the outer catch then returns null for the whole list.
                            object.put("episode", resultSet.getString(resultSet.getColumnIndex("episode")).trim());
                            object.put("datetime", resultSet.getString(resultSet.getColumnIndex("datetime")));
                            object.put("sid", resultSet.getString(resultSet.getColumnIndex("sid")));


                            list.add(object.toString());

                            resultSet.moveToPrevious();

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }

                    }

                    if (list.size() > 0) {

                        array = new String[list.size()];
                        array = list.toArray(array);

                    }

                    resultSet.close();
                    mydatabase.close();

                } catch (Exception e) {

                    Log.e("ex", e.getMessage());
                    array = null;

                }

                return array;

            }

        }

    }

    /**
     * Records watched episodes: each id has one row whose data is a chain of markers shaped like
     * s<season>e<serie>;.
     */
    public static class Seasons {

        /**
         * Appends this episode's marker to the row for id, or creates the row when none exists.
         * Example: set("9","2","5") on an empty table stores "s2e5;", and set("9","2","6") then
         * stores "s2e5;s2e6;". A repeated call appends the marker again, which get still reports
         * as true.
         */
        public static void set (String id, String season, String serie) {

            // The leading "s" and the closing ";" mark where each marker starts and ends, which
            // get relies on to avoid partial matches.
            String value = "s" + season + "e" + serie + ";";

            try {

                File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                if(!folder.exists())
                    folder.mkdirs();

                SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                mydatabase.execSQL("CREATE TABLE IF NOT EXISTS seasons(id VARCHAR,data VARCHAR);");
                Cursor resultSet = mydatabase.rawQuery("SELECT * FROM seasons WHERE id=?;", new String[]{String.valueOf(id)});

                if (resultSet.getCount() > 0) {

                    resultSet.moveToFirst();
                    // Only the first matching row is read. Its data is extended and then written
                    // back in place of every row with this id.
                    String data = resultSet.getString(resultSet.getColumnIndex("data"));
                    data += value;

                    mydatabase.execSQL("DELETE FROM seasons WHERE id=?;", new Object[]{String.valueOf(id)});
                    mydatabase.execSQL("INSERT INTO seasons VALUES(?,?);", new Object[]{String.valueOf(id), data});

                } else {

                    mydatabase.execSQL("INSERT INTO seasons VALUES(?,?);", new Object[]{String.valueOf(id), value});

                }

                resultSet.close();
                mydatabase.close();

            } catch (Exception ignored) {}

        }

        /**
         * True when the marker for this season and serie appears in the row for id; false when
         * there is no row or anything fails.
         */
        public static boolean get (String id, String season, String serie) {

            String value = "s" + season + "e" + serie + ";";

            boolean result = false;

            try {

                File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                if(!folder.exists())
                    folder.mkdirs();

                SQLiteDatabase mydatabase = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);

                mydatabase.execSQL("CREATE TABLE IF NOT EXISTS seasons(id VARCHAR,data VARCHAR);");
                Cursor resultSet = mydatabase.rawQuery("SELECT * FROM seasons WHERE id=?;", new String[]{String.valueOf(id)});

                if (resultSet.getCount() > 0) {

                    resultSet.moveToFirst();
                    String data = resultSet.getString(resultSet.getColumnIndex("data"));

                    // contains is a plain substring test that depends on the marker shape. With
                    // data "s12e15;", the marker "s2e1;" does not match, because "s" must come
                    // just before "2" and ";" must come just after "e1". With data "s2e5;s2e6;",
                    // season "2" and serie "6" give "s2e6;", which is found.
                    result = data.contains(value);

                }

                resultSet.close();
                mydatabase.close();

            } catch (Exception ignored) {}

            return result;

        }

    }

}

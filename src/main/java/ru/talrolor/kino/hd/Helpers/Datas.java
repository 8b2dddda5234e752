/*
 * Keeps three lists on external storage (History, Favs and Orders) plus a playlist file. Each list
 * class reads its whole file as one string. Its set prepends a record built by JSON.Get and
 * rewrites the file, check searches for the record's id tag, and remove rebuilds the record from
 * all four values and deletes matching text. Playlist instead overwrites playlist.m3u with a
 * caller-supplied string and reports its path. Each file-touching method recreates the
 * PellaTo/Data directory when it is missing, and I/O errors are logged or printed rather than
 * thrown.
 */
package ru.talrolor.kino.hd.Helpers;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Each list lives in its own file under PellaTo/Data on external storage, stored as <item> records
 * joined on one line with no newline.
 */
public class Datas {
    /**
     * Records are prepended, so the newest entry comes first; the same entry added twice is stored
     * twice.
     */
    public static class History {
        private static final String FILENAME = Environment.getExternalStorageDirectory() + "/PellaTo/Data/history.khd";

        // Returns the last line of the file
        public static String read() {
            // Because set writes no newline, the last line is the whole file; a value containing a
            // line break would make read return only what follows it. A missing file prints a
            // stack trace and yields "".
            String result = "";
            String s = "";

            try {
                File path = Environment.getExternalStorageDirectory();
                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File sdFile = new File(file, "history.khd");

                BufferedReader br = new BufferedReader( new FileReader(sdFile));
                try {
                    while ((s = br.readLine()) != null) {
                        result = s;
                    }
                } finally {
                    br.close();
                }
            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
            }
            catch(IOException e)   {
                e.printStackTrace();
                result = "";
            }

            return result;
        }

        public static void set(String ID, String Name, String Link, String Image) {

            // Example: with the file holding <item><i>7</i>…</item>, set("9", …) writes
            // <item><i>9</i>…</item><item><i>7</i>…</item>.
            String sender = JSON.Get(ID, Name, Link, Image);

            try {
                File path = Environment.getExternalStorageDirectory();

                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) {
                    file.mkdirs();
                }

                File sdFile = new File(file, "history.khd");
                String DATAS = "";

                // The old content is read before FileWriter truncates the file; reversing these
                // steps would lose it.
                if (sdFile.exists()) {
                    DATAS = read();
                    DATAS = sender + DATAS;
                } else {
                    DATAS = sender;
                }

                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(DATAS);
                bw.close();
            }


            catch (Exception ex) {
                Log.e("exsxs", ex.getMessage());
            }
        }

        /**
         * The tags around the id keep partial matches out: check("1") is false for a file holding
         * only <i>12</i>.
         */
        public static boolean check(String ID) {
            String JSON_DATA = read();
            return JSON_DATA.contains("<i>" + ID + "</i>");
        }

        public static void remove(String ID, String Name, String Link, String Image) {
            String JSON_DATA = JSON.Get(ID, Name, Link, Image);
            // Only a record whose id, name, link and image all equal the stored ones is removed,
            // and replace drops every copy. If nothing matches, the file is rewritten unchanged,
            // and a missing file is created empty.
            String DATAS = read().replace(JSON_DATA, "");

            try {
                File path = Environment.getExternalStorageDirectory();
                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) { file.mkdirs(); }
                File sdFile = new File(file, "history.khd");

                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(DATAS);
                bw.close();
            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
            }
            catch(IOException e)   {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same format and rules as History, stored in favs.khd. set does not look for an existing
     * record, so check must come before set to avoid duplicates.
     */
    public static class Favs {
        private static final String FILENAME = Environment.getExternalStorageDirectory() + "/PellaTo/Data/favs.khd";

        // Returns the last line of the file
        public static String read() {
            // An IOException during reading resets result to "", so a read failure returns an
            // empty list rather than a fragment.
            String result = "";
            String s = "";

            try {
                File path = Environment.getExternalStorageDirectory();
                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) { file.mkdirs(); }
                File sdFile = new File(file, "favs.khd");

                BufferedReader br = new BufferedReader( new FileReader(sdFile));
                try {
                    while ((s = br.readLine()) != null) {
                        result = s;
                    }
                } finally {
                    br.close();
                }
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            } catch(IOException e)   {
                e.printStackTrace();
                result = "";
            }

            return result;
        }

        public static void set(String ID, String Name, String Link, String Image) {

            String sender = JSON.Get(ID, Name, Link, Image);

            try {
                File path = Environment.getExternalStorageDirectory();
                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) { file.mkdirs(); }
                File sdFile = new File(file, "favs.khd");
                String DATAS = "";

                if (sdFile.exists()) {
                    DATAS = read();
                    DATAS = sender + DATAS;
                } else {
                    DATAS = sender;
                }

                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(DATAS);
                bw.close();
            } catch (Exception ex) {
                Log.e("exsxs", ex.getMessage());
            }
        }

        /**
         * Reads the whole file on each call; an empty or missing file gives false.
         */
        public static boolean check(String ID) {
            String JSON_DATA = read();
            return JSON_DATA.contains("<i>" + ID + "</i>");
        }

        /**
         * Passing a different name, link or image than was stored leaves the favourite in place
         * even though its id matches.
         */
        public static void remove(String ID, String Name, String Link, String Image) {
            String JSON_DATA = JSON.Get(ID, Name, Link, Image);
            String DATAS = read().replace(JSON_DATA, "");

            try {
                File path = Environment.getExternalStorageDirectory();
                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) { file.mkdirs(); }
                File sdFile = new File(file, "favs.khd");

                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(DATAS);
                bw.close();
            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
            }
            catch(IOException e)   {
                e.printStackTrace();
            }
        }
    }

    /**
     * A third copy of the same store, kept in orders.khd. The record layout comes from JSON.Get,
     * but the id tag is repeated in each check, so a change to it must be made in all three
     * classes.
     */
    public static class Orders {
        private static final String FILENAME = Environment.getExternalStorageDirectory() + "/PellaTo/Data/orders.khd";

        // Returns the last line of the file
        public static String read() {
            String result = "";
            String s = "";

            try {
                File path = Environment.getExternalStorageDirectory();
                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) { file.mkdirs(); }
                File sdFile = new File(file, "orders.khd");

                BufferedReader br = new BufferedReader( new FileReader(sdFile));
                try {
                    while ((s = br.readLine()) != null) {
                        result = s;
                    }
                } finally {
                    br.close();
                }
            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
            }
            catch(IOException e)   {
                e.printStackTrace();
                result = "";
            }

            return result;
        }

        public static void set(String ID, String Name, String Link, String Image) {

            String sender = JSON.Get(ID, Name, Link, Image);

            try {
                File path = Environment.getExternalStorageDirectory();

                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) {
                    file.mkdirs();
                }

                File sdFile = new File(file, "orders.khd");
                String DATAS = "";

                // On the first call the file is absent, so only the new record is written and read
                // is skipped.
                if (sdFile.exists()) {
                    DATAS = read();
                    DATAS = sender + DATAS;
                } else {
                    DATAS = sender;
                }

                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(DATAS);
                bw.close();
            }


            catch (Exception ex) {
                Log.e("exsxs", ex.getMessage());
            }
        }

        /**
         * Matches on the id alone, while remove needs all four values, so check can be true for a
         * record that remove, given other values, leaves in place.
         */
        public static boolean check(String ID) {
            String JSON_DATA = read();
            return JSON_DATA.contains("<i>" + ID + "</i>");
        }

        public static void remove(String ID, String Name, String Link, String Image) {
            String JSON_DATA = JSON.Get(ID, Name, Link, Image);
            String DATAS = read().replace(JSON_DATA, "");

            try {
                File path = Environment.getExternalStorageDirectory();
                File file = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!file.exists()) { file.mkdirs(); }
                File sdFile = new File(file, "orders.khd");

                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(DATAS);
                bw.close();
            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
            }
            catch(IOException e)   {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the lists, the playlist is replaced as a whole on each set rather than prepended to.
     */
    public static class Playlist {
        private static final String FILENAME = Environment.getExternalStorageDirectory() + "/PellaTo/Data/playlist.m3u";

        public static void set(String playlistString) {

            try {
                File path = Environment.getExternalStorageDirectory();

                File dir = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File sdFile = new File(dir, "playlist.m3u");

                // FileWriter without append already truncates, so the written result is the same
                // even if this delete fails.
                if (sdFile.exists()) {
                    sdFile.delete();
                }

                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(playlistString);
                bw.close();
            }


            catch (Exception ex) {
                Log.e("exsxs", ex.getMessage());
            }
        }

        /**
         * Returns the file path even when no playlist has been written yet; only the directory is
         * created here.
         */
        public static String Path() {

                File path = Environment.getExternalStorageDirectory();

                File dir = new File(path.getAbsolutePath() + "/PellaTo/Data/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File sdFile = new File(dir, "playlist.m3u");

            return sdFile.toString();
        }


    }

    private static class JSON{

        /**
         * Builds one record with the values inserted as given, with no escaping and no newline. A
         * value containing a tag such as </i> stays in the text unchanged, and null becomes the
         * text "null".
         */
        private static String Get(String ID, String Name, String Link, String Image) {
            return
                "<item>" +
                    "<i>" + ID + "</i>" +
                    "<n>" + Name + "</n>" +
                    "<l>" + Link + "</l>" +
                    "<s>" + Image + "</s>" +
                "</item>";

        }
    }
}

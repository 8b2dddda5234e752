/*
 * Keeps two lists of viewed items as plain text files, "FilmHistory" through Profile and "Seeing"
 * through the outer methods. Each entry is the last path segment of a link, wrapped in "|" marks.
 * Set puts the new entry in front of the stored text, and Get tests membership with a substring
 * search.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

public class FileExt {

    public static class Profile
    {
        public static void Set(Context context, String FilmURI)
        {
            String History = Storage.ReadString(context, "FilmHistory");
            // ReadString returns "err" when the file cannot be read, which includes before the
            // first write, and "" for an empty file; both cases start a new list.
            if(History.startsWith("err") || History.length()==0)
            {
                Storage.WriteFile(context, "FilmHistory", "|" + FilmURI.substring(FilmURI.lastIndexOf("/")).substring(1) + "|");
            }
            else
            {
                // Entries are prepended with no duplicate check: storing ".../films/123" and then
                // ".../films/456" gives "|456||123|".
                Storage.WriteFile(context, "FilmHistory", "|" + FilmURI.substring(FilmURI.lastIndexOf("/")).substring(1) + "|" + History);
            }
        }

        public static Boolean Get(Context context, String FilmURI)
        {
            String History = Storage.ReadString(context, "FilmHistory");
            String Lastname = FilmURI.substring(FilmURI.lastIndexOf("/")).substring(1);
            // A trailing comma on the link is dropped, so ".../films/123," is looked up as "123".
            if(Lastname.endsWith(","))
            {
                Lastname = Lastname.substring(0, Lastname.length()-1);
            }
            // The name is matched together with its "|" separators, so only a whole entry counts.
            if(History.contains("|" + Lastname + "|"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public static void Set(Context context, String FileURI)
    {
        String History = Storage.ReadString(context, "Seeing");
        if(History.startsWith("err") || History.length()==0)
        {
            Storage.WriteFile(context, "Seeing", "|" + FileURI.substring(FileURI.lastIndexOf("/")).substring(1) + "|");
        }
        else
        {
            Storage.WriteFile(context, "Seeing", "|" + FileURI.substring(FileURI.lastIndexOf("/")).substring(1) + "|" + History);
        }
    }

    public static Boolean Get(Context context, String FileURI)
    {
        String History = Storage.ReadString(context, "Seeing");
        String Lastname = FileURI.substring(FileURI.lastIndexOf("/")).substring(1);
        if(Lastname.endsWith(","))
        {
            Lastname = Lastname.substring(0, Lastname.length()-1);
        }
        // Set stores a link as given, so a stored "|name,|" also counts.
        if(History.contains("|" + Lastname + "|") || History.contains("|" + Lastname + ",|"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}

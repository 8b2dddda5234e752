/*
 * Resolves a name to a File under the app's internal files directory; constructing a File creates
 * nothing on disk.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

import java.io.File;

public class FileManager {

    public static void CreateText(Context context, String Name, String Data)
    {
        File file = new File(context.getFilesDir(), Name);
    }
}

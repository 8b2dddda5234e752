/*
 * Reports whether Build.CPU_ABI is exactly "armeabi-v7a"; any other ABI string, such as
 * "arm64-v8a", gives false.
 */
package ru.talrolor.kino.hd.Helpers;

import android.os.Build;

public class ProcessorHelper {
    public static boolean isARMV7()
    {
        if (Build.CPU_ABI.equals("armeabi-v7a"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}

/*
 * Registers the device once: Updater.AddUser runs only while the DEVICE_REG_SETTINGS flag is
 * false, and the flag is then set.
 */
package ru.talrolor.kino.hd.Extensions;

import android.content.Context;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Updater;

public class Device {
    public static void Register(Context mainpage){
        if(!Settings.DEVICE_REG_SETTINGS.get(mainpage)) {
            Updater.AddUser();
            Settings.DEVICE_REG_SETTINGS.set(mainpage, true);
        }
    }
}

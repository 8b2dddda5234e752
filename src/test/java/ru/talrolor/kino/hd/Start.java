package ru.talrolor.kino.hd;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows:
 * mvn -q test -Dtest=Start [-Dlauncher=MainPage|new_main|FilmixMain]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Host.start(System.getProperty("launcher", "MainPage"));
        Host.pass(3000);
        System.out.println(Host.screen(activity));
    }
}

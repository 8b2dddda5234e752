package com.pellato.filmix.Views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.talrolor.kino.hd.Extensions.ContactUs;

/**
 * The feedback screen of this UI is the app's ContactUs form: this entry hands on to it and
 * closes, so back returns to the screen that opened it. It shows nothing itself, so the manifest
 * gives it a theme such as @android:style/Theme.NoDisplay.
 */
public class Support extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ContactUs.class));
        finish();
    }
}

package ru.talrolor.kino.hd.Services.MoonwalkService;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.talrolor.kino.hd.R;

public class MWSeasons extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mwseasons);
    }
}

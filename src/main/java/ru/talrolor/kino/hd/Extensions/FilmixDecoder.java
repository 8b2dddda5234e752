package ru.talrolor.kino.hd.Extensions;

/**
 * The player data of that site is written in the same form that Uppod.Decode reads: a leading
 * marker character, then every character as three hex digits. Both the translation links
 * (e.g. "..._[480,720].mp4" once decoded) and the serial playlist JSON come this way.
 */
public class FilmixDecoder {

    public static String HTML5(String data)
    {
        return Uppod.Decode(data);
    }
}

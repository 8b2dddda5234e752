package com.pellato.filmix.Helpers;

/**
 * The same player-data decoder as ru.talrolor.kino.hd.Extensions.Uppod, under this package.
 */
public class Uppod extends ru.talrolor.kino.hd.Extensions.Uppod {
}

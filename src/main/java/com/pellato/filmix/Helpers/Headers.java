/*
 * Builds a fresh map of headers for a JSON XMLHttpRequest-style call, each header holding a single
 * value in its own list. Origin and User-Agent come from Domain.Get and AnyHelper.RNDUserAgent and
 * are fetched again on every call.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.talrolor.kino.hd.Helpers.AnyHelper;

public class Headers {
    public static Map<String, List<String>> FilmixBase(Context c) {
        Map<String, List<String>> filmix_headers = new HashMap<>();
        List<String> tmp = new ArrayList<>();

        tmp.add("application/json, text/javascript, */*; q=0.01");
        filmix_headers.put("Accept", tmp);
        // A new list for each header keeps values from being shared between keys.
        tmp = new ArrayList<>();
        tmp.add("ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
        filmix_headers.put("Accept-Language", tmp);
        tmp = new ArrayList<>();
        tmp.add(Domain.Get(c));
        filmix_headers.put("Origin", tmp);
        tmp = new ArrayList<>();
        tmp.add(AnyHelper.RNDUserAgent(c));
        filmix_headers.put("User-Agent", tmp);
        tmp = new ArrayList<>();
        tmp.add("XMLHttpRequest");
        filmix_headers.put("X-Requested-With", tmp);
        return filmix_headers;
    }
}

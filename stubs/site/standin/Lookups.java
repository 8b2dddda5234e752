/*
 * Stand-in for the lookup hosts that the film pages ask for a title's video sources (their names
 * are hard-coded in the app; the tests route them here, answered by the Host header):
 * - 4h0y.yohoho.cc (Profile, new_profile): a POST of "title" ("Name (Year)" or "Name(Year)"),
 *   answered {"moonwalk": iframe link, "hdgo": iframe link, "iframe": the title's page on the
 *   iframe player that Services.VideoFrame reads, ".../kp/KP/"}, "" where the title has none;
 * - visearch.info/get-film?title= (ProfileFilmix, Extensions.KinoPoisk): a title Moonwalk holds,
 *   {"founded":true,"result":{"title","iframe_url","kinopoisk_id",…}}; else {"founded":false}.
 * Computed from the catalogue: a title's kp, and links into the Hdgo and Moonwalk stand-ins that
 * this one starts (hdgo, moonwalk) for the titles whose players name them.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Lookups {

    public static Site hdgo, moonwalk;

    private Lookups() {
    }

    public static void register(Site site) {
        try {
            hdgo = Site.start(Hdgo::register);
            moonwalk = Site.start(Moonwalk::register);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        site.params = java.nio.charset.StandardCharsets.UTF_8;
        site.on("/", request -> {
            String host = String.valueOf(request.header("Host"));
            Catalogue.Film film = byTitle(request.site.catalogue, request.param("title", ""));
            if (host.equals("4h0y.yohoho.cc") && request.method.equals("POST")) {
                JsonObject links = new JsonObject();
                links.addProperty("moonwalk", link(film, "moonwalk"));
                links.addProperty("hdgo", link(film, "hdgo"));
                links.addProperty("iframe", film == null ? "" : "https://videoframe.online/kp/" + film.kp + "/");
                request.json(links.toString());
            } else if (host.equals("visearch.info") && request.path.equals("/get-film")) {
                String iframe = link(film, "moonwalk");
                JsonObject root = new JsonObject();
                root.addProperty("founded", !iframe.isEmpty());
                if (!iframe.isEmpty()) {
                    JsonObject result = new JsonObject();
                    result.addProperty("title", film.title);
                    result.addProperty("title_orig", film.original);
                    result.addProperty("iframe_url", iframe);
                    result.addProperty("kinopoisk_id", film.kp);
                    result.addProperty("translator", film.sound);
                    root.add("result", result);
                }
                request.json(root.toString());
            } else {
                request.notFound();
            }
        });
    }

    /** The title named, with its year in brackets if given. */
    private static Catalogue.Film byTitle(Catalogue catalogue, String title) {
        Matcher named = Pattern.compile("(.*?)\\s*(?:\\((\\d{4})\\))?").matcher(title.trim());
        named.matches();
        for (Catalogue.Film film : catalogue.films)
            if (film.title.equalsIgnoreCase(named.group(1)) && (named.group(2) == null || named.group(2).equals("" + film.year))) return film;
        return null;
    }

    /** The title's iframe link on that player's stand-in: Hdgo's /hdgo/KP/, Moonwalk's first voice-over; "" where it has none. */
    private static String link(Catalogue.Film film, String player) {
        if (film == null || !film.players.contains(player)) return "";
        return player.equals("hdgo") ? hdgo.url() + "/hdgo/" + film.kp + "/"
                : moonwalk.url() + (film.isSerial() ? "/serial/" : "/video/") + film.kp + "t1/iframe";
    }
}

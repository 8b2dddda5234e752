/* Part of the stand-in sites (see Site): the films they serve, read from catalogue.json. */
package standin;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class Catalogue {

    public static final class Torrent {
        public int id;
        public String name, size;
        public int seeds;
    }

    public static final class Comment {
        public int id;
        public String author, date, text;
    }

    public static final class Review {
        public String author, date, title, text;
    }

    /** An account of the site (login form, profile page). */
    public static final class User {
        public int id;
        public String login, password, name, registered, location, sex, birthday;
        public boolean pro;
    }

    public static final class Film {
        public int id, year, views, likes, dislikes;
        public String title, original, slug, section, quality, country, duration, sound, description, date,
                poster, trailer, file, playlist;
        public float rating, kpRating, imdbRating;
        public String kp;
        public List<String> genres = new ArrayList<>(), tags = new ArrayList<>(), actors = new ArrayList<>(),
                directors = new ArrayList<>(), screens = new ArrayList<>();
        public List<Torrent> torrents = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
        public List<Review> reviews = new ArrayList<>();
        /** A serial's episode titles, season by season (its playlist and the video sources list them). */
        public List<List<String>> seasons = new ArrayList<>();
        /** The voice-overs a video source offers besides the film's own sound (Moonwalk's translator list). */
        public List<String> translations = new ArrayList<>();
        /** The players (hdgo, moonwalk) that hold the title: the lookup hosts (Lookups) link to them. */
        public List<String> players = new ArrayList<>();

        /** The film page's path, in the sites' form /id-slug.html. */
        public String link() {
            return "/" + id + "-" + slug + ".html";
        }

        public boolean isSerial() {
            return playlist != null;
        }

        /** An episode's video file (season and episode from 1), served under /video/, named for its title. */
        public String episodeFile(int season, int episode) {
            return "/video/" + id + "/" + slug + "-s" + season + "e" + episode + ".mp4";
        }
    }

    public List<Film> films = new ArrayList<>();
    /** Display names of the genre and tag slugs that the films and the site's paths use. */
    public java.util.Map<String, String> genreNames, tagNames;
    public List<User> users = new ArrayList<>();
    /** The site's filter codes (random pick): "gN" to a genre slug, "cN" to a country. */
    public java.util.Map<String, String> filterCodes = new java.util.LinkedHashMap<>();

    static Catalogue load() {
        try (Reader in = new InputStreamReader(Catalogue.class.getResourceAsStream("catalogue.json"), "UTF-8")) {
            return new Gson().fromJson(in, Catalogue.class);
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json", e);
        }
    }

    public Film byId(int id) {
        for (Film film : films) if (film.id == id) return film;
        return null;
    }

    /** The films of one section (e.g. "films", "serial"), newest first as the site lists them. */
    public List<Film> section(String section) {
        List<Film> list = new ArrayList<>();
        for (Film film : films) if (film.section.equals(section)) list.add(film);
        return list;
    }
}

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

        /** The film page's path, in the site's form /section/id-slug.html. */
        public String link() {
            return "/" + section + "/" + id + "-" + slug + ".html";
        }

        public boolean isSerial() {
            return playlist != null;
        }
    }

    public List<Film> films = new ArrayList<>();
    /** Display names of the genre and tag slugs that the films and the site's paths use. */
    public java.util.Map<String, String> genreNames, tagNames;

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

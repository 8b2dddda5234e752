/*
 * Part of the stand-in sites (see Site, Filmix): the third UI's title pages (/titles/ID-slug.html)
 * and what a title page calls: the vote, the episode info, the person card, and the player data
 * with a serial's playlist (/up/pl/ID.txt), both encoded as the site encodes them ("#" and three
 * hex digits a character). Computed from the catalogue: a person's id is the place of the name
 * among the catalogue's actors, from 1; a title's video heights come from its quality.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FilmixTitle {

    private FilmixTitle() {
    }

    public static void register(Site site) {
        site.on(Filmix.TITLES, FilmixTitle::page);
        site.on("/engine/ajax/rating.php", FilmixTitle::vote);
        site.on("/api/episodes/get", FilmixTitle::episodes);
        site.on("/api/person/short_info", FilmixTitle::person);
        site.on("/api/movies/player_data", FilmixTitle::player);
        site.on("/up/pl/", request -> {
            Catalogue.Film f = request.site.catalogue.byId(Integer.parseInt(request.path.replaceAll("\\D", "")));
            request.reply(200, "text/plain", encode(playlist(request.site, f).toString()));
        });
    }

    /** The video heights of a title, lowest first: CAMRip and the like 360, HD up to 720, 4K up to 2160. */
    public static List<Integer> heights(Catalogue.Film f) {
        List<Integer> heights = new ArrayList<>();
        int top = f.quality.contains("2160") || f.quality.contains("4K") ? 2160 : f.quality.contains("1080") ? 1080 : f.quality.contains("HD") ? 720 : 360;
        for (int h : new int[]{360, 480, 720, 1080, 2160}) if (h <= top) heights.add(h);
        return heights;
    }

    /** A file in the site's quality-list form: ROOT_[360,480,720].mp4. */
    static String qualities(Site site, String root, Catalogue.Film f) {
        return site.url() + root + "_" + heights(f).toString().replace(" ", "") + ".mp4";
    }

    /** The catalogue's actors, each once; a person's id is the place in this list, from 1. */
    static List<String> persons(Site site) {
        List<String> names = new ArrayList<>();
        for (Catalogue.Film f : site.catalogue.films)
            for (String a : f.actors) if (!names.contains(a)) names.add(a);
        return names;
    }

    static String encode(String text) {
        StringBuilder out = new StringBuilder("#");
        for (char c : text.toCharArray()) out.append(String.format("%03x", (int) c));
        return out.toString();
    }

    private static Catalogue.Film film(Request request, String id) {
        try {
            return request.site.catalogue.byId(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void page(Request request) throws IOException {
        Catalogue.Film f = film(request, request.path.substring(Filmix.TITLES.length()).replaceAll("-.*", ""));
        if (f == null) {
            request.html("<html><body><p class=\"title\">Страница не найдена</p></body></html>");
            return;
        }
        Site site = request.site;
        int votes = f.likes + f.dislikes;
        StringBuilder h = new StringBuilder("<html><head><meta property=\"og:image\" content=\"").append(site.url()).append(f.poster)
                .append("\"><script>meta_key = ['").append(f.id).append("', '").append(Integer.toHexString(f.slug.hashCode()))
                .append("'];</script></head><body><article class=\"fullstory news-").append(f.id).append("\" data-serial=\"")
                .append(f.isSerial() ? "yes" : "no").append("\"><h1 class=\"name\" itemprop=\"name\">").append(f.title)
                .append("</h1><div class=\"origin-name\" itemprop=\"alternativeHeadline\">").append(f.original).append("</div>")
                .append("<span class=\"kinopoisk btn-tooltip icon-kinopoisk\"><p>").append(f.kpRating).append("</p></span>")
                .append("<span class=\"imdb btn-tooltip icon-imdb\"><p>").append(f.imdbRating).append("</p></span>")
                .append("<span class=\"rateinf ratePos\">").append(f.likes).append("</span><span class=\"rateinf rateNeg\">").append(f.dislikes)
                .append("</span><div class=\"rating\" data-percent-p=\"").append(100 * f.likes / votes).append("\" data-percent-n=\"")
                .append(100 - 100 * f.likes / votes).append("\"></div><div class=\"quality\">").append(f.quality).append("</div>");
        if (f.isSerial()) {
            List<String> last = f.seasons.get(f.seasons.size() - 1);
            h.append("<span class=\"ico\">В эфире</span><span class=\"added-info\">").append(last.size()).append(" серия ")
                    .append(f.seasons.size()).append(" сезона</span>");
        }
        h.append("<div class=\"item\"><span class=\"label\">Страна:</span><span class=\"item-content\"><span><a href=\"").append(site.url())
                .append("/country/\">").append(f.country).append("</a></span></span></div><div class=\"item\"><span class=\"label\">Год:</span>")
                .append("<span class=\"item-content\"><a itemprop=\"copyrightYear\" href=\"").append(site.url()).append("/year/\">").append(f.year)
                .append("</a></span></div><div class=\"item\"><span class=\"label\">Режиссер:</span><span class=\"item-content\">");
        for (String d : f.directors)
            h.append("<span><a href =\"").append(site.url()).append("/person/\" itemprop=\"director\"><span itemprop=\"name\">").append(d).append("</span></a></span>");
        h.append("</span></div><div class=\"item\"><span class=\"label\">В ролях:</span><span class=\"item-content\">");
        for (String a : f.actors)
            h.append("<span><a href =\"").append(site.url()).append("/person/\" data-id=\"").append(persons(site).indexOf(a) + 1)
                    .append("\" itemprop=\"actor\"><span itemprop=\"name\">").append(a).append("</span></a></span>");
        h.append("</span></div><div class=\"item\"><span class=\"label\">Жанр:</span> <span class=\"item-content\">");
        for (String g : f.genres)
            h.append("<a href=\"").append(site.url()).append("/films/").append(g).append("\">").append(site.catalogue.genreNames.get(g)).append("</a> ");
        h.append("</span></div><div class=\"item\"><span class=\"label\">Перевод:</span><span class=\"item-content\">").append(f.sound)
                .append("</span></div><div class=\"item\"><span class=\"label\">Время:</span><span class=\"item-content\">").append(f.duration)
                .append("</span></div><div class=\"full-story\">").append(f.description).append("</div><time><meta itemprop=\"dateCreated\" content=\"")
                .append(f.date).append("\">").append(f.date).append("</time><ul class=\"frames-list\">");
        for (String s : f.screens) h.append("<li><img src=\"").append(s).append("\"></li>");
        h.append("</ul><ul class=\"tabs\"><li data-id=\"comments\"><a rel=\"nofollow\" href=\"").append(Filmix.comments(site, f))
                .append("\">Комментарии</a></li><li data-id=\"reviews\"><a rel=\"nofollow\" href=\"").append(Filmix.reviews(site, f))
                .append("\">Рецензии</a></li></ul></article><script>var trailerVideoLink5 = '")
                .append(encode(qualities(site, "/video/" + f.id + "/trailer-" + f.trailer, f)))
                .append("';</script><div id=\"careers-actor\" class=\"slider slider-main\"><ul>");
        // Other titles with one of this title's actors.
        for (Catalogue.Film o : site.catalogue.films)
            if (o != f && !java.util.Collections.disjoint(o.actors, f.actors))
                h.append("<li><a href=\"").append(Filmix.link(site, o)).append("\"><img src=\"").append(o.poster)
                        .append("\"><div class=\"film-name\">").append(o.title).append("</div></a></li>");
        request.html(h.append("</ul></div></body></html>").toString());
    }

    /** A vote adds one to the title's likes (go_rate=1) or dislikes (-1): {error:{p_votes,n_votes,p_rate,n_rate}}. */
    private static void vote(Request request) throws IOException {
        Catalogue.Film f = film(request, request.param("news_id", ""));
        if (f == null) {
            request.notFound();
            return;
        }
        boolean up = request.param("go_rate", "").equals("1");
        int p = f.likes + (up ? 1 : 0), n = f.dislikes + (up ? 0 : 1);
        request.json("{\"error\":{\"p_votes\":" + p + ",\"n_votes\":" + n + ",\"p_rate\":" + 100 * p / (p + n) + ",\"n_rate\":" + (100 - 100 * p / (p + n)) + "}}");
    }

    /** A serial's episodes season by season, newest season first: {message:{episodes:{"S":[{e,sd,n,d}]}}}. */
    private static void episodes(Request request) throws IOException {
        Catalogue.Film f = film(request, request.param("post_id", ""));
        JsonObject seasons = new JsonObject();
        for (int s = f == null ? 0 : f.seasons.size(); s > 0; s--) {
            JsonArray list = new JsonArray();
            for (int e = 1; e <= f.seasons.get(s - 1).size(); e++) {
                JsonObject episode = new JsonObject();
                episode.addProperty("e", e);
                episode.addProperty("sd", "");
                episode.addProperty("n", f.seasons.get(s - 1).get(e - 1));
                episode.addProperty("d", f.date);
                list.add(episode);
            }
            seasons.add(String.valueOf(s), list);
        }
        JsonObject message = new JsonObject();
        message.add("episodes", seasons);
        JsonObject root = new JsonObject();
        root.add("message", message);
        request.json(root.toString());
    }

    /** {message:{name,original_name,age_text,zodiak,birth,career,birth_place,poster,movies:[{title,url}]}}: the titles the person plays in. */
    private static void person(Request request) throws IOException {
        List<String> names = persons(request.site);
        int id = Integer.parseInt(request.param("id", "0"));
        if (id < 1 || id > names.size()) {
            request.notFound();
            return;
        }
        String name = names.get(id - 1);
        JsonObject p = new JsonObject();
        JsonArray movies = new JsonArray();
        for (Catalogue.Film f : request.site.catalogue.films)
            if (f.actors.contains(name)) {
                JsonObject movie = new JsonObject();
                movie.addProperty("title", f.title);
                movie.addProperty("url", Filmix.link(request.site, f));
                movies.add(movie);
                if (!p.has("birth_place")) p.addProperty("birth_place", f.country);
            }
        p.addProperty("name", name);
        p.addProperty("original_name", "");
        p.addProperty("age_text", "");
        p.addProperty("zodiak", "");
        p.addProperty("birth", "");
        p.addProperty("career", "Актёр");
        p.addProperty("poster", request.site.url() + "/uploads/persons/" + id + ".jpg");
        p.add("movies", movies);
        JsonObject root = new JsonObject();
        root.add("message", p);
        request.json(root.toString());
    }

    /**
     * {message:{translations:{pl,flash:{voice:encoded}}}}: a film's voice is its file in the quality-list
     * form; a serial's (pl "yes") is its playlist's address, which the app reads with /up5/ made /up/.
     */
    private static void player(Request request) throws IOException {
        Catalogue.Film f = film(request, request.param("post_id", ""));
        if (f == null) {
            request.notFound();
            return;
        }
        JsonObject flash = new JsonObject();
        flash.addProperty(f.sound, encode(f.isSerial() ? request.site.url() + "/up5/pl/" + f.id + ".txt" : qualities(request.site, f.file.replace(".mp4", ""), f)));
        JsonObject translations = new JsonObject();
        translations.addProperty("pl", f.isSerial() ? "yes" : "no");
        translations.add("flash", flash);
        JsonObject message = new JsonObject();
        message.add("translations", translations);
        JsonObject root = new JsonObject();
        root.add("message", message);
        request.json(root.toString());
    }

    /** {playlist:[{comment:"Сезон S",playlist:[{comment,file}]}]}, each episode's file in the quality-list form. */
    static JsonObject playlist(Site site, Catalogue.Film f) {
        return playlist(f, (s, e) -> new String[]{e + " серия " + f.seasons.get(s - 1).get(e - 1),
                qualities(site, f.episodeFile(s, e).replace(".mp4", ""), f)});
    }

    /** A serial's playlist, {playlist:[{comment:"Сезон S",playlist:[{comment,file}]}]}; episode(s, e) gives {comment, file}; none for no film. */
    static JsonObject playlist(Catalogue.Film f, java.util.function.BiFunction<Integer, Integer, String[]> episode) {
        JsonArray seasons = new JsonArray();
        for (int s = 1; f != null && s <= f.seasons.size(); s++) {
            JsonArray episodes = new JsonArray();
            for (int e = 1; e <= f.seasons.get(s - 1).size(); e++) {
                String[] item = episode.apply(s, e);
                JsonObject entry = new JsonObject();
                entry.addProperty("comment", item[0]);
                entry.addProperty("file", item[1]);
                episodes.add(entry);
            }
            JsonObject season = new JsonObject();
            season.addProperty("comment", "Сезон " + s);
            season.add("playlist", episodes);
            seasons.add(season);
        }
        JsonObject root = new JsonObject();
        root.add("playlist", seasons);
        return root;
    }
}

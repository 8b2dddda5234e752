/*
 * Part of the stand-in sites (see Site): the DataLife-Engine site in windows-1251 that the second UI
 * (net.pellato) reads at Domain.Get(), and its player API at "api." + that host + "/getplay" (and
 * at api.kinosha.net, the host new_profile names). The tests make this server the app's HTTP proxy,
 * so it also sees the requests for other hard-coded hosts: it records every request (seen) and
 * answers only its own hosts. Pages are computed from the catalogue:
 * - lists /bestmovies/ (by rating), /filmy-2017/ (newest), /movies/, /serials/, /cartoons/, /tv/
 *   and a genre /SLUG/, with /page/N/, PAGE films a page (a search page one): blocks from
 *   <div class="poster"> to <div class="clearfix">, the next-page block while more follow. A POST
 *   sets the session's (PHPSESSID) sorting: dlenewssortby with dledirection "set_year" (year),
 *   "set_type" (1 films, 2 serials) or else the field itself; sort_by gives the field in the first
 *   two;
 * - /search/QUERY[/page/N/] (QUERY in windows-1251): films whose title or original name holds it;
 * - a film page (its link(), .html): title, meta, panels, screens, people, the player's data-key
 *   and session, and the film's comments (dle-comments-list);
 * - getplay: key[id], pl_type "trayler" ({"file": YouTube link}) or "movie" (a film's
 *   {"sources":{"mp4":"SD,HD"}}, a serial's {"pl":{"mp4":{"playlist":[seasons or episodes]}}}).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class KinoshaSite {

    /** Films a list page holds; a search page holds one. */
    public static final int PAGE = 2;
    /** Every request the server got, in order, whatever its host. */
    public static final List<Request> seen = new CopyOnWriteArrayList<>();
    private static final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    private KinoshaSite() {
    }

    public static void register(Site site) {
        site.on("/", KinoshaSite::serve);
    }

    private static void serve(Request request) throws IOException {
        seen.add(request);
        String own = request.site.url().substring("http://".length());
        String host = String.valueOf(request.header("Host")).replaceAll(":80$", "");
        if (("api." + own.substring(0, own.indexOf(':'))).equals(host) || host.equals("api.kinosha.net")) {
            if (request.path.equals("/getplay")) getplay(request);
            else request.notFound();
        } else if (!own.equals(host)) {
            request.reply(502, "text/plain", "no outside host here: " + host);
        } else if (request.path.startsWith("/uploads/")) {
            request.bytes("image/png", Kinokong.png(request.path.hashCode() & 0xffffff));
        } else if (request.path.startsWith("/video/")) {
            request.bytes("video/mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        } else if (request.path.endsWith(".html")) {
            for (Catalogue.Film film : request.site.catalogue.films)
                if (film.link().equals(request.path)) {
                    request.html(page(request.site, film));
                    return;
                }
            request.notFound();
        } else {
            list(request);
        }
    }

    /** A category, genre or search list, one page of it. */
    private static void list(Request request) throws IOException {
        String path = request.path;
        int page = 1;
        int paged = path.indexOf("/page/");
        if (paged >= 0) {
            page = Integer.parseInt(path.substring(paged + 6).replace("/", ""));
            path = path.substring(0, paged + 1);
        }
        String[] parts = path.split("/");
        if (parts.length < 2) {
            request.notFound();
            return;
        }
        String session = request.cookies.get("PHPSESSID");
        if (session == null) {
            session = Long.toHexString(System.nanoTime());
            request.setCookie("PHPSESSID", session);
        }
        // sorting field, year, type
        if (request.method.equals("POST")) {
            String by = request.param("dlenewssortby", "date"), direction = request.param("dledirection", "");
            sessions.put(session, direction.equals("set_year") ? new String[]{request.param("sort_by", "date"), by, "0"}
                    : direction.equals("set_type") ? new String[]{request.param("sort_by", "date"), "0", by}
                    : new String[]{by, "0", "0"});
        }
        String[] sort = sessions.getOrDefault(session, new String[]{"date", "0", "0"});
        Catalogue catalogue = request.site.catalogue;
        List<Catalogue.Film> films = new ArrayList<>();
        String name = parts[1];
        String query = parts.length > 2 ? decode(parts[2]).toLowerCase() : "";
        Predicate<Catalogue.Film> in = name.equals("search")
                ? f -> (f.title + " " + f.original).toLowerCase().contains(query)
                : name.equals("movies") ? f -> f.section.equals("films")
                : name.equals("serials") ? Catalogue.Film::isSerial
                : name.equals("cartoons") ? f -> f.section.equals("multfilmi")
                : name.equals("tv") ? f -> f.section.equals("dokumentalnyy")
                : name.equals("bestmovies") || name.equals("filmy-2017") ? f -> true
                : f -> f.genres.contains(name) && (sort[2].equals("0") || f.isSerial() == sort[2].equals("2"));
        for (Catalogue.Film film : catalogue.films)
            if (in.test(film) && (sort[1].equals("0") || sort[1].equals(String.valueOf(film.year)))) films.add(film);
        films.sort(name.equals("bestmovies") ? Comparator.comparing((Catalogue.Film f) -> -f.rating) : order(sort[0]));
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"windows-1251\"><title>Kinosha</title></head><body>\n");
        if (films.isEmpty() && name.equals("search")) {
            html.append("<div class=\"berrors\"><p class=\"title-block\">Внимание! Обнаружена ошибка</p>Ничего не найдено.</div>\n");
        }
        html.append("<div id=\"dle-content\">\n");
        int size = name.equals("search") ? 1 : PAGE;
        for (Catalogue.Film film : films.subList(Math.min(films.size(), (page - 1) * size), Math.min(films.size(), page * size))) {
            String link = request.site.url() + film.link();
            html.append("<div class=\"item\"><div class=\"poster\"><a href=\"").append(link).append("\"><img src=\"")
                    .append(request.site.url()).append(film.poster).append("\" alt=\"\"></a></div>\n")
                    .append("<div class=\"title\"><a href=\"").append(link).append("\"><span>").append(film.title).append("</span></a></div>\n")
                    .append("<span class=\"li link-cat\">").append(film.quality).append("</span>\n")
                    .append("<div class=\"discription\">").append(film.description).append("</div>\n")
                    .append(genres(catalogue, film)).append("</div>\n<div class=\"clearfix\"></div>\n");
        }
        html.append("</div>\n");
        if (page * size < films.size())
            html.append("<div class=\"navigation\"><div class=\"next\"><i class=\"ion-ios-arrow-thin-right\"></i></div></div>\n");
        request.html(html.append("</body></html>\n").toString());
    }

    private static Comparator<Catalogue.Film> order(String field) {
        switch (field) {
            case "title":
                return Comparator.comparing(f -> f.title);
            case "date_fn":
                return Comparator.comparing(f -> -f.year);
            case "rateval":
                return Comparator.comparing(f -> -f.rating);
            case "rating_kinopoisk":
                return Comparator.comparing(f -> -f.kpRating);
            case "rating_imdb":
                return Comparator.comparing(f -> -f.imdbRating);
            case "news_read":
                return Comparator.comparing(f -> -f.views);
            case "comm_num":
                return Comparator.comparing(f -> -f.comments.size());
            default:
                return Comparator.comparing(f -> -day(f.date));
        }
    }

    private static long day(String date) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy").parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A path segment, percent-encoded in the site's windows-1251. */
    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment, "windows-1251");
        } catch (Exception e) {
            return segment;
        }
    }

    private static String genres(Catalogue catalogue, Catalogue.Film film) {
        StringBuilder html = new StringBuilder();
        for (String slug : film.genres)
            html.append("<a href=\"/").append(slug).append("/\" class=\"catlink\" data-id=\"").append(slug)
                    .append("\" rel=\"nofollow\">").append(catalogue.genreNames.get(slug)).append("</a> ");
        return html.toString();
    }

    private static String people(String label, List<String> names) {
        StringBuilder html = new StringBuilder("<li><b>").append(label).append("</b> ");
        for (String name : names)
            html.append("<a href=\"/person/").append(Math.abs(name.hashCode())).append("/\" data-persone-id=\"")
                    .append(Math.abs(name.hashCode())).append("\">").append(name).append("</a> ");
        return html.append("</li>\n").toString();
    }

    private static String page(Site site, Catalogue.Film film) {
        String[] date = film.date.split("\\.");
        String[] time = film.duration.split(":");
        int seconds = Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]);
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"windows-1251\">\n")
                .append("<meta property=\"ya:ovs:upload_date\" content=\"").append(date[2]).append('-').append(date[1]).append('-').append(date[0]).append("\">\n")
                .append("<meta property=\"ya:ovs:original_name\" content=\"").append(film.original).append("\">\n")
                .append("<meta property=\"og:duration\" content=\"").append(seconds).append("\">\n")
                .append("<script>var dle_group = 5; var session_id = '").append(Long.toHexString(film.id * 7919L)).append("';</script>\n")
                .append("</head><body>\n<h1 class=\"title\">").append(film.title).append("</h1>\n")
                .append("<div class=\"side-poster\"><img src=\"").append(site.url()).append(film.poster).append("\" alt=\"\"></div>\n")
                .append("<ul class=\"unit-rating\"><li class=\"current-rating\" style=\"width:").append(Math.round(film.rating * 20)).append("%\">")
                .append(film.rating).append("</li></ul>\n")
                .append("<div class=\"rates\"><div class=\"name\">Кинопоиск: <span>").append(film.kpRating).append("</span></div>\n")
                .append("<div class=\"name\">IMDb: <span>").append(film.imdbRating).append("</span></div></div>\n")
                .append("<div class=\"genres\">").append(genres(site.catalogue, film)).append("</div>\n<ul class=\"info\">\n")
                .append("<li><b>Качество:</b> <span class=\"quality\">").append(film.quality).append("</span></li>\n")
                .append("<li><b>Перевод:</b> <span class=\"voice\">").append(film.sound).append("</span></li>\n")
                .append("<li><b>Год:</b> <span>").append(film.year).append("</span></li>\n")
                .append("<li><b>Страна:</b> <span class=\"country\" data-id=\"1\">").append(film.country).append("</span></li>\n")
                .append(people("Режиссёр:", film.directors)).append(people("В ролях:", film.actors)).append("</ul>\n")
                .append("<div class=\"film-disciption ns\">").append(film.description).append("</div>\n<div class=\"screens\">");
        for (String screen : film.screens) {
            int slash = screen.lastIndexOf('/');
            html.append("<a href=\"").append(site.url()).append(screen).append("\"><img src=\"").append(site.url())
                    .append(screen, 0, slash).append("/thumbs").append(screen.substring(slash)).append("\" alt=\"\"></a>");
        }
        html.append("</div>\n<div class=\"kinoproplayer\" data-key=\"").append(film.id).append("\"></div>\n")
                .append("<div id=\"dle-comments-list\">\n");
        for (Catalogue.Comment comment : film.comments)
            html.append("<div class=\"comment\"><div class=\"ava\"><img src=\"").append(site.url()).append("/uploads/fotos/").append(comment.id)
                    .append(".png\" alt=\"\"></div>\n<div class=\"author\"><a data-user-id=\"").append(comment.id).append("\" href=\"/user/")
                    .append(comment.id).append("/\">").append(comment.author).append("</a></div>\n<div class=\"date\">").append(comment.date)
                    .append("</div>\n<div id='comm-id-").append(comment.id).append("'>").append(comment.text).append("</div></div>\n");
        return html.append("</div>\n</body></html>\n").toString();
    }

    /** The player API: key[id] is the film's id (its page's data-key). */
    private static void getplay(Request request) throws IOException {
        Catalogue.Film film = null;
        for (Catalogue.Film f : request.site.catalogue.films)
            if (String.valueOf(f.id).equals(request.param("key[id]", ""))) film = f;
        if (film == null) {
            request.json("{\"error\":\"not found\"}");
            return;
        }
        JsonObject root = new JsonObject();
        if (request.param("pl_type", "").equals("trayler")) {
            root.addProperty("file", "https://www.youtube.com/embed/" + film.trailer);
        } else if (film.isSerial()) {
            JsonArray seasons = new JsonArray();
            for (int s = 1; s <= film.seasons.size(); s++) {
                JsonArray episodes = new JsonArray();
                for (int e = 1; e <= film.seasons.get(s - 1).size(); e++) {
                    JsonObject episode = new JsonObject();
                    episode.addProperty("comment", "<b>" + e + " серия</b><br>" + film.seasons.get(s - 1).get(e - 1));
                    episode.addProperty("file", request.site.url() + film.episodeFile(s, e));
                    episodes.add(episode);
                }
                JsonObject season = new JsonObject();
                season.addProperty("comment", "<b>Сезон " + s + "</b>");
                season.add("playlist", episodes);
                seasons.add(film.seasons.size() == 1 ? episodes : season);
            }
            JsonObject mp4 = new JsonObject();
            mp4.add("playlist", film.seasons.size() == 1 ? seasons.get(0) : seasons);
            JsonObject pl = new JsonObject();
            pl.add("mp4", mp4);
            root.add("pl", pl);
        } else {
            JsonObject sources = new JsonObject();
            sources.addProperty("mp4", request.site.url() + film.file + "," + request.site.url() + film.file.replace(".mp4", "_hd.mp4"));
            root.add("sources", sources);
        }
        request.json(root.toString());
    }
}

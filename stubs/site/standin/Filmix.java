/*
 * Part of the stand-in sites (see Site): the DataLife-Engine site in windows-1251 that the third UI
 * (com.pellato.filmix) reads at Domain.Get (setting default_filmix_domain). Each page is computed
 * from the catalogue. The title pages are FilmixTitle's; every page links them through link(),
 * and a title page links its comments and reviews through comments() and reviews(), served here
 * (FilmixPages), as are the lists, search, random pick, login, profile and /api/movies/get_episodes.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Filmix {

    /** The path prefix of the title pages (registered by FilmixTitle). */
    public static final String TITLES = "/titles/";
    /** Titles on one page of a list. */
    public static final int PAGE = 6;

    private Filmix() {
    }

    public static void register(Site site) {
        // The app's form posts are URL-encoded in UTF-8.
        site.params = java.nio.charset.StandardCharsets.UTF_8;
        // Posters, photos and screenshots: a small solid image, its colour taken from the path.
        site.on("/uploads/", request -> request.bytes("image/png", Kinokong.png(request.path.hashCode() & 0xffffff)));
        // A film's video file.
        site.on("/video/", Kinokong::video);
        // The lists: / (new), /films, /serialy, /multfilmy, /anime/s14, /tv/s7, /films/q4 (4K),
        // /<list>/<genre slug>, each also as .../page/N/.
        site.on("/", Filmix::list);
        FilmixPages.register(site);
        FilmixTitle.register(site);
    }

    /** A title page's absolute link, in the form SITE/titles/ID-slug.html (the post id before the "-"). */
    public static String link(Site site, Catalogue.Film f) {
        return site.url() + TITLES + f.id + "-" + f.slug + ".html";
    }

    /** A title's comments page, absolute. */
    public static String comments(Site site, Catalogue.Film f) {
        return site.url() + "/comments/" + f.id;
    }

    /** A title's reviews page, absolute. */
    public static String reviews(Site site, Catalogue.Film f) {
        return site.url() + "/reviews/" + f.id;
    }

    private static void list(Request request) throws IOException {
        String path = request.path.replaceAll("/page/\\d+/?$", "");
        int page = request.path.matches(".*/page/\\d+/?$") ? Integer.parseInt(request.path.replaceAll(".*/page/(\\d+)/?$", "$1")) : 1;
        String[] parts = path.replaceAll("^/|/$", "").split("/");
        String section = parts[0].isEmpty() ? "" : sectionOf(parts[0]);
        if (section == null) {
            request.notFound();
            return;
        }
        String filter = parts.length > 1 ? parts[1] : "";
        List<Catalogue.Film> films = new ArrayList<>();
        for (Catalogue.Film f : request.site.catalogue.films) {
            if (!section.isEmpty() && !f.section.equals(section)) continue;
            if (filter.equals("q4") && !f.quality.contains("4K")) continue;
            if (!filter.isEmpty() && !filter.matches("[sq]\\d+") && !f.genres.contains(filter)) continue;
            films.add(f);
        }
        sort(films, request.param("dlenewssortby", "date"), "asc".equals(request.param("dledirection", "desc")));
        StringBuilder html = new StringBuilder("<html><body><div id=\"dle-content\">");
        for (int i = (page - 1) * PAGE; i < Math.min(films.size(), page * PAGE); i++)
            html.append(article(request.site, films.get(i)));
        request.html(html.append("</div></body></html>").toString());
    }

    /** The list path's first part to the catalogue's section. */
    private static String sectionOf(String part) {
        switch (part) {
            case "films": return "films";
            case "serialy": return "serial";
            case "multfilmy": return "multfilmi";
            case "anime": return "anime";
            case "tv": return "dokumentalnyy";
            default: return null;
        }
    }

    /** Sorts by the site's keys: date, year, rating, news_read, comm_num, title. */
    static void sort(List<Catalogue.Film> films, String by, boolean ascending) {
        Comparator<Catalogue.Film> order;
        switch (by) {
            case "year": order = Comparator.comparingInt(f -> f.year); break;
            case "rating": order = Comparator.comparingDouble(f -> f.rating); break;
            case "news_read": order = Comparator.comparingInt(f -> f.views); break;
            case "comm_num": order = Comparator.comparingInt(f -> f.comments.size()); break;
            case "title": order = Comparator.comparing(f -> f.title); break;
            default: order = Comparator.comparing(f -> f.date.substring(6) + f.date.substring(3, 5) + f.date.substring(0, 2));
        }
        films.sort(ascending ? order : order.reversed());
    }

    /** One title's block in a list or in search results, as the site's short story. */
    static String article(Site site, Catalogue.Film f) {
        StringBuilder genres = new StringBuilder();
        for (String g : f.genres)
            genres.append(genres.length() > 0 ? ", " : "").append("<a href=\"").append(site.url()).append("/films/").append(g).append("\">")
                    .append(site.catalogue.genreNames.get(g)).append("</a>");
        String added = "";
        if (f.isSerial() && !f.seasons.isEmpty())
            added = "<span class=\"added-info\">" + f.seasons.size() + " сезон " + f.seasons.get(f.seasons.size() - 1).size() + " серия</span>";
        return "<article class=\"shortstory line\" data-id=\"" + f.id + "\">" + added
                + "<span class=\"rateinf ratePos\">" + f.likes + "</span><span class=\"rateinf rateNeg\">" + f.dislikes + "</span>"
                + "<a class=\"fancybox\" href=\"" + link(site, f) + "\"><img src=\"" + site.url() + f.poster + "\" alt=\"\"></a>"
                + "<div class=\"quality\">" + f.quality + "</div>"
                + "<h2 class=\"name\"><a itemprop=\"url\" href=\"" + link(site, f) + "\" class=\"btn-tooltip\">" + f.title + "</a></h2>"
                + "<div class=\"item\"><span class=\"label\">Жанр:</span><span class=\"item-content\">" + genres + "</div>"
                + "<div class=\"item\"><span class=\"label\">Год:</span><a itemprop=\"copyrightYear\" href=\"" + site.url() + "/year/" + f.year + "\">" + f.year + "</a></div>"
                + "<div class=\"item\"><span class=\"label\">Перевод:</span><span class=\"item-content\">" + f.sound + "</span></div>"
                + "<div class=\"item\"><span class=\"label\">В ролях:</span><span class=\"item-content\">" + String.join(", ", f.actors) + "</div>"
                + "</article>";
    }
}

/*
 * Part of the stand-in sites (see Site): the lists of the first UI's DataLife-Engine site
 * (Kinokong), computed from the catalogue: the home page (its section menus with the genres, and
 * five rows of cards: novelties, films, serials, cartoons, documentaries), the category, genre and
 * tag pages (/section/, /section/genre/, /tags/tag/, paged as /page/N/ and sorted by the POSTed
 * dlenewssortby/dledirection), the search (?do=search&story=…&search_start=N), the top lists
 * (?do=top&mode=rating|views|comments), the films of an actor or director
 * (index.php?do=actors&actor=… | do=directors&director=…, all on one page) and the ajax news
 * counter (hotnum). Novelties are the ten newest films by date. Links to film pages are absolute.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class KinokongLists {

    /** Cards on one page of a category, genre, tag or search result. */
    public static final int PAGE = 2;
    static final String[] SECTIONS = {"films", "serial", "multfilmi", "anime", "dokumentalnyy"};
    static final String[] SECTION_NAMES = {"Фильмы", "Сериалы", "Мультфильмы", "Аниме", "Документальные"};

    private KinokongLists() {
    }

    public static void register(Site site) {
        site.on("/", KinokongLists::index);
        site.on("/index.php", KinokongLists::index);
        for (String section : SECTIONS) site.on("/" + section + "/", KinokongLists::category);
        site.on("/tags/", KinokongLists::category);
        site.on("/engine/ajax/hotnum.php", request -> request.json("{\"num\":\"" + novelties(request.site).size() + "\"}"));
    }

    /** The site's root and index.php: the home page, or the module that "do" names. */
    private static void index(Request request) throws IOException {
        if (KinokongAccount.index(request)) return;
        Catalogue catalogue = request.site.catalogue;
        String go = request.param("do", "");
        List<Catalogue.Film> films = new ArrayList<>();
        if (go.equals("search")) {
            search(request);
        } else if (go.equals("top")) {
            top(request);
        } else if (go.equals("actors") || go.equals("directors")) {
            String name = request.param(go.equals("actors") ? "actor" : "director", "");
            for (Catalogue.Film film : catalogue.films)
                if ((go.equals("actors") ? film.actors : film.directors).contains(name)) films.add(film);
            list(request, sorted(films, request), 1, films.size(), name);
        } else if (!go.isEmpty() || !(request.path.equals("/") || request.path.equals("/index.php"))) {
            request.notFound();
        } else {
            home(request);
        }
    }

    private static void home(Request request) throws IOException {
        Site site = request.site;
        StringBuilder html = new StringBuilder(head("Смотреть фильмы онлайн"));
        for (String section : new String[]{"films", "serial", "anime"}) {
            html.append("<span class=\"menu-").append(section).append("\"><a href=\"/").append(section).append("/\">")
                    .append(SECTION_NAMES[java.util.Arrays.asList(SECTIONS).indexOf(section)]).append("</a>");
            for (String genre : site.catalogue.genreNames.keySet()) {
                int count = 0;
                for (Catalogue.Film film : site.catalogue.section(section)) if (film.genres.contains(genre)) count++;
                if (count > 0)
                    html.append(" <a href=\"/").append(section).append('/').append(genre).append("/\">")
                            .append(site.catalogue.genreNames.get(genre)).append(" <b>(").append(count).append(")</b></a>");
            }
            html.append("</span>\n");
        }
        // Rows and their headers; each row ends at the next header (the last at the footer's).
        String[][] rows = {{"1", "1", "Новинки", "/films/novinki-kino/"}, {"2", "2", "Фильмы", "/films/"},
                {"3", "3", "Сериалы", "/serial/"}, {"4", "1", "Мультфильмы", "/multfilmi/"},
                {"5", "1", "Документальные", "/dokumentalnyy/"}};
        for (String[] row : rows) {
            html.append("<div class=\"main-sliders-top").append(row[1]).append("\"><a href=\"").append(site.url())
                    .append(row[3]).append("\">").append(row[2]).append("</a></div>\n<div class=\"sliders-bg")
                    .append(row[0]).append("\">\n");
            List<Catalogue.Film> films = row[0].equals("1") ? novelties(site)
                    : sorted(site.catalogue.section(row[3].replace("/", "")), null);
            for (int i = 0; i < films.size() && i < 10; i++) html.append(card(site, films.get(i)));
            html.append("</div>\n");
        }
        request.html(html.append("<div class=\"main-sliders-top1\">© Kinokong</div>\n</body></html>").toString());
    }

    /** /section/[genre/][page/N/] and /tags/tag/[page/N/]; the app may double the slash before page/. */
    private static void category(Request request) throws IOException {
        Catalogue catalogue = request.site.catalogue;
        String path = request.path.replaceAll("/+", "/");
        int page = 1;
        java.util.regex.Matcher paged = java.util.regex.Pattern.compile("^(.*/)page/(\\d+)/$").matcher(path);
        if (paged.matches()) {
            path = paged.group(1);
            page = Integer.parseInt(paged.group(2));
        }
        String[] parts = path.replaceAll("^/|/$", "").split("/");
        List<Catalogue.Film> films = new ArrayList<>();
        String title;
        if (parts.length == 2 && parts[0].equals("tags") && catalogue.tagNames.containsKey(parts[1])) {
            for (Catalogue.Film film : catalogue.films) if (film.tags.contains(parts[1])) films.add(film);
            title = catalogue.tagNames.get(parts[1]);
        } else if (parts.length == 2 && parts[0].equals("films") && parts[1].equals("novinki-kino")) {
            films = novelties(request.site);
            title = "Новинки";
        } else if (parts.length == 1 && java.util.Arrays.asList(SECTIONS).contains(parts[0])) {
            films = catalogue.section(parts[0]);
            title = SECTION_NAMES[java.util.Arrays.asList(SECTIONS).indexOf(parts[0])];
        } else if (parts.length == 2 && java.util.Arrays.asList(SECTIONS).contains(parts[0]) && catalogue.genreNames.containsKey(parts[1])) {
            for (Catalogue.Film film : catalogue.section(parts[0])) if (film.genres.contains(parts[1])) films.add(film);
            title = catalogue.genreNames.get(parts[1]);
        } else {
            request.notFound();
            return;
        }
        list(request, sorted(films, request), page, PAGE, title);
    }

    /** One page of `size` cards; a page past the last one is not found, as the engine answers. */
    public static void list(Request request, List<Catalogue.Film> films, int page, int size, String title) throws IOException {
        if (page < 1 || (page > 1 && (page - 1) * size >= films.size())) {
            request.notFound();
            return;
        }
        StringBuilder html = new StringBuilder(head(title)).append("<div id=\"dle-content\">\n");
        for (int i = (page - 1) * size; i < films.size() && i < page * size; i++) html.append(card(request.site, films.get(i)));
        request.html(html.append("</div>\n</body></html>").toString());
    }

    private static void search(Request request) throws IOException {
        String story = request.param("story", "").toLowerCase(new Locale("ru"));
        int page = Integer.parseInt(request.param("search_start", "1"));
        List<Catalogue.Film> found = new ArrayList<>();
        for (Catalogue.Film film : request.site.catalogue.films)
            if (!story.isEmpty() && (film.title + "\n" + film.original + "\n" + film.description).toLowerCase(new Locale("ru")).contains(story))
                found.add(film);
        found = sorted(found, null);
        StringBuilder html = new StringBuilder(head("Поиск по сайту")).append("<div id=\"dle-content\">\n");
        int from = (page - 1) * PAGE;
        if (found.size() <= from) {
            html.append("<div class=\"berrors\">К сожалению, поиск по сайту не дал никаких результатов.</div>\n");
        } else {
            int to = Math.min(found.size(), from + PAGE);
            html.append("<div class=\"search-info\">По Вашему запросу найдено ").append(found.size())
                    .append(" ответов (Результаты запроса ").append(from + 1).append(" - ").append(to).append(") :</div>\n");
            for (int i = from; i < to; i++) html.append(card(request.site, found.get(i)));
            if (to < found.size())
                html.append("<a name=\"nextlink\" id=\"nextlink\" onclick=\"javascript:list_submit(").append(page + 1)
                        .append("); return(false)\" href=\"#\">Далее</a>\n");
        }
        request.html(html.append("</div>\n</body></html>").toString());
    }

    private static void top(Request request) throws IOException {
        String mode = request.param("mode", "rating");
        Comparator<Catalogue.Film> order = mode.equals("views") ? Comparator.comparingInt(f -> f.views)
                : mode.equals("comments") ? Comparator.comparingInt(f -> f.comments.size())
                : Comparator.comparingDouble(f -> f.rating);
        List<Catalogue.Film> films = new ArrayList<>(request.site.catalogue.films);
        films.sort(order.reversed());
        StringBuilder html = new StringBuilder(head("Топ")).append("<table class=\"top\">\n");
        for (Catalogue.Film film : films) {
            String count = mode.equals("views") ? "" + film.views : mode.equals("comments") ? "" + film.comments.size() : "" + film.rating;
            html.append("<tr><td><a style='color:#FFFFFF!important;' href='").append(request.site.url()).append(film.link())
                    .append("'>").append(film.title).append("</a>")
                    .append(film.quality.contains("HD") ? " <img src='/templates/Kinokong/images/icon_720.png' />" : "")
                    .append("</td><td><span style='color:#CCC;'>").append(count).append("</span></td></tr>\n");
        }
        request.html(html.append("</table>\n</body></html>").toString());
    }

    /** One film's card, as the home rows, the category pages and the search results show it. */
    public static String card(Site site, Catalogue.Film film) {
        List<String> genres = new ArrayList<>();
        for (String genre : film.genres) genres.add(site.catalogue.genreNames.get(genre));
        String link = site.url() + film.link();
        return "<div class=\"main-sliders-popup\"><div class=\"main-sliders-bg\">\n"
                + "<em>" + String.join(", ", genres) + "</em>\n"
                + "<span class=\"main-sliders-qual\"><i><noindex>" + film.description + "</noindex></i> <b>" + film.quality + "</b></span>\n"
                + "<a href=\"" + link + "\"><img src=\"" + film.poster + "\" alt=\"" + film.title + "\"></a>\n"
                + "</div></div>\n<div class=\"main-sliders-title\"><a href=\"" + link + "\">" + film.title + "</a></div>\n";
    }

    /** The ten newest films by date, newest first. */
    static List<Catalogue.Film> novelties(Site site) {
        List<Catalogue.Film> films = sorted(site.catalogue.films, null);
        return films.subList(0, Math.min(10, films.size()));
    }

    /** In the order the request's sort form asks (dlenewssortby, dledirection); newest first by default. */
    static List<Catalogue.Film> sorted(List<Catalogue.Film> films, Request request) {
        String by = request == null ? "date" : request.param("dlenewssortby", "date");
        Comparator<Catalogue.Film> order = by.equals("rating") ? Comparator.comparingDouble(f -> f.rating)
                : by.equals("news_read") ? Comparator.comparingInt(f -> f.views)
                : by.equals("comm_num") ? Comparator.comparingInt(f -> f.comments.size())
                : by.equals("title") ? Comparator.comparing(f -> f.title)
                : Comparator.comparing(f -> f.date.substring(6) + f.date.substring(3, 5) + f.date.substring(0, 2));
        order = order.thenComparingInt(f -> f.id);
        if (!(request == null ? "desc" : request.param("dledirection", "desc")).equals("asc")) order = order.reversed();
        List<Catalogue.Film> list = new ArrayList<>(films);
        list.sort(order);
        return list;
    }

    private static String head(String title) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"windows-1251\"><title>" + title + " » Kinokong</title></head>\n<body>\n";
    }
}

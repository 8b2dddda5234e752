/*
 * Part of the stand-in sites (see Site, Filmix): the third UI's site pages other than the lists and
 * the title pages: search and its suggestions, the random pick, login and profile, comments,
 * reviews and a serial's episode list. Each is computed from the catalogue.
 */
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FilmixPages {

    /** Results on one page of the full search, as the site gives them. */
    static final int SEARCH_PAGE = 15;
    private static final Random RANDOM = new Random();

    private FilmixPages() {
    }

    static void register(Site site) {
        site.on("/search/", FilmixPages::searchPage);
        site.on("/engine/ajax/sphinx_search.php", FilmixPages::search);
        site.on("/api/search/suggest", FilmixPages::suggest);
        site.on("/engine/ajax/random_movie.php", FilmixPages::random);
        site.on("/engine/ajax/user_auth.php", FilmixPages::login);
        site.on("/profile", FilmixPages::profile);
        site.on("/comments/", FilmixPages::comments);
        site.on("/reviews/", FilmixPages::reviews);
        site.on("/api/movies/get_episodes", FilmixPages::episodes);
    }

    /** The search form, with its hidden field; the search must send it back. */
    private static void searchPage(Request request) throws IOException {
        String query = URLDecoder.decode(request.path.substring("/search/".length()), "UTF-8");
        request.html("<html><body><form name=\"fullsearch\" id=\"fullsearch\"><input type=\"hidden\" name=\"sdc\" value=\""
                + token(query) + "\"><input type=\"text\" name=\"story\" value=\"" + query + "\"></form></body></html>");
    }

    private static String token(String query) {
        return "fx" + Integer.toHexString(query.hashCode());
    }

    /** The full search (simple=1: by title only): a count, then one page of titles. */
    private static void search(Request request) throws IOException {
        String story = request.param("story", "");
        if (!token(story).equals(request.param("sdc", ""))) {
            request.json("[]");
            return;
        }
        List<Catalogue.Film> found = find(request.site, story);
        if (found.isEmpty()) {
            request.html("<h3>По вашему запросу ничего не найдено</h3>");
            return;
        }
        int page = Integer.parseInt(request.param("search_start", "1"));
        StringBuilder html = new StringBuilder("<script>var res_count=" + found.size() + ";</script>");
        for (int i = (page - 1) * SEARCH_PAGE; i < Math.min(found.size(), page * SEARCH_PAGE); i++)
            html.append(Filmix.article(request.site, found.get(i)));
        request.html(html.toString());
    }

    private static List<Catalogue.Film> find(Site site, String words) {
        List<Catalogue.Film> found = new ArrayList<>();
        String q = words.toLowerCase(Locale.ROOT).trim();
        for (Catalogue.Film f : site.catalogue.films)
            if (!q.isEmpty() && (f.title.toLowerCase(Locale.ROOT).contains(q) || f.original.toLowerCase(Locale.ROOT).contains(q))) found.add(f);
        return found;
    }

    private static void suggest(Request request) throws IOException {
        StringBuilder json = new StringBuilder("{\"type\":\"success\",\"message\":[");
        for (Catalogue.Film f : find(request.site, request.param("search_word", ""))) {
            List<String> genres = new ArrayList<>();
            for (String g : f.genres) genres.add(request.site.catalogue.genreNames.get(g));
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"id\":").append(f.id).append(",\"title\":").append(quote(f.title))
                    .append(",\"original_name\":").append(quote(f.original)).append(",\"year\":\"").append(f.year)
                    .append("\",\"link\":").append(quote(Filmix.link(request.site, f)))
                    .append(",\"poster\":").append(quote(request.site.url() + f.poster))
                    .append(",\"categories\":").append(quote(String.join(", ", genres))).append('}');
        }
        request.json(json.append("]}").toString());
    }

    /** filter = y<from>;<to>[-c<country code>][-g<genre code>][-m7 serials|-m14 cartoons]. */
    private static void random(Request request) throws IOException {
        String filter = request.param("filter", "");
        Matcher years = Pattern.compile("y(\\d+);(\\d+)").matcher(filter);
        Matcher country = Pattern.compile("-c(\\d+)").matcher(filter);
        Matcher genre = Pattern.compile("-g(\\d+)").matcher(filter);
        Matcher type = Pattern.compile("-m(\\d+)").matcher(filter);
        String section = type.find() ? (type.group(1).equals("7") ? "serial" : "multfilmi") : "films";
        java.util.Map<String, String> codes = request.site.catalogue.filterCodes;
        List<Catalogue.Film> found = new ArrayList<>();
        if (years.find())
            for (Catalogue.Film f : request.site.catalogue.films)
                if (f.section.equals(section) && f.year >= Integer.parseInt(years.group(1)) && f.year <= Integer.parseInt(years.group(2))
                        && (!country.find(0) || f.country.equals(codes.get("c" + country.group(1))))
                        && (!genre.find(0) || f.genres.contains(codes.get("g" + genre.group(1)))))
                    found.add(f);
        if (found.isEmpty()) request.html("<div class=\"random\"><article class=\"shortstory\" data-id=\"\"></article></div>");
        else request.html("<div class=\"random\">" + Filmix.article(request.site, found.get(RANDOM.nextInt(found.size()))) + "</div>");
    }

    private static void login(Request request) throws IOException {
        for (Catalogue.User u : request.site.catalogue.users)
            if (u.login.equals(request.param("login_name", "")) && u.password.equals(request.param("login_password", ""))) {
                request.setCookie("dle_user_id", String.valueOf(u.id)).setCookie("dle_password", md5(u.password))
                        .setCookie("dle_hash", md5(u.login + u.id)).reply(200, "text/html", "AUTH_OK");
                return;
            }
        request.reply(200, "text/html", "Неверный логин или пароль");
    }

    /** The logged-in user's profile; a guest (no valid cookies) gets the login form. */
    private static void profile(Request request) throws IOException {
        for (Catalogue.User u : request.site.catalogue.users)
            if (String.valueOf(u.id).equals(request.cookies.get("dle_user_id")) && md5(u.password).equals(request.cookies.get("dle_password"))
                    && md5(u.login + u.id).equals(request.cookies.get("dle_hash"))) {
                request.html("<html><head><script>var dle_user = {is_user_pro: " + (u.pro ? 1 : 0) + ", is_user_pro_plus: 0};</script></head><body>"
                        + "<div class=\"user-poster\"><img src=\"" + request.site.url() + "/uploads/fotos/" + u.id + ".jpg\"></div>"
                        + "<div class=\"name\">" + u.name + "</div><div class=\"eng-name \">" + u.login + "</div>"
                        + "<div><span class=\"label\">Зарегистрирован:</span><span>" + u.registered + "</span></div>"
                        + "<div><span class=\"label\">Откуда:</span><span>" + u.location + "</span></div>"
                        + "<div><span class=\"label\">Пол:</span><span>" + u.sex + "</span></div>"
                        + "<div><span class=\"label\">Дата рождения:</span><span>" + u.birthday + " <span class=\"age\"></span></span></div>"
                        + (u.pro ? "<div class=\"login-item my-pro-settings-page\"><span>pro</span> активен</div>" : "")
                        + "</body></html>");
                return;
            }
        request.html("<html><body><form method=\"post\"><input name=\"login_name\"><input name=\"login_password\"></form></body></html>");
    }

    private static Catalogue.Film film(Request request, String prefix) {
        try {
            return request.site.catalogue.byId(Integer.parseInt(request.path.substring(prefix.length())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A title's comments; a title with none has no comments list. */
    private static void comments(Request request) throws IOException {
        Catalogue.Film f = film(request, "/comments/");
        if (f == null) {
            request.notFound();
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>" + f.title + "</h1>");
        if (!f.comments.isEmpty()) {
            html.append("<div id=\"dle-comments-list\">");
            for (Catalogue.Comment c : f.comments)
                html.append("<div class=\"comment\"><div class=\"avatar\"><img src=\"").append(request.site.url()).append("/uploads/fotos/c")
                        .append(c.id).append(".jpg\"></div><div class=\"comment-name \">").append(c.author)
                        .append("</div><div class=\"comment-date\">").append(c.date).append("</div><div id='comm-id-").append(c.id)
                        .append("'>").append(c.text).append("</div></div>");
            html.append("</div>");
        }
        request.html(html.append("<script> var filter_data={};</script></body></html>").toString());
    }

    /** A title's reviews, each with its author's number of reviews on the site. */
    private static void reviews(Request request) throws IOException {
        Catalogue.Film f = film(request, "/reviews/");
        if (f == null) {
            request.notFound();
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>" + f.title + "</h1>");
        if (!f.reviews.isEmpty()) {
            html.append("<div class=\"avatar-block\">");
            for (Catalogue.Review r : f.reviews) {
                int count = 0;
                for (Catalogue.Film other : request.site.catalogue.films)
                    for (Catalogue.Review o : other.reviews) if (o.author.equals(r.author)) count++;
                html.append("<div class=\"review\"><img src=\"").append(request.site.url()).append("/uploads/fotos/r").append(Math.abs(r.author.hashCode()))
                        .append(".jpg\"><div class=\"author\">").append(r.author).append("</div><em class=\"count\">").append(count)
                        .append("</em><span itemprop=\"datePublished\" content=\"").append(r.date).append("\">").append(r.date)
                        .append("</span><div itemprop=\"headline\" class=\"review-title\">").append(r.title)
                        .append("</div><div class=\"text-full\">").append(r.text).append("</div></div>");
            }
            html.append("</div>");
        }
        request.html(html.append("<script> var filter_data={};</script></body></html>").toString());
    }

    /** A serial's episodes, oldest first; each came out a day after the one before, from the title's date. */
    private static void episodes(Request request) throws IOException {
        Catalogue.Film f = request.site.catalogue.byId(Integer.parseInt(request.param("post_id", "0")));
        StringBuilder json = new StringBuilder("{\"type\":\"success\",\"message\":[");
        if (f != null) {
            java.time.LocalDate day = java.time.LocalDate.of(Integer.parseInt(f.date.substring(6)),
                    Integer.parseInt(f.date.substring(3, 5)), Integer.parseInt(f.date.substring(0, 2)));
            for (int s = 0; s < f.seasons.size(); s++)
                for (int e = 0; e < f.seasons.get(s).size(); e++, day = day.plusDays(1))
                    json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(f.id * 1000 + (s + 1) * 100 + e + 1)
                            .append(",\"season\":").append(s + 1).append(",\"episode\":").append(e + 1)
                            .append(",\"date\":\"").append(day).append(" 20:00:00\",\"translation\":").append(quote(f.sound)).append('}');
        }
        request.json(json.append("]}").toString());
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

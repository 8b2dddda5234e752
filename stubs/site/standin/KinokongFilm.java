/*
 * Part of the stand-in sites (see Site): the first UI's film pages at Catalogue.Film.link(), with
 * the markers that Profile and Comments cut out (fields, poster, screenshots with thumbs, likes,
 * a signed-in user's list buttons, the player's film file or serial playlist, the trailer,
 * torrents, comments and the comment form), and the engine endpoints these screens call:
 * rating.php (like/dislike), favorites.php, dobookmark.php and doviewed.php (the lists of
 * KinokongAccount's user), addcomments.php (checks the session's security code) and
 * download.php (a film's .torrent). Computed from the catalogue and the comments written here.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class KinokongFilm {

    /** Comments written through addcomments.php, by film id (the catalogue stays as shipped). */
    private static final Map<Integer, List<Catalogue.Comment>> written = new ConcurrentHashMap<>();
    private static final AtomicInteger commentIds = new AtomicInteger(90000);

    private KinokongFilm() {
    }

    public static void register(Site site) {
        for (Catalogue.Film film : site.catalogue.films) site.on(film.link(), request -> page(request, film));
        site.on("/engine/ajax/rating.php", KinokongFilm::rate);
        site.on("/engine/ajax/favorites.php", request -> list(request, "favorites", "fav_id", "plus"));
        site.on("/engine/ajax/dobookmark.php", request -> list(request, "bookmark", "book_id", "add"));
        site.on("/engine/ajax/doviewed.php", request -> list(request, "viewed", "view_id", "add"));
        site.on("/engine/ajax/addcomments.php", KinokongFilm::addComment);
        site.on("/engine/download.php", KinokongFilm::torrent);
    }

    private static void page(Request request, Catalogue.Film film) throws IOException {
        KinokongAccount.User user = KinokongAccount.user(request);
        String base = request.site.url();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"windows-1251\">\n")
                .append("<meta property=\"og:title\" content=\"").append(film.title).append("\" />\n")
                .append("<title>").append(film.title).append("</title></head><body>\n")
                .append("<div class=\"full\" id=\"full_").append(film.id).append("\">\n")
                .append("<div class=\"full-poster\"><img src=\"").append(film.poster).append("\" alt=\"\" /></div>\n")
                .append("<span class=\"full-quality\">").append(film.quality).append("</span>\n")
                .append("<div class=\"full-rating\">").append(likes(film, 0)).append("</div>\n");
        if (user != null) {
            html.append("<div class=\"full-lists\"><a href=\"#\" onclick=\"doFavorites('").append(film.id).append("', '")
                    .append(user.list("favorites").contains(film.id) ? "minus" : "plus").append("'); return false;\">В избранное</a>\n")
                    .append("<a href=\"#\" onclick=\"doBookmark('").append(film.id).append("', '")
                    .append(user.list("bookmark").contains(film.id) ? "del" : "add").append("'); return false;\">Отложить</a>\n")
                    .append("<a href=\"#\" onclick=\"doViewed('").append(film.id).append("', '")
                    .append(user.list("viewed").contains(film.id) ? "del" : "add").append("'); return false;\">Просмотрено</a></div>\n");
        }
        List<String> genres = new ArrayList<>();
        for (String slug : film.genres) genres.add(request.site.catalogue.genreNames.get(slug));
        html.append("<div class=\"full-info\">\n")
                .append("<div><span>Страна:</span> <b>").append(film.country).append("</b></div>\n")
                .append("<div><span>Время:</span> <b>").append(film.duration).append("</b></div>\n")
                .append("<div><span>Год:</span> <b>").append(film.year).append("</b></div>\n")
                .append("<div><span>Звук:</span> <b><em>").append(film.sound).append("</em></b></div>\n")
                .append("<div><span>Жанр:</span> <b>").append(String.join(", ", genres)).append("</b></div>\n")
                .append("<div><span>В ролях:</span> ").append(people(film.actors, "actors", "actor")).append("</div>\n")
                .append("<div><span>Режиссер:</span> ").append(people(film.directors, "directors", "director")).append("</div>\n")
                .append("</div>\n<span class=\"full-kino-date\">").append(film.date.replace('.', '-')).append("</span>\n")
                .append("<div class=\"full-kino-story disable_select\">").append(film.description).append("<br /><br /></div>\n");
        html.append("<div class=\"full-screens\">");
        for (String screen : film.screens) {
            String thumb = screen.substring(0, screen.lastIndexOf('/') + 1) + "thumbs/" + screen.substring(screen.lastIndexOf('/') + 1);
            html.append("<a href=\"").append(screen).append("\" onclick=\"return hs.expand(this)\"><img src=\"").append(thumb).append("\" alt=\"\" /></a>");
        }
        html.append("</div>\n<div class=\"full-player\"><script>");
        // The player: a serial's playlist (Uppod "pl"), a film's file (Playerjs "file").
        if (film.isSerial())
            html.append("this.videoplayer = new Uppod({m:\"video\",uid:\"videoplayer\",pl:\"").append(base).append(film.playlist).append("\",st:\"uppodvideo\"});");
        else
            html.append("var player = new Playerjs({id:\"player\", \"file\":\"").append(base).append(film.file).append("\"});");
        html.append("</script></div>\n");
        if (film.trailer != null)
            html.append("<div class=\"full-trailer\"><!--dle_media_begin:https://youtu.be/").append(film.trailer).append("--><!--dle_media_end--></div>\n");
        for (Catalogue.Torrent torrent : film.torrents)
            html.append("<div class=\"full-torrent1\"><span>").append(torrent.name).append("</span><span>").append(torrent.size)
                    .append("</span></div><a href=\"/engine/download.php?get=").append(torrent.id).append("\" target=\"_blank\">Скачать</a>\n");
        html.append("</div>\n");
        List<Catalogue.Comment> comments = new ArrayList<>(film.comments);
        comments.addAll(written.getOrDefault(film.id, new ArrayList<>()));
        if (!comments.isEmpty()) {
            html.append("<div id=\"dle-comments-list\">\n");
            for (Catalogue.Comment comment : comments) html.append(comment(comment));
            html.append("</div>\n");
        }
        if (user != null)
            html.append("<div class=\"addcomm-title\">Добавить комментарий</div><form method=\"post\" name=\"dle-comments-form\" id=\"dle-comments-form\"></form>\n");
        html.append("</body></html>");
        // The engine starts a PHP session on every page; WriteComment takes its id from here.
        if (!request.cookies.containsKey("PHPSESSID")) request.setCookie("PHPSESSID", Long.toHexString(System.nanoTime()));
        request.html(html.toString());
    }

    private static String people(List<String> names, String list, String param) {
        StringBuilder links = new StringBuilder();
        for (String name : names) {
            if (links.length() > 0) links.append(", ");
            links.append("<a href=\"/index.php?do=").append(list).append("&amp;").append(param).append('=').append(encode(name)).append("\">").append(name).append("</a>");
        }
        return links.toString();
    }

    private static String comment(Catalogue.Comment comment) {
        return "<div id='comment-id-" + comment.id + "'><div class=\"comm-item\"><div class=\"comm-ava\"><img src=\"/uploads/fotos/noavatar.png\" alt=\"\" /></div>"
                + "<span class=\"comm-author\"><a href=\"/user/" + encode(comment.author) + "/\" rel=\"nofollow\">" + comment.author + "</a></span>"
                + "<span class=\"comm-text\"><div id='comm-id-" + comment.id + "'>" + comment.text.replace("\n", "<br />") + "</div></span>"
                + "<span class=\"comm-date\">" + comment.date + "</span></div></div>\n";
    }

    /** The like and dislike counts, as the page and rating.php show them; vote adds this request's vote. */
    private static String likes(Catalogue.Film film, int vote) {
        return "<a href=\"#\" onclick=\"doRate('plus', '" + film.id + "'); return false;\"><span class=\"ratingplus\"><svg viewBox=\"0 0 512 512\"><path d=\"M9 9V222.3z\"/></svg> "
                + (film.likes + (vote > 0 ? 1 : 0)) + "</span></a>"
                + "<a href=\"#\" onclick=\"doRate('minus', '" + film.id + "'); return false;\"><span class=\"ratingminus\"><svg viewBox=\"0 0 512 512\"><path d=\"M9 9V183.6z\"/></svg> "
                + (film.dislikes + (vote < 0 ? 1 : 0)) + "</span></a>";
    }

    /** rating.php?go_rate=1|-1&news_id=N: the counts with this vote counted. */
    private static void rate(Request request) throws IOException {
        Catalogue.Film film = request.site.catalogue.byId(Integer.parseInt(request.param("news_id", "0")));
        if (film == null) request.notFound();
        else request.html(likes(film, Integer.parseInt(request.param("go_rate", "0"))));
    }

    /** favorites.php / dobookmark.php / doviewed.php: adds to or removes from the user's list; the answer is the button's next action. */
    private static void list(Request request, String list, String idParam, String add) throws IOException {
        KinokongAccount.User user = KinokongAccount.user(request);
        Catalogue.Film film = request.site.catalogue.byId(Integer.parseInt(request.param(idParam, "0")));
        if (user == null || film == null) {
            request.html("");
            return;
        }
        Set<Integer> films = user.list(list);
        if (add.equals(request.param("action", ""))) films.add(film.id);
        else films.remove(film.id);
        request.html(films.contains(film.id) ? "<span class=\"minus\">Убрать</span>" : "<span class=\"plus\">Добавить</span>");
    }

    /** addcomments.php: posts a comment when the security code is the one the session's image shows. */
    private static void addComment(Request request) throws IOException {
        String post = request.param("post_id", "");
        Catalogue.Film film = post.matches("\\d+") ? request.site.catalogue.byId(Integer.parseInt(post)) : null;
        String code = KinokongAccount.code(request.cookies.getOrDefault("PHPSESSID", ""));
        if (film == null) {
            request.html("Hacking attempt!");
        } else if (code == null || !code.equals(request.param("sec_code", ""))) {
            request.html("<div class=\"berrors\">Введен неверный код безопасности</div>");
        } else {
            KinokongAccount.User user = KinokongAccount.user(request);
            Catalogue.Comment comment = new Catalogue.Comment();
            comment.id = commentIds.incrementAndGet();
            comment.author = user != null ? user.name : utf8(request, request.param("name", "Гость"));
            comment.date = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
            comment.text = utf8(request, request.param("comments", ""));
            written.computeIfAbsent(film.id, id -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(comment);
            request.html(comment(comment));
        }
    }

    /** download.php?id=N (or get=N, as the page links it): the torrent's .torrent file. */
    private static void torrent(Request request) throws IOException {
        int id = Integer.parseInt(request.param("id", request.param("get", "0")));
        for (Catalogue.Film film : request.site.catalogue.films)
            for (Catalogue.Torrent torrent : film.torrents)
                if (torrent.id == id) {
                    byte[] name = torrent.name.getBytes(StandardCharsets.UTF_8);
                    String info = "d8:announce" + (request.site.url() + "/announce").length() + ":" + request.site.url() + "/announce"
                            + "4:infod6:lengthi" + bytes(torrent.size) + "e4:name" + name.length + ":";
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    out.write(info.getBytes(StandardCharsets.UTF_8));
                    out.write(name);
                    out.write("12:piece lengthi262144e6:pieces0:ee".getBytes(StandardCharsets.UTF_8));
                    request.bytes("application/x-bittorrent", out.toByteArray());
                    return;
                }
        request.notFound();
    }

    /**
     * A form field of an engine ajax call, which the app (as a browser's script) sends in UTF-8 and the
     * engine converts; Request decoded it in the site's windows-1251, where only byte 0x98 has no character.
     */
    private static String utf8(Request request, String value) {
        if (!Request.CP1251.equals(request.site.params)) return value;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (char c : value.toCharArray()) bytes.write(c == '\uFFFD' ? 0x98 : String.valueOf(c).getBytes(Request.CP1251)[0]);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** "8.2 GB" or "700 MB" in bytes. */
    private static long bytes(String size) {
        return (long) (Double.parseDouble(size.split(" ")[0]) * (size.endsWith("GB") ? 1L << 30 : 1L << 20));
    }

    private static String encode(String text) {
        try {
            return java.net.URLEncoder.encode(text, "windows-1251");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

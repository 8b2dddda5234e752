/*
 * Stand-in for the Kodik player site that Services.Kodik (com.pellato.filmix) reads at the setting
 * default_kodik_domain: the player script found by Kinopoisk id (/api.js?kp_id=), a film's wrapper
 * page and player page, a serial's page (translations, seasons, episodes), and the video links
 * (/get-video). Computed from the catalogue; each player link carries a hash of its type and id
 * that /get-video checks. Start it with Site.start(KodikSite::register).
 */
package standin;

import java.io.IOException;

public final class KodikSite {

    /** The heights that /get-video lists, as the player has them. */
    private static final int[] HEIGHTS = {240, 360, 480, 720, 1080};

    private KodikSite() {
    }

    public static void register(Site site) {
        site.params = java.nio.charset.StandardCharsets.UTF_8;
        site.on("/api.js", request -> {
            Catalogue.Film f = null;
            for (Catalogue.Film o : request.site.catalogue.films) if (o.kp.equals(request.param("kp_id", ""))) f = o;
            request.reply(200, "application/javascript", f == null ? "var player_iframe = null;"
                    : "var player_iframe = document.createElement(\"iframe\");\nplayer_iframe.setAttribute(\"src\", \"" + player(request.site, f) + "\");");
        });
        // A film's wrapper page holds the player page in an iframe.
        site.on("/video/", request -> request.html("<html><body><iframe src=\"" + request.site.url() + "/go" + request.path + "\"></iframe></body></html>"));
        site.on("/go/video/", request -> {
            String[] part = request.path.split("/");
            request.html("<html><body><script>var domain = \"kodik.standin\";\nvar videoInfo = {type: 'video', hash: '" + part[4]
                    + "', id: '" + part[3] + "'};</script></body></html>");
        });
        site.on("/serial/", KodikSite::serial);
        site.on("/get-video", KodikSite::video);
    }

    static String hash(String type, int id) {
        return Integer.toHexString((type + id).hashCode());
    }

    /** A title's player link: /video/ID/HASH/720p for a film, /serial/ID/HASH/720p for a serial. */
    public static String player(Site site, Catalogue.Film f) {
        String type = f.isSerial() ? "serial" : "video";
        return site.url() + "/" + type + "/" + f.id + "/" + hash(type, f.id) + "/720p";
    }

    /** The serial panel: its voice, its seasons, and each season's episodes as /seria/ID/HASH links (ID = title*1000 + season*100 + episode). */
    private static void serial(Request request) throws IOException {
        Catalogue.Film f = request.site.catalogue.byId(Integer.parseInt(request.path.split("/")[2]));
        String host = request.site.url().substring("http:".length());
        StringBuilder h = new StringBuilder("<html><body><div class=\"serial-panel\"><div class=\"serial-translations-box\"><select><option value=\"")
                .append(player(request.site, f)).append("?translation=1\">").append(f.sound).append("</option></select></div>")
                .append("<div class=\"serial-seasons-box\"><select>");
        for (int s = 1; s <= f.seasons.size(); s++) h.append("<option value=\"").append(s).append("\">").append(s).append(" сезон</option>");
        h.append("</select></div>");
        for (int s = 1; s <= f.seasons.size(); s++) {
            h.append("<div class=\"season-").append(s).append("\"><select>");
            for (int e = 1; e <= f.seasons.get(s - 1).size(); e++) {
                int id = f.id * 1000 + s * 100 + e;
                h.append("<option value=\"").append(host).append("/seria/").append(id).append("/").append(hash("seria", id))
                        .append("/720p\">").append(e).append(" серия</option>");
            }
            h.append("</select></div>");
        }
        request.html(h.append("</div></body></html>").toString());
    }

    /** {links:{"H":{src:"//HOST/files/ID/H.mp4:hls:manifest.m3u8"}}} for the title's heights, if the hash fits the type and id. */
    private static void video(Request request) throws IOException {
        String type = request.param("type", "");
        int id = Integer.parseInt(request.param("id", "0"));
        Catalogue.Film f = request.site.catalogue.byId(type.equals("seria") ? id / 1000 : id);
        if (f == null || !hash(type, id).equals(request.param("hash", ""))) {
            request.notFound();
            return;
        }
        int top = FilmixTitle.heights(f).get(FilmixTitle.heights(f).size() - 1);
        StringBuilder links = new StringBuilder();
        for (int h : HEIGHTS)
            if (h <= top && (h > 240 || top > 360))
                links.append(links.length() == 0 ? "" : ",").append("\"").append(h).append("\":{\"src\":\"")
                        .append(request.site.url().substring("http:".length())).append("/files/").append(id).append("/").append(h).append(".mp4:hls:manifest.m3u8\"}");
        request.json("{\"links\":{" + links + "}}");
    }
}

/*
 * Stand-in for the HDGO player that Services.HDGO opens from the iframe link its caller hands over
 * (extra "hdgo", SITE/hdgo/KP/): the wrapper page with <body><iframe src="…">, the player page with
 * the season and episode selects and the media: [ '…' ] list of one file per quality
 * (…/video/ID/Q/…, Q 1..4 = 360p..1080p), and each media link answering with a 302 to the file.
 * Computed from the catalogue (a title by its kp). Start it with Site.start(Hdgo::register).
 */
package standin;

import java.io.IOException;

public final class Hdgo {

    static final int[] HEIGHTS = {360, 480, 720, 1080};

    private Hdgo() {
    }

    public static void register(Site site) {
        Kinokong.register(site); // the video files under /video/
        site.on("/hdgo/", request -> {
            Catalogue.Film film = byKp(request, request.path.split("/")[2]);
            if (film == null) request.notFound();
            else request.html("<html><head></head><body><iframe src=\"" + site.url() + "/player/" + film.kp + "\" width=\"100%\"></iframe></body></html>");
        });
        site.on("/player/", Hdgo::player);
        // A media link: /media/video/ID/Q/NAME.mp4 (the catalogue file's name) redirects to the file of that height.
        site.on("/media/video/", request -> {
            String[] parts = request.path.split("/");
            String file = "/video/" + parts[3] + "/" + parts[5].replace(".mp4", "." + HEIGHTS[Integer.parseInt(parts[4]) - 1] + ".mp4");
            request.redirect(site.url() + file);
        });
    }

    private static Catalogue.Film byKp(Request request, String kp) {
        for (Catalogue.Film film : request.site.catalogue.films) if (film.kp.equals(kp)) return film;
        return null;
    }

    private static void player(Request request) throws IOException {
        Catalogue.Film film = byKp(request, request.path.substring("/player/".length()));
        if (film == null) {
            request.notFound();
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><div class=\"player\">");
        String name = film.file;
        if (film.isSerial()) {
            int season = Integer.parseInt(request.param("season", "1")), episode = Integer.parseInt(request.param("e", "1"));
            page.append("<select id=\"season\">");
            for (int s = 1; s <= film.seasons.size(); s++)
                page.append("<option value=\"").append(s).append("\">Сезон ").append(s).append("</option>");
            page.append("</select><select id=\"episode\">");
            for (int e = 1; e <= film.seasons.get(season - 1).size(); e++)
                page.append("<option value=\"").append(e).append("\">").append(e).append(" серия</option>");
            page.append("</select>");
            name = film.episodeFile(season, episode);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        page.append("<script>var player = new Player({ media: [");
        for (int q = 1; q <= HEIGHTS.length; q++)
            page.append(q > 1 ? ", " : " ").append('\'').append(request.site.url()).append("/media/video/").append(film.id).append('/').append(q).append('/').append(name).append('\'');
        page.append(" ] });</script></div></body></html>");
        request.html(page.toString());
    }
}

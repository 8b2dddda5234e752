/*
 * Stand-in for the Onlainfilm site that Services.Onlainfilm (com.pellato.filmix) reads at the
 * setting default_onlainfilm_domain: the search form (POST /load/), a title's page with its player
 * iframe, the player (a film's files as a comma list, a serial's playlist address) and a serial's
 * playlist (episode files in the form ROOT_[360,720].mp4). Computed from the catalogue. Start it
 * with Site.start(OnlainfilmSite::register).
 */
package standin;


import java.io.IOException;

public final class OnlainfilmSite {

    private OnlainfilmSite() {
    }

    public static void register(Site site) {
        site.params = java.nio.charset.StandardCharsets.UTF_8;
        site.on("/load/", request -> {
            StringBuilder h = new StringBuilder("<html><body><h1>Поиск</h1>");
            for (Catalogue.Film f : request.site.catalogue.films)
                if (f.title.toLowerCase().contains(request.param("query", "").toLowerCase().trim()))
                    h.append("<div class=\"film-view\"><a href=\"").append(path(f)).append("\">").append(f.title).append("</a></div>");
            request.html(h.append("</body></html>").toString());
        });
        site.on("/film/", request -> {
            Catalogue.Film f = film(request, request.path.replaceAll("^/film/(\\d+)-.*", "$1"));
            if (f == null) request.notFound();
            else request.html("<html><body><h1>" + f.title + "</h1><div class=\"extra-player\"><iframe src=\"" + request.site.url()
                    + "/player/?filename=" + f.slug + "&amp;autoplay=0&amp;filmid=" + f.id + (f.isSerial() ? "&amp;pl=1" : "") + "\"></iframe></div></body></html>");
        });
        site.on("/player/", request -> {
            Catalogue.Film f = film(request, request.param("filmid", ""));
            if (f == null || !f.slug.equals(request.param("filename", ""))) {
                request.notFound();
                return;
            }
            StringBuilder files = new StringBuilder();
            for (int h : FilmixTitle.heights(f))
                files.append(files.length() == 0 ? "" : ",").append(request.site.url()).append("/files/").append(f.id).append("/").append(f.slug).append("_").append(h).append("p.mp4");
            request.html("<html><body><script>" + (request.params.containsKey("pl") ? "var pl = \"" + request.site.url() + "/pl/" + f.id + ".json\";"
                    : "var fileurl = \"" + files + "\";") + "</script></body></html>");
        });
        site.on("/pl/", request -> {
            Catalogue.Film f = film(request, request.path.replaceAll("\\D", ""));
            request.json(FilmixTitle.playlist(f, (s, e) -> new String[]{f.seasons.get(s - 1).get(e - 1),
                    request.site.url() + "/files/" + f.id + "/" + f.slug + "-s" + s + "e" + e + "_" + FilmixTitle.heights(f).toString().replace(" ", "") + ".mp4"}).toString());
        });
    }

    /** A title's page path on the site, as its search lists it. */
    public static String path(Catalogue.Film f) {
        return "/film/" + f.id + "-" + f.slug + ".html";
    }

    private static Catalogue.Film film(Request request, String id) {
        try {
            return request.site.catalogue.byId(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

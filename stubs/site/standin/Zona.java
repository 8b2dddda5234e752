/*
 * Stand-in for the Zona site that Services.Zona reads at the setting default_zona_domain
 * (Settings.DEFAULT_ZONA_DOMAIN): the suggest search, a film's page, a serial's season count and a
 * season's episodes, and the video file links of a film or an episode. Computed from the
 * catalogue: a title's name_id is its slug, its id its kp. Start it with Site.start(Zona::register).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;

public final class Zona {

    private Zona() {
    }

    public static void register(Site site) {
        Kinokong.register(site); // the video files under /video/
        site.on("/ajax/suggest/", Zona::suggest);
        site.on("/movies/", request -> {
            Catalogue.Film film = bySlug(request, request.path.substring("/movies/".length()));
            if (film == null || film.isSerial()) request.notFound();
            else request.json("{\"movie\":{\"name_id\":\"" + film.slug + "\",\"mobi_link_id\":" + link(film, 0, 0) + "}}");
        });
        site.on("/tvseries/", Zona::serial);
        site.on("/api/v1/video/", Zona::video);
    }

    /** The mobi_link_id of a film (season 0) or of one of a serial's episodes. */
    static int link(Catalogue.Film film, int season, int episode) {
        return film.id * 1000 + season * 100 + episode;
    }

    private static Catalogue.Film bySlug(Request request, String slug) {
        for (Catalogue.Film film : request.site.catalogue.films) if (film.slug.equals(slug)) return film;
        return null;
    }

    /** {"items":[{"serial","year","name_id","id","name_rus"}]}: the titles whose Russian or original name holds the query. */
    private static void suggest(Request request) throws IOException {
        String query = URLDecoder.decode(request.path.substring("/ajax/suggest/".length()), "UTF-8").toLowerCase();
        JsonArray items = new JsonArray();
        for (Catalogue.Film film : request.site.catalogue.films)
            if (film.title.toLowerCase().contains(query) || film.original.toLowerCase().contains(query)) {
                JsonObject item = new JsonObject();
                item.addProperty("serial", film.isSerial());
                item.addProperty("year", film.year);
                item.addProperty("name_id", film.slug);
                item.addProperty("id", Integer.parseInt(film.kp));
                item.addProperty("name_rus", film.title);
                items.add(item);
            }
        JsonObject root = new JsonObject();
        root.add("items", items);
        request.json(root.toString());
    }

    /** /tvseries/SLUG: {"seasons":{"count"}}; /tvseries/SLUG/season-N: the season's episodes inside {"items":{..},"count":N}. */
    private static void serial(Request request) throws IOException {
        String[] parts = request.path.substring("/tvseries/".length()).split("/");
        Catalogue.Film film = bySlug(request, parts[0]);
        if (film == null || !film.isSerial()) {
            request.notFound();
        } else if (parts.length == 1) {
            request.json("{\"serial\":{\"name_id\":\"" + film.slug + "\"},\"seasons\":{\"current\":1,\"count\":" + film.seasons.size() + "}}");
        } else {
            int season = Integer.parseInt(parts[1].substring("season-".length()));
            StringBuilder items = new StringBuilder();
            for (int e = 1; e <= film.seasons.get(season - 1).size(); e++) {
                if (e > 1) items.append(',');
                items.append('"').append(e).append("\":{\"title\":").append(new Gson().toJson(film.seasons.get(season - 1).get(e - 1)))
                        .append(",\"episode\":\"").append(e).append("\",\"season\":\"").append(season)
                        .append("\",\"episode_key\":\"s").append(season).append('e').append(e)
                        .append("\",\"release_date\":\"").append(film.date).append("\",\"mobi_link_id\":").append(link(film, season, e)).append('}');
            }
            request.json("{\"episodes\":{\"items\":{" + items + "},\"count\":" + film.seasons.get(season - 1).size() + "}}");
        }
    }

    /** {"url","lqUrl","images"} of a film or an episode; {"error":..} for an unknown id. */
    private static void video(Request request) throws IOException {
        int link = Integer.parseInt(request.path.substring("/api/v1/video/".length()));
        Catalogue.Film film = request.site.catalogue.byId(link / 1000);
        int season = link % 1000 / 100, episode = link % 100;
        if (film == null || film.isSerial() != (season > 0) || (season > 0 && (season > film.seasons.size() || episode < 1 || episode > film.seasons.get(season - 1).size()))) {
            request.json("{\"error\":\"not found\"}");
            return;
        }
        String file = request.site.url() + (season > 0 ? film.episodeFile(season, episode) : film.file);
        request.json("{\"url\":\"" + file + "\",\"lqUrl\":\"" + file.replace(".mp4", ".lq.mp4") + "\",\"images\":[]}");
    }
}

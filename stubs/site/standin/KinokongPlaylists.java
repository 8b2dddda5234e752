/*
 * Part of the stand-in sites (see Site): a serial's playlist on the first UI's site, at the path its
 * page names (catalogue "playlist", /playlist/ID.json), as KinoKong, Episodes and DownloadEpisodes
 * read it: {"playlist":[{"comment":"<b>Сезон N</b>","playlist":[{"comment":"N серия<br>Title","file":URL}]}]},
 * or one flat list of episodes for a serial of one season. Computed from the catalogue's seasons.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public final class KinokongPlaylists {

    private KinokongPlaylists() {
    }

    public static void register(Site site) {
        site.on("/playlist/", KinokongPlaylists::playlist);
    }

    private static void playlist(Request request) throws IOException {
        for (Catalogue.Film film : request.site.catalogue.films)
            if (request.path.equals(film.playlist)) {
                JsonArray seasons = new JsonArray();
                for (int s = 1; s <= film.seasons.size(); s++) {
                    JsonObject season = new JsonObject();
                    season.addProperty("comment", "<b>Сезон " + s + "</b>");
                    season.add("playlist", episodes(request.site, film, s));
                    seasons.add(season);
                }
                JsonObject root = new JsonObject();
                root.add("playlist", film.seasons.size() == 1 ? episodes(request.site, film, 1) : seasons);
                request.json(root.toString());
                return;
            }
        request.notFound();
    }

    private static JsonArray episodes(Site site, Catalogue.Film film, int season) {
        JsonArray list = new JsonArray();
        List<String> titles = film.seasons.get(season - 1);
        for (int e = 1; e <= titles.size(); e++) {
            JsonObject episode = new JsonObject();
            episode.addProperty("comment", e + " серия<br>" + titles.get(e - 1));
            episode.addProperty("file", site.url() + film.episodeFile(season, e));
            list.add(episode);
        }
        return list;
    }
}

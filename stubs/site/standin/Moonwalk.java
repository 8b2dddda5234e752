/*
 * Stand-in for the Moonwalk player that Services.Moonwalk opens from an iframe link (extra "u",
 * SITE/serial/KPtN/iframe or SITE/video/KPtN/iframe, N the voice-over): the iframe page with its
 * player tokens and the translator, season and episode selects; the manifest request (a multipart
 * POST to window_surl, answered only when the page's tokens come back); and the HLS master with
 * one stream per height. Computed from the catalogue: the voice-overs are the film's sound and its
 * translations. Start it with Site.start(Moonwalk::register).
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Moonwalk {

    static final int[][] SIZES = {{640, 360}, {854, 480}, {1280, 720}, {1920, 1080}};
    static final String CSRF = "csrf-standin", COMMIT = "frame-commit-standin", FORMAT = "format-token-standin", KEY = "mw-key-standin";

    private Moonwalk() {
    }

    public static void register(Site site) {
        site.on("/serial/", Moonwalk::iframe);
        site.on("/video/", Moonwalk::iframe);
        site.on("/manifests/video/", Moonwalk::manifest);
        // /hls/TOKEN/index.m3u8: the master; /hls/TOKEN/HEIGHT.m3u8: one stream.
        site.on("/hls/", request -> {
            String token = request.path.split("/")[2];
            if (request.path.endsWith("/index.m3u8")) {
                StringBuilder master = new StringBuilder("#EXTM3U\n");
                for (int[] size : SIZES)
                    master.append("#EXT-X-STREAM-INF:RESOLUTION=").append(size[0]).append('x').append(size[1]).append(",BANDWIDTH=").append(size[1] * 2000)
                            .append('\n').append(site.url()).append("/hls/").append(token).append('/').append(size[1]).append(".m3u8\n");
                request.reply(200, "application/vnd.apple.mpegurl", master.toString());
            } else {
                request.reply(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:10,\n" + site.url() + "/hls/" + token + "/0.ts\n#EXT-X-ENDLIST\n");
            }
        });
    }

    static List<String> voices(Catalogue.Film film) {
        List<String> voices = new ArrayList<>();
        voices.add(film.sound);
        voices.addAll(film.translations);
        return voices;
    }

    /** The runner field the player script sets: its name and the value the manifest request must carry. */
    static String runnerName(String token) {
        return "mw_" + Integer.toHexString(token.hashCode());
    }

    static String runnerValue(String token) {
        return new StringBuilder(token).reverse().toString();
    }

    private static void iframe(Request request) throws IOException {
        String[] parts = request.path.split("/"); // "", type, KPtN, "iframe"
        String type = parts[1];
        Catalogue.Film film = null;
        for (Catalogue.Film f : request.site.catalogue.films) if (parts[2].startsWith(f.kp + "t")) film = f;
        if (film == null || !parts[3].equals("iframe") || film.isSerial() != type.equals("serial")) {
            request.notFound();
            return;
        }
        int voice = Integer.parseInt(parts[2].substring(film.kp.length() + 1));
        int season = film.isSerial() ? Integer.parseInt(request.param("season", "1")) : 0;
        int episode = film.isSerial() ? Integer.parseInt(request.param("episode", "1")) : 0;
        String token = film.kp + "t" + voice + "s" + season + "e" + episode;
        StringBuilder page = new StringBuilder("<html><head><meta name=\"csrf-token\" content=\"" + CSRF + "\"></head><body>");
        List<String> voices = voices(film);
        if (voices.size() > 1) page.append(select("translator", film.kp + "t", voices, voice));
        if (film.isSerial()) {
            List<String> seasons = new ArrayList<>(), episodes = new ArrayList<>();
            for (int s = 1; s <= film.seasons.size(); s++) seasons.add("Сезон " + s);
            for (String title : film.seasons.get(season - 1)) episodes.add("Серия " + (episodes.size() + 1) + " " + title);
            page.append(select("season", "", seasons, season)).append(select("episode", "", episodes, episode));
        }
        String runner = runnerName(token) + "'] = '" + runnerValue(token) + "';";
        page.append("<script>\nvar condition_detected = false;\nvar mw_key = '").append(KEY).append("';\nvar window_surl = 'manifests/video/").append(token).append("/all';\nvar async_method = 'post';\n")
                .append("window.config = {\n  video_token: '").append(token).append("',\n  content_type: '").append(type).append("',\n  mw_pid: 7,\n  p_domain_id: 3,\n  ad_attr: 0,\n")
                .append("  headers: {'X-Frame-Commit': '").append(COMMIT).append("', 'X-Format-Token': '").append(FORMAT).append("'},\n  referer: '").append(request.site.url()).append("/',\n};\n")
                .append("setTimeout(function() { window['").append(String.format("%-75s", runner)).append("}, 300);\n")
                .append("insertVideo('").append(film.original).append(film.isSerial() ? " S" + season + "E" + episode : "").append("');\n</script></body></html>");
        request.html(page.toString());
    }

    private static String select(String id, String prefix, List<String> options, int selected) {
        StringBuilder select = new StringBuilder("<select id=\"" + id + "\">");
        for (int i = 1; i <= options.size(); i++)
            select.append(i == selected ? "<option selected=\"selected\" value=\"" : "<option value=\"").append(prefix).append(i).append("\">").append(options.get(i - 1)).append("</option>");
        return select.append("</select>").toString();
    }

    /** The manifest links of the token in the path, given the page's tokens; 403 otherwise. */
    private static void manifest(Request request) throws IOException {
        String token = request.path.split("/")[3];
        boolean sent = request.method.equals("POST") && token.equals(request.params.get("video_token")) && KEY.equals(request.params.get("mw_key"))
                && runnerValue(token).equals(request.params.get(runnerName(token))) && CSRF.equals(request.header("X-CSRF-Token"))
                && COMMIT.equals(request.header("X-Frame-Commit"));
        if (!sent) request.reply(403, "text/plain", "forbidden");
        else request.json("{\"mans\":{\"manifest_m3u8\":\"" + request.site.url() + "/hls/" + token + "/index.m3u8\",\"manifest_mp4\":null}}");
    }
}

/*
 * Stand-in for the RUTOR torrent tracker that ru.veldetra.lib.torrents.gui.Search reads at the
 * setting rutor_domain (Settings.DEFAULT_RUTOR_DOMAIN): the search page
 * /search/0/CATEGORY/000/2/QUERY (category 0: all, 4: serials) with one table row per torrent of
 * the titles whose name holds the query, in the markup the app cuts up (downgif link, magnet,
 * title, comments and size cells, seeds and leechers), and the .torrent files under /download/.
 * Computed from the catalogue's torrents. Start it with Site.start(Rutor::register).
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class Rutor {

    private Rutor() {
    }

    public static void register(Site site) {
        site.on("/search/", Rutor::search);
        site.on("/download/", request -> {
            for (Catalogue.Film film : request.site.catalogue.films)
                for (Catalogue.Torrent torrent : film.torrents)
                    if (request.path.equals("/download/" + torrent.id)) {
                        request.bytes("application/x-bittorrent", ("d4:name" + torrent.name.length() + ":" + torrent.name + "e").getBytes("UTF-8"));
                        return;
                    }
            request.notFound();
        });
    }

    /** A torrent's magnet link: its info hash is computed from its id. */
    public static String magnet(Catalogue.Torrent torrent) throws IOException {
        return "magnet:?xt=urn:btih:" + String.format("%040x", (long) torrent.id * 2654435761L) + "&dn=" + URLEncoder.encode(torrent.name, "UTF-8");
    }

    private static void search(Request request) throws IOException {
        String[] parts = request.path.split("/", 7); // "", search, 0, CATEGORY, 000, 2, QUERY
        String query = URLDecoder.decode(parts[6], "UTF-8").toLowerCase();
        boolean serials = parts[3].equals("4");
        StringBuilder page = new StringBuilder("<html><body><div id=\"index\"><table width=\"100%\"><tr class=\"backgr\"><td>Добавлен</td><td colspan=\"2\">Название</td><td>Размер</td><td>Пиры</td></tr>");
        for (Catalogue.Film film : request.site.catalogue.films)
            if (film.title.toLowerCase().contains(query) && (!serials || film.isSerial()))
                for (Catalogue.Torrent torrent : film.torrents)
                    page.append("<tr class=\"gai\"><td>").append(film.date).append("</td><td><a class=\"downgif\" href=\"/download/").append(torrent.id)
                            .append("\"><img src=\"/s/i/d.gif\" alt=\"D\" /></a><a href=\"").append(magnet(torrent)).append("\"><img src=\"/s/i/m.png\" alt=\"M\" /></a>")
                            .append("<a href=\"/torrent/").append(torrent.id).append('/').append(film.slug).append("\">").append(torrent.name).append("</a></td>")
                            .append("<td align=\"right\">").append(film.comments.size()).append("<img src=\"/s/i/com.gif\" alt=\"C\" /></td>")
                            .append("<td align=\"right\">").append(torrent.size.replace(" ", "&nbsp;")).append("</td>")
                            .append("<td align=\"center\"><span class=\"green\"><img src=\"/s/t.gif\" alt=\"S\" />&nbsp;").append(torrent.seeds)
                            .append("</span>&nbsp;<img src=\"/s/f.gif\" alt=\"L\" /><span class=\"red\">&nbsp;0</span></td></tr>");
        request.html(page.append("</table></div></body></html>").toString());
    }
}

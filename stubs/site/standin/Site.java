/*
 * Stand-in for the film sites the app reads, which can't be reached here: a small HTTP server on
 * 127.0.0.1 (a free port). Its pages are computed from the catalogue in catalogue.json; each
 * page class registers the paths it serves with on(). The start example and the tests start it
 * and point the app's site settings at url().
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class Site {

    /** Serves one request; it must call one of the request's reply methods. */
    public interface Page {
        void serve(Request request) throws IOException;
    }

    public final Catalogue catalogue;
    /** The charset in which the site's pages decode URL-encoded parameters. */
    public java.nio.charset.Charset params = Request.CP1251;
    private final HttpServer server;
    // Longest path prefix first, so "/engine/ajax/" wins over "/".
    private final Map<String, Page> pages = new TreeMap<>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));

    private Site(Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Request request = new Request(this, exchange);
            try {
                for (Map.Entry<String, Page> page : pages.entrySet())
                    if (request.path.startsWith(page.getKey())) {
                        page.getValue().serve(request);
                        return;
                    }
                request.notFound();
            } catch (RuntimeException e) {
                e.printStackTrace();
                request.reply(500, "text/plain", e.toString());
            }
        });
        server.start();
    }

    /** Starts a stand-in site whose pages the given class registers, e.g. Site.start(Kinokong::register). */
    public static Site start(java.util.function.Consumer<Site> pages) throws IOException {
        Site site = new Site(Catalogue.load());
        pages.accept(site);
        return site;
    }

    public Site on(String pathPrefix, Page page) {
        pages.put(pathPrefix, page);
        return this;
    }

    /** Scheme, host and port, with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}

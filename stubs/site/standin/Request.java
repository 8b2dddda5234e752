/* Part of the stand-in sites (see Site): one HTTP request, its parameters and the reply. */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class Request {

    public static final Charset CP1251 = Charset.forName("windows-1251");

    public final Site site;
    public final String method, path;
    /** Query and form parameters; the site decodes them as Site.params says (windows-1251, as its pages are, unless set). */
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, String> cookies = new HashMap<>();
    private final HttpExchange exchange;

    Request(Site site, HttpExchange exchange) throws IOException {
        this.site = site;
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        parse(exchange.getRequestURI().getRawQuery());
        // A client may send several Cookie headers (e.g. one the app sets, one its cookie store adds).
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList()))
            for (String pair : cookie.split(";\\s*")) {
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            String body = new String(readAll(exchange.getRequestBody()), CP1251);
            if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9));
            else parse(body);
        }
    }

    public String param(String name, String otherwise) {
        String value = params.get(name);
        return value == null ? otherwise : value;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public Request setCookie(String name, String value) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; path=/");
        return this;
    }

    /** An HTML page in windows-1251, as the site serves its pages. */
    public void html(String body) throws IOException {
        send(200, "text/html; charset=windows-1251", body.getBytes(CP1251));
    }

    public void json(String body) throws IOException {
        send(200, "application/json; charset=utf-8", body.getBytes("UTF-8"));
    }

    public void reply(int status, String type, String body) {
        try {
            send(status, type + "; charset=utf-8", body.getBytes("UTF-8"));
        } catch (IOException e) {
            exchange.close();
        }
    }

    public void bytes(String type, byte[] body) throws IOException {
        send(200, type, body);
    }

    public void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(302, "text/plain", new byte[0]);
    }

    public void notFound() {
        reply(404, "text/plain", "not found: " + path);
    }

    private void send(int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // No keep-alive: a client reusing a connection the server has since closed loses its request.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void parse(String query) throws UnsupportedEncodingException {
        if (query == null) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), site.params.name()), URLDecoder.decode(pair.substring(eq + 1), site.params.name()));
        }
    }

    private void multipart(String body, String boundary) {
        for (String part : body.split("--" + boundary)) {
            int name = part.indexOf("name=\"");
            int value = part.indexOf("\r\n\r\n");
            if (name < 0 || value < 0) continue;
            params.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(value + 4).replaceAll("\r\n$", ""));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

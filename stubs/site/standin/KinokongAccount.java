/*
 * Part of the stand-in sites (see Site): the accounts of the first UI's DataLife-Engine site
 * (Kinokong). The engine's security-code image (antibot), the sign-up form at
 * index.php?do=register, and a user's lists /favorites/, /viewed/ and /bookmark/ (paged as
 * /page/N/), computed from the catalogue and from what the session's requests stored: the users
 * signed up and the films on each user's lists.
 */
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class KinokongAccount {

    /** A signed-up user; the engine's dle_password cookie is md5(md5(password)). */
    public static final class User {
        public final String id, name, email, password;
        /** The film ids on each list ("favorites", "viewed", "bookmark") in the order added; its pages show the newest first. */
        public final Map<String, Set<Integer>> lists = new ConcurrentHashMap<>();

        User(String id, String name, String email, String password) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
        }

        /** The value of the dle_password cookie that a login or the sign-up sets. */
        public String cookie() {
            return md5(md5(password));
        }

        /** The list of that name, made on first use. */
        public Set<Integer> list(String name) {
            return lists.computeIfAbsent(name, n -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()));
        }
    }

    private static final Map<String, User> users = new ConcurrentHashMap<>();
    /** The security code of each PHP session that asked for an image. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger(1000);

    private KinokongAccount() {
    }

    public static void register(Site site) {
        site.on("/engine/modules/antibot/antibot.php", KinokongAccount::antibot);
        for (String list : new String[]{"favorites", "viewed", "bookmark"})
            site.on("/" + list + "/", request -> list(request, list));
    }

    /** Serves index.php?do=register; the caller hands on the other index.php requests. */
    public static boolean index(Request request) throws IOException {
        if (!"register".equals(request.param("do", ""))) return false;
        signUp(request);
        return true;
    }

    /** Signs up a user, as the form does (the tests use it for a user made beforehand). */
    public static User add(String name, String email, String password) {
        if (named(name) != null) return null;
        User user = new User(Integer.toString(ids.incrementAndGet()), name, email, password);
        users.put(user.id, user);
        return user;
    }

    /** The user of that name, or null. */
    public static User named(String name) {
        for (User user : users.values())
            if (user.name.equalsIgnoreCase(name)) return user;
        return null;
    }

    /** The user whose dle_user_id and dle_password cookies the request carries, or null. */
    public static User user(Request request) {
        User user = users.get(request.cookies.getOrDefault("dle_user_id", ""));
        return user != null && user.cookie().equals(request.cookies.get("dle_password")) ? user : null;
    }

    /** The code that the image of this PHP session shows. */
    public static String code(String session) {
        return codes.get(session);
    }

    /** The security-code image: a new code for the request's PHP session (a new session if it has none). */
    private static void antibot(Request request) throws IOException {
        String session = request.cookies.get("PHPSESSID");
        if (session == null || session.isEmpty()) {
            session = Long.toHexString(System.nanoTime());
            request.setCookie("PHPSESSID", session);
        }
        int code = 10000 + (int) (Math.random() * 90000);
        codes.put(session, Integer.toString(code));
        request.bytes("image/png", Kinokong.png(code * 97 & 0xffffff));
    }

    private static void signUp(Request request) throws IOException {
        String name = request.param("name", "").trim(), email = request.param("email", "").trim();
        String pass = request.param("password1", ""), code = codes.remove(request.cookies.getOrDefault("PHPSESSID", ""));
        String error = null;
        if (!request.params.containsKey("submit_reg")) error = "Заполните форму регистрации";
        else if (code == null || !code.equals(request.param("sec_code", ""))) error = "Неверно введён код безопасности";
        else if (name.length() < 3 || !email.contains("@") || pass.length() < 6 || !pass.equals(request.param("password2", "")))
            error = "Неверно заполнены поля формы";
        User user = error == null ? add(name, email, pass) : null;
        if (error == null && user == null) error = "Пользователь с таким именем уже зарегистрирован";
        if (user != null)
            request.setCookie("dle_user_id", user.id).setCookie("dle_password", user.cookie());
        request.html("<html><body><div class=\"berrors\">" + (user != null
                ? "Регистрация успешно завершена, " + name : "<b>Ошибка регистрации</b> " + error) + "</div></body></html>");
    }

    /** A user's list, newest first, page by page as the category pages; a guest's list is empty. */
    private static void list(Request request, String list) throws IOException {
        String rest = request.path.substring(list.length() + 2).replaceAll("^/+", "");
        int page = rest.startsWith("page/") ? Integer.parseInt(rest.substring(5).replace("/", "")) : 1;
        User user = user(request);
        List<Catalogue.Film> films = new ArrayList<>();
        if (user != null)
            synchronized (user.list(list)) {
                for (int id : user.list(list)) films.add(0, request.site.catalogue.byId(id));
            }
        KinokongLists.list(request, films, page, KinokongLists.PAGE, list);
    }

    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

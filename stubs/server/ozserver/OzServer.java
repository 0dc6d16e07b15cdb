package ozserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server for the deals site (www.ozbargain.com.au, ozbargain.com.au) and for the app
 * maker's report and push servers (reports.example, service.ozdeals.example,
 * service.vendor.example), which these machines cannot reach. It answers over HTTPS on
 * 127.0.0.1:443 every request the app makes (shared/SITE.md), rendering each page from a data
 * file (stubs/server/deals.txt unless another is given) and from what it keeps in memory:
 * sessions, form tokens, votes, new comments, failed sign-ins, reports, push settings and tokens.
 * Run alone: java stubs/server/ozserver/OzServer.java [data file]   (needs the build's key store)
 */
public class OzServer {
    public static final int PER_PAGE = 5;
    public static final int THREADS_PER_PAGE = 3;
    public static final int MAX_FAILED_LOGINS = 5;

    public static class User { public int uid; public String name, password; public boolean secondFactor; }
    public static class Deal {
        public int nid, uid, up, down, clicks;
        public String category, flags, title, date, expiry, coupon, website, shortDes, fullDes;
        public boolean expired, deleted;
        public final Map<Integer, Integer> votes = new HashMap<>();
    }
    public static class Comment {
        public int cid, nid, parent, uid, up, down;
        public String date, text;
        public final Map<Integer, Integer> votes = new HashMap<>();
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Deal> deals = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Integer> failedLogins = new HashMap<>();
    public final Map<String, Integer> loginLinks = new HashMap<>();
    public final List<Map<String, String>> reports = new ArrayList<>();
    public final Map<String, String> pushSettings = new HashMap<>();
    public final List<String> tokenChanges = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    private HttpsServer server;

    public OzServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user")) {
                User u = new User();
                u.uid = Integer.parseInt(f[1]); u.name = f[2]; u.password = f[3]; u.secondFactor = f[4].equals("1");
                users.put(u.uid, u);
            } else if (f[0].equals("deal")) {
                Deal d = new Deal();
                d.nid = Integer.parseInt(f[1]); d.category = f[2]; d.flags = f[3]; d.title = f[4];
                d.uid = Integer.parseInt(f[5]); d.date = f[6]; d.expiry = f[7]; d.expired = f[8].equals("1");
                d.coupon = f[9]; d.up = Integer.parseInt(f[10]); d.down = Integer.parseInt(f[11]);
                d.website = f[12]; d.clicks = Integer.parseInt(f[13]); d.deleted = f[14].equals("1");
                d.shortDes = f[15]; d.fullDes = f[16];
                deals.put(d.nid, d);
            } else if (f[0].equals("comment")) {
                Comment c = new Comment();
                c.cid = Integer.parseInt(f[1]); c.nid = Integer.parseInt(f[2]); c.parent = Integer.parseInt(f[3]);
                c.uid = Integer.parseInt(f[4]); c.date = f[5]; c.up = Integer.parseInt(f[6]); c.down = Integer.parseInt(f[7]);
                c.text = f[8];
                comments.put(c.cid, c);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String data = args.length > 0 ? args[0] : "stubs/server/deals.txt";
        new OzServer(data).start(System.getProperty("ozb.keystore", "target/stub/keystore.p12"));
        System.out.println("Stand-in server on https://127.0.0.1:443 with " + data);
    }

    public void start(String keyStoreFile) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- requests

    private static class Answer {
        int status = 200; String type = "text/html; charset=utf-8"; String location; String cookie; byte[] body = new byte[0];
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String query = String.valueOf(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String session = cookie(ex, "SESS");
            synchronized (this) {
                log.add(ex.getRequestMethod() + " " + host + ex.getRequestURI());
                a = route(host, ex.getRequestMethod(), path, query, body, session);
            }
        } catch (Exception e) {
            a = html(500, "<h1>Error</h1>" + esc(e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        if (a.location != null) ex.getResponseHeaders().set("Location", a.location);
        if (a.cookie != null) ex.getResponseHeaders().add("Set-Cookie", a.cookie);
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(a.body); }
    }

    private Answer route(String host, String method, String path, String query, String body, String session) throws Exception {
        Integer viewer = sessions.get(session);
        if (host.equals("reports.example")) {
            reports.add(form(body));
            return text("text/plain", "Report recorded");
        }
        if (host.equals("service.ozdeals.example")) {
            pushSettings.put(jsonField(body, "regid"), body);
            return text("application/json", "{\"status\":\"ok\"}");
        }
        if (host.equals("service.vendor.example")) {
            tokenChanges.add(jsonField(body, "oldToken") + " -> " + jsonField(body, "newToken"));
            return text("application/json", "{\"status\":\"ok\"}");
        }
        Matcher m;
        int page = 0;
        m = Pattern.compile("(?:^|&)page=(\\d+)").matcher(query);
        if (m.find()) page = Integer.parseInt(m.group(1));
        if (method.equals("POST")) {
            if (path.equals("/ozbapi/login/")) return login(form(body), host);
            if (path.equals("/api/rpc")) return text("application/json", rpc(body, viewer));
            if ((m = Pattern.compile("/comment/reply/(\\d+)(?:/(\\d+))?").matcher(path)).matches())
                return postComment(viewer, Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)), form(body), host);
            return html(404, "404 Not Found");
        }
        if (path.startsWith("/search/node/")) {
            String words = URLDecoder.decode(path.substring("/search/node/".length()), StandardCharsets.UTF_8);
            return html(200, page(viewer, search(words, page)));
        }
        if ((m = Pattern.compile("/node/(\\d+)").matcher(path)).matches()) {
            Deal d = deals.get(Integer.parseInt(m.group(1)));
            if (d == null) return html(404, "404 Not Found");
            String content = dealPage(d, viewer, page);
            return content == null ? html(404, "404 Not Found") : html(200, page(viewer, content));
        }
        if (path.equals("/user/") || path.equals("/user")) return html(200, page(viewer, viewer == null ? loginForm() : profile(users.get(viewer))));
        if ((m = Pattern.compile("/user/loginconfirm/(\\w+)").matcher(path)).matches()) {
            Integer uid = loginLinks.remove(m.group(1));
            if (uid == null) return html(404, "404 Not Found");
            Answer a = redirect(host, "/user/");
            a.cookie = newSession(uid);
            return a;
        }
        if (path.equals("/logout")) {
            sessions.remove(session);
            Answer a = redirect(host, "/");
            a.cookie = "SESS=deleted; Path=/; Domain=.ozbargain.com.au; Max-Age=0";
            return a;
        }
        if ((m = Pattern.compile("/comment/(\\d+)").matcher(path)).matches()) {
            Comment c = comments.get(Integer.parseInt(m.group(1)));
            return c == null ? html(404, "404 Not Found") : redirect(host, "/node/" + c.nid);
        }
        if ((m = Pattern.compile("/ozbapi/comment/(\\d+)/replyform").matcher(path)).matches()) {
            if (viewer == null) return html(403, "Access denied");
            String token = token("reply:" + viewer + ":" + m.group(1));
            return html(200, "<form action=\"/comment/reply\" method=\"post\"><textarea name=\"edit[comment]\"></textarea>"
                    + "<input type=\"hidden\" name=\"edit[form_token]\" id=\"edit-form_token\" value=\"" + token + "\"></form>");
        }
        if ((m = Pattern.compile("/goto/(\\d+)").matcher(path)).matches()) {
            Deal d = deals.get(Integer.parseInt(m.group(1)));
            if (d == null) return html(404, "404 Not Found");
            Answer a = new Answer();
            a.status = 302;
            // Sends the browser to website + "/deal/" + nid built from the data file, not to the
            // deal's own page as the site does.
            a.location = "https://" + d.website + "/deal/" + d.nid;
            return a;
        }
        if ((m = Pattern.compile("/img/(\\w+)\\.png").matcher(path)).matches()) return picture(m.group(1));
        List<Deal> listing = listing(path);
        if (listing == null) return html(404, "404 Not Found");
        return html(200, page(viewer, "<div id=\"content\">" + listPage(listing, page, viewer) + "</div>"));
    }

    // ---------------------------------------------------------------- deals

    private List<Deal> listing(String path) {
        List<Deal> all = deals.values().stream().filter(d -> !d.deleted)
                .sorted(Comparator.comparingInt((Deal d) -> d.nid).reversed()).collect(Collectors.toList());
        switch (path) {
            case "/": return all.stream().filter(d -> d.flags.contains("front")).collect(Collectors.toList());
            case "/deals": return all;
            case "/freebies": return all.stream().filter(d -> d.flags.contains("freebie")).collect(Collectors.toList());
            case "/deals/popular":
                return all.stream().sorted(Comparator.comparingInt((Deal d) -> d.up + plus(d.votes) - d.down - minus(d.votes)).reversed())
                        .collect(Collectors.toList());
            case "/deals/expiring":
                return all.stream().filter(d -> !d.expired && !d.expiry.isEmpty()).sorted(Comparator.comparing((Deal d) -> d.expiry))
                        .collect(Collectors.toList());
            case "/deals/starting": return all.stream().filter(d -> d.flags.contains("upcoming")).collect(Collectors.toList());
            default:
                if (!path.startsWith("/cat/")) return null;
                String slug = path.substring(5);
                return all.stream().filter(d -> d.category.equals(slug)).collect(Collectors.toList());
        }
    }

    private String listPage(List<Deal> list, int page, Integer viewer) {
        StringBuilder b = new StringBuilder();
        for (int i = page * PER_PAGE; i < Math.min(list.size(), (page + 1) * PER_PAGE); i++) b.append(node(list.get(i), viewer, false));
        return b.toString();
    }

    private String search(String words, int page) {
        boolean noExpired = words.contains("option:noexpired");
        String[] keys = words.replace("type:ozbdeal", "").replace("option:noexpired", "").trim().toLowerCase().split("\\s+");
        List<Deal> found = new ArrayList<>();
        for (Deal d : deals.values()) {
            String hay = (d.title + " " + d.shortDes + " " + d.fullDes).toLowerCase();
            boolean all = true;
            for (String k : keys) all &= hay.contains(k);
            if (all && !d.deleted && !(noExpired && d.expired)) found.add(d);
        }
        StringBuilder b = new StringBuilder("<h2>Search results</h2><dl class=\"search-results\">");
        for (int i = page * PER_PAGE; i < Math.min(found.size(), (page + 1) * PER_PAGE); i++) {
            Deal d = found.get(i);
            User u = users.get(d.uid);
            b.append("<dt><a href=\"/node/").append(d.nid).append("\"><img src=\"").append(img("deal" + d.nid)).append("\" alt=\"")
                    .append(esc(d.title)).append("\"></a>").append(d.expired ? " <span class=\"expired\">expired</span>" : "").append("</dt>")
                    .append("<dd><p>").append(esc(strip(d.shortDes))).append(" \u2014 <span class=\"meta\">").append(d.date).append("</span></p>")
                    .append("<ul class=\"links\"><li><img src=\"").append(img("user" + u.uid)).append("\"> ").append(esc(u.name)).append("</li>")
                    .append("<li><span class=\"voteup\">").append(d.up + plus(d.votes)).append("</span> <span class=\"votedown\">")
                    .append(d.down + minus(d.votes)).append("</span></li><li>").append(threadOf(d.nid).size()).append(" comments</li></ul></dd>");
        }
        return b.append("</dl>").toString();
    }

    private String node(Deal d, Integer viewer, boolean full) {
        User u = users.get(d.uid);
        StringBuilder b = new StringBuilder("<div class=\"node node-ozbdeal ").append(full ? "node-full" : "node-teaser")
                .append("\" id=\"node").append(d.nid).append("\">");
        b.append("<div class=\"n-vote\" data-voted=\"").append(voted(d.votes, viewer)).append("\"><span class=\"voteup\"><span>")
                .append(d.up + plus(d.votes)).append("</span></span><span class=\"votedown\"><span>").append(d.down + minus(d.votes))
                .append("</span></span></div>");
        b.append("<h2 class=\"title\"><a href=\"/node/").append(d.nid).append("\">").append(esc(d.title)).append("</a></h2>");
        b.append("<div class=\"submitted\"><img class=\"gravatar\" src=\"").append(img("user" + u.uid)).append("\"> <a href=\"/user/")
                .append(u.uid).append("\">").append(esc(u.name)).append("</a> <span class=\"date\">on ").append(d.date).append("</span></div>");
        b.append("<div class=\"foxshot-container\"><a href=\"/goto/").append(d.nid).append("\"><img src=\"").append(img("deal" + d.nid))
                .append("\" alt=\"").append(esc(d.title)).append("\"></a></div>");
        b.append("<div class=\"content\">").append(full ? d.fullDes : d.shortDes).append("</div>");
        b.append("<div class=\"links\"><span class=\"nodecategory\"><a href=\"/cat/").append(d.category).append("\">").append(d.category)
                .append("</a></span> <span class=\"via\">").append(esc(d.website)).append("</span>");
        if (!d.coupon.isEmpty()) b.append("<div class=\"couponcode\"><strong>").append(esc(d.coupon)).append("</strong></div>");
        if (!d.expiry.isEmpty()) b.append(" <span class=\"nodeexpiry\">").append(d.expiry).append("</span>");
        if (d.expired) b.append(" <span class=\"tagger expired\">expired</span>");
        if (d.clicks > 0) b.append(" <span class=\"nodeclicks\">").append(d.clicks).append(" clicks</span>");
        b.append(" <span class=\"comments\">")
                .append(threadOf(d.nid).size()).append(" comments</span></div></div>");
        return b.toString();
    }

    /** The deal with page N of its comments; null past the last comment page. */
    private String dealPage(Deal d, Integer viewer, int page) {
        if (d.deleted) {
            return "<div class=\"node node-ozbdeal node-unpublished\" id=\"node" + d.nid + "\"><h2 class=\"title\">" + esc(d.title)
                    + "</h2><p>This post is unpublished.</p></div>";
        }
        List<Comment> thread = threadOf(d.nid);
        List<Comment> tops = thread.stream().filter(c -> c.parent == 0).collect(Collectors.toList());
        int pages = Math.max(1, (tops.size() + THREADS_PER_PAGE - 1) / THREADS_PER_PAGE);
        if (page >= pages) return null;
        StringBuilder b = new StringBuilder(node(d, viewer, true));
        if (pages > 1) {
            b.append("<ul class=\"pager\">");
            for (int i = 0; i < pages; i++) b.append("<li class=\"pager-item\"><a href=\"/node/").append(d.nid).append("?page=").append(i).append("\">").append(i + 1).append("</a></li>");
            b.append("</ul>");
        }
        b.append("<div id=\"comments\">");
        List<Comment> shown = tops.subList(page * THREADS_PER_PAGE, Math.min(tops.size(), (page + 1) * THREADS_PER_PAGE));
        for (Comment top : shown) renderComment(b, top, 1, viewer);
        b.append("</div>");
        if (viewer != null) {
            b.append("<form id=\"comment-form\" action=\"/comment/reply/").append(d.nid).append("\" method=\"post\"><textarea name=\"edit[comment]\"></textarea>")
                    .append("<input type=\"hidden\" name=\"edit[form_token]\" id=\"edit-form_token\" value=\"").append(token("comment:" + viewer + ":" + d.nid)).append("\"></form>");
        }
        return b.toString();
    }

    private void renderComment(StringBuilder b, Comment c, int level, Integer viewer) {
        User u = users.get(c.uid);
        int votes = c.up + plus(c.votes) - c.down - minus(c.votes);
        b.append("<div class=\"comment level").append(Math.min(level, 4)).append("\" id=\"comment-").append(c.cid).append("\" data-uid=\"")
                .append(u.uid).append("\" data-voted=\"").append(voted(c.votes, viewer)).append("\"><div class=\"submitted\"><img class=\"gravatar\" src=\"")
                .append(img("user" + u.uid)).append("\"> <a href=\"/user/").append(u.uid).append("\">").append(esc(u.name))
                .append("</a> <span class=\"date\">on ").append(c.date).append("</span></div><div class=\"content\">").append(c.text)
                .append("</div><div class=\"c-vote\"><span class=\"cvc\">").append(votes > 0 ? "+" + votes : "" + votes).append("</span></div>");
        if (viewer != null) {
            b.append("<a class=\"reply\" href=\"/comment/reply/").append(c.nid).append("/").append(c.cid).append("\" data-token=\"")
                    .append(token("reply:" + viewer + ":" + c.cid)).append("\">Reply</a>");
        }
        b.append("</div>");
        for (Comment child : comments.values()) if (child.parent == c.cid) renderComment(b, child, level + 1, viewer);
    }

    private List<Comment> threadOf(int nid) {
        return comments.values().stream().filter(c -> c.nid == nid).collect(Collectors.toList());
    }

    private Answer postComment(Integer viewer, int nid, int parent, Map<String, String> f, String host) {
        Deal d = deals.get(nid);
        Comment p = comments.get(parent);
        String purpose = parent == 0 ? "comment:" + viewer + ":" + nid : "reply:" + viewer + ":" + parent;
        if (viewer == null || d == null || (parent != 0 && (p == null || p.nid != nid))
                || !String.valueOf(f.get("edit[form_token]")).equals(tokens.get(purpose)) || String.valueOf(f.get("edit[comment]")).isBlank()) {
            return html(403, "Your comment could not be posted.");
        }
        Comment c = new Comment();
        c.cid = comments.keySet().stream().max(Integer::compare).orElse(0) + 1;
        c.nid = nid; c.parent = parent; c.uid = viewer; c.date = "just now"; c.text = "<p>" + esc(f.get("edit[comment]")) + "</p>";
        comments.put(c.cid, c);
        return redirect(host, "/node/" + nid);
    }

    private String rpc(String body, Integer viewer) {
        String method = jsonField(body, "method");
        Matcher m = Pattern.compile("\"params\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
        String[] params = m.find() ? m.group(1).split("\\s*,\\s*") : new String[0];
        if (viewer == null) return "{\"result\":{\"errmsg\":\"You must be logged in to vote.\"}}";
        Map<Integer, Integer> votes;
        int up, down;
        if (method.equals("comment_vote")) {
            Comment c = comments.get(Integer.parseInt(params[0].trim()));
            if (c == null) return "{\"result\":{\"errmsg\":\"Comment not found.\"}}";
            if (c.uid == viewer) return "{\"result\":{\"errmsg\":\"You cannot vote on your own comment.\"}}";
            votes = c.votes; up = c.up; down = c.down;
        } else {
            Deal d = deals.get(Integer.parseInt(params[0].trim()));
            if (d == null) return "{\"result\":{\"errmsg\":\"Deal not found.\"}}";
            if (d.uid == viewer) return "{\"result\":{\"errmsg\":\"You cannot vote on your own post.\"}}";
            votes = d.votes; up = d.up; down = d.down;
        }
        if (method.equals("node_revoke_vote")) {
            votes.remove(viewer);
        } else if (method.equals("node_vote") || method.equals("comment_vote")) {
            if (votes.containsKey(viewer)) return "{\"result\":{\"errmsg\":\"You have already voted.\"}}";
            votes.put(viewer, Integer.parseInt(params[1].trim()) > 0 ? 1 : -1);
        } else {
            return "{\"result\":{\"errmsg\":\"Unknown method.\"}}";
        }
        return "{\"result\":{\"pos\":" + (up + plus(votes)) + ",\"neg\":" + (down + minus(votes)) + "}}";
    }

    // ---------------------------------------------------------------- users

    private String loginForm() {
        return "<form id=\"user-login\" action=\"/ozbapi/login/\" method=\"post\"><input type=\"text\" name=\"edit[name]\">"
                + "<input type=\"password\" name=\"edit[pass]\"><input type=\"hidden\" name=\"edit[form_token]\" value=\""
                + token("login:" + UUID.randomUUID()) + "\"><input type=\"submit\" value=\"Log in\"></form>";
    }

    private Answer login(Map<String, String> f, String host) {
        String name = String.valueOf(f.get("name"));
        String key = tokens.entrySet().stream().filter(e -> e.getKey().startsWith("login:") && e.getValue().equals(f.get("form_token")))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (key == null) return html(200, page(null, "<p>The form has become outdated.</p>" + loginForm()));
        tokens.remove(key);
        // Nothing here ever lowers failedLogins, so once a name reaches five failures it stays
        // locked until the server restarts, despite the "try again later" text.
        if (failedLogins.getOrDefault(name, 0) >= MAX_FAILED_LOGINS) {
            return html(200, page(null, "<div class=\"messages error\">Sorry, there have been too many failed login attempts from this account. Try again later.</div>"));
        }
        User user = users.values().stream().filter(u -> u.name.equalsIgnoreCase(name) && u.password.equals(f.get("pass"))).findFirst().orElse(null);
        if (user == null) {
            failedLogins.merge(name, 1, Integer::sum);
            return html(200, page(null, "<div class=\"messages error\">Sorry, Unrecognised username or password.</div>" + loginForm()));
        }
        if (user.secondFactor) {
            String link = UUID.randomUUID().toString().replace("-", "");
            loginLinks.put(link, user.uid);
            String url = "https://www.ozbargain.com.au/user/loginconfirm/" + link;
            log.add("login confirmation link for " + user.name + ": " + url);
            System.out.println("[stub server] login confirmation link for " + user.name + ": " + url);
            return html(200, page(null, "<div class=\"messages status\">An e-mail has been sent to your registered e-mail address. Follow its link to log in.</div>"));
        }
        Answer a = html(200, page(user.uid, "<p>Welcome back, " + esc(user.name) + ".</p>"));
        a.cookie = newSession(user.uid);
        return a;
    }

    private String newSession(int uid) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, uid);
        return "SESS=" + id + "; Path=/; Domain=.ozbargain.com.au; Max-Age=2592000";
    }

    private String profile(User u) {
        StringBuilder b = new StringBuilder("<div class=\"user-profile\"><h1>").append(esc(u.name)).append("</h1><img class=\"gravatar\" src=\"")
                .append(img("user" + u.uid)).append("\"></div><div class=\"user-activities\">");
        List<Comment> mine = comments.values().stream().filter(c -> c.uid == u.uid).collect(Collectors.toList());
        for (int i = mine.size() - 1; i >= 0; i--) {
            Comment c = mine.get(i);
            b.append("<div class=\"activity\"><div class=\"left\"><img src=\"").append(img("user" + u.uid)).append("\"></div><div class=\"action\"><strong>")
                    .append(esc(u.name)).append("</strong> commented on <a href=\"/comment/").append(c.cid).append("\">").append(esc(deals.get(c.nid).title))
                    .append("</a></div><div class=\"content\">").append(esc(strip(c.text))).append("</div><div class=\"meta\">").append(c.date).append("</div></div>");
        }
        return b.append("</div>").toString();
    }

    // ---------------------------------------------------------------- helpers

    private String page(Integer viewer, String content) {
        String menu = viewer == null ? "<a href=\"/user/\">Log in</a>"
                : "<a id=\"menu-user\" href=\"/user/" + viewer + "\">" + esc(users.get(viewer).name) + "</a> <a href=\"/logout\">Log out</a>";
        return "<!DOCTYPE html><html><head><title>Deals</title></head><body><div id=\"header\">" + menu + "</div>" + content + "</body></html>";
    }

    private String token(String purpose) {
        return tokens.computeIfAbsent(purpose, p -> UUID.randomUUID().toString().replace("-", ""));
    }

    private static String voted(Map<Integer, Integer> votes, Integer viewer) {
        Integer v = viewer == null ? null : votes.get(viewer);
        return v == null ? "" : v > 0 ? "up" : "down";
    }

    private static int plus(Map<Integer, Integer> votes) { return (int) votes.values().stream().filter(v -> v > 0).count(); }

    private static int minus(Map<Integer, Integer> votes) { return (int) votes.values().stream().filter(v -> v < 0).count(); }

    private static String img(String name) { return "https://www.ozbargain.com.au/img/" + name + ".png"; }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String strip(String html) { return html.replaceAll("<[^>]*>", ""); }

    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";\\s*")) if (c.startsWith(name + "=")) return c.substring(name.length() + 1).replace("\"", "");
        }
        return "";
    }

    private static Answer picture(String name) throws IOException {
        // Every picture is a generated 32x32 square of one colour derived from the name's hash, in
        // place of the site's real images.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Answer a = new Answer();
        a.type = "image/png";
        a.body = out.toByteArray();
        return a;
    }

    private static Answer html(int status, String html) {
        Answer a = text("text/html; charset=utf-8", html);
        a.status = status;
        return a;
    }

    private static Answer text(String type, String body) {
        Answer a = new Answer();
        a.type = type;
        a.body = body.getBytes(StandardCharsets.UTF_8);
        return a;
    }

    private static Answer redirect(String host, String path) {
        Answer a = new Answer();
        a.status = 302;
        a.location = "https://" + host + path;
        return a;
    }
}

// Replaces the app's backend (the ASP pages under web-regist/) for local runs and tests:
// the HTTP server, its routes and handlers. JDK only (com.sun.net.httpserver).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend of the iwrite app for local runs and tests. Data endpoints answer the
 * {@code key=value;} text of server.md, the WebView pages answer HTML, everything in UTF-8.
 *
 * <pre>
 * BackendServer server = BackendServer.start(new File("stubs/server/data"), 8086);
 * ...
 * server.stop();
 * </pre>
 */
public final class BackendServer {
    /**
     * PAGE_SIZE is 20 items for the paged lists and TALK_PAGE_SIZE is 50 messages. MAX_BODY is 10
     * << 20 = 10,485,760 bytes, the largest request body that dispatch accepts before it answers
     * 413.
     */
    private static final int PAGE_SIZE = 20, TALK_PAGE_SIZE = 50, MAX_BODY = 10 << 20;
    private static final String TEXT = "text/plain; charset=utf-8", HTML = "text/html; charset=utf-8";
    private static final String OK = "success";
    /** A trailing "作文" or "300-400字作文" that the app appends to web-search keys. */
    private static final Pattern SEARCH_SUFFIX = Pattern.compile("(\\d+(-\\d+)?字)?作文$");
    /**
     * Group 1 holds a quoted boundary and group 2 a bare one, so "multipart/form-data;
     * boundary=XY" gives group 2 = "XY"; multipartPhoto takes whichever group matched.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    /**
     * The required ';' or whitespace before name= keeps a header such as filename="photo" from
     * matching, because there "name" follows "file".
     */
    private static final Pattern PHOTO_PART = Pattern.compile("(?i)[;\\s]name=\"photo\"");

    private final HttpServer http;
    private final ExecutorService pool;
    /**
     * Every handler reads and writes through this one store from up to 16 pool threads at once.
     */
    private final Store store;
    private final Pages pages;
    /**
     * The absolute root URL, built with the port actually bound; every link and redirect starts
     * with it.
     */
    private final String base;
    /**
     * Kept canonical so that the prefix test in download compares two canonical paths.
     */
    private final File downloadDir;
    /**
     * Keys are the page name after "/web-regist/", without the query. The map is filled in the
     * constructor before the server starts, and is only read after that.
     */
    private final Map<String, Handler> routes = new HashMap<>();

    private interface Handler {
        /**
         * May throw IOException; dispatch catches it and answers 500 if no headers have gone out
         * yet.
         */
        void handle(Req r) throws IOException;
    }

    /** One request: its exchange, its parameters (query, then form body) and its raw body. */
    private record Req(HttpExchange ex, Map<String, String> params, byte[] body) {
        /**
         * An absent key gives "", never null, so handlers test for emptiness, mostly through
         * missing.
         */
        String get(String key) { return params.getOrDefault(key, "").trim(); }

        /**
         * Parsing and the use of the fallback are left to Store.toInt.
         */
        int num(String key, int fallback) { return Store.toInt(get(key), fallback); }

        /**
         * A page of 0, a negative page or an unparsable page all become page 1.
         */
        int page() { return Math.max(1, num("page", 1)); }
    }

    /** One page of a list; {@code last} is true on the last page and beyond. */
    private record Page<T>(List<T> items, boolean last) {
        /**
         * The arithmetic is done in long so that (page - 1) * size cannot overflow, as with
         * fansList's size of Integer.MAX_VALUE. For 45 items, size 20 and page 3: from = 40, to =
         * 45, last is true. Page 5 gives from = to = 45, an empty list that is still last.
         */
        static <T> Page<T> of(List<T> all, int page, int size) {
            int from = (int) Math.min(all.size(), (page - 1L) * size);
            int to = (int) Math.min(all.size(), (long) from + size);
            // subList returns a view of the list, not a copy.
            return new Page<>(all.subList(from, to), to >= all.size());
        }
    }

    private BackendServer(File dataDir, int port) throws IOException {
        store = new Store(Store.loadEssays(new File(dataDir, "essays.txt")));
        downloadDir = new File(dataDir, "download").getCanonicalFile();
        // Binds to loopback only. A port of 0 lets the system choose a free port, and base then
        // reads the real one back; a backlog of 0 means the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        pages = new Pages(base);
        pool = Executors.newFixedThreadPool(16);
        // Each exchange runs on one of 16 fixed pool threads. The single context "/" hands every
        // path to dispatch.
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        addRoutes();
    }

    /** Binds 127.0.0.1:port, serving the essays and downloads of dataDir, and returns the running server. */
    public static BackendServer start(File dataDir, int port) throws IOException {
        BackendServer server = new BackendServer(dataDir, port);
        // The constructor has already bound the port; start only begins accepting requests.
        server.http.start();
        return server;
    }

    /** Stops at once and releases the port. */
    public void stop() {
        // A delay of 0 does not wait for exchanges in progress; shutdownNow then interrupts the
        // pool threads.
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs on port 8086 with the data folder args[0] (default stubs/server/data) until killed. */
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        // main returns after start; the server's own threads keep serving.
        start(dataDir, 8086);
        System.out.println("iwrite backend on http://127.0.0.1:8086/ with data from " + dataDir.getAbsolutePath());
    }

    private void addRoutes() {
        // users and scores
        routes.put("reg-server.asp", this::regServer);
        routes.put("save-userscore.asp", this::saveUserScore);
        routes.put("save-reguser.asp", this::saveRegUser);
        // The only route answered inline with a data reply and no checks; an unknown or empty
        // username is passed straight to the store.
        routes.put("get-user-info.asp", r -> text(r, 200, Replies.userInfo(store.userInfo(r.get("username")))));
        // photos
        routes.put("upload-photo.asp", this::uploadPhoto);
        routes.put("upload-photo-save.asp", this::uploadPhotoSave);
        routes.put("save-userphoto.asp", this::saveUserPhoto);
        // essays and search
        routes.put("get-new-writelist.asp", this::newWriteList);
        routes.put("new-write.asp", this::newWritePage);
        routes.put("key-search.asp", this::keySearch);
        routes.put("show-search.asp", this::showSearch);
        routes.put("search-baidu.asp", this::searchBaidu);
        routes.put("view.asp", this::view);
        // help requests: data lists, HTML lists, question page and its actions
        routes.put("save-helpask.asp", this::saveHelpAsk);
        // The three data lists and the five HTML lists differ only in the HelpKind filter, which
        // every one of them applies to the username parameter.
        routes.put("get-helplist.asp", r -> helpData(r, Store.HelpKind.ALL));
        routes.put("get-selfhelplist.asp", r -> helpData(r, Store.HelpKind.ASKED_BY));
        routes.put("get-answerlist.asp", r -> helpData(r, Store.HelpKind.ANSWERED_BY));
        routes.put("help-list.asp", r -> helpPage(r, "全部求助", Store.HelpKind.ALL, false));
        routes.put("self-help.asp", r -> helpPage(r, "我的求助", Store.HelpKind.ASKED_BY, false));
        routes.put("answer-list.asp", r -> helpPage(r, "我的答复", Store.HelpKind.ANSWERED_BY, false));
        // On the search-* pages, username is the user whose questions are listed and the viewer
        // comes from searchname, as helpPage shows.
        routes.put("search-help.asp", r -> helpPage(r, someone(r) + "的求助", Store.HelpKind.ASKED_BY, true));
        routes.put("search-answer-list.asp", r -> helpPage(r, someone(r) + "的答复", Store.HelpKind.ANSWERED_BY, true));
        routes.put("help-answer.asp", this::helpAnswer);
        routes.put("save-answer.asp", this::saveAnswer);
        // These two pages are only the targets of the redirects in saveAnswer and adoptAnswer.
        routes.put("save-ok.asp", r -> backToQuestion(r, "答复已保存"));
        routes.put("adopt-answer.asp", this::adoptAnswer);
        routes.put("save-pok.asp", r -> backToQuestion(r, "已采纳该答复"));
        // users, follows, messages, feedback
        routes.put("get-topuser-list.asp", this::topUserList);
        routes.put("get-topuser-info.asp", this::topUserInfo);
        routes.put("show-topuser.asp", this::showTopUser);
        routes.put("save-fans.asp", r -> follow(r, true));
        routes.put("del-fans.asp", r -> follow(r, false));
        routes.put("get-fanslist.asp", this::fansList);
        routes.put("save-talkmsg.asp", this::saveTalkMsg);
        routes.put("get-talkmsg.asp", this::getTalkMsg);
        routes.put("save-feedback.asp", this::saveFeedback);
    }

    // ---- dispatch ----

    private void dispatch(HttpExchange ex) {
        try {
            // Reading one byte beyond the limit detects an oversized body without reading all of
            // it. A body of exactly MAX_BODY bytes is still accepted.
            byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) {
                send(ex, 413, TEXT, "request too large".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The query is parsed first. putAll then lets a form-encoded body override a query
            // value under the same key. Multipart bodies are not parsed here.
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                // ISO-8859-1 maps each byte to one char, which decode later turns back into UTF-8.
                params.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
            }
            Req r = new Req(ex, params, body);
            String path = ex.getRequestURI().getRawPath();
            // Only /web-regist/ paths look in routes. An unknown page name falls through to the
            // tests below, so an unknown /web-regist/x.html is tried as an essay.
            Handler page = path.startsWith("/web-regist/") ? routes.get(path.substring("/web-regist/".length())) : null;
            if (page != null) page.handle(r);
            else if (path.startsWith("/download/")) download(r, decode(path.substring("/download/".length()), false));
            else if (path.startsWith("/userimg/")) photo(r, decode(path.substring(1), false));
            else if (path.endsWith(".html") && path.lastIndexOf('/') > 0) essayText(r, path);
            else notFound(r);
        } catch (Exception e) {
            System.err.println("backend: " + ex.getRequestURI() + ": " + e);
            // A response code of -1 means no headers have been sent, so a 500 can still be
            // written. Otherwise the reply is already partly out.
            if (ex.getResponseCode() == -1) {
                try {
                    send(ex, 500, TEXT, "server error".getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // the client is gone
                }
            }
        } finally {
            // Each exchange is closed here, including after a 413 or an error.
            ex.close();
        }
    }

    /**
     * Decodes a form-encoded string as UTF-8. Raw non-ASCII bytes arrive as ISO-8859-1 characters and
     * are restored first; a malformed escape leaves the text as it is.
     */
    private static String decode(String raw, boolean plusIsSpace) {
        // Raw bytes C3 A9 arrive as two ISO-8859-1 chars. getBytes restores C3 A9, and UTF-8 turns
        // them into "é". Percent escapes are ASCII, so this step leaves them unchanged.
        String s = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        // For paths, '+' is escaped so that URLDecoder keeps it as a literal: "a+b" stays "a+b"
        // instead of becoming "a b".
        if (!plusIsSpace) s = s.replace("+", "%2B");
        try {
            // URLDecoder throws IllegalArgumentException on an escape such as "%zz", which sends
            // control to the catch.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * A null query (no '?') gives an empty map. The map is mutable so that dispatch can add the
     * body's pairs.
     */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            // Empty pairs from "&&" or a trailing '&' are skipped; a pair with no '=' maps to "".
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            // The first occurrence wins, so "a=1&a=2" gives a=1.
            map.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1), true));
        }
        return map;
    }

    /** This request's URL with another page number, for "next page" links. */
    private String withPage(Req r, int page) {
        // The copy keeps the parameter order: an existing page is replaced in place, otherwise
        // page is appended. Body parameters end up in the link too.
        Map<String, String> params = new LinkedHashMap<>(r.params());
        params.put("page", String.valueOf(page));
        // getPath is the decoded path; substring(1) drops its leading '/' because base already
        // ends with one.
        StringBuilder sb = new StringBuilder(base).append(r.ex().getRequestURI().getPath().substring(1)).append('?');
        params.forEach((k, v) -> sb.append(Pages.enc(k)).append('=').append(Pages.enc(v)).append('&'));
        // Drops the final '&'. There is always one, since page is always present.
        return sb.substring(0, sb.length() - 1);
    }

    // ---- responses ----

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // A HEAD reply gets the Content-Length of the body it would have had, and a length of -1
        // so that no body is written.
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        // With sendResponseHeaders, -1 means no body and 0 would mean chunked, so an empty body
        // must be sent as -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void text(Req r, int status, String body) throws IOException {
        send(r.ex(), status, TEXT, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(Req r, int status, String body) throws IOException {
        send(r.ex(), status, HTML, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(Req r, String url) throws IOException {
        // Sends no Content-Type or Cache-Control, unlike send. The 302 makes the WebView follow
        // with a GET.
        r.ex().getResponseHeaders().set("Location", url);
        r.ex().sendResponseHeaders(302, -1);
    }

    /**
     * Failures are 400 replies starting "fail: "; successes are the plain OK text.
     */
    private static void fail(Req r, String reason) throws IOException { text(r, 400, "fail: " + reason); }

    private static void notFound(Req r) throws IOException { text(r, 404, "not found"); }

    private static boolean missing(String... values) {
        // Since Req.get maps an absent key to "", this also catches parameters that were not sent.
        return Arrays.stream(values).anyMatch(String::isEmpty);
    }

    // ---- files ----

    /** Files under dataDir/download/, with a Content-Length. */
    private void download(Req r, String relative) throws IOException {
        // Canonicalising resolves ".." and symbolic links. Path.startsWith compares whole
        // components, so "../essays.txt" resolves outside downloadDir and gets 404, as does a
        // sibling folder named "download2" or a directory.
        File file = new File(downloadDir, relative).getCanonicalFile();
        if (!file.toPath().startsWith(downloadDir.toPath()) || !file.isFile()) {
            notFound(r);
            return;
        }
        // The whole file is read into memory; only .txt is labelled as UTF-8 text.
        send(r.ex(), 200, file.getName().endsWith(".txt") ? TEXT : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void photo(Req r, String path) throws IOException {
        // A null from the store means no such photo. Every photo found is labelled image/jpeg,
        // whatever its bytes are.
        byte[] image = store.photo(path);
        if (image == null) notFound(r);
        else send(r.ex(), 200, "image/jpeg", image);
    }

    /** /subtype/name.html as plain text; '+' in the file name is a space (the app form-encodes the name). */
    private void essayText(Req r, String rawPath) throws IOException {
        // For "/a/b/My+Day.html" the subtype is "a/b", since it spans everything up to the last
        // slash, and the raw file part is "My+Day".
        int slash = rawPath.lastIndexOf('/');
        String subtype = decode(rawPath.substring(1, slash), false);
        String file = rawPath.substring(slash + 1, rawPath.length() - ".html".length());
        // Tries '+' as a space first ("My Day") and then as a literal ("My+Day"), so names stored
        // either way are found.
        Store.Essay e = store.essay(subtype, decode(file, true));
        if (e == null) e = store.essay(subtype, decode(file, false));
        if (e == null) notFound(r);
        else text(r, 200, e.text().replace("<br>", "\n"));
    }

    // ---- users, scores, photos ----

    private void regServer(Req r) throws IOException {
        if (missing(r.get("user"))) { fail(r, "no user"); return; }
        store.register(r.get("user"));
        text(r, 200, OK);
    }

    private void saveUserScore(Req r) throws IOException {
        // Integer.MIN_VALUE is the fallback, and getting it back is taken to mean that no usable
        // score was sent.
        int score = r.num("score", Integer.MIN_VALUE);
        if (missing(r.get("username")) || score == Integer.MIN_VALUE) { fail(r, "username and score needed"); return; }
        store.setScore(r.get("username"), score);
        text(r, 200, OK);
    }

    private void saveRegUser(Req r) throws IOException {
        if (missing(r.get("username"), r.get("netname"))) { fail(r, "username and netname needed"); return; }
        // Only username and netname are required. Grade may be empty and score falls back to 0.
        store.saveRegUser(r.get("username"), r.get("netname"), r.get("grade"), r.num("score", 0));
        text(r, 200, OK);
    }

    private void uploadPhoto(Req r) throws IOException {
        // Answers with HTML pages rather than the fail text, since this route is opened in a
        // WebView.
        if (missing(r.get("userid"))) { html(r, 400, pages.message("上传头像", "缺少用户。", null, null)); return; }
        html(r, 200, pages.uploadForm(r.get("userid")));
    }

    /** Stores the multipart field "photo", then sends the WebView (by GET) to save-userphoto.asp. */
    private void uploadPhotoSave(Req r) throws IOException {
        // userid arrives in the query of the form's action URL, because the multipart body is
        // never parsed into params.
        String userid = r.get("userid");
        byte[] image = multipartPhoto(r.body(), r.ex().getRequestHeaders().getFirst("Content-Type"));
        if (userid.isEmpty() || image == null || image.length == 0) {
            html(r, 400, pages.message("上传头像", "没有收到图片。", base + "web-regist/upload-photo.asp?userid=" + Pages.enc(userid), "重新上传"));
            return;
        }
        String path = store.savePhoto(userid, image);
        // The stored path is appended to the redirect URL without encoding.
        redirect(r, base + "web-regist/save-userphoto.asp?userid=" + Pages.enc(userid) + "&imgurl=" + path);
    }

    /** The content of the part named "photo" of a multipart/form-data body, or null. */
    private static byte[] multipartPhoto(byte[] body, String contentType) {
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!m.find()) return null;
        String boundary = m.group(1) != null ? m.group(1) : m.group(2);
        // The first delimiter has no leading CRLF. Every later one is "\r\n--boundary", so each
        // part's content ends just before that CRLF.
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, first, 0);
        if (at < 0) return null;
        int partStart = at + first.length;
        while (true) {
            // After the last part, the closing "--boundary--" leaves no further delimiter, so a
            // body without a photo part returns null here.
            int partEnd = indexOf(body, delimiter, partStart);
            if (partEnd < 0) return null;
            int head = indexOf(body, headEnd, partStart);
            // Header search starts at partStart, which includes the CRLF after the boundary line.
            // A blank line found only after partEnd belongs to a later part, so that part is
            // skipped.
            if (head >= 0 && head < partEnd
                    && PHOTO_PART.matcher(new String(body, partStart, head - partStart, StandardCharsets.UTF_8)).find()) {
                // For "--XY\r\nContent-Disposition: form-data;
                // name=\"photo\"\r\n\r\nDATA\r\n--XY--" the result is the bytes of DATA.
                return Arrays.copyOfRange(body, head + headEnd.length, partEnd);
            }
            partStart = partEnd + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void saveUserPhoto(Req r) throws IOException {
        // Refuses both an unknown user and a store that declines the image; a missing userid never
        // reaches the store.
        if (missing(r.get("userid")) || !store.setUserImage(r.get("userid"), r.get("imgurl"))) {
            fail(r, "unknown user or image");
            return;
        }
        text(r, 200, OK);
    }

    // ---- essays and search ----

    private void newWriteList(Req r) throws IOException {
        // The data list and the HTML page below page through the same newest-first essay list; the
        // page gets a next link only when it is not the last.
        Page<Store.Essay> p = Page.of(store.newestEssays(), r.page(), PAGE_SIZE);
        text(r, 200, Replies.list(p.items().stream().map(Replies::essay).toList(), p.last()));
    }

    private void newWritePage(Req r) throws IOException {
        Page<Store.Essay> p = Page.of(store.newestEssays(), r.page(), PAGE_SIZE);
        html(r, 200, pages.essayList(p.items(), p.last() ? null : withPage(r, r.page() + 1)));
    }

    /** Logs the key and answers the bare number of items show-search.asp lists for it. */
    private void keySearch(Req r) throws IOException {
        // The key is logged only after searching, together with its hit count. showSearch searches
        // again, so the two agree while the store is unchanged.
        int count = store.search(r.get("keyvalue")).count();
        store.addSearchKey(r.get("keyvalue"), count);
        text(r, 200, String.valueOf(count));
    }

    private void showSearch(Req r) throws IOException {
        Store.SearchResult found = store.search(r.get("keyvalue"));
        // Essays come first and questions after them. The list is sent with last = false, unlike
        // the paged lists.
        List<String> records = new ArrayList<>(found.essays().stream().map(Replies::essay).toList());
        found.questions().forEach(q -> records.add(Replies.searchedQuestion(q, r.get("username"), r.get("netname"))));
        text(r, 200, Replies.list(records, false));
    }

    private void searchBaidu(Req r) throws IOException {
        // "我的妈妈300-400字作文" becomes "我的妈妈" and "春天作文" becomes "春天"; the heading still shows the
        // original wd.
        String key = SEARCH_SUFFIX.matcher(r.get("wd")).replaceFirst("").trim();
        html(r, 200, pages.searchResults(r.get("wd"), store.search(key)));
    }

    /** Targets of the web-search links: ?helpid= shows the question, ?subtype=&name= the essay. */
    private void view(Req r) throws IOException {
        // helpid takes precedence over subtype and name. The question is shown with an empty
        // viewer, so Pages.question adds no answer form.
        if (!r.get("helpid").isEmpty()) {
            Store.Question q = store.question(r.get("helpid"));
            if (q == null) html(r, 404, pages.message("求助", "该求助不存在。", null, null));
            else html(r, 200, pages.question(q, "", ""));
            return;
        }
        Store.Essay e = store.essay(r.get("subtype"), r.get("name"));
        if (e == null) html(r, 404, pages.message("作文", "该作文不存在。", null, null));
        else html(r, 200, pages.essay(e));
    }

    // ---- help requests ----

    private void saveHelpAsk(Req r) throws IOException {
        if (missing(r.get("username"), r.get("helptitle"))) { fail(r, "username and helptitle needed"); return; }
        // An empty netname is stored as "匿名". The score becomes a bounty of at least 0, and helpid
        // is passed through as sent.
        String netname = r.get("netname").isEmpty() ? "匿名" : r.get("netname");
        store.addHelp(r.get("username"), netname, r.get("grade"), r.get("helpid"), r.get("helptitle"),
                r.get("helpcontent"), Math.max(0, r.num("score", 0)));
        text(r, 200, OK);
    }

    private void helpData(Req r, Store.HelpKind kind) throws IOException {
        // username both filters the list and is passed with netname to Replies.help as the viewer.
        Page<Store.Question> p = Page.of(store.helps(kind, r.get("username")), r.page(), PAGE_SIZE);
        List<String> records = p.items().stream().map(q -> Replies.help(q, r.get("username"), r.get("netname"))).toList();
        text(r, 200, Replies.list(records, p.last()));
    }

    /** An HTML list of questions; for the search-* pages the viewer is searchname/searchnetname. */
    private void helpPage(Req r, String heading, Store.HelpKind kind, boolean otherUser) throws IOException {
        String viewer = r.get(otherUser ? "searchname" : "username");
        String viewerNet = r.get(otherUser ? "searchnetname" : "netname");
        // The filter is always username; only the viewer differs. A profile link sends an empty
        // searchname, so its question links carry no viewer.
        Page<Store.Question> p = Page.of(store.helps(kind, r.get("username")), r.page(), PAGE_SIZE);
        html(r, 200, pages.helpList(heading, p.items(), viewer, viewerNet, p.last() ? null : withPage(r, r.page() + 1)));
    }

    /** The viewed user's display name on the search-* pages. */
    private static String someone(Req r) { return r.get("netname").isEmpty() ? "TA" : r.get("netname"); }

    private void helpAnswer(Req r) throws IOException {
        Store.Question q = store.question(r.get("helpid"));
        if (q == null) html(r, 404, pages.message("求助", "该求助不存在。", null, null));
        else html(r, 200, pages.question(q, r.get("username"), r.get("netname")));
    }

    /** The answer form's target: stores the answer, then redirects to save-ok.asp, which the app intercepts. */
    private void saveAnswer(Req r) throws IOException {
        String helpid = r.get("helpid"), user = r.get("username"), net = r.get("netname");
        // back keeps the viewer's identity, so the error page returns to the same question page
        // with its answer form.
        String back = pages.questionUrl(helpid, user, net);
        if (missing(user, r.get("content"))) {
            html(r, 400, pages.message("答复", "答复内容不能为空。", back, "返回"));
        } else if (!store.addAnswer(helpid, user, net.isEmpty() ? "匿名" : net, r.get("content"))) {
            html(r, 404, pages.message("答复", "该求助不存在。", null, null));
        } else {
            redirect(r, base + "web-regist/save-ok.asp?helpid=" + Pages.enc(helpid) + "&username=" + Pages.enc(user) + "&netname=" + Pages.enc(net));
        }
    }

    /** The asker's adopt link: records the adoption, then redirects to save-pok.asp, which the app swallows. */
    private void adoptAnswer(Req r) throws IOException {
        String helpid = r.get("helpid"), user = r.get("username"), net = r.get("netname");
        // An absent or unparsable answerid falls back to -1. Whether the user may adopt is decided
        // by store.adopt.
        if (!store.adopt(helpid, r.num("answerid", -1), user)) {
            html(r, 400, pages.message("采纳", "无法采纳该答复。", pages.questionUrl(helpid, user, net), "返回"));
            return;
        }
        redirect(r, base + "web-regist/save-pok.asp?helpid=" + Pages.enc(helpid) + "&username=" + Pages.enc(user) + "&netname=" + Pages.enc(net));
    }

    /** save-ok.asp and save-pok.asp, should anything fetch them: a note and a link back to the question. */
    private void backToQuestion(Req r, String note) throws IOException {
        // The link back rebuilds the question page for the same viewer from the redirect's
        // parameters.
        html(r, 200, pages.message(note, note + "。", pages.questionUrl(r.get("helpid"), r.get("username"), r.get("netname")), "返回求助"));
    }

    // ---- users, follows, messages, feedback ----

    private void topUserList(Req r) throws IOException {
        // usertype falls back to 4 and is passed to the store as it stands.
        Page<Store.UserRow> p = Page.of(store.topUsers(r.num("usertype", 4)), r.page(), PAGE_SIZE);
        text(r, 200, Replies.list(p.items().stream().map(Replies::user).toList(), p.last()));
    }

    private void topUserInfo(Req r) throws IOException {
        Store.UserRow u = store.userRow(r.get("userid"));
        // An unknown user gets a 200 with an empty body, not a 404.
        text(r, 200, u == null ? "" : Replies.user(u));
    }

    private void showTopUser(Req r) throws IOException {
        Store.UserRow u = store.userRow(r.get("userid"));
        if (u == null) html(r, 404, pages.message("用户", "该用户不存在。", null, null));
        else html(r, 200, pages.profile(u));
    }

    private void follow(Req r, boolean add) throws IOException {
        String fan = r.get("fansuser"), con = r.get("conuser");
        // Following oneself is refused. Both following and unfollowing answer success once the two
        // ids pass this check.
        if (missing(fan, con) || fan.equals(con)) { fail(r, "two different users needed"); return; }
        if (add) store.follow(fan, con);
        else store.unfollow(fan, con);
        text(r, 200, OK);
    }

    /** All fans (usertype 1) or follows (usertype 2) on page 1, then endtag. */
    private void fansList(Req r) throws IOException {
        // With a size of Integer.MAX_VALUE, page 1 holds every row. For page 2, from = min(size,
        // 2147483647) gives an empty last page without overflow.
        Page<Store.UserRow> p = Page.of(store.fansList(r.get("userid"), r.num("usertype", 1)), r.page(), Integer.MAX_VALUE);
        text(r, 200, Replies.list(p.items().stream().map(Replies::user).toList(), p.last()));
    }

    private void saveTalkMsg(Req r) throws IOException {
        if (missing(r.get("senduid"), r.get("recvuid"), r.get("msg"))) { fail(r, "senduid, recvuid and msg needed"); return; }
        store.addMessage(r.get("senduid"), r.get("senduserimg"), r.get("recvuid"), r.get("recvuserimg"), r.get("msg"), r.get("talkdate"));
        text(r, 200, OK);
    }

    /** Newest first; after the last record the viewer's imgurl and received-message count. */
    private void getTalkMsg(Req r) throws IOException {
        String user = r.get("userid1");
        // The conversation is paged by 50. The list is never marked last; instead the trailer for
        // userid1 follows the records.
        Page<Store.Talk> p = Page.of(store.talk(user, r.get("userid2")), r.page(), TALK_PAGE_SIZE);
        text(r, 200, Replies.list(p.items().stream().map(Replies::talk).toList(), false)
                + Replies.talkTrailer(store.imgurl(user), store.receivedCount(user)));
    }

    private void saveFeedback(Req r) throws IOException {
        // && binds tighter than ||, so a request is refused when username is empty, or when both
        // title and content are empty.
        if (r.get("username").isEmpty() || r.get("title").isEmpty() && r.get("content").isEmpty()) {
            fail(r, "username and a title or content needed");
            return;
        }
        store.addFeedback(r.get("username"), r.get("title"), r.get("content"));
        text(r, 200, OK);
    }
}

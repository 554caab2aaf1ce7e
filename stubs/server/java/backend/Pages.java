// Replaces the app's backend (the ASP pages under web-regist/) for local runs and tests:
// the HTML pages shown in the app's WebViews (help lists, question page, photo upload,
// web search results, newest essays).
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Renders the HTML pages. Every link the app must recognise is absolute and reached by GET. */
final class Pages {
    /** Substrings the app looks for in links of the web-search page (R.string.baidu_wenku_pckey, baidu_zhidao_key). */
    static final String ESSAY_SOURCE = "wenku.baidu.com", QUESTION_SOURCE = "zhidao.baidu.com";

    private static final String STYLE = "body{font-family:sans-serif;margin:12px;line-height:1.5}"
            + ".meta{color:#666;font-size:90%}li{margin-bottom:10px}textarea{width:100%;box-sizing:border-box}";

    private final String base;

    /** @param base the server root, ending with "/", e.g. http://127.0.0.1:8086/ */
    Pages(String base) { this.base = base; }

    // ---- links ----

    /** Form-encodes a query value; ':' stays readable because the app reads ids raw from show-topuser.asp links. */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("%3A", ":");
    }

    /** Percent-encodes the segments of a path, keeping the '/' between them. */
    private static String encPath(String path) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/", -1)) {
            if (sb.length() > 0 || path.startsWith("/")) sb.append('/');
            sb.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    /** The question page, relative to the server root, for the given viewer. */
    static String questionPath(String helpid, String viewer, String viewerNet) {
        return "web-regist/help-answer.asp?helpid=" + enc(helpid) + "&username=" + enc(viewer) + "&netname=" + enc(viewerNet);
    }

    String questionUrl(String helpid, String viewer, String viewerNet) { return base + questionPath(helpid, viewer, viewerNet); }

    private String userLink(String userid, String name) {
        return "<a href=\"" + esc(base + "web-regist/show-topuser.asp?userid=" + enc(userid)) + "\">"
                + esc(name.isBlank() ? "匿名" : name) + "</a>";
    }

    String essayTextUrl(Store.Essay e) { return base + encPath(e.link()); }

    String essayViewUrl(Store.Essay e) {
        return base + "web-regist/view.asp?src=" + ESSAY_SOURCE + "&subtype=" + enc(e.subtype()) + "&name=" + enc(e.name());
    }

    String questionViewUrl(Store.Question q) {
        return base + "web-regist/view.asp?src=" + QUESTION_SOURCE + "&helpid=" + enc(q.id());
    }

    // ---- pages ----

    /** A page of questions; each links to its question page for the viewer. nextUrl is null on the last page. */
    String helpList(String heading, List<Store.Question> questions, String viewer, String viewerNet, String nextUrl) {
        StringBuilder sb = new StringBuilder("<h1>").append(esc(heading)).append("</h1>");
        if (questions.isEmpty()) sb.append("<p>暂无求助。</p>");
        sb.append("<ol>");
        for (Store.Question q : questions) {
            sb.append("<li><a href=\"").append(esc(questionUrl(q.id(), viewer, viewerNet))).append("\">")
              .append(esc(q.title())).append("</a><div class=\"meta\">").append(esc(q.netname()))
              .append(" · 悬赏 ").append(q.bounty()).append(" · ").append(q.answers().size()).append("人答复 · ")
              .append(esc(q.date())).append("</div></li>");
        }
        sb.append("</ol>").append(nextLink(nextUrl));
        return page(heading, sb.toString());
    }

    /** The question with its answers; with a viewer id, an answer form and, for the asker, adopt links. */
    String question(Store.Question q, String viewer, String viewerNet) {
        StringBuilder sb = new StringBuilder("<h1>").append(esc(q.title())).append("</h1>")
                .append("<p class=\"meta\">提问：").append(userLink(q.userid(), q.netname()))
                .append(q.grade().isBlank() ? "" : "（" + esc(q.grade()) + "）").append(" · 悬赏 ").append(q.bounty()).append(" 分 · ").append(esc(q.date())).append("</p>")
                .append("<p>").append(text(q.content())).append("</p>")
                .append("<h2>答复（").append(q.answers().size()).append("）</h2><ol>");
        boolean canAdopt = viewer.equals(q.userid()) && !q.adopted();
        for (Store.Reply a : q.answers()) {
            sb.append("<li><div class=\"meta\">").append(userLink(a.userid(), a.netname())).append(" · ").append(esc(a.date()))
              .append(a.adopted() ? " · <b>已采纳</b>" : "").append("</div><div>").append(text(a.content())).append("</div>");
            if (canAdopt && !a.userid().equals(viewer)) {
                String adopt = base + "web-regist/adopt-answer.asp?helpid=" + enc(q.id()) + "&answerid=" + a.id()
                        + "&username=" + enc(viewer) + "&netname=" + enc(viewerNet);
                sb.append("<a href=\"").append(esc(adopt)).append("\">采纳此答复（赠送 ").append(q.bounty()).append(" 分）</a>");
            }
            sb.append("</li>");
        }
        sb.append("</ol>");
        if (!viewer.isEmpty()) {
            sb.append("<form method=\"get\" action=\"").append(esc(base + "web-regist/save-answer.asp")).append("\">")
              .append(hidden("helpid", q.id())).append(hidden("username", viewer)).append(hidden("netname", viewerNet))
              .append("<textarea name=\"content\" rows=\"5\" placeholder=\"写下你的答复\"></textarea>")
              .append("<p><input type=\"submit\" value=\"提交答复\"></p></form>");
        }
        return page(q.title(), sb.toString());
    }

    /** A short page with a message and an optional link. */
    String message(String title, String text, String linkUrl, String linkText) {
        String link = linkUrl == null ? "" : "<p><a href=\"" + esc(linkUrl) + "\">" + esc(linkText) + "</a></p>";
        return page(title, "<h1>" + esc(title) + "</h1><p>" + esc(text) + "</p>" + link);
    }

    /** The photo form: a multipart POST whose handler redirects (GET) to save-userphoto.asp. */
    String uploadForm(String userid) {
        return page("上传头像", "<h1>上传头像</h1><form method=\"post\" enctype=\"multipart/form-data\" action=\""
                + esc(base + "web-regist/upload-photo-save.asp?userid=" + enc(userid)) + "\">"
                + "<p><input type=\"file\" name=\"photo\" accept=\"image/*\"></p>"
                + "<p><input type=\"submit\" value=\"上传\"></p></form>");
    }

    /** Web-search results; every link contains one of the keys the app opens in its WebViewActivity. */
    String searchResults(String key, Store.SearchResult r) {
        StringBuilder sb = new StringBuilder("<h1>搜索：").append(esc(key)).append("</h1>");
        if (r.count() == 0) sb.append("<p>没有找到相关内容。</p>");
        if (!r.essays().isEmpty()) {
            sb.append("<h2>作文</h2><ol>");
            for (Store.Essay e : r.essays()) {
                sb.append("<li><a href=\"").append(esc(essayViewUrl(e))).append("\">").append(esc(e.name()))
                  .append("</a><div class=\"meta\">").append(esc(e.maintype())).append(" · ").append(e.wordnum()).append("字</div></li>");
            }
            sb.append("</ol>");
        }
        if (!r.questions().isEmpty()) {
            sb.append("<h2>求助</h2><ol>");
            for (Store.Question q : r.questions()) {
                sb.append("<li><a href=\"").append(esc(questionViewUrl(q))).append("\">").append(esc(q.title()))
                  .append("</a><div class=\"meta\">").append(esc(q.netname())).append(" · ").append(q.answers().size())
                  .append("人答复</div></li>");
            }
            sb.append("</ol>");
        }
        return page("搜索：" + key, sb.toString());
    }

    /** Newest essays, linked to their text. nextUrl is null on the last page. */
    String essayList(List<Store.Essay> essays, String nextUrl) {
        StringBuilder sb = new StringBuilder("<h1>最新作文</h1><ol>");
        for (Store.Essay e : essays) {
            sb.append("<li><a href=\"").append(esc(essayTextUrl(e))).append("\">").append(esc(e.name()))
              .append("</a><div class=\"meta\">").append(esc(e.maintype())).append(" · ").append(e.wordnum()).append("字</div></li>");
        }
        sb.append("</ol>").append(nextLink(nextUrl));
        return page("最新作文", sb.toString());
    }

    String essay(Store.Essay e) {
        return page(e.name(), "<h1>" + esc(e.name()) + "</h1><p class=\"meta\">" + esc(e.maintype()) + " · "
                + esc(e.subtype()) + " · " + e.wordnum() + "字</p><p>" + text(e.text()) + "</p>");
    }

    /** A user's public profile (the app intercepts show-topuser.asp links; a browser gets this page). */
    String profile(Store.UserRow u) {
        String name = u.netname().isBlank() ? "匿名" : u.netname();
        String asks = base + "web-regist/search-help.asp?username=" + enc(u.id()) + "&netname=" + enc(u.netname())
                + "&page=1&searchname=&searchnetname=";
        return page(name, "<h1>" + esc(name) + "</h1><p>" + esc(u.grade()) + "</p><p class=\"meta\">积分 " + u.score()
                + " · 求助 " + u.asknum() + " · 答复 " + u.answernum() + " · 粉丝 " + u.fansnum() + " · 关注 " + u.connum()
                + "</p><p><a href=\"" + esc(asks) + "\">TA的求助</a></p>");
    }

    // ---- helpers ----

    private static String nextLink(String nextUrl) {
        return nextUrl == null ? "<p class=\"meta\">没有更多了</p>" : "<p><a href=\"" + esc(nextUrl) + "\">下一页</a></p>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    /** Escaped text with its line breaks ({@code <br>} or newlines) kept. */
    private static String text(String s) {
        return esc(s.replace("<br>", "\n")).replace("\r\n", "\n").replace("\n", "<br>");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>" + STYLE + "</style></head><body>" + body + "</body></html>";
    }
}

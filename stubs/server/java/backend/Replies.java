// Replaces the app's backend (the ASP pages under web-regist/) for local runs and tests:
// the plain-text replies read by CacheInfoMgr.getValueByKey, i.e. key=value; pairs,
// records each ending in <br>, list-level keys after the last <br>.
package backend;

import java.util.List;

/**
 * Formats the data replies. The app takes the first "key=" that starts a key in a record, so
 * free text is cleaned of ';', '=' and {@code <br>}, and links come last.
 */
final class Replies {
    static final String RECORD_END = "<br>";
    /** The maintype that marks a question in show-search.asp (R.string.search_ask_key). */
    static final String ASK_MAINTYPE = "求助";

    private Replies() {}

    /** Free text made safe for a value: no ';', '=', line breaks or {@code <br>}. */
    static String clean(String s) {
        return s.replace("<br>", " ").replace(";", "；").replace("=", "＝").replace('\r', ' ').replace('\n', ' ');
    }

    /** key=value; pairs from alternating keys and values, values cleaned. */
    private static String pairs(Object... keysAndValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            sb.append(keysAndValues[i]).append('=').append(clean(String.valueOf(keysAndValues[i + 1]))).append(';');
        }
        return sb.toString();
    }

    /** Records each followed by {@code <br>}, then endtag=1; when this is the last page. */
    static String list(List<String> records, boolean last) {
        StringBuilder sb = new StringBuilder();
        for (String r : records) sb.append(r).append(RECORD_END);
        if (last) sb.append("endtag=1;");
        return sb.toString();
    }

    static String user(Store.UserRow u) {
        return pairs("score", u.score(), "asknum", u.asknum(), "answernum", u.answernum(), "fansnum", u.fansnum(),
                "connum", u.connum(), "userid", u.id(), "username", u.netname(), "grade", u.grade(), "imgurl", u.imgurl());
    }

    /** All eight counters; zeros and an empty imgurl for an unknown user (null). */
    static String userInfo(Store.UserInfo i) {
        if (i == null) i = new Store.UserInfo(0, 0, 0, 0, 0, 0, 0, "");
        return pairs("answercount", i.answercount(), "score", i.giftScore(), "exanswernum", i.exanswernum(),
                "askcount", i.askcount(), "talkmsgcount", i.talkmsgcount(), "fanscount", i.fanscount(),
                "scarecount", i.scarecount(), "imgurl", i.imgurl());
    }

    static String essay(Store.Essay e) {
        return pairs("wordnum", e.wordnum(), "maintype", e.maintype(), "title", e.name(), "filelink", e.link());
    }

    /** A row of the FragAskClass lists; helplink is relative to the server root and carries the viewer. */
    static String help(Store.Question q, String viewer, String viewerNet) {
        return pairs("helptitle", q.title(), "helpuser", q.netname(), "score", q.bounty(),
                "answernum", q.answers().size(), "helpdate", q.date())
                + "helplink=" + Pages.questionPath(q.id(), viewer, viewerNet) + ";";
    }

    /** A question row of show-search.asp: wordnum is the reply count. */
    static String searchedQuestion(Store.Question q, String viewer, String viewerNet) {
        return pairs("wordnum", q.answers().size(), "maintype", ASK_MAINTYPE, "title", q.title())
                + "filelink=" + Pages.questionPath(q.id(), viewer, viewerNet) + ";";
    }

    static String talk(Store.Talk t) {
        return pairs("senduid", t.senduid(), "recvuid", t.recvuid(), "senduserimg", t.senduserimg(),
                "recvuserimg", t.recvuserimg(), "talkdate", t.talkdate(), "msg", t.msg());
    }

    /** The list-level keys of get-talkmsg.asp, written after the last record. */
    static String talkTrailer(String imgurl, int received) {
        return pairs("imgurl", imgurl, "talkmsgcount", received);
    }
}

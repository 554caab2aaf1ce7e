// Replaces the app's backend (the ASP pages under web-regist/) for local runs and tests:
// the in-memory data (users, follows, messages, help requests and answers, feedback,
// search keys, photos) and the essays read from dataDir/essays.txt.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** All state of the server. Every method that touches mutable state is synchronized and hands out immutable views. */
final class Store {
    static final int SEARCH_CAP = 100;
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One line of essays.txt; the text keeps its {@code <br>} line breaks. */
    record Essay(String name, String maintype, String subtype, int wordnum, String text) {
        /** Path relative to the server root, as the app builds it: subtype/name.html. */
        String link() { return subtype + "/" + name + ".html"; }
    }

    /** A user as shown in rankings, profiles and follow lists. */
    record UserRow(String id, String netname, String grade, int score, int asknum, int answernum,
                   int fansnum, int connum, String imgurl) {}

    /** The eight counters of get-user-info.asp. */
    record UserInfo(int answercount, int giftScore, int exanswernum, int askcount, int talkmsgcount,
                    int fanscount, int scarecount, String imgurl) {}

    record Reply(int id, String userid, String netname, String content, String date, boolean adopted) {}

    record Question(String id, String userid, String netname, String grade, String title, String content,
                    int bounty, String date, List<Reply> answers) {
        boolean adopted() { return answers.stream().anyMatch(Reply::adopted); }
    }

    /** A message with the images taken from the current user rows where they have one. */
    record Talk(String senduid, String recvuid, String senduserimg, String recvuserimg, String msg, String talkdate) {}

    record SearchResult(List<Essay> essays, List<Question> questions) {
        int count() { return essays.size() + questions.size(); }
    }

    enum HelpKind { ALL, ASKED_BY, ANSWERED_BY }

    private static final class User {
        final String id;
        final long since;
        String netname = "", grade = "", imgurl = "";
        int score, giftScore;

        User(String id, long since) { this.id = id; this.since = since; }
    }

    private static final class Help {
        final String id, userid, netname, grade, title, content, date;
        final int bounty;
        final List<Answer> answers = new ArrayList<>();

        Help(String id, String userid, String netname, String grade, String title, String content, int bounty) {
            this.id = id; this.userid = userid; this.netname = netname; this.grade = grade;
            this.title = title; this.content = content; this.bounty = bounty; this.date = now(MINUTES);
        }
    }

    private static final class Answer {
        final int id;
        final String userid, netname, content, date = now(MINUTES);
        boolean adopted;

        Answer(int id, String userid, String netname, String content) {
            this.id = id; this.userid = userid; this.netname = netname; this.content = content;
        }
    }

    private record Follow(String fan, String con) {}
    private record Message(String senduid, String recvuid, String senduserimg, String recvuserimg, String msg, String talkdate) {}
    private record Feedback(String userid, String title, String content, String date) {}
    private record SearchKey(String key, int count, String date) {}

    private final List<Essay> essays;                     // publication order, newest last
    private final Map<String, Essay> essaysByLink = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Set<Follow> follows = new LinkedHashSet<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Help> helps = new LinkedHashMap<>();  // post order, newest last
    private final List<Feedback> feedback = new ArrayList<>();
    private final List<SearchKey> searchKeys = new ArrayList<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private long lastSince;
    private int sequence;

    Store(List<Essay> essays) {
        this.essays = List.copyOf(essays);
        for (Essay e : this.essays) essaysByLink.put(e.link(), e);
    }

    /** Reads essays.txt: name TAB maintype TAB subtype TAB wordnum TAB text; '#' lines are comments. */
    static List<Essay> loadEssays(File file) throws IOException {
        List<Essay> list = new ArrayList<>();
        if (!file.isFile()) {
            System.err.println("backend: no essays file at " + file.getAbsolutePath());
            return list;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.replace("\uFEFF", "");
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", 5);
            if (f.length < 5 || f[0].isBlank() || f[2].isBlank()) {
                System.err.println("backend: skipped essay line: " + line);
                continue;
            }
            list.add(new Essay(f[0].trim(), f[1].trim(), f[2].trim(), toInt(f[3].trim(), 0), f[4]));
        }
        return list;
    }

    static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    private static String now(DateTimeFormatter format) { return LocalDateTime.now().format(format); }

    // ---- essays (immutable) ----

    List<Essay> newestEssays() { return newestFirst(essays); }

    /** A reversed copy: the stores keep oldest first. */
    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    Essay essay(String subtype, String name) { return essaysByLink.get(subtype + "/" + name + ".html"); }

    // ---- users ----

    private User user(String id) {
        return users.computeIfAbsent(id, k -> new User(k, lastSince = Math.max(System.currentTimeMillis(), lastSince + 1)));
    }

    synchronized void register(String id) { user(id); }

    synchronized void setScore(String id, int score) { user(id).score = score; }

    /** Upserts net name and grade; the score is taken only while the stored one is still 0. */
    synchronized void saveRegUser(String id, String netname, String grade, int score) {
        User u = user(id);
        u.netname = netname;
        u.grade = grade;
        if (u.score == 0) u.score = score;
    }

    synchronized UserRow userRow(String id) {
        User u = users.get(id);
        return u == null ? null : row(u);
    }

    private UserRow row(User u) {
        return new UserRow(u.id, u.netname, u.grade, u.score, askNum(u.id), answerNum(u.id),
                fansOf(u.id).size(), followedBy(u.id).size(), u.imgurl);
    }

    private int askNum(String id) {
        return (int) helps.values().stream().filter(h -> h.userid.equals(id)).count();
    }

    private int answerNum(String id) {
        return (int) helps.values().stream().flatMap(h -> h.answers.stream()).filter(a -> a.userid.equals(id)).count();
    }

    private List<String> fansOf(String id) {
        return follows.stream().filter(f -> f.con.equals(id)).map(Follow::fan).toList();
    }

    private List<String> followedBy(String id) {
        return follows.stream().filter(f -> f.fan.equals(id)).map(Follow::con).toList();
    }

    /** The counters of get-user-info.asp, or null for an unknown user. */
    synchronized UserInfo userInfo(String id) {
        User u = users.get(id);
        if (u == null) return null;
        int answercount = helps.values().stream().filter(h -> h.userid.equals(id)).mapToInt(h -> h.answers.size()).sum();
        int exanswernum = helps.values().stream()
                .filter(h -> h.answers.stream().anyMatch(a -> a.userid.equals(id))).mapToInt(h -> h.answers.size()).sum();
        int talkmsgcount = (int) messages.stream().filter(m -> m.recvuid.equals(id)).count();
        int scarecount = followedBy(id).stream().mapToInt(f -> askNum(f) + answerNum(f)).sum();
        return new UserInfo(answercount, u.giftScore, exanswernum, helps.size(), talkmsgcount,
                fansOf(id).size(), scarecount, u.imgurl);
    }

    /** Users with a net name: 1 by score, 2 by asks, 3 by answers, otherwise newest first. */
    synchronized List<UserRow> topUsers(int usertype) {
        Comparator<UserRow> order = switch (usertype) {
            case 1 -> Comparator.comparingInt(UserRow::score).reversed();
            case 2 -> Comparator.comparingInt(UserRow::asknum).reversed();
            case 3 -> Comparator.comparingInt(UserRow::answernum).reversed();
            default -> (a, b) -> 0;
        };
        // The stable sort keeps newest-first order among equals.
        return users.values().stream().filter(u -> !u.netname.isBlank())
                .sorted(Comparator.comparingLong((User u) -> u.since).reversed())
                .map(this::row).sorted(order).toList();
    }

    /** usertype 1: the users following {@code id}; 2: the users {@code id} follows. */
    synchronized List<UserRow> fansList(String id, int usertype) {
        List<String> ids = usertype == 2 ? followedBy(id) : fansOf(id);
        return ids.stream().map(users::get).filter(u -> u != null).map(this::row).toList();
    }

    synchronized void follow(String fan, String con) { follows.add(new Follow(fan, con)); }

    synchronized void unfollow(String fan, String con) { follows.remove(new Follow(fan, con)); }

    // ---- photos ----

    /** Keeps the image and returns its path relative to the server root, e.g. userimg/ZWB1-3.jpg. */
    synchronized String savePhoto(String userid, byte[] image) {
        String path = "userimg/" + userid.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + (++sequence) + ".jpg";
        photos.put(path, image);
        return path;
    }

    synchronized byte[] photo(String path) { return photos.get(path); }

    /** Sets the user's image to an uploaded photo; false if no such photo was uploaded. */
    synchronized boolean setUserImage(String userid, String path) {
        if (!photos.containsKey(path)) return false;
        user(userid).imgurl = path;
        return true;
    }

    synchronized String imgurl(String id) {
        User u = users.get(id);
        return u == null ? "" : u.imgurl;
    }

    // ---- messages ----

    synchronized void addMessage(String senduid, String senduserimg, String recvuid, String recvuserimg, String msg, String talkdate) {
        messages.add(new Message(senduid, recvuid, senduserimg, recvuserimg, msg, talkdate.isBlank() ? now(SECONDS) : talkdate));
    }

    /** Messages between the two users, or all received by {@code id1} when {@code id2} is empty; newest first. */
    synchronized List<Talk> talk(String id1, String id2) {
        Predicate<Message> wanted = id2.isEmpty()
                ? m -> m.recvuid.equals(id1)
                : m -> m.senduid.equals(id1) && m.recvuid.equals(id2) || m.senduid.equals(id2) && m.recvuid.equals(id1);
        return newestFirst(messages).stream().filter(wanted)
                .map(m -> new Talk(m.senduid, m.recvuid, image(m.senduid, m.senduserimg), image(m.recvuid, m.recvuserimg), m.msg, m.talkdate))
                .toList();
    }

    private String image(String id, String posted) {
        User u = users.get(id);
        return u != null && !u.imgurl.isEmpty() ? u.imgurl : posted;
    }

    synchronized int receivedCount(String id) {
        return (int) messages.stream().filter(m -> m.recvuid.equals(id)).count();
    }

    // ---- help requests ----

    /** Stores a question under a unique id built from the client's helpid; returns that id. */
    synchronized String addHelp(String userid, String netname, String grade, String helpid, String title, String content, int bounty) {
        user(userid);
        String id = helpid.replaceAll("[^0-9A-Za-z]", "") + "n" + (++sequence);
        helps.put(id, new Help(id, userid, netname, grade, title, content, bounty));
        return id;
    }

    synchronized List<Question> helps(HelpKind kind, String userid) {
        Predicate<Help> wanted = switch (kind) {
            case ALL -> h -> true;
            case ASKED_BY -> h -> h.userid.equals(userid);
            case ANSWERED_BY -> h -> h.answers.stream().anyMatch(a -> a.userid.equals(userid));
        };
        return newestFirst(helps.values().stream().filter(wanted).map(Store::question).toList());
    }

    synchronized Question question(String helpid) {
        Help h = helps.get(helpid);
        return h == null ? null : question(h);
    }

    private static Question question(Help h) {
        List<Reply> replies = h.answers.stream()
                .map(a -> new Reply(a.id, a.userid, a.netname, a.content, a.date, a.adopted)).toList();
        return new Question(h.id, h.userid, h.netname, h.grade, h.title, h.content, h.bounty, h.date, replies);
    }

    /** Adds an answer; false if the question is unknown. */
    synchronized boolean addAnswer(String helpid, String userid, String netname, String content) {
        Help h = helps.get(helpid);
        if (h == null) return false;
        user(userid);
        h.answers.add(new Answer(++sequence, userid, netname, content));
        return true;
    }

    /**
     * The asker adopts one answer by someone else: the bounty goes to the answerer's gifted score.
     * Repeating the same adoption is accepted and changes nothing; any other request is refused.
     */
    synchronized boolean adopt(String helpid, int answerId, String asker) {
        Help h = helps.get(helpid);
        if (h == null || !h.userid.equals(asker)) return false;
        Answer chosen = h.answers.stream().filter(a -> a.id == answerId).findFirst().orElse(null);
        if (chosen == null || chosen.userid.equals(asker)) return false;
        if (chosen.adopted) return true;
        if (h.answers.stream().anyMatch(a -> a.adopted)) return false;
        chosen.adopted = true;
        user(chosen.userid).giftScore += h.bounty;
        return true;
    }

    // ---- search and feedback ----

    /** Essays whose name or maintype contains the key, then questions whose title or content does; at most SEARCH_CAP. */
    synchronized SearchResult search(String key) {
        if (key.isEmpty()) return new SearchResult(List.of(), List.of());
        List<Essay> foundEssays = newestEssays().stream()
                .filter(e -> e.name().contains(key) || e.maintype().contains(key)).limit(SEARCH_CAP).toList();
        List<Question> foundQuestions = newestFirst(helps.values().stream()
                .filter(h -> h.title.contains(key) || h.content.contains(key)).map(Store::question).toList());
        return new SearchResult(foundEssays,
                foundQuestions.subList(0, Math.min(foundQuestions.size(), SEARCH_CAP - foundEssays.size())));
    }

    synchronized void addSearchKey(String key, int count) { searchKeys.add(new SearchKey(key, count, now(SECONDS))); }

    synchronized void addFeedback(String userid, String title, String content) {
        feedback.add(new Feedback(userid, title, content, now(SECONDS)));
    }
}

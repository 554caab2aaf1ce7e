/*
 * Robolectric tests that drive the app's question-and-answer screens against the backend provided
 * by the AppTestSupport.Backend rule. Each test seeds server data over HTTP with ask and answer,
 * writes the device user into shared preferences with register, and only then starts MainActivity,
 * UserCenterActivity or a screen built by hand from an intent the app started. Results are read
 * from list adapters, preferences, toasts, dialogs and started intents. Server replies arrive
 * asynchronously, so every check that depends on one follows a waitUntil or settle call.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.AppTestSupport.ask;
import static com.example.zhou.iwrite.AppTestSupport.pressDialogButton;
import static com.example.zhou.iwrite.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The help jobs: the Ask tab's lists, posting a question, answering on its page, the help-list screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
    /**
     * ME is the id that register stores as the device's user, so every post the app makes goes to
     * the server under it; OTHER only ever posts through the seeding helpers.
     */
    private static final String ME = "ZWB1709000000000422024-03-01_10:00:00", OTHER = "ZWBother";
    /**
     * Extra keys read from started intents; the help-list screen carries an int under LINK rather
     * than a URL (30 or 40 below).
     */
    private static final String LINK = "LINK", TITLE = "TITLE";

    /**
     * Every request in these tests goes to this backend, both seeding calls and the app's own
     * calls.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();

    // ---- 1. the Ask tab's lists ----

    @Test
    public void askTabListsPagesShowsBadgesAndOpensAQuestion() throws Exception {
        // Twenty-one questions fill one first page of 20 and leave exactly one for page two, which
        // is how 22 rows show up after the scroll below.
        for (int i = 1; i <= 21; i++) ask(OTHER, "小红", "问题" + i, 0);
        ask(ME, "小明", "写春天怎么开头", 5);
        // The badge counts come from these answers: one answer on my question makes the ask badge
        // 1, and my answer plus one more on another question makes the answer badge 2, so my own
        // answer is counted.
        answer(questionId(ME, "写春天怎么开头"), OTHER, "小红", "先写景");  // one new answer on my question
        String theirs = questionId(OTHER, "问题21");
        answer(theirs, ME, "小明", "用比喻");
        answer(theirs, OTHER, "小红", "谢谢");                          // two answers where I answered
        register("小明", 0);
        MainActivity main = AppTestSupport.startMain().get();
        // The answer count is fetched after start without blocking, so the badge checks would race
        // it without this wait.
        AppTestSupport.waitUntil(() -> CacheInfoMgr.Instance().getExAnswerCount() == 2);
        // Twenty rows: the first page holds 20 of the 22 questions, with the newest (mine) on top.
        ListView list = openAskTab(main, 20);

        Map<String, String> top = AppTestSupport.rows(list).get(0);
        assertEquals("写春天怎么开头", top.get("helptitle"));
        assertEquals("小明", top.get("helpuser"));
        assertEquals("悬赏：5", top.get("score"));
        assertEquals("(1人答复)", top.get("answernum"));
        // The list shows the date to the minute, with no seconds.
        assertTrue(top.get("helpdate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("》》 上滑加载更多 《《", footer(list));
        assertBadge(main, R.id.img_ask_tip, "1");
        assertBadge(main, R.id.img_answer_tip, "2");

        // scrolling to the footer loads page 2, the last
        list.setSelection(list.getCount() - 1);
        // ListView has no public getter for its scroll listener, so it is read by reflection;
        // going idle with the last position selected is what requests the next page.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Page two appends the single oldest question, giving 22 rows with it last, so the list
        // runs newest first.
        assertEquals("问题1", titlesOnceLoaded(list, 22).get(21));
        assertEquals("》》 没有更多了 《《", footer(list));

        // my questions and my answers: their lists, and their badges clear
        main.findViewById(R.id.btn_my_ask).performClick();
        // Opening my questions hides the ask badge and saves the answer count now seen (1) under
        // help_answer_num.
        assertEquals(List.of("写春天怎么开头"), titlesOnceLoaded(list, 1));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_ask_tip).getVisibility());
        assertEquals(1, pref(R.string.help_answer_num));
        main.findViewById(R.id.btn_my_pushanswer).performClick();
        assertEquals(List.of("问题21"), titlesOnceLoaded(list, 1));
        assertEquals("(2人答复)", AppTestSupport.rows(list).get(0).get("answernum"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_answer_tip).getVisibility());
        // The answer badge clears the same way, saving 2 under ex_answer_num.
        assertEquals(2, pref(R.string.ex_answer_num));

        // a row opens its question page
        list.performItemClick(null, 0, 0);
        // Clicking a row starts WebViewActivity with a plain intent, not for a result.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page address is the ip_address resource plus the row's relative helplink, and that
        // link carries the question id and the current user id.
        assertEquals(main.getString(R.string.ip_address) + AppTestSupport.rows(list).get(0).get("helplink"), page.getStringExtra(LINK));
        assertTrue(page.getStringExtra(LINK).contains("helpid=" + theirs + "&username=" + ME));
        assertEquals("求助答疑", page.getStringExtra(TITLE));

        // Switching back to all questions reloads from page one, so 20 rows return, not 22.
        main.findViewById(R.id.btn_all_ask).performClick();
        assertEquals(20, titlesOnceLoaded(list, 20).size());
    }

    // ---- 2. posting a question ----

    @Test
    public void postingAQuestionTakesTheRewardAndTopsTheList() throws Exception {
        ask(OTHER, "小红", "写春天怎么开头", 0);
        register("小明", 10);
        MainActivity main = AppTestSupport.startMain().get();
        // One row: the question seeded above.
        ListView list = openAskTab(main, 1);

        // This button starts PushHelpActivity for a result; postQuestion picks up that request.
        main.findViewById(R.id.btn_ex_help_title).performClick();
        postQuestion(main, "写秋天怎么结尾", "求一个好结尾", "3");
        assertEquals("悬赏消耗 3 个积分", latestToast());
        // Score 10 minus reward 3 leaves 7.
        assertEquals(7, pref(R.string.user_score_key));

        // The result handed back to MainActivity reloads the list with the new question first.
        assertEquals(List.of("写秋天怎么结尾", "写春天怎么开头"), titlesOnceLoaded(list, 2));
        assertEquals("小明", AppTestSupport.rows(list).get(0).get("helpuser"));
        assertEquals("悬赏：3", AppTestSupport.rows(list).get(0).get("score"));
    }

    @Test
    public void aPostTakesTheRewardItWasSentWithThoughTheFieldChangesOrTheScreenIsLeft() throws Exception {
        // The reward is taken from the value sent with the post: 10 - 3 = 7 even though the field
        // is cleared, then 7 - 2 = 5 after the screen is left.
        register("小明", 10);
        MainActivity main = AppTestSupport.startMain().get();
        openAskTab(main, 0);
        main.findViewById(R.id.btn_ex_help).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        // Robolectric does not start the next activity, so it is built from the intent
        // MainActivity produced; the same intent is reused for the second screen.
        PushHelpActivity push = Robolectric.buildActivity(PushHelpActivity.class, request).setup().get();
        fill(push, "写秋天怎么结尾", "", "3");
        push.findViewById(R.id.btn_push_content).performClick();
        ((EditText) push.findViewById(R.id.et_help_score)).setText("");   // cleared while the post runs
        AppTestSupport.waitUntil(() -> "您已成功发布了相关内容！".equals(AppTestSupport.shownDialogMessage()));
        assertEquals(7, pref(R.string.user_score_key));
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // left before the reply: no dialog on the closed screen, and the reward is still taken
        PushHelpActivity again = Robolectric.buildActivity(PushHelpActivity.class, request).setup().get();
        fill(again, "写冬天怎么开头", "", "2");
        again.findViewById(R.id.btn_push_content).performClick();
        // The back button closes the screen while the post is still in flight.
        again.findViewById(R.id.ibtn_back).performClick();
        // Reaching 5 proves the reply was still handled after the screen closed.
        AppTestSupport.waitUntil(() -> pref(R.string.user_score_key) == 5);
        AppTestSupport.settle();
        // No dialog is raised on the finished screen.
        assertNull(AppTestSupport.shownDialogMessage());
    }

    @Test
    public void postingIsRefusedUnregisteredOverTheScoreWithoutTitleOrOverlong() throws Exception {
        // register has not been called yet, so no net name or score is in preferences.
        MainActivity main = AppTestSupport.startMain().get();
        openAskTab(main, 0);

        // unregistered: the dialog offers registration and no post screen opens
        main.findViewById(R.id.btn_ex_help).performClick();
        assertEquals("需要注册用户才可以发布求助！", AppTestSupport.shownDialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The negative button of this dialog is the one that opens registration.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RegUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        register("小明", 2);
        main.findViewById(R.id.btn_ex_help).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PushHelpActivity.class.getName(), request.getComponent().getClassName());
        PushHelpActivity push = Robolectric.buildActivity(PushHelpActivity.class, request).setup().get();

        // A reward of 5 against a score of 2 is refused, and the positive button leads to the
        // score screen.
        fill(push, "写春天怎么开头", "", "5");
        push.findViewById(R.id.btn_push_content).performClick();
        assertEquals("当前积分不足以悬赏求助了！", AppTestSupport.shownDialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(UserScoreActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());

        // A blank title is refused, and the empty reward field is set back to "0".
        fill(push, "  ", "", "");
        push.findViewById(R.id.btn_push_content).performClick();
        assertEquals("不可以发布空的标题", AppTestSupport.shownDialogMessage());
        assertEquals("0", ((EditText) push.findViewById(R.id.et_help_score)).getText().toString());

        // 151 characters is one over the limit. After settle, the server's help list for ME still
        // gives only its end marker, so no refused post reached it.
        fill(push, "写春天怎么开头", repeat("字", 151), "0");
        push.findViewById(R.id.btn_push_content).performClick();
        assertEquals("你填写的内容超长了哟！", AppTestSupport.shownDialogMessage());
        AppTestSupport.settle();
        assertEquals("endtag=1;", AppTestSupport.get("web-regist/get-helplist.asp?username=" + ME));

        // 150 characters are allowed
        fill(push, "写春天怎么开头", repeat("字", 150), "0");
        push.findViewById(R.id.btn_push_content).performClick();
        AppTestSupport.waitUntil(() -> "您已成功发布了相关内容！".equals(AppTestSupport.shownDialogMessage()));
    }

    // ---- 3. answering on the question page ----

    @Test
    public void answeringOnTheQuestionPageSavesReloadsScoresAndLinksTheAsker() throws Exception {
        // A reward of 5 on the question; the answerer starts with a score of 4.
        ask(OTHER, "小红", "写春天怎么开头", 5);
        register("小明", 4);
        MainActivity main = AppTestSupport.startMain().get();
        ListView list = openAskTab(main, 1);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = webViewIn(activity.findViewById(R.id.frame_layout_web));
        WebViewClient client = shadowOf(web).getWebViewClient();
        String link = intent.getStringExtra(LINK);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        AppTestSupport.assertASubresourceErrorKeepsThePage(web);

        // the page as the WebView shows it: submit its answer form, follow the redirect
        String page = AppTestSupport.get(link);
        assertTrue(page.contains("写春天怎么开头"));
        String submit = answerFormUrl(page, "开头写春风");
        // false lets the WebView load the submit URL itself. The shadow does not navigate, so the
        // entry is pushed into its history by hand.
        assertFalse(client.shouldOverrideUrlLoading(web, submit));  // the WebView goes there itself
        shadowOf(web).pushEntryToHistory(submit);
        // The server answers the submit with a redirect to its save-ok page.
        String saveOk = redirectOf(submit);
        assertTrue(saveOk.contains("save-ok.asp"));
        // That page is intercepted and the client loads the question link again instead, as the
        // next check shows.
        assertTrue(client.shouldOverrideUrlLoading(web, saveOk));

        assertEquals(link, web.getUrl());
        assertTrue(AppTestSupport.get(web.getUrl()).contains("开头写春风"));
        // Answering adds 1: 4 + 1 = 5, and both the stored and the cached answer counts become 1.
        assertEquals("答复获得 1 个积分", latestToast());
        assertEquals(5, pref(R.string.user_score_key));
        assertEquals(1, pref(R.string.ex_answer_num));
        assertEquals(1, CacheInfoMgr.Instance().getExAnswerCount());

        // the asker's name links to the asker's profile screen
        String profile = href(page, "show-topuser.asp");
        // A profile link is intercepted and opens TopUserInfoActivity, with the asker's id inside
        // a bundle extra that is itself named userid.
        assertTrue(client.shouldOverrideUrlLoading(web, profile));
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopUserInfoActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(OTHER, user.getBundleExtra("userid").getString("userid"));
    }

    // ---- 4. the help-list screen ----

    @Test
    public void helpListScreenLoadsPagesPostsAndOpensAQuestion() throws Exception {
        // Twenty-one questions of my own, so page two of my list holds only the oldest one.
        for (int i = 1; i <= 21; i++) ask(ME, "小明", "问题" + i, 0);
        register("小明", 10);
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // The screen appends the page number to this query; the net name must be URL-encoded to
        // match.
        String query = "?username=" + ME + "&netname=" + URLEncoder.encode("小明", "UTF-8") + "&page=";

        center.findViewById(R.id.btn_my_answer).performClick();
        Intent answers = shadowOf(center).getNextStartedActivity();
        // The my-answers button sends 40 under LINK, and that screen loads answer_list_asp; the
        // my-questions button below sends 30 and loads self_help_asp.
        assertEquals(40, answers.getIntExtra(LINK, 0));
        HelpListActivity answerList = Robolectric.buildActivity(HelpListActivity.class, answers).setup().get();
        assertEquals(center.getString(R.string.answer_list_asp) + query + 1, lastUrl(answerList));

        center.findViewById(R.id.btn_my_message).performClick();
        Intent asks = shadowOf(center).getNextStartedActivity();
        assertEquals(30, asks.getIntExtra(LINK, 0));
        HelpListActivity screen = Robolectric.buildActivity(HelpListActivity.class, asks).setup().get();
        assertEquals("我的求助", ((TextView) screen.findViewById(R.id.tv_exhelp_title)).getText().toString());
        String self = center.getString(R.string.self_help_asp) + query;
        assertEquals(self + 1, lastUrl(screen));
        assertTrue(AppTestSupport.get(lastUrl(screen)).contains(">问题21<"));
        AppTestSupport.assertASubresourceErrorKeepsThePage(webViewIn(screen.findViewById(R.id.help_swipe_layout)));

        // the next-page button and pull-to-refresh each load the next page
        screen.findViewById(R.id.btn_my_answer).performClick();
        assertEquals(self + 2, lastUrl(screen));
        assertTrue(AppTestSupport.get(lastUrl(screen)).contains(">问题1<"));
        SwipeRefreshLayout swipe = screen.findViewById(R.id.help_swipe_layout);
        // The refresh listener is read by reflection as well; pulling advances to page 3 rather
        // than reloading page 1.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(self + 3, lastUrl(screen));

        // posting reloads page 1 with the new question on top
        screen.findViewById(R.id.btn_ex_help).performClick();
        // Posting from this screen returns its result here and reloads page 1.
        postQuestion(screen, "写秋天怎么结尾", "求一个好结尾", "0");
        assertEquals(self + 1, lastUrl(screen));
        String page = AppTestSupport.get(lastUrl(screen));
        int posted = page.indexOf(">写秋天怎么结尾<");
        // The new question appears before the newest earlier one.
        assertTrue(posted >= 0 && posted < page.indexOf(">问题21<"));

        // a question link opens the question page
        String question = href(page, "help-answer.asp");
        // Question links are intercepted and open WebViewActivity with the same URL and the same
        // title the Ask tab uses.
        assertTrue(shadowOf(webViewIn(swipe)).getWebViewClient().shouldOverrideUrlLoading(webViewIn(swipe), question));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(question, opened.getStringExtra(LINK));
        assertEquals("求助答疑", opened.getStringExtra(TITLE));
    }

    // ---- helpers (private to this class) ----


    private static int pref(int key) {
        // Reads an int preference whose key is a string resource; -1 when it is absent, so a
        // missing key never equals a real count or a score of 0.
        return prefs().getInt(RuntimeEnvironment.getApplication().getString(key), -1);
    }

    /** This device's user, registered under a net name, with a score; today's sign-in is done. */
    private static void register(String netName, int score) {
        // Keys are written as literals while pref reads them through string resources, so the two
        // must stay equal. commit writes the values before the activity that reads them starts.
        prefs().edit().putString("user_key", ME).putString("net_name", netName).putInt("user_score_key", score)
                .putString("new_day_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
    }

    /** The server's id of a question of the user, read from the helplink of the user's own list. */
    private static String questionId(String user, String title) throws Exception {
        // The list reply is records split on <br>, each holding key=value fields. The first record
        // with the title wins, and the id is the helpid parameter of its helplink.
        for (String record : AppTestSupport.get("web-regist/get-selfhelplist.asp?username=" + user).split("<br>")) {
            if (title.equals(CacheInfoMgr.getValueByKey(record, "helptitle"))) {
                return CacheInfoMgr.getURLValueByKey(CacheInfoMgr.getValueByKey(record, "helplink"), "helpid");
            }
        }
        throw new AssertionError("no question " + title);
    }

    private static void answer(String helpid, String user, String netName, String content) throws Exception {
        // Saves an answer with a single GET; the net name and content are URL-encoded because they
        // are not ASCII.
        AppTestSupport.get("web-regist/save-answer.asp?helpid=" + helpid + "&username=" + user
                + "&netname=" + URLEncoder.encode(netName, "UTF-8") + "&content=" + URLEncoder.encode(content, "UTF-8"));
    }

    /** Opens the Ask tab and waits for its first list. */
    private static ListView openAskTab(MainActivity main, int rows) throws Exception {
        main.findViewById(R.id.btn_nav_ask).performClick();
        // settle lets the tab switch run before the list is looked up and waited on.
        AppTestSupport.settle();
        ListView list = main.findViewById(R.id.lv_pushask_list);
        titlesOnceLoaded(list, rows);
        return list;
    }

    /** Waits for the list's adapter to hold the rows (plus the footer) and returns their titles. */
    private static List<String> titlesOnceLoaded(ListView list, int rows) throws Exception {
        // The adapter always holds a footer row, so n rows means a count of n + 1; with 0 rows
        // only the footer is there.
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == rows + 1);
        AppTestSupport.settle();
        return AppTestSupport.rows(list).stream().map(r -> r.get("helptitle")).toList();
    }

    private static String footer(ListView list) {
        // The footer is the adapter's last position; it is built fresh with no view to reuse.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return ((TextView) footer.findViewById(R.id.tv_footer)).getText().toString();
    }

    private static void assertBadge(Activity main, int id, String count) {
        TextView badge = main.findViewById(id);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(count, badge.getText().toString());
    }

    /** Fills PushHelpActivity (started for a result by caller), posts, confirms the dialog and returns the result. */
    private static void postQuestion(Activity caller, String title, String content, String reward) throws Exception {
        // Takes the last intent started for a result, so the caller's post button must have been
        // clicked just before.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(PushHelpActivity.class.getName(), request.intent.getComponent().getClassName());
        PushHelpActivity push = Robolectric.buildActivity(PushHelpActivity.class, request.intent).setup().get();
        fill(push, title, content, reward);
        push.findViewById(R.id.btn_push_content).performClick();
        AppTestSupport.waitUntil(() -> "您已成功发布了相关内容！".equals(AppTestSupport.shownDialogMessage()));
        // Dismissing the success dialog finishes the screen, and its result code and intent are
        // handed back to the caller, which runs the caller's result handling.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(push.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(push).getResultCode(), shadowOf(push).getResultIntent());
    }

    /**
     * All three fields are overwritten, so an empty string clears one.
     */
    private static void fill(PushHelpActivity push, String title, String content, String reward) {
        ((EditText) push.findViewById(R.id.et_help_title)).setText(title);
        ((EditText) push.findViewById(R.id.et_help_content)).setText(content);
        ((EditText) push.findViewById(R.id.et_help_score)).setText(reward);
    }


    private static String latestToast() {
        // The toast's view is a TextView; its text is trimmed before comparing.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString().trim();
    }

    private static String repeat(String s, int times) {
        // A char array of n NUL characters is turned into n copies of s, e.g. 151 copies for the
        // too-long content.
        return new String(new char[times]).replace("\0", s);
    }

    private static WebView webViewIn(ViewGroup container) {
        // Searches only the container's direct children and returns the first WebView.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) return (WebView) container.getChildAt(i);
        }
        throw new AssertionError("no WebView");
    }

    private static String lastUrl(HelpListActivity screen) {
        return shadowOf(webViewIn(screen.findViewById(R.id.help_swipe_layout))).getLastLoadedUrl();
    }

    /** The first link of a page whose address contains the text, as a browser would follow it. */
    private static String href(String page, String contains) {
        // The pattern matches only double-quoted href values, and the search text is quoted so its
        // dots match literally.
        Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(contains) + "[^\"]*)\"").matcher(page);
        assertTrue(m.find());
        return unescape(m.group(1));
    }

    /** The GET URL the page's answer form submits, with the answer typed in. */
    private static String answerFormUrl(String page, String content) throws Exception {
        // Matches only the exact attribute order and quoting written here. Hidden fields are
        // appended in page order as name=value&, and content goes last.
        Matcher action = Pattern.compile("<form method=\"get\" action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());
        StringBuilder url = new StringBuilder(unescape(action.group(1))).append('?');
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) {
            url.append(hidden.group(1)).append('=').append(URLEncoder.encode(unescape(hidden.group(2)), "UTF-8")).append('&');
        }
        return url.append("content=").append(URLEncoder.encode(content, "UTF-8")).toString();
    }

    private static String unescape(String html) {
        // &amp; is replaced last, so an escaped "&amp;lt;" becomes "&lt;" and not "<".
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Requests the URL as the WebView would and returns where the server sends it next. */
    private static String redirectOf(String url) throws Exception {
        // With redirects off, the 302 and its Location header can be read; try-with-resources
        // closes the response.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(302, response.code());
            return response.header("Location");
        }
    }
}

/*
 * Drives the app's people screens under Robolectric against the backend that the rule serves: the
 * ranking list on the talk tab, a user's profile, following, chat, my messages, and the followers
 * and follows lists. Each test first seeds the server over plain HTTP (users, asks, answers, chat
 * messages, fans rows), as other users' apps would. It then starts MainActivity through startAs,
 * taps through the screens, and builds each next activity from the Intent the previous one
 * started, because Robolectric does not launch it. Results are read back through the adapters, the
 * local FansUser table, the shared preferences and the server's own list pages. Replies arrive
 * asynchronously, so steps that depend on them go through waitUntil or settle.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.AppTestSupport.pressDialogButton;
import static com.example.zhou.iwrite.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.example.zhou.iwrite.AppTestSupport.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.bumptech.glide.request.GenericRequest;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragTalkClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragUserClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.*;

/** People jobs (jobs.md A.18-A.23): ranking, profiles, follow, chat, my messages, followers and follows. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    /**
     * Fixed user ids. startAs stores ME as the device's own id, and the tests seed the others as
     * server users. fansUserRows orders rows by userid, so GANG's row always comes before HUA's.
     */
    private static final String ME = "ZWB1_2024-03-01_10:00:00", RED = "ZWB2_2024-03-01_10:01:00",
            GANG = "ZWB3_2024-03-01_10:02:00", HUA = "ZWB4_2024-03-01_10:03:00", MING = "ZWB5_2024-03-01_10:04:00";

    /**
     * JUnit wraps every test in this rule. Both the app under test and the get, post and
     * uploadPhoto helpers talk to the backend it provides.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    /**
     * Robolectric's application context, used here for string resources, the MyOpenHelper database
     * and resolving Intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void rankingListsFourOrdersPagesAtTheFooterAndARowOpensItsProfile() throws Exception {
        // The 17 fillers and the four named users make 21 rows, one more than the 20 a page shows,
        // so reaching the footer leaves exactly one user for page 2.
        for (int i = 0; i < 17; i++) user("ZWBfiller" + i, "同学" + i, 0);
        user(HUA, "小华", 50);
        user(MING, "小明", 300);
        user(RED, "小红", 100);
        user(GANG, "小刚", 10);
        // 小红 asks 2 questions and 小刚 asks 1. 小华 answers all three, and 小刚 answers 小红's first. That
        // gives asks 小红 2, 小刚 1, others 0, and answers 小华 3, 小刚 1, others 0, which are the orders
        // asserted below.
        ask(RED, "小红", "写春天怎么开头", 0);
        ask(RED, "小红", "怎样写好结尾", 0);
        ask(GANG, "小刚", "日记怎么写", 0);
        for (String q : questionsOf(RED)) answer(q, HUA, "小华");
        answer(questionsOf(GANG).get(0), HUA, "小华");
        answer(questionsOf(RED).get(0), GANG, "小刚");

        // startMain comes from AppTestSupport. No prefs are written first, so the app runs without
        // a registered user.
        MainActivity main = startMain().get();
        main.findViewById(R.id.btn_nav_talk).performClick();
        View page = page(main, FragTalkClass.class);
        ListView list = page.findViewById(R.id.lv_top_list);
        // The first page is full at 20 of the 21 users.
        waitUntil(() -> names(list).size() == 20);
        // The default order follows registration, newest first. The users were created 小华, 小明, 小红,
        // 小刚, so the first four rows read 小刚, 小红, 小明, 小华, and the new-user button is shown blue.
        assertEquals(List.of("小刚", "小红", "小明", "小华"), names(list).subList(0, 4));
        assertEquals(Color.BLUE, color(page.findViewById(R.id.btn_top_newuser)));

        // the footer row is reached: page 2 brings the last user and the end of the list
        list.setSelection(list.getCount() - 1);
        // settle lets the list apply the selection before the scroll event below is delivered.
        settle();
        // setSelection does not fire scroll callbacks here, so the idle state is sent by hand to
        // the listener the fragment installed. That listener is what asks for page 2.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 21 = the 20 rows of page 1 plus the one user left.
        waitUntil(() -> names(list).size() == 21);
        // The footer row has no username view, so names() skips it. Only its text shows the end of
        // the list.
        assertEquals("》》 没有更多了 《《", text(page.findViewById(R.id.tv_footer)));

        // By score: 小明 300, 小红 100, 小华 50, 小刚 10.
        assertEquals(List.of("小明", "小红", "小华", "小刚"), top4(page, list, R.id.btn_top_score));
        assertEquals(List.of("小红", "小刚", "小明", "小华"), top4(page, list, R.id.btn_top_ask));
        assertEquals(List.of("小华", "小刚", "小红", "小明"), top4(page, list, R.id.btn_top_answer));
        // After three filter taps, the last one tapped is the button drawn blue.
        assertEquals(Color.BLUE, color(page.findViewById(R.id.btn_top_answer)));

        // Row 0 of the answer order is 小华. The click needs the row's view, so the adapter builds
        // one. The profile Intent carries the row's data in a Bundle under the key userid.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TopUserInfoActivity.class.getName(), intent.getComponent().getClassName());
        // 小华's row: score 50, no asks, 3 answers. The grade is the one the user helper gave every
        // seeded user.
        assertEquals(List.of(HUA, "小华", "50", "0", "3", "三年级"),
                values(intent, "userid", "username", "score", "asknum", "answernum", "grade"));
    }

    @Test
    public void rankingKeepsOnlyTheLastFilterTappedAndAsksForOnePageAtATime() throws Exception {
        // 45 users scored 0 to 44. The score order starts at 同学44, and two pages hold 40 distinct
        // users out of 45.
        for (int i = 0; i < 45; i++) user("ZWBfiller" + i, "同学" + i, i);
        MainActivity main = startMain().get();
        main.findViewById(R.id.btn_nav_talk).performClick();
        View page = page(main, FragTalkClass.class);
        ListView list = page.findViewById(R.id.lv_top_list);
        waitUntil(() -> names(list).size() == 20);

        // two filters tapped before either reply: only the last one's rows are shown
        page.findViewById(R.id.btn_top_ask).performClick();
        // Both taps go out before settle, so two replies are pending. Seeing 20 rows headed by the
        // top scorer means the ask reply was dropped and not appended.
        page.findViewById(R.id.btn_top_score).performClick();
        settle();
        assertEquals(20, names(list).size());
        assertEquals("同学44", names(list).get(0));

        // the footer reached twice before page 2 comes: page 2 once, and not page 3 with it
        list.setSelection(list.getCount() - 1);
        settle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // A second idle event arrives before page 2 comes back.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        // A repeated page 2 would give 60 rows but only 40 distinct names. A page 3 would add the
        // last 5 users. 40 and 40 rule out both.
        assertEquals(40, new HashSet<>(names(list)).size());
        assertEquals(40, names(list).size());
    }

    @Test
    public void aFollowsListOrProfileLeftBeforeItsReplyDropsIt() throws Exception {
        // ME already follows GANG on the server. Once its reply is handled, the follows list
        // writes FansUser rows, as the followers test shows.
        user(GANG, "小刚", 20);
        get("web-regist/save-fans.asp?fansuser=" + ME + "&conuser=" + GANG);
        // startAs stores the registered user ME with the net name 小明 and puts the app on its main
        // screen.
        MainActivity main = startAs("小明");
        // The click starts the follows list. Robolectric only records its Intent, which is then
        // used to build the activity.
        myTab(main).findViewById(R.id.btn_my_care).performClick();
        // created, then left and destroyed before the looper runs the reply
        ActivityController<ConFansListActivity> care =
                Robolectric.buildActivity(ConFansListActivity.class, shadowOf(main).getNextStartedActivity()).create();
        // Only create runs, never resume, and the activity is left and destroyed before the main
        // looper has run the reply.
        care.get().findViewById(R.id.btn_confans_return).performClick();
        care.destroy();
        // Real time for the backend reply to arrive off the main thread. settle then runs whatever
        // it posted to the main looper.
        Thread.sleep(500);
        settle();
        // An empty table means the destroyed list did not store the late reply.
        assertEquals(List.of(), fansUserRows());

        // A Bundle holding only the id makes the profile fetch the rest from the server, as the
        // my-messages avatar does.
        Bundle onlyId = new Bundle();
        onlyId.putString("userid", GANG);
        ActivityController<TopUserInfoActivity> profile = Robolectric.buildActivity(TopUserInfoActivity.class,
                new Intent(app, TopUserInfoActivity.class).putExtra("userid", onlyId)).create();
        profile.get().findViewById(R.id.btn_top_return).performClick();
        profile.destroy();
        Thread.sleep(500);
        settle();
        // The name field stays empty because the reply came after destroy and was not applied.
        assertEquals("", text(profile.get().findViewById(R.id.tv_top_username)));
    }

    @Test
    public void aChatOpenedWithoutAUserStillSends() throws Exception {
        startAs("小明");
        // Built with no Intent, so the chat has no peer id at all.
        TalkCenterActivity c = Robolectric.buildActivity(TalkCenterActivity.class).setup().get();
        settle();
        ((TextView) c.findViewById(R.id.et_talk_input)).setText("你好");
        c.findViewById(R.id.btn_talk_send).performClick();
        // The sent bubble is shown even though no peer id was given.
        assertEquals(List.of("send 你好"), bubbles(c.findViewById(R.id.lv_talk_content)));
    }

    @Test
    public void profileShowsTheRowDataTheAvatarAndTheUsersQuestionsAndAnswers() throws Exception {
        // 小刚 asks one question and 小红 answers it. 小红 also asks one, so her profile shows 1 ask and
        // 1 answer.
        user(GANG, "小刚", 0);
        ask(GANG, "小刚", "怎样写好结尾", 0);
        user(RED, "小红", 120);
        // The returned path is what the profile hands Glide, prefixed with img_ip_address.
        String photo = uploadPhoto(RED);
        ask(RED, "小红", "写春天怎么开头", 0);
        answer(questionsOf(GANG).get(0), RED, "小红");

        // Unregistered, so no net name is stored, and the query below ends with an empty
        // searchnetname.
        MainActivity main = startAs(null);
        TopUserInfoActivity profile = openProfileFromRanking(main, "小红");
        assertEquals(List.of("小红", "三年级", "120", "1", "1", "0", "0"), header(profile));
        assertEquals(str(R.string.img_ip_address) + photo, glideUrl(profile.findViewById(R.id.img_top_user)));

        // The profile adds its WebView as the container's first child.
        WebView web = (WebView) ((ViewGroup) profile.findViewById(R.id.top_web_container)).getChildAt(0);
        // The profile owner's id and URL-encoded net name, page 1, and the viewer's id ME as
        // searchname.
        String query = "?username=" + RED + "&netname=" + URLEncoder.encode("小红", "UTF-8")
                + "&page=1&searchname=" + ME + "&searchnetname=";
        assertEquals(str(R.string.search_help_asp) + query, shadowOf(web).getLastLoadedUrl());
        // A failed subresource must not replace the page already loaded.
        assertASubresourceErrorKeepsThePage(web);
        // The shadow WebView only records URLs, so the page is fetched here to inspect its HTML.
        String asks = get(shadowOf(web).getLastLoadedUrl());
        assertTrue(asks.contains("写春天怎么开头"));
        // The asks page lists only 小红's own question, not the one she answered.
        assertFalse(asks.contains("怎样写好结尾"));

        // the page's question link leaves the profile for the question screen
        String link = firstLink(asks, "help-answer.asp");
        // true means the WebView does not navigate. The profile starts a WEBVIEW Intent with the
        // link and a title instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.example.zhou.iwrite.WEBVIEW", open.getAction());
        assertEquals(link, open.getStringExtra("LINK"));
        assertEquals("求助答疑", open.getStringExtra("TITLE"));
        // The action is implicit, and the manifest resolves it to WebViewActivity.
        assertEquals(WebViewActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // The answers button reloads the same WebView with the same query on the answer-list page.
        profile.findViewById(R.id.btn_top_answer).performClick();
        assertEquals(str(R.string.search_answer_list_asp) + query, shadowOf(web).getLastLoadedUrl());
        assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("怎样写好结尾"));
    }

    @Test
    public void registeredUserFollowsAndUnfollows() throws Exception {
        user(RED, "小红", 30);
        MainActivity main = startAs("小明");
        TopUserInfoActivity profile = openProfileFromRanking(main, "小红");
        Button fans = profile.findViewById(R.id.btn_top_fans);
        assertEquals("关注", text(fans));

        // The button text and the local FansUser row change at once. The server side is only
        // checked afterwards through waitUntil.
        fans.performClick();
        assertEquals("已关注", text(fans));
        // Row format is userid, score, asknum, answernum. 小红 has score 30 and no asks or answers.
        assertEquals(List.of(RED + " 30 0 0"), fansUserRows());
        // The follows page lists each followed user as userid=<id>; so the trailing semicolon
        // stops a prefix match.
        waitUntil(() -> follows(ME).contains("userid=" + RED + ";"));

        fans.performClick();
        assertEquals("关注", text(fans));
        assertEquals(List.of(), fansUserRows());
        // After unfollowing, no userid= entry is left in ME's follows on the server.
        waitUntil(() -> !follows(ME).contains("userid="));
    }

    @Test
    public void unregisteredUserIsOfferedRegistrationInsteadOfFollowing() throws Exception {
        user(RED, "小红", 30);
        MainActivity main = startAs(null);
        TopUserInfoActivity profile = openProfileFromRanking(main, "小红");
        Button fans = profile.findViewById(R.id.btn_top_fans);

        fans.performClick();
        assertEquals("需要注册用户才可以关注和聊聊哟！", shownDialogMessage());
        // The negative button of this dialog leads to registration, as the next assertion shows.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RegUserActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Nothing was followed: the button, the local table and the server all stay unchanged.
        settle();
        assertEquals("关注", text(fans));
        assertEquals(List.of(), fansUserRows());
        assertFalse(follows(ME).contains("userid="));
    }

    @Test
    public void chatOffersToFollowLoadsOldestFirstSendsAtOnceAndGivesAPoint() throws Exception {
        user(RED, "小红", 30);
        // 小红 sends a message to ME, then ME replies. Both messages carry the same talk date.
        talk(RED, ME, "你好");
        talk(ME, RED, "在吗");
        MainActivity main = startAs("小明");
        // The upload comes after startAs, so ME already exists when the photo is saved. Its path
        // is checked on the sent bubble.
        String photo = uploadPhoto(ME);
        TopUserInfoActivity profile = openProfileFromRanking(main, "小红");

        // Talking to someone not yet followed first asks whether to follow. The positive button
        // follows and then opens the chat.
        profile.findViewById(R.id.btn_top_talk).performClick();
        assertEquals("亲，关注TA会知道你哟！，是否关注？", shownDialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已关注", text(profile.findViewById(R.id.btn_top_fans)));
        waitUntil(() -> follows(ME).contains("userid=" + RED + ";"));
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(TalkCenterActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<TalkCenterActivity> chat = Robolectric.buildActivity(TalkCenterActivity.class, intent).setup();
        TalkCenterActivity c = chat.get();
        RecyclerView talk = c.findViewById(R.id.lv_talk_content);
        // The chat's first load brings both messages. 你好 came from 小红, so it is drawn as received.
        waitUntil(() -> talk.getAdapter().getItemCount() == 2);
        assertEquals(List.of("recv 你好", "send 在吗"), bubbles(talk));

        // Score from the prefs, 0 when unset, read before sending.
        int score = score();
        ((TextView) c.findViewById(R.id.et_talk_input)).setText("  周末见 ");
        // The bubble and the server both hold 周末见 without the surrounding spaces, so the text is
        // trimmed before it is shown and sent.
        c.findViewById(R.id.btn_talk_send).performClick();
        assertEquals(List.of("recv 你好", "send 在吗", "send 周末见"), bubbles(talk));
        // The input box is cleared after the send.
        assertEquals("", text(c.findViewById(R.id.et_talk_input)));
        // my avatar on the sent row: the server's path under img_ip_address, once
        assertEquals(str(R.string.img_ip_address) + photo, glideUrl(bubble(talk, 2).findViewById(R.id.img_send_user)));
        // The send reaches the server asynchronously, so its presence there is awaited.
        waitUntil(() -> messages(ME, RED).contains("msg=周末见;"));
        settle();

        // The point and its toast come on leaving the chat after a send, not at send time.
        c.findViewById(R.id.btn_talk_return).performClick();
        chat.pause().stop().destroy();
        assertEquals(score + 1, score());
        assertEquals("聊天赠送 1 个积分", text(ShadowToast.getLatestToast().getView()).trim());
    }

    @Test
    public void anEmptyMessageIsNeitherShownNorSent() throws Exception {
        user(RED, "小红", 30);
        MainActivity main = startAs("小明");
        TopUserInfoActivity profile = openProfileFromRanking(main, "小红");
        profile.findViewById(R.id.btn_top_talk).performClick();
        // Declining the follow offer still opens the chat, and nothing is followed.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("关注", text(profile.findViewById(R.id.btn_top_fans)));

        ActivityController<TalkCenterActivity> chat =
                Robolectric.buildActivity(TalkCenterActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
        TalkCenterActivity c = chat.get();
        settle();
        // Baselines taken so the test can show that no point and no toast follow a blank send.
        int score = score(), toasts = ShadowToast.shownToastCount();
        ((TextView) c.findViewById(R.id.et_talk_input)).setText("   ");
        // Only spaces: after trimming there is nothing to send.
        c.findViewById(R.id.btn_talk_send).performClick();
        settle();
        assertEquals(List.of(), bubbles(c.findViewById(R.id.lv_talk_content)));
        assertFalse(messages(ME, RED).contains("msg="));

        // Leaving the chat with nothing sent changes neither the score nor the toast count.
        chat.pause().stop().destroy();
        assertEquals(score, score());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void myMessagesListWhatWasSentToMeAndASendersAvatarOpensTheirProfile() throws Exception {
        user(RED, "小红", 30);
        user(GANG, "小刚", 10);
        // ME receives from 小红 and 小刚 and sends one message to 小红. Only the two received ones
        // should be listed.
        talk(RED, ME, "你好");
        talk(ME, RED, "在吗");
        talk(GANG, ME, "明天见");
        MainActivity main = startAs("小明");
        myTab(main).findViewById(R.id.btn_my_message).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The my-messages button opens the chat screen in its talk_all mode, set under the
        // talk_cennter_type key.
        assertEquals("talk_all", intent.getStringExtra(str(R.string.talk_cennter_type)));

        TalkCenterActivity chat = Robolectric.buildActivity(TalkCenterActivity.class, intent).setup().get();
        // In talk_all mode the input and send button are hidden, so the list can only be read.
        assertEquals(View.GONE, chat.findViewById(R.id.et_talk_input).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.btn_talk_send).getVisibility());
        RecyclerView talk = chat.findViewById(R.id.lv_talk_content);
        waitUntil(() -> talk.getAdapter().getItemCount() == 2);
        assertEquals(List.of("recv 你好", "recv 明天见"), bubbles(talk));

        // A received bubble's avatar opens that sender's profile with only the id. The username is
        // passed empty.
        bubble(talk, 0).findViewById(R.id.img_recv_user).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(List.of(RED, ""), values(open, "userid", "username"));
        // opened with only the id, the profile fetches the rest from the server
        TopUserInfoActivity profile = Robolectric.buildActivity(TopUserInfoActivity.class, open).setup().get();
        // The header is filled from the server reply, so it is awaited.
        waitUntil(() -> header(profile).get(0).equals("小红"));
        assertEquals(List.of("小红", "三年级", "30", "0", "0", "0", "0"), header(profile));
    }

    @Test
    public void myFollowersAndFollowsComeFromTheServerAndGrownCountsShowBlue() throws Exception {
        user(RED, "小红", 30);
        user(GANG, "小刚", 20);
        user(HUA, "小华", 10);
        ask(GANG, "小刚", "日记怎么写", 0);
        // Each pair is {fan, followed}: 小红 follows ME, and ME follows 小刚 and 小华.
        for (String[] f : new String[][]{{RED, ME}, {ME, GANG}, {ME, HUA}}) {
            get("web-regist/save-fans.asp?fansuser=" + f[0] + "&conuser=" + f[1]);
        }
        MainActivity main = startAs("小明");
        View my = myTab(main);

        // My followers: only 小红.
        ConFansListActivity fans = openList(main, my, R.id.btn_my_fans, "我的粉丝").get();
        assertEquals(List.of("小红"), names(fans.findViewById(R.id.lv_fans_list)));

        // The first visit to the follows list stores each followed user's counts in FansUser. 小刚
        // has 1 ask and 小华 none.
        openList(main, my, R.id.btn_my_care, "我的关注").pause().stop().destroy();   // seen once
        assertEquals(List.of(GANG + " 0 1 0", HUA + " 0 0 0"), fansUserRows());
        // 小华 asks after that visit, so her ask count grows from 0 to 1.
        ask(HUA, "小华", "作文题目怎么选", 0);
        ConFansListActivity care = openList(main, my, R.id.btn_my_care, "我的关注").get();
        ListView list = care.findViewById(R.id.lv_fans_list);
        assertEquals(List.of("小刚", "小华"), names(list));
        View gang = list.getAdapter().getView(0, null, list), hua = list.getAdapter().getView(1, null, list);
        // Only the count that grew since the stored row is drawn blue: 小华's asks, not her answers,
        // and nothing of 小刚's.
        assertEquals(Color.BLUE, color(hua.findViewById(R.id.tv_item_asknum)));
        assertNotEquals(Color.BLUE, color(hua.findViewById(R.id.tv_item_answernum)));
        assertNotEquals(Color.BLUE, color(gang.findViewById(R.id.tv_item_asknum)));
        // a cell that showed a grown count, reused for a row whose counts did not grow
        assertNotEquals(Color.BLUE, color(list.getAdapter().getView(0, hua, list).findViewById(R.id.tv_item_asknum)));
        // Showing the list updates the stored counts, so 小华's ask count is now 1 and would not be
        // blue next time.
        assertEquals(List.of(GANG + " 0 1 0", HUA + " 0 1 0"), fansUserRows());

        // The row click passes the row's data, including the new ask count, in the profile Bundle.
        list.performItemClick(hua, 1, 1);
        assertEquals(List.of(HUA, "小华", "1"), values(shadowOf(care).getNextStartedActivity(), "userid", "username", "asknum"));
    }

    // ---- the app's screens ----

    private String str(int id) {
        // Resource strings, including the prefs key names the app uses.
        return app.getString(id);
    }

    /**
     * Expects a TextView. Any other view fails with ClassCastException.
     */
    private static int color(View v) {
        return ((TextView) v).getCurrentTextColor();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * ME's score as the app keeps it in the prefs, 0 when the key is absent.
     */
    private int score() {
        return prefs().getInt(str(R.string.user_score_key), 0);
    }


    /** Starts the app as ME, registered as netName (signed in today already), or unregistered (null). */
    private MainActivity startAs(String netName) throws Exception {
        // The user id is always written. The net name and the sign-in date are written only for a
        // registered user, who is also created on the server.
        SharedPreferences.Editor edit = prefs().edit().putString(str(R.string.user_key), ME);
        if (netName != null) {
            user(ME, netName, 0);
            edit.putString(str(R.string.net_name), netName)
                    .putString(str(R.string.new_day_date), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        // commit writes synchronously, so the values are stored before MainActivity reads them.
        edit.commit();
        return startMain().get();
    }

    /**
     * Finds the first fragment of the given type among the activity's fragments and returns its
     * view. Fails the test when there is none.
     */
    private static View page(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View myTab(MainActivity main) throws Exception {
        // settle lets the tab switch finish so the user fragment has its view.
        main.findViewById(R.id.btn_nav_user).performClick();
        settle();
        return page(main, FragUserClass.class);
    }

    /** Ranking page, then the named user's row: the profile as the row's Intent builds it. */
    private TopUserInfoActivity openProfileFromRanking(MainActivity main, String name) throws Exception {
        // The row is looked up by name once it appears, because the ranking order depends on the
        // seeded data.
        main.findViewById(R.id.btn_nav_talk).performClick();
        ListView list = page(main, FragTalkClass.class).findViewById(R.id.lv_top_list);
        waitUntil(() -> names(list).contains(name));
        int row = names(list).indexOf(name);
        // The adapter's row view is passed in, and its position serves as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TopUserInfoActivity profile =
                Robolectric.buildActivity(TopUserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return profile;
    }

    private static List<String> top4(View page, ListView list, int button) throws Exception {
        // Taps a filter, waits for 20 rows and returns the first four names.
        page.findViewById(button).performClick();
        waitUntil(() -> names(list).size() == 20);
        return names(list).subList(0, 4);
    }

    /** A My-tab button, then ConFansListActivity from its Intent, its list loaded. */
    private ActivityController<ConFansListActivity> openList(MainActivity main, View my, int button, String title) throws Exception {
        // Each My-tab button starts ConFansListActivity. The title tells which list was opened.
        my.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<ConFansListActivity> c = Robolectric.buildActivity(ConFansListActivity.class, intent).setup();
        assertEquals(title, text(c.get().findViewById(R.id.tv_fans_title)));
        // Waits until at least one row is shown, so an empty list would time out here.
        waitUntil(() -> !names(c.get().findViewById(R.id.lv_fans_list)).isEmpty());
        return c;
    }

    /** The profile Bundle's values under the keys. */
    private static List<String> values(Intent intent, String... keys) {
        // Every key is read from the Bundle extra named userid. A missing key yields null in the
        // list.
        List<String> out = new ArrayList<>();
        for (String k : keys) out.add(intent.getBundleExtra("userid").getString(k));
        return out;
    }

    /** The names a TopUserAdapter list shows (the footer row has none). */
    private static List<String> names(ListView list) {
        // Builds every row's view from the adapter and keeps only rows that have a username view,
        // which leaves out the footer.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_item_username);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The profile header: name, grade, score, asks, answers, followers, follows. */
    private static List<String> header(TopUserInfoActivity a) {
        // Texts in header order: name, grade, score, asks, answers, followers, follows.
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.tv_top_username, R.id.tv_top_grade, R.id.tv_top_userscore, R.id.tv_top_asknum,
                R.id.tv_top_answernum, R.id.tv_top_fans, R.id.tv_top_connum}) {
            out.add(text(a.findViewById(id)));
        }
        return out;
    }

    /** Row i of the chat as TalkListAdapter binds it. */
    private static View bubble(RecyclerView talk, int i) {
        // A fresh holder is created and bound for row i, so the result does not depend on what the
        // RecyclerView has laid out.
        RecyclerView.Adapter adapter = talk.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(talk, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Every chat row as "recv text" or "send text", top to bottom. */
    private static List<String> bubbles(RecyclerView talk) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < talk.getAdapter().getItemCount(); i++) {
            View v = bubble(talk, i);
            // A visible left pop marks a received message. Otherwise the send-side text is read.
            boolean recv = v.findViewById(R.id.left_msg_pop).getVisibility() == View.VISIBLE;
            out.add((recv ? "recv " : "send ") + text(v.findViewById(recv ? R.id.tv_msg_recv : R.id.tv_msg_send)));
        }
        return out;
    }

    /** The URL of Glide's request for an ImageView. */
    private static String glideUrl(ImageView view) throws Exception {
        // Glide keeps its request as the ImageView's tag. The private model field of
        // GenericRequest holds the loaded URL string.
        Field model = GenericRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        return (String) model.get(view.getTag());
    }

    /** UserConfig.db FansUser rows as "userid score asknum answernum". */
    private List<String> fansUserRows() {
        List<String> rows = new ArrayList<>();
        // One concatenated string per row, ordered by userid, so the expected lists have a fixed
        // order.
        try (Cursor c = new MyOpenHelper(app).getReadableDatabase().rawQuery(
                "select userid||' '||score||' '||asknum||' '||answernum from FansUser order by userid", null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /**
     * Returns the first href containing the given text. Pattern.quote keeps dots in the page name
     * literal.
     */
    private static String firstLink(String html, String containing) {
        Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(containing) + "[^\"]*)\"").matcher(html);
        assertTrue(m.find());
        // HTML escapes & as &amp; inside attributes, so it is undone to get a usable URL.
        return m.group(1).replace("&amp;", "&");
    }

    // ---- the server's side, as other users' apps would fill it ----

    private static List<String> questionsOf(String id) throws Exception {
        // Collects every helpid value in the user's own question list, in reply order. Each value
        // ends at & or ;.
        Matcher m = Pattern.compile("helpid=([^&;]+)").matcher(get("web-regist/get-selfhelplist.asp?username=" + id));
        List<String> ids = new ArrayList<>();
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    /**
     * Saves an answer with fixed content. The net name is URL-encoded because it is Chinese.
     */
    private static void answer(String helpid, String id, String netName) throws Exception {
        get("web-regist/save-answer.asp?helpid=" + helpid + "&username=" + id
                + "&netname=" + URLEncoder.encode(netName, "UTF-8") + "&content=ok");
    }

    /**
     * Saves a chat message from one id to another with empty avatar paths and one fixed talk date
     * for every message.
     */
    private static void talk(String from, String to, String msg) throws Exception {
        post("web-regist/save-talkmsg.asp", "senduid", from, "senduserimg", "", "recvuid", to,
                "recvuserimg", "", "msg", msg, "talkdate", "2024-03-01 10:00:00");
    }

    /**
     * The fans list the tests read as the id's follows. Each entry appears as userid=<id>;.
     */
    private static String follows(String id) throws Exception {
        return get("web-regist/get-fanslist.asp?page=1&usertype=2&userid=" + id);
    }

    /**
     * Page 1 of the messages between the two ids. Entries appear as msg=<text>;.
     */
    private static String messages(String id1, String id2) throws Exception {
        return get("web-regist/get-talkmsg.asp?userid1=" + id1 + "&userid2=" + id2 + "&page=1");
    }

    /** Uploads a photo as the upload page does; returns the server's image path. */
    private static String uploadPhoto(String id) throws Exception {
        // A three-byte JPEG part named photo, enough for the upload page to save a file.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("photo", "me.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).build();
        // OkHttp follows redirects by default, so r.request() is the last request in the chain.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().post(body)
                .url("http://127.0.0.1:" + PORT + "/web-regist/upload-photo-save.asp?userid=" + id).build()).execute()) {
            // The image path is taken from the imgurl query parameter of that final request.
            assertEquals("success", r.body().string());   // after the redirect to save-userphoto.asp
            return r.request().url().queryParameter("imgurl");
        }
    }
}

/*
 * Checks the new-essays list on MainActivity's second pager page against the test backend: paging
 * by scrolling to the footer, the last-page footer, pull-to-refresh, and the bottom buttons that
 * switch pages or open search. It also follows a row into WebContentActivity, where storing the
 * essay saves a copy and reading it earns a point. That copy is then reopened from the favourites
 * with the server stopped. setUp waits for the first 20 rows, and helpers shared with
 * EssayJobsTest read texts, preferences and started Intents.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.EssayJobsTest.myArtical;
import static com.example.zhou.iwrite.EssayJobsTest.prefs;
import static com.example.zhou.iwrite.EssayJobsTest.readForTenSeconds;
import static com.example.zhou.iwrite.EssayJobsTest.scrollToEnd;
import static com.example.zhou.iwrite.EssayJobsTest.started;
import static com.example.zhou.iwrite.EssayJobsTest.text;
import static com.example.zhou.iwrite.EssayJobsTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;


/** The new-essays tab (page 1, FragPushClass) and the server essays it opens in WebContentActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewEssaysTabTest {
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        main = AppTestSupport.startMain().get();
        list = main.findViewById(R.id.lv_push_article);
        // The first server page holds 20 rows, and the tests count from there.
        AppTestSupport.waitUntil(() -> AppTestSupport.rows(list).size() == 20);
        // Takes whatever startup started, so a test's first started(main) sees only what the test
        // itself caused.
        started(main);
    }

    @Test
    public void serverListFillsTheTabPagesOnAtTheFooterAndRefreshReloadsPageOne() throws Exception {
        Map<String, String> newest = AppTestSupport.rows(list).get(0);
        assertEquals("春雨", newest.get("title"));
        assertEquals("小学 六年级下册 写景 季节 春雨", newest.get("maintype"));
        assertEquals("写景/春雨.html", newest.get("filelink"));
        assertEquals("字数：110", newest.get("wordnum"));
        assertEquals("》》 上滑加载更多 《《", footer());

        // tapping the footer row opens nothing (and no longer throws)
        list.performItemClick(null, 20, 20);
        assertNull(started(main));

        // Each scroll to the footer appends one 20-row page, so 20 rows become 40.
        nextPage();
        List<Map<String, String>> rows = AppTestSupport.rows(list);
        assertEquals(40, rows.size());
        assertEquals("春节的味道", rows.get(20).get("title"));

        // Refresh drops the loaded pages and reloads page one only.
        pullToRefresh();
        assertEquals(20, AppTestSupport.rows(list).size());
        assertEquals("春雨", AppTestSupport.rows(list).get(0).get("title"));
    }

    @Test
    public void pagingStopsAtEndtagUntilARefresh() throws Exception {
        // Two more pages make 60 rows; the third page is the last, so the footer switches to the
        // no-more text.
        nextPage();
        nextPage();
        assertEquals(60, AppTestSupport.rows(list).size());
        assertEquals("美丽的秋天", AppTestSupport.rows(list).get(59).get("title"));
        assertEquals("》》 没有更多了 《《", footer());

        // Past the last page, scrolling shows no loading overlay and settling fetches nothing.
        scrollToEnd(list);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.push_load_container).getVisibility());
        AppTestSupport.settle();
        assertEquals(60, AppTestSupport.rows(list).size());

        // after the last page, pull-to-refresh starts paging again
        pullToRefresh();
        assertEquals("》》 上滑加载更多 《《", footer());
        nextPage();
        assertEquals(40, AppTestSupport.rows(list).size());
    }

    @Test
    public void rowOpensTheServerEssayWhichIsStoredWithItsTextAndGivesAReadingPoint() throws Exception {
        prefs(main).edit().putString(main.getString(R.string.net_name), "小明").commit();
        list.performItemClick(null, 0, 0);
        Intent intent = started(main);
        assertEquals(WebContentActivity.class.getName(), intent.getComponent().getClassName());
        // The LINK joins the server address with the row's filelink.
        assertEquals("http://127.0.0.1:8086/写景/春雨.html", intent.getStringExtra("LINK"));
        assertEquals("春雨", intent.getStringExtra("TITLE"));

        ActivityController<WebContentActivity> reading = Robolectric.buildActivity(WebContentActivity.class, intent).setup();
        WebContentActivity web = reading.get();
        waitForText(web);
        assertEquals("春雨", text(web, R.id.tv_TitleInfo));
        String shown = text(web, R.id.tv_htmlview);
        assertTrue(shown, shown.startsWith("    春雨"));
        String served = AppTestSupport.get("写景/春雨.html");

        // Storing writes the served file, unchanged, as a .txt under the store path beside the
        // app's article folder.
        web.findViewById(R.id.btn_store).performClick();
        assertEquals("已收藏", text(web, R.id.btn_store));
        File copy = new File(myArtical(web).getParentFile(), main.getString(R.string.store_path) + "/春雨.txt");
        assertEquals(served, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // Reading for ten seconds and then leaving grants one point, taking the score from 0 to 1,
        // with a toast.
        readForTenSeconds();
        reading.pause().stop().destroy();
        assertEquals(1, prefs(main).getInt(main.getString(R.string.user_score_key), 0));
        assertEquals("  阅读获得 1 个积分  ", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // the favourites reopen it from the copy, with the server gone
        backend.stop();
        // With the server stopped and the article folder deleted, the stored copy is the only
        // source left.
        myArtical(web).delete();
        main.findViewById(R.id.btn_nav_user).performClick();
        AppTestSupport.settle();
        main.findViewById(R.id.btn_my_store).performClick();
        UserActivity user = Robolectric.buildActivity(UserActivity.class, started(main)).setup().get();
        ListView stored = user.findViewById(R.id.lv_storelist);
        assertEquals("春雨", AppTestSupport.rows(stored).get(0).get("name"));
        assertEquals("", AppTestSupport.rows(stored).get(0).get("subtype"));
        stored.performItemClick(null, 0, 0);
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, started(user)).setup().get();
        assertEquals(shown, text(content, R.id.tv_htmlview));
        assertEquals("已收藏", text(content, R.id.btn_store));
    }

    @Test
    public void bottomButtonsSwitchPagesAndSearchOpensSearchActivity() throws Exception {
        ViewPager pager = main.findViewById(R.id.mainviewpager);
        int[] buttons = {R.id.btn_wenku, R.id.btn_push_ask, R.id.btn_push_talk, R.id.btn_push_user};
        int[] pages = {0, 2, 3, 4};
        // Each button is tapped from page 1, where the buttons live, and must move the pager to
        // its page: 0, 2, 3 and 4 in turn.
        for (int i = 0; i < buttons.length; i++) {
            pager.setCurrentItem(1);
            AppTestSupport.settle();
            main.findViewById(buttons[i]).performClick();
            AppTestSupport.settle();
            assertEquals(pages[i], pager.getCurrentItem());
        }
        pager.setCurrentItem(1);
        AppTestSupport.settle();
        main.findViewById(R.id.btn_pushact_search).performClick();
        assertEquals(SearchActivity.class.getName(), started(main).getComponent().getClassName());
    }

    /** Scrolls to the footer: the loading overlay shows while the next page is fetched. */
    private void nextPage() throws Exception {
        // The row count before scrolling, so that the wait ends once the new page is appended.
        int before = AppTestSupport.rows(list).size();
        scrollToEnd(list);
        // The overlay must show at once, before the reply arrives.
        assertEquals(View.VISIBLE, main.findViewById(R.id.push_load_container).getVisibility());
        AppTestSupport.waitUntil(() -> AppTestSupport.rows(list).size() > before);
        AppTestSupport.settle();
    }

    private String footer() {
        return ((TextView) main.findViewById(R.id.tv_footer)).getText().toString();
    }

    /** What the swipe layout calls when a pull down from the list's top is let go. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_layout);
        // The listener is a private field of SwipeRefreshLayout, so reflection calls it directly
        // instead of simulating a drag.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // the rows are cleared before the reply, so wait for the adapter to hold rows again
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() > 1);
        AppTestSupport.settle();
    }
}

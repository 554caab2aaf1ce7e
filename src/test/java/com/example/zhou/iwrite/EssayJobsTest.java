/*
 * End-to-end tests of the essay screens against the local backend and the app's bundled database.
 * Each test gets the Backend rule's fresh server and a started MainActivity. Screens then open as
 * the app opens them: a click makes the current activity start an Intent, started() takes that
 * Intent, and Robolectric builds the next activity from it. The tests cover the list each home
 * shortcut opens, paging and filtering in WriteListActivity, downloading and showing an essay in
 * ContentActivity with the reading reward, and adding and removing a favourite.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;


/** Essays of the local database: the home tab's categories, the list, reading, favourites. */
@RunWith(RobolectricTestRunner.class)
public class EssayJobsTest {
    private static final String AUTUMN = "美丽的秋天";
    /**
     * JUnit runs the rule's before() ahead of setUp, so MainActivity always starts against a fresh
     * backend and fresh process state.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppTestSupport.startMain().get();
        // Drains the Intents that start-up fired, so the first started() in a test sees only what
        // the test caused.
        started(main);
    }

    @Test
    public void homeTabOpensTheListOfEachCategoryAndShortcut() throws Exception {
        GridView types = main.findViewById(R.id.gv_type_list);
        // performItemClick is given a real child; the grid has children because startMain laid the
        // screen out.
        types.performItemClick(types.getChildAt(1), 1, 1);
        assertList(started(main), "记事", R.integer.SEARCH_MAIN_TYPE);
        GridView classes = main.findViewById(R.id.gv_class_list);
        classes.performItemClick(classes.getChildAt(0), 0, 0);
        assertList(started(main), "三年级上册", R.integer.SEARCH_CLASS_TYPE);

        main.findViewById(R.id.btn_primschool).performClick();
        assertList(started(main), "小学", R.integer.SEARCH_CLASS_TYPE);
        main.findViewById(R.id.ibtn_midlschool).performClick();
        assertList(started(main), "初中", R.integer.SEARCH_CLASS_TYPE);
        main.findViewById(R.id.btn_material).performClick();
        assertList(started(main), "素材", R.integer.SEARCH_MAIN_TYPE);
        main.findViewById(R.id.btn_btest).performClick();
        assertList(started(main), "满分", R.integer.SEARCH_CLASS_TYPE);

        ViewPager pager = main.findViewById(R.id.mainviewpager);
        // The ask and ranking buttons switch the pager's page instead of starting a screen.
        main.findViewById(R.id.btn_wenku_ask).performClick();
        AppTestSupport.settle();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        AppTestSupport.settle();
        main.findViewById(R.id.ibtn_wenku_bangdan).performClick();
        AppTestSupport.settle();
        assertEquals(3, pager.getCurrentItem());
    }

    private void assertList(Intent intent, String key, int type) {
        // The search key and type travel as extras whose names are string resources.
        assertEquals(WriteListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(key, intent.getStringExtra(main.getString(R.string.key_search)));
        assertEquals(type, intent.getIntExtra(main.getString(R.string.search_type), 0));
    }

    @Test
    public void withNoDatabaseOpenAGridTapDoesNothing() throws Exception {
        // Closes the shared database and drops it from CacheInfoMgr; the null from started() then
        // shows the tap launched nothing.
        CacheInfoMgr.Instance().getDatabase().close();
        CacheInfoMgr.Instance().setDatabase(null);
        GridView types = main.findViewById(R.id.gv_type_list);
        types.performItemClick(types.getChildAt(0), 0, 0);
        assertNull(started(main));
    }

    @Test
    public void listShowsTheCategoryLoadsTwentyMoreAndFiltersBySubtypeAndWordCount() throws Exception {
        // the shipped database has no category above 20 essays: give primary school a second copy of each
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(main.getString(R.string.db_name)).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Copies every primary-school row with '（二）' appended to its name, taking the 16 rows to
        // 32, so a second page exists.
        db.execSQL("insert into writelist (name, maintype, subtype, wordnum) select name || '（二）', maintype, subtype, wordnum from writelist where maintype like '%小学%'");
        db.close();
        WriteListActivity list = openList(R.id.btn_primschool);
        ListView rows = list.findViewById(R.id.lv_writelist);
        assertEquals("小学作文", text(list, R.id.tv_title_info));
        // Shown as loaded/total: the first page loads 20 of the 32.
        assertEquals("20/32", text(list, R.id.tv_lstnumVstotal));
        assertEquals(AUTUMN, AppTestSupport.rows(rows).get(0).get("name"));
        assertEquals("字数：167", AppTestSupport.rows(rows).get(0).get("wordnum"));
        // Reaching the last row loads the remaining 12, giving 32/32.
        scrollToEnd(rows);
        assertEquals("32/32", text(list, R.id.tv_lstnumVstotal));
        assertEquals(32, rows.getCount());

        // drawer: primary school's first subtype row is 写景 (with 写人 and 状物), then 0-300 words
        list.findViewById(R.id.btn_filter).performClick();
        ListView subtypes = list.findViewById(R.id.lv_searchkey);
        assertEquals(6, subtypes.getCount());
        subtypes.performItemClick(null, 1, 1);
        // The 14 matches fit in one page of 20, so loaded equals total.
        assertEquals("14/14", text(list, R.id.tv_lstnumVstotal));
        ListView words = list.findViewById(R.id.lv_wordnum_items);
        words.performItemClick(null, 0, 0);
        // The 0-300 word filter narrows the 14 to 12, six essays each present twice.
        assertEquals("12/12", text(list, R.id.tv_lstnumVstotal));
        // Stripping the copy suffix folds the doubled rows into the six distinct names.
        assertEquals(new HashSet<>(List.of(AUTUMN, "我的妈妈", "可爱的小狗", "春天来了", "我的好朋友", "校园里的桂花树")),
                AppTestSupport.rows(rows).stream().map(r -> r.get("name").replace("（二）", "")).collect(Collectors.toSet()));
    }

    @Test
    public void aWordCountThatNoEssayHasEmptiesTheList() throws Exception {
        WriteListActivity list = openList(R.id.btn_primschool);
        // Without the extra rows, primary school has 16 essays, all on one page.
        assertEquals("16/16", text(list, R.id.tv_lstnumVstotal));
        list.findViewById(R.id.btn_filter).performClick();
        ((ListView) list.findViewById(R.id.lv_wordnum_items)).performItemClick(null, 6, 6);  // 1000-3000
        assertEquals("0/0", text(list, R.id.tv_lstnumVstotal));
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_writelist)).getCount());
    }

    @Test
    public void readingShowsTheServersTextAndLeavingAfterTenSecondsGivesAPoint() throws Exception {
        prefs(main).edit().putString(main.getString(R.string.net_name), "小明").commit();
        ActivityController<ContentActivity> reading = openEssay(openList(R.id.btn_primschool), AUTUMN);
        ContentActivity content = reading.get();
        waitForText(content);
        assertEquals(AUTUMN, text(content, R.id.tv_TitleInfo));
        // Fetches the same file the app downloads, at subtype/name.html, to compare with the copy
        // the app saved.
        String served = AppTestSupport.get("写景/" + AUTUMN + ".html");
        assertTrue(text(content, R.id.tv_htmlview).startsWith("    秋天来了，天空变得又高又蓝"));
        // The saved myartical.txt must match the served body byte for byte.
        assertEquals(served, new String(Files.readAllBytes(myArtical(content).toPath()), StandardCharsets.UTF_8));

        readForTenSeconds();
        // Pause, stop and destroy run the leaving path that awards the point.
        reading.pause().stop().destroy();
        // The score starts at 0 in the fresh preferences, and one read of ten seconds adds 1.
        assertEquals(1, prefs(main).getInt(main.getString(R.string.user_score_key), 0));
        assertEquals("  阅读获得 1 个积分  ", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void anEssayTheServerLacksShowsTheFailureText() throws Exception {
        // null drops the essay's line, so the server has no text for it.
        serveEssayText(AUTUMN, null);
        ContentActivity content = openEssay(openList(R.id.btn_primschool), AUTUMN).get();
        waitForText(content);
        assertEquals("作文获取失败，请稍后再试...", text(content, R.id.tv_htmlview));
    }

    @Test
    public void anEmptyTextFromTheServerShowsNoEssay() throws Exception {
        serveEssayText(AUTUMN, "");
        WriteListActivity list = openList(R.id.btn_primschool);
        waitForText(openEssay(list, "我的妈妈").get());  // leaves another essay in myartical.txt
        ContentActivity content = openEssay(list, AUTUMN).get();
        waitForText(content);
        assertEquals("", text(content, R.id.tv_htmlview).trim());
        // Length 0 shows the empty reply replaced the earlier essay's text instead of leaving it
        // in the file.
        assertEquals(0, myArtical(content).length());
    }

    @Test
    public void favouriteIsStoredListedUnderMyTabAndReopened() throws Exception {
        ContentActivity content = openEssay(openList(R.id.btn_primschool), AUTUMN).get();
        waitForText(content);
        assertEquals("收藏", text(content, R.id.btn_store));
        content.findViewById(R.id.btn_store).performClick();
        assertEquals("已收藏", text(content, R.id.btn_store));
        // Favourites are keyed as name+subtype.
        assertTrue(CacheInfoMgr.Instance().isStoreArticalValidinDB(content, AUTUMN + "+写景"));

        main.findViewById(R.id.btn_nav_user).performClick();
        AppTestSupport.settle();
        main.findViewById(R.id.btn_my_store).performClick();
        Intent intent = started(main);
        // UserActivity is built from the Intent the favourites button started, so it gets the same
        // extras as a real launch.
        UserActivity user = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        ListView stored = user.findViewById(R.id.lv_storelist);
        List<Map<String, String>> rows = AppTestSupport.rows(stored);
        assertEquals(1, rows.size());
        assertEquals(AUTUMN, rows.get(0).get("name"));
        assertEquals("写景", rows.get(0).get("subtype"));
        stored.performItemClick(null, 0, 0);
        // The favourite row reopens ContentActivity, which finds the essay among the favourites
        // again and shows 已收藏.
        ContentActivity again = Robolectric.buildActivity(ContentActivity.class, started(user)).setup().get();
        waitForText(again);
        assertEquals("已收藏", text(again, R.id.btn_store));
        assertTrue(text(again, R.id.tv_htmlview).startsWith("    秋天来了"));

        again.findViewById(R.id.btn_store).performClick();
        assertEquals("收藏", text(again, R.id.btn_store));
        assertFalse(CacheInfoMgr.Instance().isStoreArticalValidinDB(again, AUTUMN + "+写景"));
    }

    // ---- helpers of this class ----

    /** The last Intent that any screen started since the previous call, or null. */
    static Intent started(Activity activity) {
        Intent last = null;
        // getNextStartedActivity pops one Intent at a time. Draining them keeps the last and
        // leaves the queue empty, so after two starts it returns the second.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private WriteListActivity openList(int shortcut) {
        main.findViewById(shortcut).performClick();
        // Built from the started Intent, so the extras match a real launch; setup runs the whole
        // lifecycle up to visible.
        return Robolectric.buildActivity(WriteListActivity.class, started(main)).setup().get();
    }

    private static ActivityController<ContentActivity> openEssay(WriteListActivity list, String name) {
        ListView rows = list.findViewById(R.id.lv_writelist);
        List<Map<String, String>> items = AppTestSupport.rows(rows);
        // Rows are matched by name and the first match opens; no match fails the test.
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.get(i).get("name"))) {
                rows.performItemClick(null, i, i);
                return Robolectric.buildActivity(ContentActivity.class, started(list)).setup();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Scrolls the list to its last row and lets the fling come to rest there. */
    static void scrollToEnd(ListView list) {
        // setSelection alone does not lay the list out again. Measuring and laying out at the
        // current size brings the last row into view before the idle call.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The screen's listener is read from ListView's private field, since AbsListView has no
        // getter for it; the IDLE call gives it the end of a scroll.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The screen times the reading with the wall clock, which Robolectric's looper does not move. */
    static void readForTenSeconds() throws InterruptedException {
        // 10.2 s, a little over ten, so the threshold is surely crossed.
        Thread.sleep(10_200);
    }

    /** Runs the looper until the essay's download has answered (the view gets its status tag). */
    static void waitForText(Activity content) throws Exception {
        AppTestSupport.waitUntil(() -> content.findViewById(R.id.tv_htmlview).getTag() != null);
    }

    static File myArtical(Activity content) {
        // myartical.txt sits in the databases directory, which is the parent of any database path.
        return new File(content.getDatabasePath("x").getParentFile(), "myartical.txt");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(activity.getString(R.string.config_file), 0);
    }

    /** Restarts the server with one essay's text replaced (null: the essay left out). */
    private void serveEssayText(String name, String text) throws Exception {
        File essays = new File(backend.data, "essays.txt");
        // Each line reads name, tab, ..., tab, text. The part after the last tab is replaced, so
        // A\tB\tC with "" becomes A\tB\t; with null, the essay's lines are dropped instead.
        List<String> lines = Files.readAllLines(essays.toPath(), StandardCharsets.UTF_8).stream()
                .filter(l -> text != null || !l.startsWith(name + "\t"))
                .map(l -> l.startsWith(name + "\t") ? l.substring(0, l.lastIndexOf('\t') + 1) + text : l)
                .collect(Collectors.toList());
        Files.write(essays.toPath(), lines, StandardCharsets.UTF_8);
        // The restart runs on the same data directory, so the new server serves the edited file.
        backend.restart();
    }
}

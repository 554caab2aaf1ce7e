/*
 * Exercises SearchActivity under Robolectric: local search over the app's essays with paging,
 * word-count and tag filters, the server's recommendation hint and SearchPushActivity, the web
 * search in an embedded WebView with its counter and interstitial, and the Ask button. Each test
 * opens MainActivity, clicks a search button and builds SearchActivity from the Intent it started.
 * search() types a key, taps the query button and idles the main looper, while server-driven
 * results are awaited with waitUntil. Rows are read through AppTestSupport.rows, tags through the
 * grid adapter's maps, and web pages through the shadow WebView, whose URLs the test fetches
 * itself.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.AppTestSupport.pressDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/** SearchActivity's jobs: local search with tags, server recommendations, web search, the Ask tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Besides serving pages, the backend can answer every request with a fixed reply and be
     * restarted, as the not-found test does.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();

    @Test
    public void localSearchFindsByNameOrTypeShows20AtATimeFiltersAndOpensAnEssay() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        SearchActivity search = openSearch(main, R.id.btn_main_search);
        ListView results = search.findViewById(R.id.lv_searchresult);

        // "的" is in 27 local names: 20 show, the rest come when the list is scrolled to its end
        search(search, "的");
        // Every shown row contains the key, and its word count reads 字数： followed by digits.
        assertEquals(20, AppTestSupport.rows(results).size());
        for (Map<String, String> row : AppTestSupport.rows(results)) {
            assertTrue(row.get("name").contains("的"));
            assertTrue(row.get("wordnum").matches("字数：\\d+"));
        }
        scrollToEnd(results);
        // The 7 remaining rows join, so 27 in all.
        assertEquals(27, AppTestSupport.rows(results).size());

        // "作文" is trimmed, and the type word left searches maintype
        search(search, "读后感作文");
        // Only the three 读后感 essays match after 作文 is trimmed.
        assertEquals(List.of("读西游记有感", "读朝花夕拾有感", "读红楼梦有感"), names(results));

        // the word-count drawer narrows that search to 300-400 words
        search.findViewById(R.id.btn_numfilter).performClick();
        ListView wordnum = search.findViewById(R.id.lv_search_wordnum);
        // Position 1 of the word-count list is the 300-400 range. No view is passed, so the
        // handler uses only the position.
        wordnum.performItemClick(null, 1, 1);
        assertEquals(List.of("读西游记有感"), names(results));

        // The essay's name and subtype go to ContentActivity under the write_name and
        // write_subtype keys.
        results.performItemClick(null, 0, 0);
        Intent read = shadowOf(search).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("读西游记有感", read.getStringExtra(search.getString(R.string.write_name)));
        assertEquals("议论", read.getStringExtra(search.getString(R.string.write_subtype)));

        // the same key again offers the web search
        search(search, "读后感作文");
        // The positive button ticks the web checkbox and loads search_baidu_asp with the key as
        // typed, which here already ends in 作文.
        assertEquals("亲，搜的不爽，建议全网搜索哟！", AppTestSupport.shownDialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBox) search.findViewById(R.id.checkbox_baidu)).isChecked());
        assertEquals(search.getString(R.string.search_baidu_asp) + "读后感作文", shadowOf(webView(search)).getLastLoadedUrl());
    }

    @Test
    public void aKeyWithoutDirectHitsTicksItsTagsAndRetriesWithFewer() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        SearchActivity search = openSearch(main, R.id.btn_main_search);
        ListView results = search.findViewById(R.id.lv_searchresult);
        Button hint = search.findViewById(R.id.btn_ServWrite);

        // no name holds the key: the grade word and the taglist words in it become tags; all three
        // ticked find nothing, so the last one is dropped
        search(search, "三年级妈妈和老师");
        // HashMap equality ignores order. 老师 was unticked because 三年级, 妈妈 and 老师 together found
        // nothing.
        assertEquals(Map.of("三年级", true, "妈妈", true, "老师", false), tags(search));
        assertEquals(List.of("我的妈妈"), names(results));
        // The hint text comes from a server reply, so it is awaited.
        AppTestSupport.waitUntil(() -> hint.getText().toString().equals("亲，也可以勾选 全网搜 进行搜索哟！"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.lay_taglayout).getVisibility());

        // ticking tags searches again: 三年级 with 老师 finds nothing, so 老师 alone is searched
        tapTag(search, "妈妈");
        // 妈妈 is now unticked and 老师 ticked. 三年级 still shows ticked although it was dropped from
        // the search.
        tapTag(search, "老师");
        assertEquals(Map.of("三年级", true, "妈妈", false, "老师", true), tags(search));
        assertEquals(List.of("我的老师", "给老师的一封信"), names(results));

        // the fuzzy box takes any tag in name or maintype: the four third-grade essays join
        ((CheckBox) search.findViewById(R.id.cb_mhsearch)).performClick();
        // With fuzzy search, an essay matches any ticked tag in its name or maintype, which brings
        // in the four third-grade essays.
        assertEquals(List.of("美丽的秋天", "我的妈妈", "可爱的小狗", "春天来了", "我的老师", "给老师的一封信"), names(results));
    }

    @Test
    public void serverRecommendationsOpenEssaysAndQuestions() throws Exception {
        // One question on the server, to be found by the 春天 recommendation.
        AppTestSupport.ask("ZWBother", "小红", "春天300字怎么写", 0);
        MainActivity main = AppTestSupport.startMain().get();
        ((ViewPager) main.findViewById(R.id.mainviewpager)).setCurrentItem(1);
        // Page 1 of the main pager holds the btn_pushact_search button.
        AppTestSupport.settle();
        SearchActivity search = openSearch(main, R.id.btn_pushact_search);
        Button hint = search.findViewById(R.id.btn_ServWrite);

        // the server gets the key without "左右" after a word count, and has the question for it
        search(search, "春天300字左右");
        // Count 1: only the question matches the key once 左右 is removed.
        AppTestSupport.waitUntil(() -> hint.getText().toString().equals("亲，为您推荐1篇：春天300字左右--点击查看》"));
        // and without "作文": for "春天" it has one essay and the question
        search(search, "春天作文");
        // Count 2: for 春天 the server has one essay and the question.
        AppTestSupport.waitUntil(() -> hint.getText().toString().equals("亲，为您推荐2篇：春天作文--点击查看》"));

        hint.performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchPushActivity.class.getName(), intent.getComponent().getClassName());
        // The link is get_showsearch_asp followed by the trimmed key, URL-encoded.
        assertEquals(search.getString(R.string.get_showsearch_asp) + URLEncoder.encode("春天", "UTF-8"), intent.getStringExtra("LINK"));
        SearchPushActivity push = Robolectric.buildActivity(SearchPushActivity.class, intent).setup().get();
        ListView list = push.findViewById(R.id.lv_search_push);
        // SearchPushActivity loads the two items from the server.
        AppTestSupport.waitUntil(() -> AppTestSupport.rows(list).size() == 2);
        Map<String, String> essay = AppTestSupport.rows(list).get(0);
        Map<String, String> question = AppTestSupport.rows(list).get(1);
        assertEquals("春天来了", essay.get("title"));
        assertEquals("字数：278", essay.get("wordnum"));
        assertEquals("春天300字怎么写", question.get("title"));
        assertEquals("求助答疑", question.get("maintype"));
        // For a question, the wordnum field shows its reply count: none yet.
        assertEquals("回复：0", question.get("wordnum"));

        // An essay opens in WebContentActivity, and a question opens in WebViewActivity.
        list.performItemClick(null, 0, 0);
        Intent read = shadowOf(push).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("春天来了", read.getStringExtra("TITLE"));
        assertTrue(AppTestSupport.get(read.getStringExtra("LINK")).contains("春天"));

        list.performItemClick(null, 1, 1);
        Intent answer = shadowOf(push).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("求助答疑", answer.getStringExtra("TITLE"));
        assertTrue(AppTestSupport.get(answer.getStringExtra("LINK")).contains("春天300字怎么写"));
    }

    @Test
    public void webSearchLoadsTheServerPageCountsAndOpensResultLinks() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        // Pins the advert type the cache starts with, since the interstitial counts below are read
        // against it.
        assertEquals(3, CacheInfoMgr.Instance().getAdverseType());
        main.findViewById(R.id.btn_mainact_search).performClick();
        Intent implicit = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.zhou.SEARCH", implicit.getAction());
        // The implicit SEARCH action resolves, through the manifest, to SearchActivity.
        ResolveInfo target = main.getPackageManager().resolveActivity(implicit, 0);
        assertEquals(SearchActivity.class.getName(), target.activityInfo.name);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, implicit).setup().get();
        WebView web = webView(search);
        String baidu = search.getString(R.string.search_baidu_asp);

        // ticking 全网搜 loads the key's result page, counts a search and tries an interstitial
        ((EditText) search.findViewById(R.id.et_search)).setText("春天");
        // Search count before the first web search.
        int searches = CacheInfoMgr.Instance().getSearchTimes(1);
        // Ticking the box searches the typed key.
        search.findViewById(R.id.checkbox_baidu).performClick();
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, web.getVisibility());
        // The web search appends 作文, so 春天 loads 春天作文.
        assertEquals(baidu + "春天作文", shadowOf(web).getLastLoadedUrl());
        assertTrue(load(web).contains("春天来了"));
        AppTestSupport.assertASubresourceErrorKeepsThePage(web);
        assertEquals(searches + 1, CacheInfoMgr.Instance().getSearchTimes(1));
        // One interstitial attempt is logged for the first web search.
        assertEquals(1, interstitialLoads());
        // the next web search counts too, but its turn has no interstitial
        search(search, "秋天");
        // Each search is counted, but the interstitial count stays at 1.
        AppTestSupport.settle();
        assertEquals(baidu + "秋天作文", shadowOf(web).getLastLoadedUrl());
        load(web);
        assertEquals(searches + 2, CacheInfoMgr.Instance().getSearchTimes(1));
        assertEquals(1, interstitialLoads());

        // the word-count drawer loads the key with its range
        search.findViewById(R.id.btn_numfilter).performClick();
        ((ListView) search.findViewById(R.id.lv_search_wordnum)).performItemClick(null, 1, 1);
        // The word-count range goes between the key and 作文.
        assertEquals(baidu + "秋天300-400字作文", shadowOf(web).getLastLoadedUrl());
        String page = load(web);

        // a result link opens in WebViewActivity; coming back steps the WebView back a page
        String link = firstLink(page);
        // The first result link carries the baidu_wenku_pckey text.
        assertTrue(link.contains(search.getString(R.string.baidu_wenku_pckey)));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The link starts WebViewActivity for a result, with SEARCH_RESULT_CODE as the request
        // code.
        ShadowActivity.IntentForResult opened = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(search.getResources().getInteger(R.integer.SEARCH_RESULT_CODE), opened.requestCode);
        assertEquals(link, opened.intent.getStringExtra("LINK"));
        assertEquals("搜索结果", opened.intent.getStringExtra("TITLE"));
        assertTrue(AppTestSupport.get(link).contains("秋天"));
        // History now holds 春天作文, 秋天作文 and 秋天300-400字作文. Coming back steps one page back, to 秋天作文.
        shadowOf(search).receiveResult(opened.intent, search.getResources().getInteger(R.integer.SEARCH_RESULT_CODE), null);
        assertEquals(baidu + "秋天作文", web.getUrl());
    }

    @Test
    public void askButtonClosesTheSearchOnTheAskTab() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        SearchActivity search = openSearch(main, R.id.btn_main_search);
        search.findViewById(R.id.btn_push_help).performClick();
        AppTestSupport.settle();
        // The Ask button switches the main pager to page 2 and finishes the search.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.mainviewpager)).getCurrentItem());
        assertTrue(search.isFinishing());
    }

    @Test
    public void aBlankKeySearchesNothing() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        SearchActivity search = openSearch(main, R.id.btn_main_search);
        search(search, "   ");
        AppTestSupport.settle();
        // a search for "" would list every essay
        assertTrue(AppTestSupport.rows((ListView) search.findViewById(R.id.lv_searchresult)).isEmpty());
        // A blank key shows no tags, no dialog and leaves the WebView at its initial INVISIBLE
        // state.
        assertEquals(View.GONE, search.findViewById(R.id.lay_taglayout).getVisibility());
        assertNull(AppTestSupport.shownDialogMessage());
        assertEquals(View.INVISIBLE, webView(search).getVisibility());
    }

    @Test
    public void aKeyFoundNowhereOffersTheWebSearch() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        SearchActivity search = openSearch(main, R.id.btn_main_search);
        // a key report answered without a number, as by a server under maintenance, counts no essay
        backend.answerEverythingWith(200, "系统维护中");
        // With every reply replaced, the key report carries no number, and the search ends in the
        // not-found dialog.
        search(search, "海底探险");
        AppTestSupport.waitUntil(() -> AppTestSupport.shownDialogMessage() != null);
        assertEquals("没有你要搜的内容，是否全网搜索？", AppTestSupport.shownDialogMessage());
        // The dialog is dismissed before the normal backend is restored for the next key.
        ShadowDialog.getLatestDialog().dismiss();
        backend.restart();

        // The real server has no essay for this key either.
        search(search, "火星探险");
        AppTestSupport.waitUntil(() -> AppTestSupport.shownDialogMessage() != null);
        assertEquals("没有你要搜的内容，是否全网搜索？", AppTestSupport.shownDialogMessage());
        assertTrue(AppTestSupport.rows((ListView) search.findViewById(R.id.lv_searchresult)).isEmpty());
        assertEquals(View.GONE, search.findViewById(R.id.lay_taglayout).getVisibility());

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        WebView web = webView(search);
        assertTrue(((CheckBox) search.findViewById(R.id.checkbox_baidu)).isChecked());
        assertEquals(View.VISIBLE, web.getVisibility());
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(search.getString(R.string.search_baidu_asp) + "火星探险作文", page);
        // The server's web-search page reports that nothing was found.
        assertTrue(AppTestSupport.get(page).contains("没有找到相关内容。"));
    }

    // ---- helpers private to these tests ----

    /** Clicks the caller's search button and builds SearchActivity from the Intent it started. */
    private static SearchActivity openSearch(Activity caller, int button) {
        // The caller's button starts SearchActivity explicitly. The test builds it from that
        // Intent.
        caller.findViewById(button).performClick();
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Types the key and taps the search button. */
    private static void search(SearchActivity search, String key) {
        ((EditText) search.findViewById(R.id.et_search)).setText(key);
        search.findViewById(R.id.btn_query_search).performClick();
        // Runs what the click posted to the main looper. Later server replies still need
        // waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Row names as AppTestSupport.rows reads them under the key name.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (Map<String, String> row : AppTestSupport.rows(list)) {
            names.add(row.get("name"));
        }
        return names;
    }

    /** The tag grid as tag text to ticked state. */
    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> tags(SearchActivity search) {
        // Maps each cell's KEY_TAG text to its KEY_BOOL ticked state. A repeated tag keeps only
        // its last state.
        GridView grid = search.findViewById(R.id.gv_tagsList);
        Map<String, Boolean> tags = new HashMap<>();
        for (int i = 0; i < grid.getCount(); i++) {
            Map<String, Object> row = (Map<String, Object>) grid.getItemAtPosition(i);
            tags.put((String) row.get(CheckBoxAdapter.KEY_TAG), (Boolean) row.get(CheckBoxAdapter.KEY_BOOL));
        }
        return tags;
    }

    /** Taps the grid cell of a tag, with the cell view the adapter draws for it. */
    @SuppressWarnings("unchecked")
    private static void tapTag(SearchActivity search, String tag) {
        GridView grid = search.findViewById(R.id.gv_tagsList);
        for (int i = 0; i < grid.getCount(); i++) {
            if (tag.equals(((Map<String, Object>) grid.getItemAtPosition(i)).get(CheckBoxAdapter.KEY_TAG))) {
                // The cell view is passed along with the position, and the method stops at the
                // first match.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError("no tag " + tag);
    }

    /** Flings the list to its end and lets the fling run out, as a user's swipe does. */
    private static void scrollToEnd(ListView list) {
        // A short idle lets the list lay out before the fling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 50000 px/s is far more than the list's height, so the fling reaches the end.
        list.fling(50000);
        // Three seconds let the fling finish, so the scroll listener sees the list come to rest at
        // its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The result WebView that SearchActivity adds to its result container. */
    private static WebView webView(SearchActivity search) {
        // Returns the first WebView child of the result container, and fails when there is none.
        ViewGroup container = search.findViewById(R.id.layout_search_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) {
                return (WebView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }


    /** Interstitial loads so far; the ad SDK stand-in answers each with "no ad". */
    private static int interstitialLoads() {
        int n = 0;
        // Counts only AD_DEMO log lines starting with LoadInterstitialAd Fail. The count covers
        // the whole test run so far.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AD_DEMO")) {
            if (item.msg.startsWith("LoadInterstitialAd Fail")) {
                n++;
            }
        }
        return n;
    }

    /** Does what the WebView would with the URL it was given: fetches the page and keeps it in its history. */
    private static String load(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // The shadow WebView only records the URL. Pushing it onto the history lets a later step
        // back return to it.
        shadowOf(web).pushEntryToHistory(url);
        // Fetches the page itself, since Robolectric's WebView renders nothing.
        return AppTestSupport.get(url);
    }

    /** The first link of an HTML page, with its &amp; entities undone. */
    private static String firstLink(String html) {
        // Matches only links inside list items, so the page's other anchors are skipped.
        Matcher m = Pattern.compile("<li><a href=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find());
        return m.group(1).replace("&amp;", "&");
    }
}

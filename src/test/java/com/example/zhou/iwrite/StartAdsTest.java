/*
 * Robolectric tests that start a local backend whose config carries an ad type, launch
 * MainActivity, and then reach each screen by the taps a user would make, checking which banners
 * and interstitials appear. startWithAdType must run first in every test, because the open helpers
 * tap on main and read ads only after CacheInfoMgr reports the type. Each open helper clicks a tab
 * or row, and started then builds the next screen from the Intent Robolectric recorded. That makes
 * the helpers depend on main still being the front screen. hasBanner and loadedInterstitial
 * inspect the built screens.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.qq.e.ads.banner.BannerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The server's ad type (config COUNT-VERSION-ADTYPE), read at start, decides the ads of each screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAdsTest {
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    /**
     * Set by startWithAdType; a non-null value means the app was already started once in this
     * test.
     */
    private MainActivity main;

    /**
     * Starts the server with the config 40-1.0-TYPE (no newer essays, same version) and a question
     * and a ranked user for the Ask and ranking lists, then the app, and waits until the config
     * has handed its ad type on.
     */
    private void startWithAdType(int type) throws Exception {
        // A second start in one test has to behave like a new process, so state from the first
        // start does not carry into the second.
        if (main != null) {
            AppTestSupport.resetProcessState();
        }
        // Written before the restart so that the restarted server hands out this config.
        Files.write(new File(backend.data, "download/newconfig.txt").toPath(), ("40-1.0-" + type).getBytes(StandardCharsets.UTF_8));
        backend.restart();
        // Gives the Ask list a row 0 for openQuestion to click.
        AppTestSupport.post("web-regist/save-helpask.asp", "username", "ZWBother", "netname", "小红",
                "helpid", "q1", "helptitle", "写春天怎么开头", "score", "0");
        // Gives the ranking list a row 0 for openRankedUser to click.
        AppTestSupport.post("web-regist/save-reguser.asp", "username", "ZWBother", "netname", "小红", "grade", "3");
        main = AppTestSupport.startMain().get();
        // The config arrives asynchronously, so ads are checked only once its type has reached
        // CacheInfoMgr.
        AppTestSupport.waitUntil(() -> CacheInfoMgr.Instance().getAdverseType() == type);
    }

    /** Builds the screen that the last click started, from the Intent the calling screen made. */
    private static <T extends Activity> T started(Class<T> screen) throws Exception {
        // Each call consumes one recorded Intent, so calls to started must follow the clicks in
        // the same order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs the screen through its start-up lifecycle, so ads made there are already in
        // place when the checks run.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppTestSupport.settle();
        return activity;
    }

    private static void clickRow(AdapterView<?> list, int position) throws Exception {
        // Lists fill asynchronously; the wait keeps getView and the click from running on a row
        // that does not exist yet.
        AppTestSupport.waitUntil(() -> list.getCount() > position);
        // The row view comes from the list's own adapter, and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void showTab(int tab) throws Exception {
        main.findViewById(tab).performClick();
        AppTestSupport.settle();
    }

    // the ways the app opens each screen
    private ContentActivity openLocalEssay() throws Exception {
        // Library tab, first essay type, then the first essay of that type's list.
        showTab(R.id.btn_nav_wenku);
        clickRow((GridView) main.findViewById(R.id.gv_type_list), 0);
        WriteListActivity list = started(WriteListActivity.class);
        clickRow((ListView) list.findViewById(R.id.lv_writelist), 0);
        return started(ContentActivity.class);
    }

    private WebContentActivity openNewEssay() throws Exception {
        showTab(R.id.btn_nav_push);
        clickRow((ListView) main.findViewById(R.id.lv_push_article), 0);
        return started(WebContentActivity.class);
    }

    private WebViewActivity openQuestion() throws Exception {
        showTab(R.id.btn_nav_ask);
        clickRow((ListView) main.findViewById(R.id.lv_pushask_list), 0);
        return started(WebViewActivity.class);
    }

    private TalkCenterActivity openMessages() throws Exception {
        // Messages are reached from a button on the user tab.
        showTab(R.id.btn_nav_user);
        main.findViewById(R.id.btn_my_message).performClick();
        return started(TalkCenterActivity.class);
    }

    private TopUserInfoActivity openRankedUser() throws Exception {
        showTab(R.id.btn_nav_talk);
        clickRow((ListView) main.findViewById(R.id.lv_top_list), 0);
        return started(TopUserInfoActivity.class);
    }

    private SearchActivity openSearch() throws Exception {
        // The search button sits on main itself, so no tab switch comes first.
        main.findViewById(R.id.btn_main_search).performClick();
        return started(SearchActivity.class);
    }

    private static boolean hasBanner(Activity screen, int containerId) {
        ViewGroup container = screen.findViewById(containerId);
        // Only direct children count, so a BannerView nested deeper in the container is not found.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BannerView) {
                return true;
            }
        }
        return false;
    }

    /** Whether the screen made and loaded its interstitial (its field iad is set only then). */
    private static boolean loadedInterstitial(Activity screen) throws Exception {
        // Throws NoSuchFieldException if the screen class itself does not declare iad, so this
        // works only for the reading screens.
        Field iad = screen.getClass().getDeclaredField("iad");
        iad.setAccessible(true);
        return iad.get(screen) != null;
    }

    @Test
    public void typeThreeGivesBannersAndAnInterstitialOnEveryOtherEvenRead() throws Exception {
        startWithAdType(3);
        List<Activity> reads = new ArrayList<>();
        reads.add(openLocalEssay());
        reads.add(openNewEssay());
        reads.add(openNewEssay());
        reads.add(openNewEssay());
        reads.add(openQuestion());
        // Counts 2, 4 and 6 fall on reads 1, 3 and 5. Loading at 2 and 6 while skipping 4 gives
        // true, false, false, false, true.
        List<Boolean> interstitials = new ArrayList<>();
        for (Activity read : reads) {
            assertTrue(hasBanner(read, R.id.bannerContainer));
            interstitials.add(loadedInterstitial(read));
        }
        // reads 1-5 make the read count 2-6; an even count loads one, but only every other time
        assertEquals(Arrays.asList(true, false, false, false, true), interstitials);

        // Each non-reading screen keeps its banner in a container with its own id.
        assertTrue(hasBanner(openMessages(), R.id.talk_banner_container));
        assertTrue(hasBanner(openRankedUser(), R.id.top_banner_container));
        assertTrue(hasBanner(openSearch(), R.id.banner_layout));
    }

    @Test
    public void typeTwoGivesOnlyBannersAndTypeOneOnlySearchsBanner() throws Exception {
        startWithAdType(2);
        ContentActivity essay = openLocalEssay();   // the first read, which loads one at type 3
        assertTrue(hasBanner(essay, R.id.bannerContainer));
        assertFalse(loadedInterstitial(essay));

        // Because main is set, this call resets the process state, so the type-1 start begins with
        // a fresh read count.
        startWithAdType(1);
        essay = openLocalEssay();
        assertFalse(hasBanner(essay, R.id.bannerContainer));
        assertFalse(loadedInterstitial(essay));
        assertFalse(hasBanner(openNewEssay(), R.id.bannerContainer));
        assertFalse(hasBanner(openQuestion(), R.id.bannerContainer));
        assertFalse(hasBanner(openMessages(), R.id.talk_banner_container));
        assertFalse(hasBanner(openRankedUser(), R.id.top_banner_container));
        // Search keeps its banner even at type 1.
        assertTrue(hasBanner(openSearch(), R.id.banner_layout));
    }
}

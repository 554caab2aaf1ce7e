/*
 * Robolectric tests of the app's start as MainActivity builds it, against the same backend rule.
 * They cover the local database and the user id kept across a restart, tab selection and its
 * highlighting, the back-key dialog, registration and score upload with their badges, and list
 * tabs whose reload fails because the backend was stopped. resetProcessState between two startMain
 * calls acts as a new process; the preferences written before it are still read after it, as the
 * id and score checks show.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;


import static org.robolectric.Shadows.shadowOf;

/** The app's start as the launcher builds it: local database, user id, tabs, back key, server sync. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    /**
     * TABS, LABELS and SELECTED_ICONS are index-aligned, and index i is pager page i, as asserted
     * below.
     */
    private static final int[] TABS = {R.id.btn_nav_wenku, R.id.btn_nav_push, R.id.btn_nav_ask, R.id.btn_nav_talk, R.id.btn_nav_user};
    private static final int[] LABELS = {R.id.tv_nav_wenku, R.id.tv_nav_push, R.id.tv_nav_ask, R.id.tv_nav_talk, R.id.tv_nav_user};
    private static final int[] SELECTED_ICONS = {R.drawable.nav_wenku_sel, R.drawable.nav_push_sel, R.drawable.nav_ask_sel, R.drawable.bangdan_sel, R.drawable.nav_user_sel};

    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();


    @Test
    public void firstStartCopiesTheDatabaseAndKeepsANewUserId() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();

        File db = main.getDatabasePath(main.getString(R.string.db_name));
        assertTrue(db.exists());
        // A first start makes the database file and has 40 articles cached from it.
        assertEquals(40, CacheInfoMgr.Instance().getArticalCount());
        String id = prefs().getString(main.getString(R.string.user_key), "");
        assertTrue(id.startsWith("ZWB"));

        AppTestSupport.resetProcessState();
        AppTestSupport.startMain();
        // The id made on the first start is reused, not replaced, after a restart.
        assertEquals(id, prefs().getString(main.getString(R.string.user_key), ""));
    }

    @Test
    public void aListTabTakesATouchAfterItsReloadFailsAndLoadsAgainOnceTheServerIsBack() throws Exception {
        seedQuestionsAndUsers();
        MainActivity main = AppTestSupport.startMain().get();
        // right to left, so that each page the pager makes loads while the server is up
        int[] tabs = {R.id.btn_nav_talk, R.id.btn_nav_ask, R.id.btn_nav_push};
        int[] lists = {R.id.lv_top_list, R.id.lv_pushask_list, R.id.lv_push_article};
        // Each reload matches the tab and list at the same index: the top-score button, the
        // all-questions button, and the swipe layout's refresh listener.
        Runnable[] reloads = {
                () -> main.findViewById(R.id.btn_top_score).performClick(),
                () -> main.findViewById(R.id.btn_all_ask).performClick(),
                () -> ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                        main.findViewById(R.id.swipe_layout), "mListener").onRefresh()};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            ListView list = main.findViewById(lists[i]);
            // More than one child means at least one row besides a single view has been laid out.
            AppTestSupport.waitUntil(() -> list.getChildCount() > 1);
            int rows = list.getCount();
            // One pixel inside the last visible row, measured before the failing reload.
            float y = list.getChildAt(list.getChildCount() - 1).getTop() + 1;

            // With the backend stopped, the reload fails.
            backend.stop();
            reloads[i].run();
            AppTestSupport.settle();
            // a finger on the last row that was shown: the list asks its adapter about that row
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
            // Cancel ends the gesture without a click; the test passes only if neither event
            // throws.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, y, 0));

            backend.restart();
            // The questions and users are seeded again so the reload can bring back the same rows.
            seedQuestionsAndUsers();
            reloads[i].run();
            // The list recovers to the row count it had before the failure.
            AppTestSupport.waitUntil(() -> list.getCount() == rows);
        }
    }

    @Test
    public void listTabsWhoseReloadFailsAfterTheAppIsClosedShowNoToast() throws Exception {
        // The controller is kept so the activity can be destroyed later.
        ActivityController<MainActivity> controller = AppTestSupport.startMain();
        MainActivity main = controller.get();
        backend.stop();
        // right to left, each tab's reload started before any reply is run
        main.findViewById(R.id.btn_nav_talk).performClick();
        main.findViewById(R.id.btn_top_score).performClick();
        main.findViewById(R.id.btn_nav_ask).performClick();
        main.findViewById(R.id.btn_all_ask).performClick();
        main.findViewById(R.id.btn_nav_push).performClick();
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(main.findViewById(R.id.swipe_layout), "mListener").onRefresh();
        // Gives the failing requests time to fail before the activity is destroyed.
        Thread.sleep(500);
        int toasts = ShadowToast.shownToastCount();
        controller.destroy();
        AppTestSupport.settle();
        // Destroying the activity and running its pending work adds no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Three questions and two users on the server, as other users' apps would post them. */
    private static void seedQuestionsAndUsers() throws Exception {
        // Two users and three questions from the second user, enough rows for each of the three
        // lists.
        AppTestSupport.user("ZWB1", "小明", 0);
        AppTestSupport.user("ZWB2", "小红", 0);
        for (String title : new String[]{"日记怎么写", "作文怎么开头", "结尾怎么写"}) {
            AppTestSupport.ask("ZWB2", "小红", title, 0);
        }
    }

    @Test
    public void eachTabAndASwipeSelectsItsPageAndLightsIt() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        ViewPager pager = main.findViewById(R.id.mainviewpager);
        // Going from the last tab to the first makes every click a change of page.
        for (int i = TABS.length - 1; i >= 0; i--) {
            main.findViewById(TABS[i]).performClick();
            AppTestSupport.settle();
            assertEquals(i, pager.getCurrentItem());
            assertSelected(main, i);
        }
        // Setting the pager directly stands in for a swipe, and it must light the same tab.
        pager.setCurrentItem(3);
        AppTestSupport.settle();
        assertSelected(main, 3);
    }

    private void assertSelected(MainActivity main, int page) {
        for (int i = 0; i < TABS.length; i++) {
            // Exactly the chosen tab shows its selected icon, and only its label is opaque red.
            int icon = shadowOf(((ImageView) main.findViewById(TABS[i])).getDrawable()).getCreatedFromResId();
            int colour = ((TextView) main.findViewById(LABELS[i])).getCurrentTextColor();
            assertEquals(i == page, icon == SELECTED_ICONS[i]);
            assertEquals(i == page, colour == 0xFFFF0000);
        }
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        // Back only opens a confirm dialog; the activity keeps running.
        main.onBackPressed();
        AppTestSupport.settle();
        assertEquals("确定要退出吗？", AppTestSupport.shownDialogMessage());
        assertFalse(main.isFinishing());
    }

    @Test
    public void firstStartRegistersAndLaterStartUploadsTheScore() throws Exception {
        // another user's question makes the Ask tab's badge show for a new user
        AppTestSupport.ask("ZWBother", "小红", "写春天怎么开头", 0);
        MainActivity main = AppTestSupport.startMain().get();
        String id = prefs().getString(main.getString(R.string.user_key), "");
        // The count of questions is loaded after start, so the badge is checked only after it
        // arrives.
        AppTestSupport.waitUntil(() -> CacheInfoMgr.Instance().getAskCount() == 1);
        // A non-empty user-info reply for the new id means the first start registered it.
        assertNotEquals("", AppTestSupport.get(main.getString(R.string.get_top_userinfo_asp) + id));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_nav_ask_tip).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_nav_user_tip).getVisibility());

        // a later start: the score goes up, and a message to this user lights the My tab
        prefs().edit().putInt(main.getString(R.string.user_score_key), 37)
                .putInt(main.getString(R.string.help_ask_count), 1).commit();
        // A chat message sent to this user's id is what lights the My tab's badge.
        AppTestSupport.post(main.getString(R.string.save_talkmsg_asp), "senduid", "ZWBother", "senduserimg", "",
                "recvuid", id, "recvuserimg", "", "msg", "你好", "talkdate", "2024-03-01 10:20:00");
        AppTestSupport.resetProcessState();
        MainActivity later = AppTestSupport.startMain().get();
        AppTestSupport.waitUntil(() -> CacheInfoMgr.Instance().getTalkMsgCount() == 1);
        // The later start uploaded the score stored in preferences.
        assertTrue(AppTestSupport.get(main.getString(R.string.get_top_userinfo_asp) + id).contains("score=37;"));
        assertEquals(View.VISIBLE, later.findViewById(R.id.btn_nav_user_tip).getVisibility());
        assertEquals(View.INVISIBLE, later.findViewById(R.id.btn_nav_ask_tip).getVisibility());
    }
}

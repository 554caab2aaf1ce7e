/*
 * Robolectric tests of the jobs MainActivity runs on start, run against a local backend. They
 * cover restoring the user from an external file, the badge counters fetched from the server, the
 * daily sign-in bonus, the version notice, and downloading and offering a newer essay database.
 * restart resets process state and starts MainActivity again to stand for a later launch; prefs
 * survive it unless a test clears them. serveConfig has to run before the app starts, because the
 * config is read during start-up. DownloadManagerCursor replaces DownloadManager's query so that
 * the download service reads rows shaped the way Android returns them. In the download test, the
 * test itself fetches the file and marks the request as successful.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;


/** What MainActivity does on start: identity and badges, daily bonus, newer essay database, version notice. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    /**
     * Used to read started services and string resources without going through an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();


    /** Restarts the server on a copy of its data whose config file reads COUNT-VERSION-ADTYPE. */
    private void serveConfig(String config) throws Exception {
        // The file is written before the restart so that the restarted server serves the new
        // config.
        Files.write(new File(backend.data, "download/newconfig.txt").toPath(), config.getBytes(StandardCharsets.UTF_8));
        backend.restart();
    }

    /** A later start of the app in a new process. */
    private MainActivity restart() throws Exception {
        // Prefs are left as they are, so values a test commits before this call are what the new
        // start sees.
        AppTestSupport.resetProcessState();
        return AppTestSupport.startMain().get();
    }

    private static void post(String page, String... form) throws Exception {
        AppTestSupport.post("web-regist/" + page, form);
    }

    @Test
    public void idComesFromTheExternalFileAndUserInfoLightsTheBadges() throws Exception {
        // Without mounted external storage the app would have nowhere to write the user file
        // checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = AppTestSupport.startMain().get();
        // The id is the one the first start generated and stored.
        String id = prefs().getString("user_key", "");
        File userFile = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.exfile_user_info));
        // The file mirrors four prefs as key=value pairs, each followed by a semicolon; a new user
        // has score 0, an empty net name and grade 0.
        assertEquals("user_key=" + id + ";user_score_key=0;net_name=;user_grade=0;", read(userFile));

        // on the server: my question answered, another's question I answered (my answer adopted for 10),
        // a fan of mine, and a user I follow who asked a question (the server numbers questions
        // and answers in one sequence: questions q1n1 and q2n2, answers 3 to 5)
        post("save-helpask.asp", "username", id, "helpid", "q1", "helptitle", "写春天", "score", "0");
        post("save-helpask.asp", "username", "ZWBother", "helpid", "q2", "helptitle", "写秋天", "score", "10");
        post("save-answer.asp", "helpid", "q1n1", "username", "ZWBother", "content", "从花开写起");
        post("save-answer.asp", "helpid", "q2n2", "username", id, "content", "从落叶写起");
        post("save-answer.asp", "helpid", "q2n2", "username", "ZWBthird", "content", "从丰收写起");
        // Answers 3, 4 and 5 are ZWBother's on q1n1, mine on q2n2 and ZWBthird's on q2n2, so
        // answer 4 is the one by this user.
        post("adopt-answer.asp", "helpid", "q2n2", "answerid", "4", "username", "ZWBother");
        post("save-fans.asp", "fansuser", "ZWBthird", "conuser", id);
        post("save-fans.asp", "fansuser", id, "conuser", "ZWBother");

        // reinstalled: no prefs, but the external file keeps the user
        Files.write(userFile.toPath(), ("user_key=" + id + ";user_score_key=88;net_name=小明;user_grade=3;").getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the restart sees prefs that are already empty and must
        // fall back to the file.
        prefs().edit().clear().commit();
        MainActivity later = restart();
        assertEquals(id, prefs().getString("user_key", ""));
        assertEquals(88, prefs().getInt("user_score_key", 0));
        assertEquals("小明", prefs().getString("net_name", ""));
        assertEquals(3, prefs().getInt("user_grade", 0));
        CacheInfoMgr info = CacheInfoMgr.Instance();
        // Counters arrive asynchronously. The asserts that follow read the others right after fans
        // is seen, so they expect every counter to be set by then.
        AppTestSupport.waitUntil(() -> info.getFansCount() == 1);
        assertEquals(1, info.getAnswerCount());
        assertEquals(2, info.getExAnswerCount());
        assertEquals(10, info.getAnswerScore());
        assertEquals(2, info.getAskCount());
        assertEquals(2, info.getScareInfoCount());
        // Both badges light because the cleared prefs hold no earlier counts that match the
        // fetched ones.
        assertEquals(View.VISIBLE, later.findViewById(R.id.btn_nav_ask_tip).getVisibility());
        assertEquals(View.VISIBLE, later.findViewById(R.id.btn_nav_user_tip).getVisibility());

        // once the app has seen these counts, neither badge shows
        prefs().edit().putInt("help_answer_num", 1).putInt("ex_answer_num", 2).putInt("help_ask_count", 2)
                .putInt("user_answer_score", 10).putInt("user_fans_count", 1).putInt("user_scareinfo_count", 2).commit();
        MainActivity third = restart();
        // Waiting first matters: without it, INVISIBLE could simply mean the counters had not
        // arrived yet.
        AppTestSupport.waitUntil(() -> CacheInfoMgr.Instance().getFansCount() == 1);
        assertEquals(View.INVISIBLE, third.findViewById(R.id.btn_nav_ask_tip).getVisibility());
        assertEquals(View.INVISIBLE, third.findViewById(R.id.btn_nav_user_tip).getVisibility());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void registeredUserSignsInOnceADay() throws Exception {
        // an unregistered user gets no sign dialog
        AppTestSupport.startMain();
        // With no net_name stored, the start shows no dialog at all.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // A past new_day_date marks today as a new day, and net_name makes the user count as
        // registered.
        prefs().edit().putString("net_name", "小明").putInt("user_score_key", 20).putString("new_day_date", "2020-01-01").commit();
        restart();
        Dialog sign = ShadowDialog.getLatestDialog();
        assertTrue(sign.isShowing());
        // The current score is shown before the bonus is added.
        assertEquals("（20）", ((TextView) sign.findViewById(R.id.tv_userscore)).getText().toString());
        sign.findViewById(R.id.btn_sign_day).performClick();
        assertFalse(sign.isShowing());
        // The click adds the bonus: 20 + 5 = 25.
        assertEquals(25, prefs().getInt("user_score_key", 0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), prefs().getString("new_day_date", ""));
        assertEquals("  赠送 5 个积分  ", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // A second start on the same day must show no further dialog and leave the score at 25.
        int shown = ShadowDialog.getShownDialogs().size();
        restart();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(25, prefs().getInt("user_score_key", 0));
    }

    @Test
    public void newerVersionOnTheServerShowsTheNotice() throws Exception {
        // Version 2.0 is above the 1.0 that sameVersionAndCountStartNothing treats as unchanged.
        serveConfig("40-2.0-1");
        AppTestSupport.startMain();
        AppTestSupport.waitUntil(() -> AppTestSupport.shownDialogMessage() != null);
        assertEquals("有新版本发布啦，请尽快到应用市场下载吧！", AppTestSupport.shownDialogMessage());
        // The notice cannot be dismissed with back or an outside tap.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals(2.0f, prefs().getFloat("new_serv_version", 0f), 0f);
    }

    @Test
    public void sameVersionAndCountStartNothing() throws Exception {
        serveConfig("40-1.0-1");
        AppTestSupport.startMain();
        // The stored version shows the config has been handled; settle then lets any follow-up job
        // run before the checks that nothing followed.
        AppTestSupport.waitUntil(() -> prefs().contains("new_serv_version"));
        AppTestSupport.settle();
        assertEquals(1.0f, prefs().getFloat("new_serv_version", 0f), 0f);
        assertNull(AppTestSupport.shownDialogMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withNoServerTheAppStillStartsWithItsTabs() throws Exception {
        backend.stop();
        MainActivity main = AppTestSupport.startMain().get();
        for (int id : new int[]{R.id.btn_nav_wenku, R.id.btn_nav_push, R.id.btn_nav_ask, R.id.btn_nav_talk, R.id.btn_nav_user}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The article count comes from the local database, since no config arrived.
        assertEquals(40, CacheInfoMgr.Instance().getArticalCount());
        assertFalse(main.isFinishing());
        assertNull(AppTestSupport.shownDialogMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startUpTakesAnErrorPageAsNoConfigAndMissingCountersAsNone() throws Exception {
        // Every request gets this error page. The start must neither finish the screen nor change
        // the count of 40.
        backend.answerEverythingWith(500, "500 - 服务器内部错误");
        assertFalse(AppTestSupport.startMain().get().isFinishing());
        assertEquals(40, CacheInfoMgr.Instance().getArticalCount());

        // Every request now returns this body. answercount is set from it, while the missing ask
        // counter stays 0.
        backend.answerEverythingWith(200, "answercount=2;score=0;");
        restart();
        AppTestSupport.waitUntil(() -> CacheInfoMgr.Instance().getAnswerCount() == 2);
        AppTestSupport.settle();
        assertEquals(0, CacheInfoMgr.Instance().getAskCount());
    }

    @Test
    @Config(shadows = DownloadManagerCursor.class)
    public void theDatabaseServiceSkipsARestartWithoutIntentAndDropsAStaleDownload() throws Exception {
        // the system restarts a killed sticky service with no intent
        Robolectric.buildService(DnWriteDbService.class).create().get().onStartCommand(null, 0, 1);

        // A leftover file with the new database's name in Downloads stands for an earlier,
        // finished download.
        File stale = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                app.getString(R.string.new_db_name));
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "an earlier update".getBytes(StandardCharsets.UTF_8));
        Intent start = new Intent(app, DnWriteDbService.class).putExtra(CacheInfoMgr.LINK_KEY, "http://127.0.0.1:8086/download/iwrite.db");
        // By the time destroy returns, the service has deleted the stale file.
        Robolectric.buildService(DnWriteDbService.class, start).create().startCommand(0, 1).destroy();
        assertFalse(stale.exists());
    }

    /** DownloadManager's query as Android answers it: byte counts readable as int, total -1 while unknown. */
    @Implements(DownloadManager.class)
    public static class DownloadManagerCursor extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE,
                    DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            // Rows are built only for the ids the query asks for, read from the requests the
            // shadow recorded.
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                ShadowRequest r = Shadow.extract(getRequest(id));
                // A total size of 0 or less is reported as -1, the way Android reports a size that
                // is still unknown.
                cursor.addRow(new Object[]{id, r.getStatus(), r.getUri(), r.getDestination(), r.getTitle(),
                        r.getDescription(), r.getBytesSoFar(), r.getTotalSize() > 0 ? r.getTotalSize() : -1});
            }
            return cursor;
        }
    }

    @Test
    @Config(shadows = DownloadManagerCursor.class)
    public void newerDatabaseIsDownloadedThenOfferedAndUsed() throws Exception {
        MainActivity main = AppTestSupport.startMain().get();
        // With the backend's own config, the start hands the database link on to DnWriteDbService.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no download started", started);
        assertEquals(DnWriteDbService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8086/download/iwrite.db", started.getStringExtra(CacheInfoMgr.LINK_KEY));

        // DnWriteDbService enqueues the download; the test plays DownloadManager's part
        Robolectric.buildService(DnWriteDbService.class, started).create().startCommand(0, 1);
        DownloadManager dm = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // Request 0 is the one the service enqueued just above.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(((ShadowDownloadManager) Shadow.extract(dm)).getRequest(0));
        File downloaded = new File(request.getDestination().getPath());
        // The test fetches the file from the request's URI to the destination, as DownloadManager
        // would.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, downloaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setTotalSize(downloaded.length());
        request.setBytesSoFar(downloaded.length());
        // Marked successful only after the sizes are set, so a query never sees success with
        // incomplete byte counts.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File newDb = main.getDatabasePath(main.getString(R.string.new_db_name));
        // The service copies the download into the app's database directory; matching lengths show
        // the whole file arrived.
        AppTestSupport.waitUntil(newDb::exists);
        assertEquals(downloaded.length(), newDb.length());

        // the next start offers it: "关闭" keeps the old database
        restart();
        AppTestSupport.waitUntil(() -> "有新的作文啦！是否使用？".equals(AppTestSupport.shownDialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertNull(AppTestSupport.shownDialogMessage());
        // Declining leaves the live database with 40 essays in writelist.
        assertEquals(40, CacheInfoMgr.Instance().getArticalCount());
        assertEquals(40, DatabaseUtils.queryNumEntries(CacheInfoMgr.Instance().getDatabase(), "writelist"));
        // Offering the stored database again does not start a second download.
        assertNull(shadowOf(app).getNextStartedService());

        // and "使用" puts it in place of the live one
        restart();
        AppTestSupport.waitUntil(() -> "有新的作文啦！是否使用？".equals(AppTestSupport.shownDialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle();
        // Accepting replaces the live database, so both the count and the table show 60.
        assertEquals(60, CacheInfoMgr.Instance().getArticalCount());
        assertEquals("新作文包成功应用完成！", AppTestSupport.shownDialogMessage());
        assertEquals(60, DatabaseUtils.queryNumEntries(CacheInfoMgr.Instance().getDatabase(), "writelist"));
    }
}

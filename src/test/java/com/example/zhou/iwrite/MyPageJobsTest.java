/*
 * Drives the My tab, and the screens it opens, in Robolectric against a local test backend. Each
 * test checks what the screens show, what ends up in shared preferences and what the server
 * stores. A test starts MainActivity, taps a button, builds the started screen from the Intent
 * that tap returned, then works the screen through clicks and simulated activity results. Server
 * state is seeded first with direct HTTP calls through AppTestSupport, and replies that arrive off
 * the main thread are awaited with waitUntil before asserting. The Backend rule, the shared
 * preferences and the static signed-in QQ account are per-test state, and the account is cleared
 * after each test.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.AppTestSupport.pressDialogButton;
import static com.example.zhou.iwrite.AppTestSupport.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.*;

import com.bumptech.glide.request.GenericRequest;
import com.tencent.tauth.Tencent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.*;

/** The My tab's jobs (jobs.md A.24-A.32) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MyPageJobsTest {
    /**
     * The user key the seeding helpers write as; a test that reads those records back through the
     * app must first store it under user_key, as the count tests do.
     */
    private static final String ME = "ZWBme";
    /**
     * Rule-managed test server; answerEverythingWith forces one fixed reply for every request,
     * stop makes requests go unanswered, and its data folder can be written to directly.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    /**
     * Kept so a test can pause and resume MainActivity later; only startOnMyTab and the
     * avatar-and-counts test set it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void tearDown() {
        // The account set through Tencent.setSignedInAccount is static, so without this reset a
        // signed-in account from the QQ test would carry into later tests.
        Tencent.setSignedInAccount(null, null, null);
    }


    /**
     * Preference keys and server paths are string resources, so every lookup goes through the
     * application's resources.
     */
    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * A missing preference reads as an empty string, so an unregistered name compares equal to "".
     */
    private static String pref(int id) {
        return prefs().getString(key(id), "");
    }

    /**
     * A missing int reads as 0, which the tests treat as the starting score.
     */
    private static int num(int id) {
        return prefs().getInt(key(id), 0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Leaves main on the My tab with pending main-thread work run, so the tab's buttons and labels
     * are ready to tap and read.
     */
    private void startOnMyTab() throws Exception {
        controller = AppTestSupport.startMain();
        main = controller.get();
        main.findViewById(R.id.btn_nav_user).performClick();
        AppTestSupport.settle();
    }

    /** Taps a button; returns the Intent it started, which must be for the screen. */
    private static Intent tap(Activity from, int button, Class<?> screen) {
        from.findViewById(button).performClick();
        // getNextStartedActivity takes the Intent off the queue, so each tap's check sees only
        // what that tap started.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Taps a My-tab button; builds the screen from the Intent it started. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        // setup runs create, start and resume, so the returned screen is ready for clicks and
        // receives the Intent's extras exactly as the app built them.
        return Robolectric.buildActivity(screen, tap(main, button, screen)).setup().get();
    }


    /**
     * Waits for a dialog rather than reading it at once, because these dialogs appear only after a
     * server reply.
     */
    private static String nextDialog() throws Exception {
        AppTestSupport.waitUntil(() -> AppTestSupport.shownDialogMessage() != null);
        return AppTestSupport.shownDialogMessage();
    }

    /**
     * Picks the grade by spinner position, not by its text; the reply comes later and is read with
     * result.
     */
    private static void save(RegUserActivity reg, String name, int grade) {
        ((EditText) reg.findViewById(R.id.et_net_name)).setText(name);
        ((Spinner) reg.findViewById(R.id.spinner_user_grade)).setSelection(grade);
        reg.findViewById(R.id.btn_save_reguser).performClick();
    }

    /** The next text RegUserActivity shows in tv_result. */
    private static String result(RegUserActivity reg) throws Exception {
        TextView result = reg.findViewById(R.id.tv_result);
        // Clearing first makes the wait below catch the next reply instead of text left over from
        // an earlier save.
        result.setText("");
        AppTestSupport.waitUntil(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    private static String serverUser() throws IOException {
        // Reads the user's record straight from the server by the stored user key, bypassing the
        // app, so a test can see what a save actually sent.
        return AppTestSupport.get(key(R.string.get_top_userinfo_asp) + pref(R.string.user_key));
    }

    private static String find(String regex, String in) {
        // Fails the test when nothing matches; otherwise returns the first capture group of the
        // first match, such as the helpid value in a list reply.
        Matcher m = Pattern.compile(regex).matcher(in);
        assertTrue(m.find());
        return m.group(1);
    }

    /** Posts a picture as the upload page's form does; returns where the server sends the page on to. */
    private static String postPhoto(String url, byte[] picture) throws IOException {
        // One form part named photo holding the JPEG bytes, the shape the page's file input posts.
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("photo", "me.jpg", RequestBody.create(MediaType.get("image/jpeg"), picture)).build();
        Request post = new Request.Builder().url(url).post(form).build();
        // Redirects are not followed, so the Location header of the redirect itself comes back; it
        // is null if the server answers without one. The try-with-resources closes the response.
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build().newCall(post).execute()) {
            return r.header("Location");
        }
    }

    private static Bitmap picture(int colour) {
        // A 100 by 100 single-colour picture, used as the crop result and to tell the uploaded
        // avatar apart by colour.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** What Glide was asked to show in the view: a load from a local file cannot finish on this JVM. */
    private static Object glideModel(ImageView view) throws Exception {
        // Glide keeps its request in the view's tag, and the private model field holds what was
        // requested, such as a local file path; get throws if the tag is not a GenericRequest.
        Field model = GenericRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        return model.get(view.getTag());
    }

    /** ZWBa asks with a bounty, ME answers, ZWBa adopts the answer: the server gifts ME the points. */
    private static void giftPoints(int points) throws IOException {
        // Each step feeds the next: the help id is read back from ZWBa's list, the answer id from
        // that question's answers, and adopting the answer moves the bounty to ME.
        AppTestSupport.post("web-regist/save-helpask.asp", "username", "ZWBa", "helpid", "1",
                "helptitle", "写春天", "score", "" + points);
        String help = find("helpid=([^&;]+)", AppTestSupport.get("web-regist/get-selfhelplist.asp?username=ZWBa"));
        AppTestSupport.get("web-regist/save-answer.asp?username=" + ME + "&content=先写景&helpid=" + help);
        String answer = find("answerid=(\\d+)",
                AppTestSupport.get("web-regist/help-answer.asp?username=ZWBa&helpid=" + help));
        AppTestSupport.get("web-regist/adopt-answer.asp?username=ZWBa&helpid=" + help + "&answerid=" + answer);
    }

    /**
     * Each post is one message from ZWBa to ME, so count messages wait for ME on the server.
     */
    private static void messagesToMe(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            AppTestSupport.post(key(R.string.save_talkmsg_asp), "senduid", "ZWBa", "recvuid", ME, "msg", "你好" + i);
        }
    }

    @Test
    public void registerKeepsNameAndGradeAndTheFirstSaveGives100Points() throws Exception {
        startOnMyTab();
        RegUserActivity reg = open(R.id.btn_user_info, RegUserActivity.class);
        save(reg, "小明", 2);
        // The save button is disabled while the save is in flight, so it cannot be sent twice.
        assertFalse(reg.findViewById(R.id.btn_save_reguser).isEnabled());
        assertEquals("用户信息保存成功！", result(reg));
        // It is enabled again once the reply is shown.
        assertTrue(reg.findViewById(R.id.btn_save_reguser).isEnabled());
        assertEquals("小明", pref(R.string.net_name));
        assertEquals(2, num(R.string.user_grade));
        // The first successful save takes the score from 0 to 100 and shows the gift toast.
        assertEquals(100, num(R.string.user_score_key));
        assertEquals("   赠送积分 100    ", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Spinner position 2 is the third grade entry, which the server stores by its name.
        assertTrue(serverUser().contains("username=小明;grade=三年级;"));

        // a later edit is saved too, without a second bonus
        int toasts = ShadowToast.shownToastCount();
        save(reg, "小明同学", 3);
        assertEquals("用户信息保存成功！", result(reg));
        assertEquals(100, num(R.string.user_score_key));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Position 3 maps to the fourth grade name.
        assertTrue(serverUser().contains("username=小明同学;grade=四年级;"));
    }

    @Test
    public void registerRefusesAMissingNameOrGradeAndShowsFailedReplies() throws Exception {
        startOnMyTab();
        RegUserActivity reg = open(R.id.btn_user_info, RegUserActivity.class);
        // A name of only spaces counts as missing, and the check runs before the grade check and
        // before any request.
        save(reg, "  ", 0);
        assertEquals("请填写用户名(必填)", AppTestSupport.shownDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // every grade of the layout is named; a blank "choose one" entry is what this check refuses
        ((Spinner) reg.findViewById(R.id.spinner_user_grade)).setAdapter(
                new ArrayAdapter<>(reg, android.R.layout.simple_spinner_item, new String[]{"", "一年级"}));
        // Position 0 is now the blank entry, so a filled name still fails on the grade.
        save(reg, "小明", 0);
        assertEquals("请选择年级(必填)", AppTestSupport.shownDialogMessage());

        // A reply other than the success text is shown after the failure prefix.
        backend.answerEverythingWith(200, "该网名已被使用");
        save(reg, "小明", 1);
        assertEquals("保存失败：该网名已被使用", result(reg));
        // With the server stopped the request gets no answer, and the screen shows the no-response
        // text instead.
        backend.stop();
        save(reg, "小明", 1);
        assertEquals("保存失败：服务器没有响应", result(reg));
        // Neither failed save stored the name or granted the 100-point bonus.
        assertEquals("", pref(R.string.net_name));
        assertEquals(0, num(R.string.user_score_key));
    }

    @Test
    public void qqSignInCancelsByDefaultAndElseFillsTheNameFromTheNickname() throws Exception {
        startOnMyTab();
        RegUserActivity reg = open(R.id.btn_user_info, RegUserActivity.class);
        EditText name = reg.findViewById(R.id.et_net_name);
        name.setText("小明");
        // No account is set, so sign-in ends as cancelled: the typed name stays and there is no
        // valid session.
        reg.findViewById(R.id.ibtn_qq_login).performClick();
        AppTestSupport.settle();
        assertEquals("小明", name.getText().toString());
        assertFalse(RegUserActivity.mTencent.isSessionValid());

        // With an account set, sign-in completes, the token and open id reach the static mTencent,
        // and the nickname replaces the typed name.
        Tencent.setSignedInAccount("OPENID-1", "TOKEN-1", "QQ小红");
        reg.findViewById(R.id.ibtn_qq_login).performClick();
        AppTestSupport.settle();
        assertEquals("TOKEN-1", RegUserActivity.mTencent.getQQToken().getAccessToken());
        assertEquals("OPENID-1", RegUserActivity.mTencent.getQQToken().getOpenId());
        assertEquals("QQ小红", name.getText().toString());
        // Saving then sends the nickname to the server as the user name.
        reg.findViewById(R.id.btn_save_reguser).performClick();
        assertEquals("用户信息保存成功！", result(reg));
        assertTrue(serverUser().contains("username=QQ小红;"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsPickedCroppedUploadedAndShownWithA50PointBonus() throws Exception {
        startOnMyTab();
        // A registered name is stored before RegUserActivity opens, so the screen starts as a
        // registered user's.
        prefs().edit().putString(key(R.string.net_name), "小明").commit();
        RegUserActivity reg = open(R.id.btn_user_info, RegUserActivity.class);
        Intent toUpload = tap(reg, R.id.iv_user_img, UploadPhotoActivity.class);
        UploadPhotoActivity upload = Robolectric.buildActivity(UploadPhotoActivity.class, toUpload).setup().get();
        WebView web = (WebView) ((FrameLayout) upload.findViewById(R.id.selphoto_web_container)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // The upload page is the configured address with the stored user key as userid.
        assertEquals(key(R.string.upload_photo_address) + "?userid=" + pref(R.string.user_key), page);
        AppTestSupport.assertASubresourceErrorKeepsThePage(web);

        // the gallery: Robolectric's media store, whose pictures' bytes are kept here
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Index 0 is null so that the array index matches the row id appended to the media URI;
        // row 1 takes the red gallery picture and row 2 the picture saved after the crop.
        ByteArrayOutputStream[] stored = {null, new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        for (int i = 1; i <= 2; i++) {
            shadowOf(upload.getContentResolver()).registerOutputStream(Uri.withAppendedPath(media, "" + i), stored[i]);
        }
        Bitmap red = picture(Color.RED);
        Uri inGallery = Uri.parse(MediaStore.Images.Media.insertImage(upload.getContentResolver(), red, "me", null));

        // a crop that ends without a picture hands the page nothing
        Uri[][] handed = {{inGallery}};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> handed[0] = uris, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ibtn_gallery).performClick();
        // The first started Intent is the gallery pick, answered with the picture; the second is
        // the crop, answered as cancelled.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(inGallery));
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        assertNull(handed[0]);

        // the page's file input: chooser dialog, gallery, crop; the picture is kept and handed to the page
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> handed[0] = uris, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ibtn_gallery).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(inGallery));
        Intent crop = shadowOf(upload).getNextStartedActivity();
        assertEquals(inGallery, crop.getData());
        // A successful crop returns the bitmap in the data extra. It is written as a JPEG in the
        // database folder under the name stored in user_photo_file, and inserted into the media
        // store as row 2, whose URI is handed to the page.
        shadowOf(upload).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", red));
        File local = upload.getDatabasePath(pref(R.string.user_photo_file));
        assertTrue(local.getName().endsWith(".jpg") && local.length() > 0);
        assertEquals(Uri.withAppendedPath(media, "2"), handed[0][0]);

        // the form posts it; the server sends the page on to save-userphoto.asp, which the app fetches itself
        String action = find("action=\"([^\"]+)\"", AppTestSupport.get(page)).replace("&amp;", "&");
        // stored[2] holds the bytes the app wrote for the cropped picture, so the server receives
        // the picture the page was handed.
        String saveUrl = postPhoto(action, stored[2].toByteArray());
        // Returning true means the WebView client takes the redirect itself instead of loading it
        // in the page; the app's own request then brings the bonus dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, saveUrl));
        assertEquals("赠送积分 50\n" + key(R.string.app_score_tip), nextDialog());
        // The score goes from 0 to 50.
        assertEquals(50, num(R.string.user_score_key));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(upload.isFinishing());
        // The screen finishes with result code 16 and a result extra of ok, which RegUserActivity
        // is given next.
        assertEquals(16, shadowOf(upload).getResultCode());
        assertEquals("ok", shadowOf(upload).getResultIntent().getStringExtra("result"));

        // RegUserActivity turns to the new local picture; the server lists the photo as the user's
        shadowOf(reg).receiveResult(toUpload, 16, shadowOf(upload).getResultIntent());
        assertEquals(local.getPath(), glideModel(reg.findViewById(R.id.iv_user_img)));
        // The saved picture's server path is the imgurl query value of the redirect URL.
        String imgurl = CacheInfoMgr.getURLValueByKey(saveUrl, "imgurl");
        assertTrue(imgurl.startsWith("userimg/"));
        String info = AppTestSupport.get(key(R.string.get_user_info_asp) + "?username=" + pref(R.string.user_key));
        assertTrue(info.contains("imgurl=" + imgurl + ";"));
    }

    @Test
    public void scoreSignsInOnceADayImportsTheGiftOnceAndUploadsOnLeaving() throws Exception {
        startOnMyTab();
        // Seeds a score of 120, user_answer_score 30 and user_daoru_score 10; the screen shows the
        // total in brackets and 20 pending, which is 30 less the 10 already imported.
        prefs().edit().putString(key(R.string.net_name), "小明").putInt(key(R.string.user_score_key), 120)
                .putInt(key(R.string.user_answer_score), 30).putInt(key(R.string.user_daoru_score), 10).commit();
        ActivityController<UserScoreActivity> screen = Robolectric.buildActivity(UserScoreActivity.class,
                tap(main, R.id.btn_user_score, UserScoreActivity.class)).setup();
        UserScoreActivity score = screen.get();
        assertEquals("（120）", text(score, R.id.tv_userscore));
        assertEquals("20", text(score, R.id.tv_new_score));

        // Signing in adds 5, so 120 becomes 125, and the button turns into a disabled signed-in
        // label.
        score.findViewById(R.id.btn_new_day).performClick();
        assertEquals("（125）", text(score, R.id.tv_userscore));
        assertEquals("今日已签到", text(score, R.id.btn_new_day));
        assertFalse(score.findViewById(R.id.btn_new_day).isEnabled());
        // A fresh screen reads the stored sign-in day, so its button is disabled too.
        UserScoreActivity again = Robolectric.buildActivity(UserScoreActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.btn_new_day).isEnabled());

        // Importing adds the pending 20, so 125 becomes 145, and leaves 0 pending; the second tap
        // adds nothing.
        score.findViewById(R.id.btn_daoru_score).performClick();
        assertEquals("（145）", text(score, R.id.tv_userscore));
        assertEquals("0", text(score, R.id.tv_new_score));
        score.findViewById(R.id.btn_daoru_score).performClick();
        assertEquals(145, num(R.string.user_score_key));

        // The score reaches the server only when the screen is torn down, and asynchronously,
        // hence the wait on the server record.
        screen.pause().stop().destroy();
        AppTestSupport.waitUntil(() -> serverUser().contains("score=145;"));
    }

    @Test
    public void signInWithAnEmptyNetNameAsksToRegisterFirst() throws Exception {
        startOnMyTab();
        prefs().edit().putString(key(R.string.net_name), "").putInt(key(R.string.user_score_key), 10).commit();
        UserScoreActivity score = open(R.id.btn_user_score, UserScoreActivity.class);
        score.findViewById(R.id.btn_new_day).performClick();
        // The refusal changes nothing: the score stays 10, no sign-in date is stored and the
        // button stays enabled.
        assertEquals("需要用户注册后才可以签到！", AppTestSupport.shownDialogMessage());
        assertEquals("（10）", text(score, R.id.tv_userscore));
        assertEquals("", pref(R.string.new_day_date));
        assertTrue(score.findViewById(R.id.btn_new_day).isEnabled());
        // The dialog's positive button sends the user on to RegUserActivity.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(RegUserActivity.class.getName(),
                shadowOf(score).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackIsSentAndTheThanksDialogClosesTheScreen() throws Exception {
        startOnMyTab();
        FeedBackActivity feedback = open(R.id.btn_feedback, FeedBackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_feed_title)).setText("建议");
        ((EditText) feedback.findViewById(R.id.et_feed_content)).setText("希望多一些写景的范文");
        feedback.findViewById(R.id.btn_feed_content).performClick();
        // The send button is disabled while the request runs.
        assertFalse(feedback.findViewById(R.id.btn_feed_content).isEnabled());
        assertEquals("亲，非常感谢您的宝贵意见！\r\n我们必将全力改进！", nextDialog());
        // The thanks dialog cannot be dismissed by back or by an outside tap; its negative button
        // closes it and also finishes the screen.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackLeftBeforeItsReplyShowsNoDialog() throws Exception {
        startOnMyTab();
        FeedBackActivity feedback = open(R.id.btn_feedback, FeedBackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_feed_title)).setText("建议");
        feedback.findViewById(R.id.btn_feed_content).performClick();
        // The screen is left right after sending. The sleep gives the reply time to arrive, and
        // settle runs what it posted to the main thread, so a dialog would be showing by then.
        feedback.findViewById(R.id.ibtn_back).performClick();
        Thread.sleep(500);
        AppTestSupport.settle();
        assertNull(AppTestSupport.shownDialogMessage());
    }

    @Test
    public void feedbackRefusesAnEmptyTitleAndLongContentAndShowsAFailedReply() throws Exception {
        startOnMyTab();
        FeedBackActivity feedback = open(R.id.btn_feedback, FeedBackActivity.class);
        EditText title = feedback.findViewById(R.id.et_feed_title);
        EditText content = feedback.findViewById(R.id.et_feed_content);
        title.setText("  ");
        // A title of only spaces is refused before the content length is checked.
        feedback.findViewById(R.id.btn_feed_content).performClick();
        assertEquals("标题不可以是空哟！", AppTestSupport.shownDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        title.setText("建议");
        // 151 characters is refused and 150 below is accepted, so the limit is 150.
        content.setText("字".repeat(151));
        feedback.findViewById(R.id.btn_feed_content).performClick();
        assertEquals("你填写的内容超长了哟！", AppTestSupport.shownDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Any reply other than the expected success text counts as a failed send.
        backend.answerEverythingWith(200, "系统维护中");
        content.setText("字".repeat(150));
        feedback.findViewById(R.id.btn_feed_content).performClick();
        assertEquals("Sorry！反馈失败，可能网络或者服务器故障！", nextDialog());
        // After a failed send the button is enabled again, so the user can retry.
        assertTrue(feedback.findViewById(R.id.btn_feed_content).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myTabShowsNewCountsClearsEachOnOpeningAndShowsAvatarAndVersion() throws Exception {
        // the server: a gift of 10, 3 messages, 2 fans, 1 question by a followed user, a blue photo, version 1.5
        giftPoints(10);
        messagesToMe(3);
        AppTestSupport.post(key(R.string.save_user_fans), "fansuser", "ZWBfan1", "conuser", ME);
        AppTestSupport.post(key(R.string.save_user_fans), "fansuser", "ZWBfan2", "conuser", ME);
        AppTestSupport.post(key(R.string.save_user_fans), "fansuser", ME, "conuser", "ZWBa");
        ByteArrayOutputStream blue = new ByteArrayOutputStream();
        picture(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 100, blue);
        String upload = key(R.string.ip_address) + "web-regist/upload-photo-save.asp?userid=" + ME;
        assertEquals("success", AppTestSupport.get(postPhoto(upload, blue.toByteArray())));
        // Writing this file into the backend's data folder makes the server report a newer version
        // than the app's, which startup announces in a dialog.
        Files.writeString(new File(backend.data, "download/newconfig.txt").toPath(), "60-1.5-3");
        // talk_msg_count 1 marks one of the server's 3 messages as seen, so the tab shows 2 new;
        // score 37 is the local score shown after the score screen is opened.
        prefs().edit().putString(key(R.string.user_key), ME).putInt(key(R.string.user_score_key), 37)
                .putInt(key(R.string.talk_msg_count), 1).commit();

        controller = AppTestSupport.startMain();
        main = controller.get();
        // Startup fetches the counts in the background, and the message count reaching 3 shows
        // that fetch has finished.
        AppTestSupport.waitUntil(() -> CacheInfoMgr.Instance().getTalkMsgCount() == 3);
        assertEquals("有新版本发布啦，请尽快到应用市场下载吧！", AppTestSupport.shownDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.btn_nav_user).performClick();
        AppTestSupport.settle();
        assertEquals("获赠积分：10", text(main, R.id.tv_user_score));
        assertEquals("新消息：2", text(main, R.id.tv_message_count));
        assertEquals("新粉丝：2", text(main, R.id.tv_fans_num));
        assertEquals("新消息：1", text(main, R.id.tv_care_count));
        ImageView avatar = main.findViewById(R.id.ibtn_reg_user);
        // A threshold is used rather than an exact colour because the photo went through JPEG
        // compression; a red channel under 60 at one pixel tells blue apart from grey.
        AppTestSupport.waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable // the blue photo, not the grey default
                && Color.red(((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(20, 20)) < 60);

        // each count is cleared when its screen is opened
        Intent opened = tap(main, R.id.btn_my_message, TalkCenterActivity.class);
        // Opening messages clears the label and stores the server's 3 as seen.
        assertEquals(key(R.string.talk_type_all), opened.getStringExtra(key(R.string.talk_cennter_type)));
        assertEquals("", text(main, R.id.tv_message_count));
        assertEquals(3, num(R.string.talk_msg_count));
        opened = tap(main, R.id.btn_my_fans, ConFansListActivity.class);
        assertEquals(key(R.string.user_fans_title), opened.getStringExtra(key(R.string.key_title)));
        assertEquals("", text(main, R.id.tv_fans_num));
        opened = tap(main, R.id.btn_my_care, ConFansListActivity.class);
        assertEquals(key(R.string.user_scare_title), opened.getStringExtra(key(R.string.key_title)));
        assertEquals("", text(main, R.id.tv_care_count));
        // Opening the score screen swaps the gift label for the local score in brackets and stores
        // the gifted 10 as user_answer_score.
        tap(main, R.id.btn_user_score, UserScoreActivity.class);
        assertEquals("（37）", text(main, R.id.tv_user_score));
        assertEquals(10, num(R.string.user_answer_score));

        // The version button repeats the notice that startup showed.
        main.findViewById(R.id.btn_dn_newver).performClick();
        assertEquals("有新版本发布啦，请尽快到应用市场下载吧！", AppTestSupport.shownDialogMessage());

        // a local photo wins over the server's, from the next resume on
        File photo = main.getDatabasePath("1700000000000.jpg");
        Files.write(photo.toPath(), blue.toByteArray());
        prefs().edit().putString(key(R.string.user_photo_file), photo.getName()).commit();
        // The avatar is chosen on resume, so a pause and resume are what make the new local photo
        // take effect.
        controller.pause().resume();
        assertEquals(photo.getPath(), glideModel(avatar));
    }

    @Test
    public void userCenterShowsTheLabelsOpensItsScreensAndFollowsTheDownload() throws Exception {
        // Counts are seeded before startup, and the centre screen is built straight from an Intent
        // rather than opened from the My tab.
        giftPoints(10);
        messagesToMe(2);
        prefs().edit().putString(key(R.string.user_key), ME).putInt(key(R.string.user_score_key), 37).commit();
        main = AppTestSupport.startMain().get();
        // The message count reaching 2 shows the background fetch has finished, so the centre
        // screen reads filled labels.
        AppTestSupport.waitUntil(() -> CacheInfoMgr.Instance().getTalkMsgCount() == 2);

        Intent intent = new Intent(main, UserCenterActivity.class);
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        assertEquals("获赠积分：10", text(centre, R.id.tv_user_score));
        assertEquals("新消息：2", text(centre, R.id.tv_message_count));
        tap(centre, R.id.btn_user_info, RegUserActivity.class);
        tap(centre, R.id.btn_my_store, UserActivity.class);
        tap(centre, R.id.btn_user_score, UserScoreActivity.class);
        assertEquals("（37）", text(centre, R.id.tv_user_score));
        // On this screen the message button opens HelpListActivity with TITLE and LINK extras and
        // clears the message label.
        Intent opened = tap(centre, R.id.btn_my_message, HelpListActivity.class);
        assertEquals(key(R.string.self_help_title), opened.getStringExtra("TITLE"));
        assertEquals(30, opened.getIntExtra("LINK", 0));
        assertEquals("", text(centre, R.id.tv_message_count));
        opened = tap(centre, R.id.btn_my_answer, HelpListActivity.class);
        assertEquals(key(R.string.answer_help_title), opened.getStringExtra("TITLE"));
        assertEquals(40, opened.getIntExtra("LINK", 0));

        centre.findViewById(R.id.btn_dn_newver).performClick();
        // No version file is written in this test, so the server reports nothing newer.
        assertEquals("当前已经是最新版本！", AppTestSupport.shownDialogMessage());
        // Download progress arrives as a broadcast; idling the main looper delivers it to the
        // screen's receiver before the bar is read.
        centre.sendBroadcast(new Intent("com.example.zhou.iwrite.DNLOADRECIVER").putExtra("PROGRESS", 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, ((ProgressBar) centre.findViewById(R.id.dnLoad_progressBar)).getProgress());
    }
}

/*
 * Shared helpers for the Robolectric tests. A test first resets CacheInfoMgr's static state, then
 * starts BackendServer on port 8086 over a temporary copy of stubs/server/data, so it can edit the
 * files without touching the originals. get and post talk to that server through OkHttp, and user
 * and ask seed it through the same form posts the app sends. The looper helpers pump Robolectric's
 * main looper, since replies arrive on other threads, and the view and dialog helpers read what
 * the screens show. Backend wraps the start and stop as a JUnit rule.
 */
package com.example.zhou.iwrite;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, against the replacement backend of stubs/server. */
public final class AppTestSupport {
    /**
     * absolute builds its URLs on this port, and only one of BackendServer or the
     * answerEverythingWith server can bind it at a time.
     */
    public static final int PORT = 8086;

    private AppTestSupport() {
    }

    /** A fresh copy of stubs/server/data, for a test that changes the server's files. */
    public static File copyOfServerData() throws IOException {
        Path src = new File("stubs/server/data").toPath();
        // A new temporary directory on each call, so one test's edits stay in its own copy.
        Path dst = Files.createTempDirectory("iwrite-data");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The root walks first and relativizes to an empty path, which maps to dst itself;
                // every other path keeps its place under dst.
                Path to = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    // The walk lists a directory before its contents, so parent directories exist
                    // before their files are copied.
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dst.toFile();
    }

    public static BackendServer startServer() throws IOException {
        return startServer(copyOfServerData());
    }

    public static BackendServer startServer(File dataDir) throws IOException {
        return BackendServer.start(dataDir, PORT);
    }

    /** The body of a GET of the server's URL (absolute, or relative to the server's root). */
    public static String get(String url) throws IOException {
        return call(new Request.Builder().url(absolute(url)).build());
    }

    /** The body of a form POST, given as name, value, name, value, ... */
    public static String post(String url, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        // Reads the arguments two at a time; a trailing name without a value is dropped, so ("a",
        // "1", "b") adds only a=1.
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        return call(new Request.Builder().url(absolute(url)).post(body.build()).build());
    }

    /** A user registered on the server with a score, as that user's app saves it. */
    public static void user(String id, String netName, int score) throws IOException {
        // Two posts: registration always sends score 0, and the wanted score goes through the
        // separate score endpoint.
        post("web-regist/save-reguser.asp", "username", id, "netname", netName, "grade", "三年级", "score", "0");
        post("web-regist/save-userscore.asp", "username", id, "score", String.valueOf(score));
    }

    /** A question on the server with its reward, as the asker's app posts it. */
    public static void ask(String user, String netName, String title, int reward) throws IOException {
        post("web-regist/save-helpask.asp", "username", user, "netname", netName, "grade", "三年级",
                "helpid", "20240301102000", "helptitle", title, "helpcontent", "求助", "score", String.valueOf(reward));
    }

    private static String absolute(String url) {
        return url.startsWith("http") ? url : "http://127.0.0.1:" + PORT + "/" + url;
    }

    private static String call(Request request) throws IOException {
        // try-with-resources closes the response. A status outside 2xx is not an error here; its
        // body is returned as it is.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * A test rule: before each test it forgets the app's process state and serves a fresh copy
     * of the server's data; after it, it stops the server.
     */
    public static final class Backend extends ExternalResource {
        /** The served copy of stubs/server/data, which a test may change and then restart on. */
        public File data;
        private BackendServer server;
        /**
         * The stub server of answerEverythingWith; at most one of server and other is running.
         */
        private HttpServer other;

        @Override
        protected void before() throws Throwable {
            // The reset comes before serving, so each test starts from fresh process state as well
            // as fresh data.
            resetProcessState();
            data = copyOfServerData();
            server = startServer(data);
        }

        @Override
        protected void after() {
            stop();
        }

        /** Serves the data again, with what the test changed in it, and an empty store. */
        public void restart() throws IOException {
            // Stopping first frees the port for the new server. data keeps the test's edits, while
            // anything the old server held only in memory is gone.
            stop();
            server = startServer(data);
        }

        /** Puts the server out of reach. */
        public void stop() {
            // Each branch nulls its field, so a second stop does nothing, as when after() follows
            // a test's own stop.
            if (server != null) {
                server.stop();
                server = null;
            }
            if (other != null) {
                // Delay 0 stops at once, without waiting for open exchanges.
                other.stop(0);
                other = null;
            }
        }

        /** Puts the server out of reach and answers every request with this status and body instead. */
        public void answerEverythingWith(int status, String reply) throws IOException {
            stop();
            // Backlog 0 leaves the system default.
            other = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            other.createContext("/", ex -> {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                // The length is sent up front and close ends the exchange; every path and method
                // gets the same reply.
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            other.start();
        }
    }

    /** Forgets the app's process-wide state, as a new process would. */
    public static void resetProcessState() throws Exception {
        // Static fields outlive a test in the same JVM, so without clearing m_Info and the two ad
        // flags, one test's state would carry into the next.
        Field instance = CacheInfoMgr.class.getDeclaredField("m_Info");
        instance.setAccessible(true);
        instance.set(null, null);
        CacheInfoMgr.mb_CanReadShowAd = true;
        CacheInfoMgr.mb_CanSearchShowAd = true;
    }

    /** Builds MainActivity through create, start, resume and visible, and lets start-up finish. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without settle, the work that start-up posts would still be queued when the test reads
        // the screen.
        settle();
        return controller;
    }

    /** Runs the main looper until the condition holds (network replies arrive from other threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s. The condition is checked after each idle, so one that already
        // holds returns after a single pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // 20 ms lets other threads post their replies before the next pass.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until no message has arrived for a while. */
    public static void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        // Quiet means 700 ms with nothing to run, and any work restarts that clock: work at 0 ms
        // and 300 ms ends the loop near 1000 ms. The 15 s cap ends it even if messages never stop,
        // without failing.
        while (System.currentTimeMillis() - quietSince < 700 && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    /** Reports a failed image of the shown page to its WebViewClient, as WebView does: the page must stay. */
    public static void assertASubresourceErrorKeepsThePage(WebView web) {
        // Keeps the last loaded data, then reports an error with a null error object for a request
        // proxy that answers false to every call. isForMainFrame() therefore reads false, as for
        // an image.
        Object shown = shadowOf(web).getLastLoadData();
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
        // assertSame needs the very same load object, so any new load, even of the same page,
        // fails the check.
        assertSame(shown, shadowOf(web).getLastLoadData());
    }

    /** The app's preferences file. */
    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name is the app's config_file string.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.config_file), 0);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog and runs what it starts. */
    public static void pressDialogButton(int which) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        // settle runs what the button started before returning.
        settle();
    }

    /** The message of the latest dialog if it is showing, else null. */
    public static String shownDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog with no message view gives "" instead of null, so null only ever means no
        // dialog is showing.
        return message == null ? "" : message.getText().toString();
    }

    /** The rows of a list, as the maps its adapter holds (a footer row is left out). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> rows(ListView list) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Items that are not maps, such as a footer row's data, are left out.
            if (item instanceof Map) {
                rows.add((Map<String, String>) item);
            }
        }
        return rows;
    }

    /** Every text shown under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so nothing under it counts.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are skipped. The walk is depth-first, with a view's own text before its
        // children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

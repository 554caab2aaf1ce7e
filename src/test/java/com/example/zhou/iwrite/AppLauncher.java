/*
 * Drives one full start-up of MainActivity against a local backend serving a fresh copy of the
 * data. It waits until the new-essay list holds rows from the server. It then prints the tab
 * labels, the home grid's texts, each essay row and any dialog on screen, and renders the whole
 * window into a PNG. The server stops in finally, so a failed wait still frees the port for the
 * next run.
 */
package com.example.zhou.iwrite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import backend.BackendServer;

/**
 * Starts the app in Robolectric as Android starts it, with the replacement backend, prints what
 * the first screen shows and saves a picture of it as target/main-screen.png.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Clears CacheInfoMgr's static state first, so the app starts as in a new process even
        // after other tests in the same JVM.
        AppTestSupport.resetProcessState();
        BackendServer server = AppTestSupport.startServer();
        try {
            MainActivity main = AppTestSupport.startMain().get();
            ListView newEssays = main.findViewById(R.id.lv_push_article);
            // The rows come from a network reply on another thread, so the main looper is pumped
            // until the list is non-empty, for up to 15 s.
            AppTestSupport.waitUntil(() -> !AppTestSupport.rows(newEssays).isEmpty());

            StringBuilder tabs = new StringBuilder("== tabs:");
            for (int id : new int[]{R.id.tv_nav_wenku, R.id.tv_nav_push, R.id.tv_nav_ask, R.id.tv_nav_talk, R.id.tv_nav_user}) {
                tabs.append(' ').append(((TextView) main.findViewById(id)).getText());
            }
            System.out.println(tabs);
            System.out.println("== home page: " + String.join(" ", AppTestSupport.texts(main.findViewById(R.id.gv_type_list))));
            System.out.println("== new essays (page 1, from the server):");
            // title, maintype and wordnum are keys of the maps the list's adapter holds.
            for (Map<String, String> row : AppTestSupport.rows(newEssays)) {
                System.out.println("   " + row.get("title") + "  " + row.get("maintype") + "  " + row.get("wordnum"));
            }
            String dialog = AppTestSupport.shownDialogMessage();
            System.out.println("== dialog: " + (dialog == null ? "none" : dialog));

            View root = main.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; the qualifiers set a 360x640 dp
            // screen at xhdpi, that is 720x1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality argument does not matter for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

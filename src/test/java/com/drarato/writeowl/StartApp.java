package com.drarato.writeowl;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarato.writeowl.ui.MainActivity;
import com.drarato.writeowl.util.listAdapters.FileTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.dropbox.DropboxServer;
import standin.dropbox.DropboxSignIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainActivity under Robolectric as a user meets it, with external storage in the
 * folder that -Dwriteowl.storage names (target/storage by default) and the Dropbox stand-ins
 * serving the folder that -Dwriteowl.dropbox names (target/dropbox by default). It grants the
 * storage permission on the prompt; with -Dwriteowl.section=dropbox it then opens the Dropbox
 * section and signs in there. It prints the title and the rows on screen, and writes a
 * screenshot to target/start.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path is made absolute, so it does not depend on where the runner's working directory
        // is.
        File storage = new File(System.getProperty("writeowl.storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        // Served from an absolute folder, like the storage folder.
        DropboxServer.install(new File(System.getProperty("writeowl.dropbox", "target/dropbox")).getAbsoluteFile());
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives each network entry a type name: "WIFI" for Wi-Fi entries and "MOBILE" for all
        // others.
        for (NetworkInfo info : network.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // MainActivity asks for permission during setup. The grant must be recorded in the app and
        // also delivered through the callback with the same request code.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
        shadowOf(Looper.getMainLooper()).idle();
        if ("dropbox".equals(System.getProperty("writeowl.section"))) {
            // Home opens the drawer, and drawer row 1 is the Dropbox section.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            ((ListView) ((ViewGroup) activity.findViewById(R.id.navigation_drawer)).getChildAt(0))
                    .performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(activity).clickMenuItem(R.id.dropbox_login);
            // The activity is paused while the sign-in screen runs and resumed after it, the order
            // a real return from that screen would give.
            controller.pause();
            DropboxSignIn.agree(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            controller.resume();
            settle();
        }

        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView list = activity.findViewById(R.id.fileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileTile row = (FileTile) list.getAdapter().getItem(i);
            System.out.println("  " + row.getFileName() + (row.getDateCreated() == null ? "" : "    " + row.getDateCreated()));
        }
        screenshot(activity, new File("target/start.png"));
        System.out.println("Screenshot: target/start.png");
    }

    /** Lets the app's background work finish and deliver its results. */
    private static void settle() throws InterruptedException {
        // About 2 s (40 × 50 ms). The sleeps let background threads finish, and each idle delivers
        // what they posted to the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

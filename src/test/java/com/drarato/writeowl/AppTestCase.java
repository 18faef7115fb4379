/*
 * Base for Robolectric tests that drive the app through its screens: before each test it points
 * external storage at a fresh temporary folder, makes AsyncTask work run inline and resets the
 * app's static state. startMain starts MainActivity and grants whatever permission it last asked
 * for; the other helpers click menus, dialog buttons and list rows, read texts and titles, pick up
 * the activity the app started last, and write plain or project files for a test to find. Most
 * helpers end in idle so that work posted to the main looper has run before the test checks
 * anything.
 */
package com.drarato.writeowl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.ChapterActivity;
import com.drarato.writeowl.ui.MainActivity;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.ui.uiComponent.TextEditorField;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does: external storage in a fresh folder, the storage permission
 * granted on the app's prompt, background tasks run at once, and helpers for menus, dialogs,
 * list rows and the screens the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * storage is the fake external storage root; projects is the WriteOwlProjects folder inside
     * it, not created here.
     */
    protected File storage;
    protected File projects;
    protected ActivityController<MainActivity> main;

    @Before
    public void setUpDevice() throws Exception {
        storage = temp.newFolder("storage");
        projects = new File(storage, "WriteOwlProjects");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Background work runs at once on the calling thread; results posted back to the main
        // looper still wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app keeps these in static fields, which outlive one test's activities.
        setStatic(MainActivity.class, "homeFragment", null);
        setStatic(MainActivity.class, "cloudFragment", null);
        setStatic(ProjectHome.class, "currentTab", 0);
        setStatic(ChapterActivity.class, "currentTab", 0);
        setStatic(DropBoxController.class, "instance", null);
        DropBoxController.mApi = null;
        // A throwaway TextEditorField is built only to clear its history and call fileSaved before
        // each test.
        new TextEditorField(app()).getHistory().clear();
        new TextEditorField(app()).fileSaved();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the fields are private; the null receiver works only for static fields.
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, such as onPostExecute calls and posted UI
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and grants the storage permission on its prompt. */
    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Reads the permission request the activity made while starting, then grants it both in
        // the shadow app and through the activity's own result callback, with the same request
        // code.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, granted);
        // Lets any work the grant posted finish before the test goes on.
        idle();
        return activity;
    }

    protected static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The screen the app asked to open last, started as Android would start it. */
    protected static <T extends Activity> T opened(Class<T> type) {
        // Takes the intent off Robolectric's queue, so each call sees the next started activity.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent is passed in so the screen reads the same extras the app put there.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Picks an entry of the latest list dialog, such as a long press's Open, Rename, Delete. */
    protected static void choose(String entry) {
        AlertDialog dialog = dialog();
        // The entry is found by its text, so it must match a list item exactly.
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(items.indexOf(entry));
        idle();
    }

    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the latest dialog's field and presses its OK button. */
    protected static void answer(int fieldId, String text) {
        ((EditText) dialog().findViewById(fieldId)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of each row an adapter view shows. */
    protected static List<String> rows(AdapterView<?> list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return rows;
    }

    protected static void tap(AdapterView<?> list, int position) {
        // No row view is passed; the position doubles as the item id.
        list.performItemClick(null, position, position);
        idle();
    }

    protected static void longPress(AdapterView<?> list, int position) {
        // Calls the listener directly, so the list must have an item long-click listener set.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    protected static String title(Activity activity) {
        return activity.getActionBar().getTitle().toString();
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static void write(File file, String text) throws Exception {
        // Parent folders are created first so a test can write anywhere under storage.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static ProjectMetaData project(String name) throws Exception {
        ProjectMetaData pmd = new ProjectMetaData();
        pmd.setProjectName(name);
        pmd.setAuthor("Ann Writer");
        pmd.setDescription("A story");
        pmd.setFileName(name);
        // Date(0) is a fixed creation date, so tests do not depend on the clock.
        pmd.setDateCreated(new Date(0));
        return pmd;
    }

    /** Writes a project file, as NewProject does. */
    protected static File save(File folder, ProjectMetaData pmd) throws Exception {
        folder.mkdirs();
        new FileOperations().write(folder.getPath(), pmd.getFileName(), pmd);
        // The path is built here from the name plus ".hoo" rather than taken from write.
        return new File(folder, pmd.getFileName() + ".hoo");
    }
}

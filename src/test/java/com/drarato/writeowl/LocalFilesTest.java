/*
 * Drives MainActivity's local file browser under Robolectric. projects is the start folder, titled
 * WriteOwlProjects, and storage is the parent that the up item reaches. Tests lay out files on
 * disk, act through menu items, taps, long presses and a simulated pull gesture, then read back
 * rows, the title, toasts or dialog messages. list and names look up the view again on each call,
 * so they still work after the activity is recreated.
 */
package com.drarato.writeowl;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.BookScene;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.MainActivity;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.ui.TextEdit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local file browser. */
public class LocalFilesTest extends AppTestCase {

    private ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.fileList);
    }

    private java.util.List<String> names(MainActivity activity) {
        return rows(list(activity), R.id.fileName);
    }

    @Test
    public void startListsTheProjectsFolderAfterThePermissionPrompt() throws Exception {
        write(new File(projects, "notes.txt"), "hello");
        MainActivity activity = startMain();
        // Start requests two permissions at once, and the toast then reports them granted.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 2);
        assertEquals("File Permissions granted.", ShadowToast.getTextOfLatestToast());
        assertEquals("WriteOwlProjects", title(activity));
        assertEquals(Arrays.asList("notes.txt"), names(activity));
    }

    @Test
    public void drawerSwitchesSectionsAndTheTitleFollows() throws Exception {
        write(new File(projects, "notes.txt"), "hello");
        MainActivity activity = startMain();
        menu(activity, android.R.id.home);
        ListView drawer = (ListView) ((ViewGroup) activity.findViewById(R.id.navigation_drawer)).getChildAt(0);
        assertTrue(drawer.isShown());
        // Row 1 is the Dropbox section and row 0 the local files; choosing a row closes the
        // drawer.
        tap(drawer, 1);
        assertEquals("Dropbox", title(activity));
        assertFalse(drawer.isShown());
        menu(activity, android.R.id.home);
        tap(drawer, 0);
        assertEquals("WriteOwlProjects", title(activity));
        // Reselecting the section on screen, or a rotation, keeps its list.
        menu(activity, android.R.id.home);
        tap(drawer, 0);
        assertTrue(list(activity).isShown());
        // Recreation keeps the local section's list and rows.
        activity = main.recreate().get();
        idle();
        assertTrue(list(activity).isShown());
        assertEquals(Arrays.asList("notes.txt"), names(activity));
    }

    @Test
    public void browseIntoFoldersBackUpAndPullToRefresh() throws Exception {
        new File(projects, "Drafts/Old").mkdirs();
        MainActivity activity = startMain();
        // Row 0 is Drafts, the only entry; tapping it opens the folder and titles the screen with
        // its name.
        tap(list(activity), 0);
        assertEquals("Drafts", title(activity));
        assertEquals(Arrays.asList("Old"), names(activity));
        activity.onBackPressed();
        idle();
        assertEquals("WriteOwlProjects", title(activity));
        // Up goes to the parent of projects, titled with storage's name.
        menu(activity, R.id.up);
        assertEquals(storage.getName(), title(activity));

        write(new File(storage, "late.txt"), "");
        // A file added after the listing appears only after a pull to refresh, and two seconds of
        // looper time are enough for the refresh to finish.
        pull(activity);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(names(activity).contains("late.txt"));
        // Leaving for Dropbox while the refresh waits drops it.
        pull(activity);
        menu(activity, android.R.id.home);
        tap((ListView) ((ViewGroup) activity.findViewById(R.id.navigation_drawer)).getChildAt(0), 1);
        // Dropbox keeps its title after the delay has passed, so the pending local refresh did not
        // bring the local list back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Dropbox", title(activity));
    }

    /**
     * Simulates a downward drag of 395 pixels on the list container: down at y 5, then move and up
     * at y 400, with event times of 0, 10 and 20 ms.
     */
    private static void pull(MainActivity activity) {
        View container = activity.findViewById(R.id.layout_listView);
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    @Test
    public void sortByNameAndByDate() throws Exception {
        // Modification times are 1,000,000, 2,000,000 and 3,000,000 ms for b, C and a. Date
        // ascending therefore gives b, C, a, while name order ignores case and places C after b.
        String[] files = {"b.txt", "C.txt", "a.txt"};
        for (int i = 0; i < files.length; i++) {
            write(new File(projects, files[i]), "");
            new File(projects, files[i]).setLastModified(1000000L * (i + 1));
        }
        MainActivity activity = startMain();
        assertEquals(Arrays.asList("a.txt", "b.txt", "C.txt"), names(activity));
        menu(activity, R.id.sort_des);
        assertEquals(Arrays.asList("C.txt", "b.txt", "a.txt"), names(activity));
        menu(activity, R.id.sort_date_asc);
        assertEquals(Arrays.asList("b.txt", "C.txt", "a.txt"), names(activity));
        menu(activity, R.id.sort_date_des);
        assertEquals(Arrays.asList("a.txt", "C.txt", "b.txt"), names(activity));
        menu(activity, R.id.sort_asc);
        assertEquals(Arrays.asList("a.txt", "b.txt", "C.txt"), names(activity));
    }

    @Test
    public void gridOrListViewAndTheEmptyView() throws Exception {
        new File(projects, "Empty").mkdirs();
        MainActivity activity = startMain();
        menu(activity, R.id.view_grid);
        GridView grid = (GridView) activity.findViewById(R.id.fileGrid);
        assertTrue(grid.isShown());
        assertFalse(list(activity).isShown());
        // Grid cells show their names in fileName2, not in the list row's fileName.
        assertEquals(Arrays.asList("Empty"), rows(grid, R.id.fileName2));
        menu(activity, R.id.view_list);
        assertTrue(list(activity).isShown());
        tap(list(activity), 0);
        // Entering the empty folder shows empty1 and hides the list.
        assertTrue(activity.findViewById(R.id.empty1).isShown());
        assertFalse(list(activity).isShown());
    }

    @Test
    public void newFolderChecksItsName() {
        MainActivity activity = startMain();
        menu(activity, R.id.new_folder);
        answer(R.id.renameFile, "Notes");
        assertTrue(new File(projects, "Notes").isDirectory());
        assertEquals(Arrays.asList("Notes"), names(activity));
        menu(activity, R.id.new_folder);
        // The second try at the same name is refused because the folder already exists.
        answer(R.id.renameFile, "Notes");
        assertEquals("Folder already exists", message());
        menu(activity, R.id.new_folder);
        // A dot makes a folder name invalid.
        answer(R.id.renameFile, "a.b");
        assertEquals("Folder name is invalid", message());
    }

    @Test
    public void longPressFolderRenamesAndDeletesOnlyWhenEmpty() throws Exception {
        new File(projects, "Draft/inner").mkdirs();
        MainActivity activity = startMain();
        longPress(list(activity), 0);
        choose("Rename");
        answer(R.id.renameFile, "Final");
        // Rename keeps the folder's contents. Delete is refused while inner exists, then succeeds
        // once the folder is empty.
        assertTrue(new File(projects, "Final/inner").isDirectory());
        longPress(list(activity), 0);
        choose("Delete");
        press(BUTTON_POSITIVE);
        assertEquals("Cannot delete non-empty folder.", message());
        new File(projects, "Final/inner").delete();
        longPress(list(activity), 0);
        choose("Delete");
        press(BUTTON_POSITIVE);
        assertFalse(new File(projects, "Final").exists());
        assertEquals("Folder was deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressProjectOpensRenamesExportsAndDeletes() throws Exception {
        ProjectMetaData pmd = project("Novel");
        BookChapter chapter = new BookChapter();
        chapter.setTitle("One");
        BookScene scene = new BookScene();
        scene.setContent("It began.");
        chapter.addScene(scene);
        pmd.addChapter(chapter);
        // Novel.hoo sorts before Other.hoo, so row 0 is Novel.
        save(projects, pmd);
        save(projects, project("Other"));
        MainActivity activity = startMain();
        longPress(list(activity), 0);
        choose("Open");
        assertEquals("Novel", opened(ProjectHome.class).getMetaData().getFileName());

        longPress(list(activity), 0);
        choose("Export");
        // After the export the rows are manuscript.txt, Novel.hoo and Other.hoo in
        // case-insensitive order, so row 1 is Novel. Renaming it to Other clashes and overwrites
        // Other.hoo once confirmed.
        answer(R.id.renameFile, "manuscript");
        assertEquals("NOVEL\nby Ann Writer\n\nONE\n\nIt began.", read(new File(projects, "manuscript.txt")));

        longPress(list(activity), 1);
        choose("Rename");
        answer(R.id.renameFile, "Other");
        assertEquals("Are you sure that you want to overwrite this file?", message());
        press(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("manuscript.txt", "Other.hoo"), names(activity));

        // Row 1 is now Other.hoo, the only project left.
        longPress(list(activity), 1);
        choose("Delete");
        press(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("manuscript.txt"), names(activity));
    }

    @Test
    public void longPressTextFileOpensRenamesAndDeletes() throws Exception {
        write(new File(projects, "notes.txt"), "hello");
        MainActivity activity = startMain();
        longPress(list(activity), 0);
        choose("Open");
        assertEquals("hello", text(opened(TextEdit.class), R.id.editTextView));
        longPress(list(activity), 0);
        choose("Rename");
        // Rename keeps the contents and adds .txt, so notes.txt becomes ideas.txt.
        answer(R.id.renameFile, "ideas");
        assertEquals("hello", read(new File(projects, "ideas.txt")));
        longPress(list(activity), 0);
        choose("Delete");
        press(BUTTON_POSITIVE);
        assertFalse(new File(projects, "ideas.txt").exists());
        assertEquals("File was deleted.", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the project screens end to end under Robolectric. Each test saves or creates a project,
 * opens it from the main file list, and walks its screens with helpers inherited from AppTestCase.
 * It then checks both the text on screen and the project read back from its .hoo file. The private
 * helpers build on one another: openProject saves a project and taps its row, list switches a
 * pager tab before fetching a list, and renameMoveDeleteFirst chains long press, rename, drag and
 * delete on any DragSortListView. Tests share the projects folder, and each step expects the
 * screen opened by the previous one.
 */
package com.drarato.writeowl;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.BookCharacter;
import com.drarato.writeowl.projectData.BookIdea;
import com.drarato.writeowl.projectData.BookItem;
import com.drarato.writeowl.projectData.BookLocation;
import com.drarato.writeowl.projectData.BookScene;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.BrainstormActivity;
import com.drarato.writeowl.ui.ChapterActivity;
import com.drarato.writeowl.ui.CharacterActivity;
import com.drarato.writeowl.ui.EditChapter;
import com.drarato.writeowl.ui.EditCharacter;
import com.drarato.writeowl.ui.EditIdea;
import com.drarato.writeowl.ui.EditItem;
import com.drarato.writeowl.ui.EditLocation;
import com.drarato.writeowl.ui.EditScene;
import com.drarato.writeowl.ui.EditSettings;
import com.drarato.writeowl.ui.ItemActivity;
import com.drarato.writeowl.ui.LocationActivity;
import com.drarato.writeowl.ui.MainActivity;
import com.drarato.writeowl.ui.NewChapter;
import com.drarato.writeowl.ui.NewCharacter;
import com.drarato.writeowl.ui.NewIdea;
import com.drarato.writeowl.ui.NewItem;
import com.drarato.writeowl.ui.NewLocation;
import com.drarato.writeowl.ui.NewProject;
import com.drarato.writeowl.ui.NewScene;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.ui.SceneActivity;
import com.drarato.writeowl.util.FileOperations;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Projects, their details, exports and lists. */
public class ProjectTest extends AppTestCase {

    /**
     * Reads the project back with FileOperations rather than from the activity's in-memory copy,
     * so assertions prove what reached the disk; the name is given without extension, e.g. "Saga"
     * reads projects/Saga.hoo.
     */
    private ProjectMetaData onDisk(String name) throws Exception {
        return FileOperations.read(new File(projects, name + ".hoo").getPath());
    }

    /** Starts the app and taps the project in the Local list. */
    private ProjectHome openProject(ProjectMetaData pmd) throws Exception {
        // Saved before MainActivity starts so that its row is already there when the file list is
        // read.
        save(projects, pmd);
        MainActivity main = startMain();
        ListView files = (ListView) main.findViewById(R.id.fileList);
        // Rows show the file name with the .hoo extension, so the index is looked up by that full
        // name; a missing row would make indexOf return -1.
        tap(files, rows(files, R.id.fileName).indexOf(pmd.getFileName() + ".hoo"));
        return opened(ProjectHome.class);
    }

    /** Clicks a tab of a pager screen and waits for the page to scroll in. */
    private static void tab(Activity activity, int indicatorId, int pagerId, int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(indicatorId)).getChildAt(0)).getChildAt(index).performClick();
        // The first idle runs what the click queued on the main looper before the pager is asked
        // to scroll; computeScroll advances the pager, and the second idle runs anything that step
        // queued.
        idle();
        activity.findViewById(pagerId).computeScroll();
        idle();
    }

    /**
     * Tab indexes count from zero, e.g. 1 is BRAINSTORM on ProjectHome but the scene list on
     * ChapterActivity.
     */
    private static DragSortListView list(Activity activity, int tab, int listId) {
        // ProjectHome and the chapter screen use different indicator and pager ids, so the
        // activity type picks the pair; any activity that is not a ProjectHome is treated as the
        // chapter screen.
        if (activity instanceof ProjectHome) {
            tab(activity, R.id.titles, R.id.pager, tab);
        } else {
            tab(activity, R.id.titlesChapter, R.id.pagerChapter, tab);
        }
        // Looked up after the switch, so the caller gets the list of the page just brought in.
        return (DragSortListView) activity.findViewById(listId);
    }

    /** Drops a dragged row, as DragSortListView does when the drag ends. */
    private static void drag(DragSortListView list, int from, int to) throws Exception {
        // The drop listener is private to DragSortListView, so reflection reads mDropListener and
        // calls drop directly instead of simulating a touch drag; from and to are positions, e.g.
        // drop(0, 1) moves the first row below the second.
        Field field = DragSortListView.class.getDeclaredField("mDropListener");
        field.setAccessible(true);
        ((DragSortListView.DropListener) field.get(list)).drop(from, to);
        // Lets anything the drop queued on the main looper run before the caller inspects the
        // list.
        idle();
    }

    private static List<String> titles(ListView list) {
        // The title of each row sits in its textList view; the result keeps list order.
        return rows(list, R.id.textList);
    }

    /**
     * Renames the first row through its long press, drags it below the second, then deletes the
     * row that came up first: the renamed one is left alone.
     */
    private static void renameMoveDeleteFirst(DragSortListView list, String name) throws Exception {
        // Renaming before the move means the new title travels with its row, so it ends up at
        // position 1.
        longPress(list, 0);
        choose("Rename");
        answer(R.id.renameFile, name);
        // The second row's object is kept so the move can be checked by identity rather than by
        // title.
        Object second = list.getItemAtPosition(1);
        drag(list, 0, 1);
        // After drop(0, 1) the former second row must be the very same object at position 0.
        assertSame(second, list.getItemAtPosition(0));
        // The row now first is the one that was not renamed, so deleting it leaves only the
        // renamed row, e.g. ["Towers"].
        longPress(list, 0);
        choose("Delete");
        // Confirms the deletion in the dialog that Delete opens.
        press(BUTTON_POSITIVE);
        assertEquals(Arrays.asList(name), titles(list));
    }

    @Test
    public void newProjectChecksItsFieldsAndAsksBeforeOverwriting() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.new_project);
        NewProject form = opened(NewProject.class);
        type(form, R.id.projectName, "Saga");
        type(form, R.id.authorName, "Ann");
        type(form, R.id.description, "Long");
        // A file name containing a dot is refused with a dialog message before the project opens.
        type(form, R.id.fileName, "sa.ga");
        click(form, R.id.submitButton);
        assertEquals("File Name is not valid", message());
        // Only the file name is corrected; the other fields typed earlier stay filled in on the
        // same form.
        type(form, R.id.fileName, "saga");
        click(form, R.id.submitButton);
        assertEquals("Saga", opened(ProjectHome.class).getMetaData().getProjectName());
        assertEquals("Project \"Saga\" was created.", ShadowToast.getTextOfLatestToast());

        // The same form is submitted again after saga.hoo was created, so this time it must ask
        // before overwriting.
        type(form, R.id.projectName, "Saga Two");
        click(form, R.id.submitButton);
        assertEquals("saga.hoo exists.\nDo you want to overwrite this file?", message());
        press(BUTTON_POSITIVE);
        // Confirming the overwrite replaces the file: saga.hoo now holds the new project name.
        assertEquals("Saga Two", onDisk("saga").getProjectName());
        // A name of one space still reaches the overwrite prompt first; the blank-name message
        // only appears after confirming.
        type(form, R.id.projectName, " ");
        click(form, R.id.submitButton);
        press(BUTTON_POSITIVE);
        assertEquals("Project Name should not be blank", message());
    }

    @Test
    public void projectHomeShowsSixTabsAndTheGeneralDetails() throws Exception {
        ProjectHome home = openProject(project("Saga"));
        // The indicator's first child holds one TextView per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.titles)).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            android.widget.TextView tab = (android.widget.TextView) tabs.getChildAt(i);
            names.add(tab.getText().toString());
            // A label fits when its measured width plus left and right padding is at most the tab
            // width; a long label such as BRAINSTORM fails if its tab is too narrow.
            assertTrue(names.get(i) + " is cut off", tab.getPaint().measureText(names.get(i))
                    + tab.getTotalPaddingLeft() + tab.getTotalPaddingRight() <= tab.getWidth());
        }
        assertEquals(Arrays.asList("GENERAL", "BRAINSTORM", "CHAPTERS", "CHARACTERS", "LOCATIONS", "ITEMS"), names);
        // The general page shows the fields of project("Saga"); the file name appears without its
        // .hoo extension.
        assertEquals("Saga", text(home, R.id.projectName2));
        assertEquals("Ann Writer", text(home, R.id.authorName2));
        assertEquals("A story", text(home, R.id.description2));
        assertEquals("Saga", text(home, R.id.fileName2));
        // Index 5 is the last tab, ITEMS; this project has no items, so the empty-list text is
        // shown.
        tab(home, R.id.titles, R.id.pager, 5);
        assertEquals(5, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(home.findViewById(R.id.emptyTextViewItems).isShown());
    }

    @Test
    public void editSettingsSavesChangesUnderANewFileName() throws Exception {
        ProjectHome home = openProject(project("Saga"));
        click(home, R.id.EditButton);
        EditSettings edit = opened(EditSettings.class);
        assertEquals("Saga", text(edit, R.id.projectName));
        type(edit, R.id.projectName, "Saga Renamed");
        // A new file name saves the project under that name, which onDisk proves by reading
        // renamed.hoo.
        type(edit, R.id.fileName, "renamed");
        click(edit, R.id.submitButton);
        assertEquals("Saga Renamed", opened(ProjectHome.class).getMetaData().getProjectName());
        assertEquals("renamed", onDisk("renamed").getFileName());

        // taken.hoo is written first so the next save collides with an existing file.
        save(projects, project("taken"));
        type(edit, R.id.fileName, "taken");
        click(edit, R.id.submitButton);
        assertEquals("taken.hoo exists.\nDo you want to overwrite this file?", message());

        // Leaving the screen while its check runs drops the check.
        List<Runnable> pending = new ArrayList<>();
        // Async tasks are held in a list instead of run, so the screen can be destroyed while its
        // file check is still pending.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        // A fresh EditSettings built from the same intent runs the check that is held back.
        ActivityController<EditSettings> again = Robolectric.buildActivity(EditSettings.class, edit.getIntent()).setup();
        type(again.get(), R.id.fileName, "later");
        click(again.get(), R.id.submitButton);
        // The screen is paused, stopped and destroyed before any held task runs.
        again.pause().stop().destroy();
        // The held tasks run only now; the check they carry must not write later.hoo for the
        // destroyed screen.
        pending.forEach(Runnable::run);
        idle();
        assertFalse(new File(projects, "later.hoo").exists());
    }

    @Test
    public void exportTheManuscriptAndEachList() throws Exception {
        ProjectMetaData pmd = project("Saga");
        // One entry of each kind gives every export something to list.
        BookChapter chapter = new BookChapter();
        chapter.setTitle("Dawn");
        chapter.setTimeline("Day 1");
        pmd.addChapter(chapter);
        pmd.addCharacter(new BookCharacter());
        pmd.addLocation(new BookLocation());
        pmd.addItem(new BookItem());
        pmd.addIdea(new BookIdea());
        ProjectHome home = openProject(pmd);
        // buttons and firstLines are parallel arrays: button i writes export<i>.txt, whose first
        // line must be firstLines[i], e.g. index 2 writes export2.txt starting "SAGA - CHAPTER
        // LIST".
        int[] buttons = {R.id.ExportButton, R.id.ExportCharactersButton, R.id.ExportChaptersButton,
                R.id.ExportLocationsButton, R.id.ExportItemsButton, R.id.ExportIdeasButton};
        String[] firstLines = {"SAGA", "SAGA - CHARACTER LIST", "SAGA - CHAPTER LIST",
                "SAGA - LOCATION LIST", "SAGA - ITEM LIST", "SAGA - IDEA LIST"};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            answer(R.id.renameFile, "export" + i);
            // Only the first line is compared; the manuscript's first line is the project name in
            // capitals.
            assertEquals(firstLines[i], read(new File(projects, "export" + i + ".txt")).split("\n")[0]);
        }
        // Only the latest toast is checked, and the loop ends with the idea export.
        assertEquals("Idea List was created", ShadowToast.getTextOfLatestToast());
        // Reusing export0 collides with the file from the first pass, so a confirmation appears
        // instead of an overwrite.
        click(home, R.id.ExportButton);
        answer(R.id.renameFile, "export0");
        assertEquals("Are you sure that you want to overwrite \"export0.txt\"?", message());
        click(home, R.id.ExportButton);
        // A dot in the export name is refused; this message spells "File name" with a lower-case
        // n, unlike the project form's.
        answer(R.id.renameFile, "bad.name");
        assertEquals("File name is not valid", message());
    }

    @Test
    public void brainstormIdeasAddViewEditRenameReorderDelete() throws Exception {
        ProjectHome home = openProject(project("Saga"));
        // The brainstorm page is shown before its addIdea menu item is chosen.
        list(home, 1, R.id.brainstormList);
        menu(home, R.id.addIdea);
        NewIdea add = opened(NewIdea.class);
        type(add, R.id.ideaName, "Dragons");
        type(add, R.id.idea, "They fly");
        click(add, R.id.submitButton);
        home = opened(ProjectHome.class);
        // The NewIdea form is still there after ProjectHome opened, so submitting it again with
        // the same title gives the duplicate message.
        add.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals("This idea already exists", message());
        // Changing the title to Castles lets the same form add a second idea.
        type(add, R.id.ideaName, "Castles");
        click(add, R.id.submitButton);
        home = opened(ProjectHome.class);

        DragSortListView ideas = list(home, 1, R.id.brainstormList);
        // Ideas are listed in the order they were added.
        assertEquals(Arrays.asList("Dragons", "Castles"), titles(ideas));
        tap(ideas, 0);
        BrainstormActivity view = opened(BrainstormActivity.class);
        assertEquals("They fly", text(view, R.id.idea));
        click(view, R.id.EditButtonIdea);
        EditIdea edit = opened(EditIdea.class);
        type(edit, R.id.idea, "They breathe fire");
        click(edit, R.id.submitButton);
        // The edit is already in Saga.hoo; idea 0 is Dragons.
        assertEquals("They breathe fire", onDisk("Saga").getIdea(0).getIdea());

        home = opened(ProjectHome.class);
        ideas = list(home, 1, R.id.brainstormList);
        // Dragons becomes Towers, moves below Castles, and Castles is deleted, leaving Towers as
        // the only idea, first in the file.
        renameMoveDeleteFirst(ideas, "Towers");
        assertEquals("Towers", onDisk("Saga").getIdea(0).getTitle());
        assertEquals(1, onDisk("Saga").getIdeas().size());
    }

    @Test
    public void chaptersAddOpenEditRenameReorderDelete() throws Exception {
        ProjectMetaData pmd = project("Saga");
        // A chapter saved beforehand makes the added one land second, at index 1.
        BookChapter first = new BookChapter();
        first.setTitle("Dawn");
        pmd.addChapter(first);
        ProjectHome home = openProject(pmd);
        list(home, 2, R.id.chapterList);
        menu(home, R.id.addChapter);
        NewChapter add = opened(NewChapter.class);
        type(add, R.id.chapterName, "Dusk");
        type(add, R.id.timeline, "Evening");
        click(add, R.id.submitButton);
        home = opened(ProjectHome.class);

        DragSortListView chapters = list(home, 2, R.id.chapterList);
        assertEquals(Arrays.asList("Dawn", "Dusk"), titles(chapters));
        // Row 1 is Dusk, the chapter just added.
        tap(chapters, 1);
        ChapterActivity chapter = opened(ChapterActivity.class);
        assertEquals("Dusk", text(chapter, R.id.chapterTitle2));
        assertEquals("Evening", text(chapter, R.id.timeline2));
        click(chapter, R.id.EditButtonChapter);
        EditChapter edit = opened(EditChapter.class);
        type(edit, R.id.timeline, "Night");
        click(edit, R.id.submitButton);
        // After editing, the chapter screen and the file both hold the new timeline.
        assertEquals("Night", text(opened(ChapterActivity.class), R.id.timeline2));
        assertEquals("Night", onDisk("Saga").getChapter(1).getTimeline());

        // Renaming Dawn to the existing title Dusk is refused as a duplicate;
        // renameMoveDeleteFirst then renames that same first row.
        longPress(chapters, 0);
        choose("Rename");
        answer(R.id.renameFile, "Dusk");
        assertEquals("This chapter already exists", message());
        renameMoveDeleteFirst(chapters, "Morning");
        assertEquals("Morning", onDisk("Saga").getChapter(0).getTitle());
        assertEquals(1, onDisk("Saga").getChapterList().size());
    }

    @Test
    public void scenesAddViewEditRenameReorderDelete() throws Exception {
        ProjectMetaData pmd = project("Saga");
        BookChapter chapter = new BookChapter();
        chapter.setTitle("Dawn");
        BookScene scene = new BookScene();
        scene.setTitle("Wake");
        chapter.addScene(scene);
        pmd.addChapter(chapter);
        ProjectHome home = openProject(pmd);
        // Scenes belong to a chapter, so the chapter is opened from tab 2 and its scenes are on
        // tab 1 of the chapter screen.
        tap(list(home, 2, R.id.chapterList), 0);
        ChapterActivity chapterScreen = opened(ChapterActivity.class);
        list(chapterScreen, 1, R.id.sceneList);
        menu(chapterScreen, R.id.addScene);
        NewScene add = opened(NewScene.class);
        type(add, R.id.sceneTitle, "Fight");
        type(add, R.id.sceneContent, "Swords clash.");
        click(add, R.id.submitButtonScene);
        // Adding a scene reports success with a toast.
        assertEquals("Scene was created", ShadowToast.getTextOfLatestToast());
        chapterScreen = opened(ChapterActivity.class);

        DragSortListView scenes = list(chapterScreen, 1, R.id.sceneList);
        assertEquals(Arrays.asList("Wake", "Fight"), titles(scenes));
        tap(scenes, 1);
        SceneActivity view = opened(SceneActivity.class);
        assertEquals("Swords clash.", text(view, R.id.sceneContent));
        click(view, R.id.EditButtonScene);
        EditScene edit = opened(EditScene.class);
        type(edit, R.id.mood, "Grim");
        click(edit, R.id.submitButtonScene);
        // getScene(1) is Fight, the scene added after Wake.
        assertEquals("Grim", onDisk("Saga").getChapter(0).getScene(1).getMood());

        chapterScreen = opened(ChapterActivity.class);
        scenes = list(chapterScreen, 1, R.id.sceneList);
        renameMoveDeleteFirst(scenes, "Rise");
        // Wake became Rise and was moved below Fight, which was then deleted.
        assertEquals("Rise", onDisk("Saga").getChapter(0).getScene(0).getTitle());
        assertEquals(1, onDisk("Saga").getChapter(0).getSceneList().size());
    }

    @Test
    public void charactersAddViewEditRenameReorderDelete() throws Exception {
        ProjectMetaData pmd = project("Saga");
        // A blank BookCharacter is listed as "New Character", so it stays first and the added one
        // goes second.
        pmd.addCharacter(new BookCharacter());
        ProjectHome home = openProject(pmd);
        list(home, 3, R.id.characterList);
        menu(home, R.id.addCharacter);
        NewCharacter add = opened(NewCharacter.class);
        type(add, R.id.fullName, "Ada King");
        type(add, R.id.nickname, "Ada");
        ((CheckBox) add.findViewById(R.id.majorCharacter)).setChecked(true);
        click(add, R.id.submitButton);
        home = opened(ProjectHome.class);

        DragSortListView characters = list(home, 3, R.id.characterList);
        assertEquals(Arrays.asList("New Character", "Ada King"), titles(characters));
        tap(characters, 1);
        CharacterActivity view = opened(CharacterActivity.class);
        // The checked major-character box is shown as the text Yes on the view screen.
        assertEquals("Yes", text(view, R.id.majorCharacter));
        click(view, R.id.EditButtonCharacter);
        EditCharacter edit = opened(EditCharacter.class);
        type(edit, R.id.dialect, "Cockney");
        click(edit, R.id.submitButton);
        // Character 1 is Ada King, the one just edited.
        assertEquals("Cockney", onDisk("Saga").getCharacter(1).getDialect());

        home = opened(ProjectHome.class);
        characters = list(home, 3, R.id.characterList);
        renameMoveDeleteFirst(characters, "Bo");
        // Characters are renamed through their full name.
        assertEquals("Bo", onDisk("Saga").getCharacter(0).getFullName());
        assertEquals(1, onDisk("Saga").getCharacterList().size());
    }

    @Test
    public void locationsAddViewEditRenameReorderDelete() throws Exception {
        ProjectMetaData pmd = project("Saga");
        // A blank BookLocation is listed as "New Location", ahead of the added Harbour.
        pmd.addLocation(new BookLocation());
        ProjectHome home = openProject(pmd);
        list(home, 4, R.id.locationList);
        menu(home, R.id.addLocation);
        NewLocation add = opened(NewLocation.class);
        type(add, R.id.locationName, "Harbour");
        type(add, R.id.climate, "Wet");
        click(add, R.id.submitButton);
        home = opened(ProjectHome.class);

        DragSortListView locations = list(home, 4, R.id.locationList);
        assertEquals(Arrays.asList("New Location", "Harbour"), titles(locations));
        tap(locations, 1);
        LocationActivity view = opened(LocationActivity.class);
        assertEquals("Wet", text(view, R.id.climate));
        click(view, R.id.EditButtonLocation);
        EditLocation edit = opened(EditLocation.class);
        type(edit, R.id.climate, "Stormy");
        click(edit, R.id.submitButton);
        // Location 1 is Harbour, the one edited.
        assertEquals("Stormy", onDisk("Saga").getLocation(1).getClimate());

        home = opened(ProjectHome.class);
        locations = list(home, 4, R.id.locationList);
        renameMoveDeleteFirst(locations, "Keep");
        // A rename sets the location's name, read here with getNameOfLocation.
        assertEquals("Keep", onDisk("Saga").getLocation(0).getNameOfLocation());
        assertEquals(1, onDisk("Saga").getLocationList().size());
    }

    @Test
    public void itemsAddViewEditRenameReorderDelete() throws Exception {
        ProjectMetaData pmd = project("Saga");
        // A blank BookItem is listed as "New Item", ahead of the added Sword.
        pmd.addItem(new BookItem());
        ProjectHome home = openProject(pmd);
        list(home, 5, R.id.itemList);
        menu(home, R.id.addItem);
        NewItem add = opened(NewItem.class);
        type(add, R.id.itemName, "Sword");
        type(add, R.id.itemDescription, "Sharp");
        click(add, R.id.submitButton);
        home = opened(ProjectHome.class);

        DragSortListView items = list(home, 5, R.id.itemList);
        assertEquals(Arrays.asList("New Item", "Sword"), titles(items));
        tap(items, 1);
        ItemActivity view = opened(ItemActivity.class);
        assertEquals("Sharp", text(view, R.id.itemDescription));
        click(view, R.id.EditButtonItem);
        EditItem edit = opened(EditItem.class);
        ((CheckBox) edit.findViewById(R.id.majorItem)).setChecked(true);
        click(edit, R.id.submitButton);
        // The checkbox change is saved to the file for item 1, Sword.
        assertTrue(onDisk("Saga").getItem(1).isMajorItem());

        home = opened(ProjectHome.class);
        items = list(home, 5, R.id.itemList);
        renameMoveDeleteFirst(items, "Shield");
        // A rename sets the item's name.
        assertEquals("Shield", onDisk("Saga").getItem(0).getName());
        assertEquals(1, onDisk("Saga").getItemList().size());
    }
}

/*
 * Drives the app's Dropbox paths end to end under Robolectric. setUpDropbox has DropboxServer
 * serve a fresh temporary folder, so each test lays out remote files as plain files there and
 * checks the results the same way. signIn walks the drawer and the sign-in flow, and each test
 * then browses, opens and saves through the screens. UI steps come from AppTestCase helpers, and
 * main is the activity controller that signIn pauses and resumes. Several tests end by calling
 * DropboxServer.revokeTokens, which makes later calls fail, and then check the error text that
 * screen shows.
 */
package com.drarato.writeowl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarato.writeowl.projectData.BookIdea;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.EditSettings;
import com.drarato.writeowl.ui.MainActivity;
import com.drarato.writeowl.ui.NewIdea;
import com.drarato.writeowl.ui.NewProject;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.ui.TextEdit;
import com.drarato.writeowl.ui.uiComponent.TextEditorField;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.dropbox.DropboxServer;
import standin.dropbox.DropboxSignIn;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Dropbox section and the Dropbox branch of every screen, against the stand-ins. */
public class DropboxTest extends AppTestCase {
    /**
     * Folder served as the Dropbox root; a file at Books/plan.txt under it is the app's /Books
     * folder.
     */
    private File dropbox;

    @Before
    public void setUpDropbox() throws Exception {
        dropbox = temp.newFolder("dropbox");
        DropboxServer.install(dropbox);
        // Clears the static sign-in result so that a result left by an earlier test cannot
        // complete this test's sign-in.
        com.dropbox.core.android.AuthActivity.result = null;
        // The device names its networks as a phone does.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network info gets the type name WIFI if it is a Wi-Fi network and MOBILE otherwise,
        // written straight into the mTypeName field by reflection.
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Starts the app, goes to the Dropbox section and signs in there. */
    private MainActivity signIn() {
        MainActivity activity = startMain();
        menu(activity, android.R.id.home);
        // Drawer row 1 is the Dropbox section; LocalFilesTest checks its title.
        tap((ListView) ((ViewGroup) activity.findViewById(R.id.navigation_drawer)).getChildAt(0), 1);
        menu(activity, R.id.dropbox_login);
        // The login item starts the sign-in activity. The main activity is paused while
        // DropboxSignIn.agree answers that started intent, then resumed as a returning app would
        // be, and idle lets the listing load.
        main.pause();
        DropboxSignIn.agree(shadowOf(app()).getNextStartedActivity());
        main.resume();
        idle();
        return activity;
    }

    /**
     * Reads the names shown in the file list, in display order, from each row's fileName view.
     */
    private static List<String> names(MainActivity activity) {
        return rows((ListView) activity.findViewById(R.id.fileList), R.id.fileName);
    }

    private static void open(MainActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.fileList);
        // indexOf gives -1 for a name not in the list, so callers must pass a listed name.
        tap(list, rows(list, R.id.fileName).indexOf(name));
    }

    private ProjectMetaData onDropbox(String path) throws Exception {
        // FileOperations.read requires a path ending in .hoo, so this only works on project files.
        return FileOperations.read(new File(dropbox, path).getPath());
    }

    @Test
    public void signInFromTheDropboxMenuKeepsTheToken() throws Exception {
        // The file is written before sign-in yet is listed afterwards, which shows the listing is
        // fetched from Dropbox after signing in.
        write(new File(dropbox, "notes.txt"), "hi");
        MainActivity activity = signIn();
        assertTrue(DropBoxController.isLoggedIn());
        // The token is kept in the "dropbox" shared preferences under the key access_token.
        assertNotNull(app().getSharedPreferences("dropbox", 0).getString("access_token", null));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.new_project));
        assertEquals("Dropbox", title(activity));
        assertEquals(Arrays.asList("notes.txt"), names(activity));
    }

    @Test
    public void browseDropboxFoldersAndGoBack() throws Exception {
        new File(dropbox, "Books/Drafts").mkdirs();
        write(new File(dropbox, "Books/plan.txt"), "");
        MainActivity activity = signIn();
        open(activity, "Books");
        // Recreating the activity checks that the open folder, its title and its rows survive a
        // configuration change.
        activity = main.recreate().get();
        idle();
        assertEquals("Books", title(activity));
        assertEquals(Arrays.asList("Drafts", "plan.txt"), names(activity));
        open(activity, "Drafts");
        // Drafts has no entries, so the empty view is shown in place of rows.
        assertTrue(activity.findViewById(R.id.empty1).isShown());
        activity.onBackPressed();
        idle();
        // A folder gone from Dropbox since the list was shown does not join the history.
        new File(dropbox, "Books/Drafts").delete();
        open(activity, "Drafts");
        // The failed open leaves the title at Books. The next back then goes straight to the root
        // listing, which proves that no history entry was added for the missing folder.
        assertEquals("Dropbox could not be reached.", message());
        assertEquals("Books", title(activity));
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Books"), names(activity));
        activity.onBackPressed();
        // Back at the Dropbox root leaves the app, which shows up as a started activity with
        // action MAIN.
        assertEquals("android.intent.action.MAIN", shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void aDropboxProjectUploadsEverySave() throws Exception {
        ProjectMetaData pmd = project("Saga");
        pmd.addIdea(new BookIdea());
        // Saga.hoo is written under Books in the Dropbox folder, together with one blank idea.
        save(new File(dropbox, "Books"), pmd);
        MainActivity activity = signIn();
        open(activity, "Books");
        open(activity, "Saga.hoo");
        ProjectHome home = opened(ProjectHome.class);
        // The static directory records the Dropbox folder the project was opened from, with a
        // leading slash.
        assertEquals("/Books", ProjectHome.getDropboxDirectory());
        click(home, R.id.ExportIdeasButton);
        answer(R.id.renameFile, "ideas");
        // The export lands beside the project in the same Dropbox folder and contains the one
        // blank idea.
        assertEquals("SAGA - IDEA LIST\n\nNew Idea\n", read(new File(dropbox, "Books/ideas.txt")));

        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.titles)).getChildAt(0)).getChildAt(1).performClick();
        idle();
        menu(home, R.id.addIdea);
        NewIdea add = opened(NewIdea.class);
        type(add, R.id.ideaName, "Dragons");
        click(add, R.id.submitButton);
        // The new idea sits at index 1, after the idea saved at setup. Reading the .hoo file
        // straight after submit shows that adding an idea uploads the project.
        assertEquals("Dragons", onDropbox("Books/Saga.hoo").getIdea(1).getTitle());
    }

    @Test
    public void newProjectInADropboxFolderAsksDropboxWhetherItExists() throws Exception {
        new File(dropbox, "Books").mkdirs();
        MainActivity activity = signIn();
        open(activity, "Books");
        menu(activity, R.id.new_project);
        NewProject form = opened(NewProject.class);
        type(form, R.id.projectName, "Saga");
        type(form, R.id.authorName, "Ann");
        type(form, R.id.fileName, "saga");
        click(form, R.id.submitButton);
        // The file name field names the file, not the project name: "saga" becomes Books/saga.hoo.
        assertEquals("Saga", onDropbox("Books/saga.hoo").getProjectName());
        assertEquals("/Books", ProjectHome.getDropboxDirectory());
        opened(ProjectHome.class);

        // Submitting the same form again finds saga.hoo on Dropbox and asks to overwrite. Once
        // tokens are revoked, the existence check fails and the create error shows instead.
        click(form, R.id.submitButton);
        assertEquals("saga.hoo exists.\nDo you want to overwrite this file?", message());
        DropboxServer.revokeTokens();
        click(form, R.id.submitButton);
        assertEquals("Error creating project saga.hoo", message());
    }

    @Test
    public void editSaveSaveAsAndRenameADropboxTextFile() throws Exception {
        write(new File(dropbox, "notes.txt"), "Hello");
        new File(dropbox, "Archive").mkdirs();
        write(new File(dropbox, "Archive/taken.txt"), "old");
        MainActivity activity = signIn();
        open(activity, "notes.txt");
        TextEdit edit = opened(TextEdit.class);
        assertEquals("Hello", text(edit, R.id.editTextView));
        ((TextEditorField) edit.findViewById(R.id.editTextView)).append(" there");
        menu(edit, R.id.saveButton);
        // Save writes the edited text back over the same Dropbox path.
        assertEquals("Hello there", read(new File(dropbox, "notes.txt")));

        menu(edit, R.id.renameButton);
        answer(R.id.renameFile, "letter");
        // Rename adds .txt, retitles the editor and removes the old file, so notes.txt becomes
        // letter.txt.
        assertEquals("letter.txt", title(edit));
        assertEquals("Hello there", read(new File(dropbox, "letter.txt")));
        assertFalse(new File(dropbox, "notes.txt").exists());

        menu(edit, R.id.saveAsButton);
        // The save-as dialog lists the folder of the file being edited. Tapping row 0, Archive,
        // enters it before the name is given, so copy.txt is written under Archive.
        ListView folder = (ListView) dialog().findViewById(R.id.saveAsListView);
        assertEquals(Arrays.asList("Archive", "letter.txt"), rows(folder, R.id.fileName));
        tap(folder, 0);
        assertEquals(Arrays.asList("taken.txt"), rows(folder, R.id.fileName));
        answer(R.id.fileNameEdit, "copy");
        assertEquals("Hello there", read(new File(dropbox, "Archive/copy.txt")));

        menu(edit, R.id.renameButton);
        // Save as moved the editor to Archive/copy.txt, so the name taken clashes with
        // Archive/taken.txt. Confirming overwrites it and removes copy.txt.
        answer(R.id.renameFile, "taken");
        assertEquals("Are you sure that you want to overwrite this file?", message());
        press(BUTTON_POSITIVE);
        assertEquals("Hello there", read(new File(dropbox, "Archive/taken.txt")));
        assertFalse(new File(dropbox, "Archive/copy.txt").exists());

        // Deleting the editor's current file from Dropbox makes the next rename fail with the
        // invalid-filename message.
        new File(dropbox, "Archive/taken.txt").delete();
        menu(edit, R.id.renameButton);
        answer(R.id.renameFile, "gone");
        assertEquals("The filename is not valid.", message());
        DropboxServer.revokeTokens();
        // With revoked tokens, save as fails at once with the reach error.
        menu(edit, R.id.saveAsButton);
        assertEquals("Dropbox could not be reached.", message());
    }

    @Test
    public void newTextFileInDropbox() throws Exception {
        new File(dropbox, "Books").mkdirs();
        MainActivity activity = signIn();
        open(activity, "Books");
        menu(activity, R.id.new_text_file);
        TextEdit edit = opened(TextEdit.class);
        ((TextEditorField) edit.findViewById(R.id.editTextView)).append("Chapter one");
        menu(edit, R.id.saveButton);
        // A new file has no name yet, so save asks for one. The file is written into the folder
        // that was open on the main screen.
        answer(R.id.fileNameEdit, "draft");
        assertEquals("Chapter one", read(new File(dropbox, "Books/draft.txt")));
        assertEquals("File is saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editSettingsRenameChecksDropbox() throws Exception {
        // Both projects sit at the Dropbox root, so renaming one to the other's name is a clash.
        save(dropbox, project("Saga"));
        save(dropbox, project("Other"));
        MainActivity activity = signIn();
        open(activity, "Saga.hoo");
        click(opened(ProjectHome.class), R.id.EditButton);
        EditSettings edit = opened(EditSettings.class);
        type(edit, R.id.fileName, "Other");
        click(edit, R.id.submitButton);
        assertEquals("Other.hoo exists.\nDo you want to overwrite this file?", message());
        // A free name is accepted, and the file's stored name becomes Saga2.
        type(edit, R.id.fileName, "Saga2");
        click(edit, R.id.submitButton);
        assertEquals("Saga2", onDropbox("Saga2.hoo").getFileName());
        DropboxServer.revokeTokens();
        type(edit, R.id.fileName, "Other");
        click(edit, R.id.submitButton);
        assertEquals("Dropbox could not be reached.", message());
        // After the failed check, Other.hoo still holds its own project, so nothing was
        // overwritten.
        assertEquals("Other", onDropbox("Other.hoo").getProjectName());
    }
}

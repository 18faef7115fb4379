/*
 * Exercises the text editor screen under Robolectric. openText writes a file into the projects
 * folder, starts MainActivity and taps the file's row. Each test then drives the TextEditorField
 * through menu items, key events and dialogs, and checks the text on screen and the file's content
 * on disk. key sends a whole down and up pair and then idles, so a shortcut handled on either
 * event has run before the next assertion. The tests cover new files and Save As folder browsing,
 * saving, undo and redo, renaming, the prompt on back, and undo history across recreation.
 */
package com.drarato.writeowl;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;

import com.drarato.writeowl.ui.MainActivity;
import com.drarato.writeowl.ui.TextEdit;
import com.drarato.writeowl.ui.uiComponent.TextEditorField;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text editor. */
public class TextEditorTest extends AppTestCase {

    private TextEdit openText(String name, String content) throws Exception {
        // Written before MainActivity starts so its row is listed; rows match on the full name
        // with extension, e.g. "story.txt".
        write(new File(projects, name), content);
        MainActivity main = startMain();
        ListView files = (ListView) main.findViewById(R.id.fileList);
        tap(files, rows(files, R.id.fileName).indexOf(name));
        return opened(TextEdit.class);
    }

    private static TextEditorField editor(TextEdit edit) {
        return (TextEditorField) edit.findViewById(R.id.editTextView);
    }

    private static void key(TextEdit edit, int keyCode, int meta) {
        // Both down and up are dispatched so the editor sees a whole key press; meta carries
        // modifiers, e.g. META_CTRL_ON with KEYCODE_Z is an undo.
        editor(edit).dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        editor(edit).dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle();
    }

    @Test
    public void newTextFileSaveAsBrowsesFoldersAndChecksTheName() throws Exception {
        // Notes/taken.txt gives the Save As dialog a folder to enter and a name to collide with.
        new File(projects, "Notes").mkdirs();
        write(new File(projects, "Notes/taken.txt"), "old");
        TextEdit draft = openText("story.txt", "Hello");
        // The MainActivity behind openText is kept so a new file can be started from its menu
        // later.
        MainActivity main = this.main.get();
        editor(draft).append(" there");
        // Back with an unsaved edit asks to save; the negative answer discards it and returns to
        // MainActivity.
        draft.onBackPressed();
        idle();
        press(BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        menu(main, R.id.new_text_file);
        TextEdit edit = opened(TextEdit.class);
        // A new file starts with the title New File.txt.
        assertEquals("New File.txt", title(edit));
        // The other file's edits are not this one's to undo or save.
        assertFalse(editor(edit).getCanUndo());
        assertFalse(editor(edit).canSaveFile());
        editor(edit).append("Once upon a time");
        menu(edit, R.id.saveButton);
        // The Save As list opens in the projects folder, showing Notes and story.txt.
        ListView folder = (ListView) dialog().findViewById(R.id.saveAsListView);
        assertEquals(Arrays.asList("Notes", "story.txt"), rows(folder, R.id.fileName));
        // Back moves the dialog up to the storage root; row 0 there leads back into the projects
        // folder, which shows the same rows.
        dialog().findViewById(R.id.backButton).performClick();
        idle();
        assertEquals(storage.getPath(), text(dialog(), R.id.directoryView));
        tap(folder, 0);
        assertEquals(Arrays.asList("Notes", "story.txt"), rows(folder, R.id.fileName));
        // Row 0, now Notes, enters that folder.
        tap(folder, 0);
        assertEquals(new File(projects, "Notes").getPath(), text(dialog(), R.id.directoryView));
        // A dot in the typed name is refused before anything is saved.
        answer(R.id.fileNameEdit, "bad.name");
        assertEquals("Invalid File Name", message());
        // After the refusal, Save As is opened again and Notes entered again before typing the
        // clashing name.
        menu(edit, R.id.saveAsButton);
        tap((ListView) dialog().findViewById(R.id.saveAsListView), 0);
        answer(R.id.fileNameEdit, "taken");
        assertEquals("Are you sure that you want to overwrite this file?", message());
        press(BUTTON_POSITIVE);
        // Saving as "taken" adds .txt and replaces the old content, and the title follows the new
        // name.
        assertEquals("Once upon a time", read(new File(projects, "Notes/taken.txt")));
        assertEquals("taken.txt", title(edit));
    }

    /**
     * Reads a view's text from a dialog, alongside the inherited text helper used on activities.
     */
    private static String text(android.app.Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void editSaveUndoRedoFromMenuAndKeys() throws Exception {
        TextEdit edit = openText("story.txt", "Hello");
        TextEditorField field = editor(edit);
        field.append(" world");
        field.append("!");
        // Each append is a separate undo step: the menu undo removes "!" and Ctrl+Z then removes "
        // world".
        menu(edit, R.id.undoButton);
        assertEquals("Hello world", field.getText().toString());
        key(edit, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals("Hello", field.getText().toString());
        menu(edit, R.id.redoButton);
        // The menu redo and Ctrl+Y each restore one step, giving back "Hello world!".
        key(edit, KeyEvent.KEYCODE_Y, KeyEvent.META_CTRL_ON);
        assertEquals("Hello world!", field.getText().toString());
        field.setSelection(0);
        // Tab inserts a tab character at the cursor, here position 0.
        key(edit, KeyEvent.KEYCODE_TAB, 0);
        assertEquals("\tHello world!", field.getText().toString());
        menu(edit, R.id.saveButton);
        assertEquals("\tHello world!", read(new File(projects, "story.txt")));
        // Once saved, the editor reports nothing to save until the next change.
        assertFalse(field.canSaveFile());
        field.append(" The end.");
        // Ctrl+S saves just like the menu item.
        key(edit, KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
        assertEquals("\tHello world! The end.", read(new File(projects, "story.txt")));
        // With its folder gone the file cannot be written, and the changes stay unsaved.
        new File(projects, "story.txt").delete();
        // The file is deleted first because File.delete removes only an empty directory.
        projects.delete();
        field.append(" Lost?");
        menu(edit, R.id.saveButton);
        assertEquals("The file could not be saved.", message());
        assertTrue(field.canSaveFile());
    }

    @Test
    public void renameTheOpenFile() throws Exception {
        // taken.txt exists so that the second rename collides.
        write(new File(projects, "taken.txt"), "other");
        TextEdit edit = openText("story.txt", "Hello");
        menu(edit, R.id.renameButton);
        // Renaming to "tale" adds .txt, moves the content and removes story.txt.
        answer(R.id.renameFile, "tale");
        assertEquals("tale.txt", title(edit));
        assertEquals("Hello", read(new File(projects, "tale.txt")));
        assertFalse(new File(projects, "story.txt").exists());
        menu(edit, R.id.renameButton);
        answer(R.id.renameFile, "taken");
        assertEquals("Are you sure that you want to overwrite this file?", message());
        press(BUTTON_POSITIVE);
        assertEquals("Hello", read(new File(projects, "taken.txt")));
    }

    @Test
    public void backWithUnsavedChangesAsksToSave() throws Exception {
        TextEdit edit = openText("story.txt", "Hello");
        // Back with no edits returns to MainActivity without a prompt.
        edit.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        editor(edit).append(" there");
        edit.onBackPressed();
        idle();
        assertEquals("Do you want to save this file?\nAny unsaved changes will be lost.", message());
        press(BUTTON_NEGATIVE);
        // Declining leaves the file on disk as it was.
        assertEquals("Hello", read(new File(projects, "story.txt")));
        // The edit is still unsaved, so the next back asks again.
        edit.onBackPressed();
        idle();
        press(BUTTON_POSITIVE);
        assertEquals("Hello there", read(new File(projects, "story.txt")));
        assertTrue(shadowOf(app()).getNextStartedActivity() != null);
    }

    @Test
    public void undoHistorySurvivesRecreation() throws Exception {
        write(new File(projects, "story.txt"), "Hello");
        MainActivity main = startMain();
        tap((ListView) main.findViewById(R.id.fileList), 0);
        // Built through a controller from the intent MainActivity started, so that recreate can be
        // called on it.
        ActivityController<TextEdit> controller = Robolectric.buildActivity(TextEdit.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        editor(controller.get()).append(" world");
        editor(controller.get()).append("!");
        // recreate tears the activity down and builds a new one; controller.get() then returns the
        // new instance.
        controller.recreate();
        idle();
        TextEdit edit = controller.get();
        assertEquals("Hello world!", editor(edit).getText().toString());
        // Two undos step back through both appends, proving the history survived recreation.
        menu(edit, R.id.undoButton);
        assertEquals("Hello world", editor(edit).getText().toString());
        menu(edit, R.id.undoButton);
        assertEquals("Hello", editor(edit).getText().toString());
    }
}

/*
 * Checks three things. TextHistory drops edits that could be redone once a new edit arrives. The
 * editor field's undo and redo menu items swap the edited range back and forth. History stored in
 * SharedPreferences is dropped when the field's text differs or a stored key is missing. Each
 * editor test uses Robolectric to build a TextEdit activity for a file named "New File" in the
 * projects folder, then works on its editTextView field.
 */
package com.drarato.writeowl;

import android.content.Intent;
import android.content.SharedPreferences;

import com.drarato.writeowl.ui.TextEdit;
import com.drarato.writeowl.ui.uiComponent.TextEditorField;
import com.drarato.writeowl.util.EditType;
import com.drarato.writeowl.util.TextHistory;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The undo history and how the editor stores and restores it. */
public class UndoHistoryTest extends AppTestCase {

    @Test
    public void aNewEditDropsWhatCouldBeRedone() {
        TextHistory history = new TextHistory();
        // A fresh history has nothing to undo, so getPrevious gives null.
        assertNull(history.getPrevious());
        history.add(new EditType(0, "", "a"));
        history.add(new EditType(1, "", "b"));
        assertEquals("b", history.getPrevious().afterState);
        // getPrevious stepped back over "b", so adding "c" replaces it: the history is then "a",
        // "c", with nothing left to redo.
        history.add(new EditType(1, "", "c"));
        assertEquals(2, history.size());
        assertNull(history.getNext());
        assertEquals("c", history.getPrevious().afterState);
    }

    private TextEditorField newEditor() {
        Intent intent = new Intent(app(), TextEdit.class)
                .putExtra("directory", projects.getPath()).putExtra("name", "New File");
        return (TextEditorField) Robolectric.buildActivity(TextEdit.class, intent).setup().get()
                .findViewById(R.id.editTextView);
    }

    @Test
    public void undoAndRedoReplaceTheEditedRange() {
        TextEditorField field = newEditor();
        field.setText("Hello world");
        // Replacing characters 6 to 11 ("world") with "there" is recorded as one edit.
        field.getText().replace(6, 11, "there");
        assertTrue(field.getCanUndo());
        field.onTextContextMenuItem(TextEditorField.ID_UNDO);
        assertEquals("Hello world", field.getText().toString());
        // Undo leaves the cursor at the end of the restored range: 6 plus the 5 characters of
        // "world" gives 11.
        assertEquals(11, field.getSelectionStart());
        assertTrue(field.getCanRedo());
        field.onTextContextMenuItem(TextEditorField.ID_REDO);
        assertEquals("Hello there", field.getText().toString());
        assertTrue(field.canSaveFile());
    }

    @Test
    public void storedHistoryIsRestoredOnlyForTheSameText() {
        TextEditorField field = newEditor();
        field.setText("ab");
        field.append("c");
        // After the undo the text is "ab" again and the history holds two edits with the position
        // at 1, which is what the restore below must rebuild.
        field.onTextContextMenuItem(TextEditorField.ID_UNDO);
        SharedPreferences prefs = app().getSharedPreferences("test", 0);
        SharedPreferences.Editor editor = prefs.edit();
        field.storePersistentState(editor, "k");
        editor.commit();

        // Clearing first shows that the size and position checked next come from the stored keys,
        // not from the field's live history.
        field.getHistory().clear();
        field.restorePersistentState(prefs, "k");
        assertEquals(2, field.getHistory().size());
        assertEquals(1, field.getHistory().getPosition());

        // With "abd" in the field the stored history no longer matches its text, so restoring
        // leaves the history empty.
        field.append("d");
        field.restorePersistentState(prefs, "k");
        assertEquals(0, field.getHistory().size());

        field.setText("ab");
        // The text matches again, but one stored key is missing, so after restoring there is
        // nothing to undo.
        prefs.edit().remove("k.1.after").commit();
        field.restorePersistentState(prefs, "k");
        assertFalse(field.getCanUndo());
    }
}

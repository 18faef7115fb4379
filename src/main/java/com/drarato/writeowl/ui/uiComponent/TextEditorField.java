/*
 * An EditText for the writing screen that records text changes into an undo history, maps Ctrl
 * shortcuts and Tab to editing, undo/redo and save actions, and runs the save-as and rename
 * dialogs for local and Dropbox files. The inner TextWatcher turns each recorded change into an
 * EditType of start offset, replaced text and inserted text. undo() and redo() replay these
 * entries with a flag set so the replay is not recorded again. The dialogs browse folders through
 * rootDirectory, which UpdateListTask lists on a worker thread into listOfRows (plus Metadata
 * entries for Dropbox); the list view, item clicks and name-clash checks all read these.
 * SaveFileTask writes the text to a local file and, in Dropbox mode, uploads it, and
 * RenameFileTask moves Dropbox files. The history, the undo/redo flags and the unsaved-changes
 * flag are static and so shared by every instance, and the host context is cast to TextEdit
 * throughout.
 */
package com.drarato.writeowl.ui.uiComponent;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxPathV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.drarato.writeowl.R;
import com.drarato.writeowl.ui.TextEdit;
import com.drarato.writeowl.ui.fragments.HomeFragment;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.EditType;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.TextHistory;
import com.drarato.writeowl.util.WriteOwlException;
import com.drarato.writeowl.util.listAdapters.FileListAdapter;
import com.drarato.writeowl.util.listAdapters.FileTile;
import com.drarato.writeowl.util.sortAdapters.SortAscendingDB;
import com.drarato.writeowl.util.sortAdapters.SortAscendingOrder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/* Custom EditText subview to handle Undo/Redo and Context Menu operations. */
public class TextEditorField extends EditText implements AdapterView.OnItemClickListener {
    /**
     * Platform menu ids for the standard edit actions; keyboard shortcuts pass these to
     * onTextContextMenuItem so EditText performs the action itself.
     */
    private static final int ID_CUT = android.R.id.cut;
    private static final int ID_COPY = android.R.id.copy;
    private static final int ID_PASTE = android.R.id.paste;
    private static final int ID_SELECT_ALL = android.R.id.selectAll;
    /**
     * App resource ids that onTextContextMenuItem intercepts and maps to undo() and redo(); every
     * other id goes on to EditText.
     */
    public static final int ID_UNDO = R.id.undoButton;
    public static final int ID_REDO = R.id.redoButton;
    /**
     * Set only around the replace calls in undo() and redo(), so the TextWatcher skips recording
     * the replay as a new edit; static like the fields below, so shared across all instances.
     */
    private static boolean isUndoOrRedo;
    /**
     * Last undo and redo availability seen by afterTextChanged; the options menu is refreshed only
     * when either of these changes.
     */
    private static boolean canUndo;
    private static boolean canRedo;
    /**
     * Becomes true once an edit leaves something to undo, and stays true until fileSaved() clears
     * it after a successful SaveFileTask.
     */
    private static boolean canSaveFile;
    /**
     * Undo history shared by every instance; getCanUndo and getCanRedo decide availability by
     * comparing its position with 0 and with its size.
     */
    private static TextHistory mTextHistory = new TextHistory();
    /**
     * Registered by each constructor, so recording starts as soon as the view exists.
     */
    private EditTextListener changeListener = new EditTextListener();
    /**
     * Replaced with a new FileOperations on every folder listing.
     */
    private FileOperations fo;
    
    /**
     * Folder shown by the save dialog's list; changed by the back button, folder clicks and
     * setRoot, and read by listing, saving and the Dropbox upload path.
     */
    private String rootDirectory;
    /**
     * Set when the save dialog is built; it may still be null when UpdateListTask finishes, which
     * it checks.
     */
    private ListView listView;
    private TextView directoryView;
    
    /**
     * Rows for the current folder in sorted order; read by the list adapter, by onItemClick for
     * local folders, and by the name-clash checks in Dropbox save and rename.
     */
    private ArrayList<FileTile> listOfRows;

    /**
     * Dropbox entries in the same order as listOfRows, so one list position indexes both; null
     * after a failed listing.
     */
    private ArrayList<Metadata> listOfDropboxFiles;
   
    /**
     * All three constructors attach changeListener, so edits are recorded whichever inflation path
     * creates the view.
     */
    public TextEditorField(Context context) {
        super(context);
        addTextChangedListener(changeListener);
    }

    public TextEditorField(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(changeListener);
    }

    public TextEditorField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addTextChangedListener(changeListener);
    }
    
    /**
     * Returns the static history, the same object for every instance.
     */
    public TextHistory getHistory() {
        return mTextHistory;
    }
    
    /**
     * Handles Ctrl shortcuts and Tab before EditText sees them. Ctrl+Z and Ctrl+Y fall through to
     * EditText when there is nothing to undo or redo. Ctrl+S opens the save-as dialog for a new
     * file and saves in place otherwise. Any key not handled here goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
       // The host context must be a TextEdit; the cast runs for every key press, not only for
       // Ctrl+S.
       TextEdit te = (TextEdit) getContext();
        if (event.isCtrlPressed()) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_Z:
                    // With nothing to undo, the case breaks out of the switch, so the key reaches
                    // EditText's own handling.
                    if (getCanUndo()) {
                        return onTextContextMenuItem(ID_UNDO);
                    }
                    break;
                case KeyEvent.KEYCODE_Y:
                    if (getCanRedo()) {
                        return onTextContextMenuItem(ID_REDO);
                    }
                    break;
                case KeyEvent.KEYCODE_C:
                    return onTextContextMenuItem(ID_COPY);
                case KeyEvent.KEYCODE_X:
                    return onTextContextMenuItem(ID_CUT);
                case KeyEvent.KEYCODE_V:
                    return onTextContextMenuItem(ID_PASTE);
                case KeyEvent.KEYCODE_S:
                    // isNewFile decides whether the user gets the save-as dialog; the Dropbox flag
                    // is passed on either way.
                    if (te.isNewFile())
                        saveFile(true, te.isDropbox());
                    else
                        saveFile(false, te.isDropbox());
                    return true;
                case KeyEvent.KEYCODE_A:
                    return onTextContextMenuItem(ID_SELECT_ALL);
            }
        }
        else {
            switch(keyCode) {
                // Inserts a tab in place of the selection instead of letting Tab move focus.
                case KeyEvent.KEYCODE_TAB:
                    String textToInsert = "\t";
                    // Selection offsets can be -1 when there is no selection, so they are clamped
                    // to 0; min and max below allow a selection made backwards. For a selection
                    // from 7 back to 3, characters 3 to 7 are replaced by one tab.
                    int start = Math.max(getSelectionStart(), 0);
                    int end = Math.max(getSelectionEnd(), 0);
                    getText().replace(Math.min(start, end), Math.max(start, end),
                            textToInsert, 0, textToInsert.length());
                    return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Consumes the key-up of each shortcut handled in onKeyDown so the release does nothing more;
     * any other key-up returns false without reaching EditText.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        
        if (event.isCtrlPressed()) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_Z:
                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_C:
                case KeyEvent.KEYCODE_X:
                case KeyEvent.KEYCODE_V:
                case KeyEvent.KEYCODE_S:
                case KeyEvent.KEYCODE_A:
                    return true;
            }
        }
        else {
            switch(keyCode) {
                case KeyEvent.KEYCODE_TAB:
                    return true;
            }
        }
        
        return false;
    }
   
    /**
     * Undo and redo ids are handled here and reported as consumed; cut, copy, paste, select all
     * and any other id go to EditText, whose result is returned.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == ID_UNDO) {
            undo();
        } 
        else if (id == ID_REDO) {
            redo();
        } 
        else {
            return super.onTextContextMenuItem(id);
        }
        
        return true;
    }
    
    /**
     * Undo text on the screen. Gets the previous EditType from
     * mTextHistory and restores it on the screen.
     */
    private void undo() {
        EditType item = mTextHistory.getPrevious();
        // A null entry means there is nothing to revert, and the text and cursor stay as they are.
        if (item != null) {
            Editable text = getEditableText();
            int start = item.startPosition;
            // The span to revert is where the entry's inserted text now sits: start plus its
            // length. Typing "abc" at 5 gives entry (5, "", "abc"), so characters 5 to 8 are
            // replaced by the empty before-text.
            int end = start + (item.afterState != null ? item.afterState.length() : 0);
            // The flag is set around the replace so EditTextListener skips recording it;
            // afterTextChanged still runs and refreshes the undo/redo menu state.
            isUndoOrRedo = true;
            text.replace(start, end, item.beforeState);
            isUndoOrRedo = false;
            
            // This will get rid of underlines inserted when editor tries to come up with a suggestion.
            for (Object o: text.getSpans(0, text.length(), UnderlineSpan.class)) {
                text.removeSpan(o);
            }
            
            // The cursor goes after the restored text, or stays at start when nothing was
            // restored; in the example above it ends at 5.
            if (item.beforeState == null || item.beforeState.length() == 0) {
                Selection.setSelection(text, start);
            } else {
                Selection.setSelection(text, start + item.beforeState.length());
            }
        }
    }
    
    /**
     * Redo text on the screen. Gets the next EditType from
     * mTextHistory and restores it on the screen.
     */
    private void redo() {
        // Mirror of undo(): the span holding the entry's before-text is replaced with its
        // after-text.
        EditType item = mTextHistory.getNext();
        if (item != null) {
            Editable text = getEditableText();
            int start = item.startPosition;
            // For entry (5, "", "abc") the range is 5 to 5, so "abc" is inserted and the cursor is
            // set to 8 below.
            int end = start + (item.beforeState != null ? item.beforeState.length() : 0);
            // Same guard as in undo(), so the reapplied edit does not become a new history entry.
            isUndoOrRedo = true;
            text.replace(start, end, item.afterState);
            isUndoOrRedo = false;
            
            // This will get rid of underlines inserted when editor tries to come up with a suggestion.
            for (Object o: text.getSpans(0, text.length(), UnderlineSpan.class)) {
                text.removeSpan(o);
            }
            
            if (item.afterState == null || item.afterState.length() == 0) {
                Selection.setSelection(text, start);
            } else {
                Selection.setSelection(text, start + item.afterState.length());
            }
        }
    }
    
    /**
     * Check if there is anything to be redone.
     * 
     * @return boolean returns true if mTextHistory has changes to be redone
     */
    public boolean getCanRedo() {
        // Read by onKeyDown before Ctrl+Y and by afterTextChanged for the menu state.
        return mTextHistory.getPosition() < mTextHistory.size();
    }
    
    /**
     * Check if there is anything to be undone.
     * 
     * @return boolean returns true if mTextHistory has changes to be undone
     */
    public boolean getCanUndo() {
        // Read by onKeyDown before Ctrl+Z and by afterTextChanged, which also uses it to set
        // canSaveFile.
        return mTextHistory.getPosition() > 0;
    }
    
    /**
     * Storing the current text string in persistent storage so that it can be
     * restored in {@link #restorePersistentState}. Also, store the state of the
     * mTextHistory list. mTextHistory supports undo() and redo().
     */
    public void storePersistentState(SharedPreferences.Editor editor, String prefix) {
        // Stores a hash of the text rather than the text itself; restore compares it with the
        // field's text at that time to decide whether the history still fits. Keys are
        // prefix.hash, prefix.position, prefix.size and prefix.i.start, .before and .after for
        // entry i, so with prefix "doc" the first entry's start is stored under "doc.0.start".
        editor.putString(prefix + ".hash", String.valueOf(getText().toString().hashCode()));
        editor.putInt(prefix + ".position", mTextHistory.getPosition());
        editor.putInt(prefix + ".size", mTextHistory.size());
        int i = 0;
        // Entries are written in history order, so index i matches the key read by restore's loop;
        // the toString() calls need non-null before and after values.
        for (EditType item: mTextHistory.getList()) {
            String pre = prefix + "." + i;
            editor.putInt(pre + ".start", item.startPosition);
            editor.putString(pre + ".before", item.beforeState.toString());
            editor.putString(pre + ".after", item.afterState.toString());
            i++;
        }
    }
    
    /**
     * Restore the EditText from persistent storage.
     * 
     * @param sp the SharedPreferences from which the state will be restored.
     * @param prefix key prefix under which the state was stored
     */
    public void restorePersistentState(SharedPreferences sp, String prefix) 
            throws IllegalStateException {
        // A false result from doRestorePersistentState empties the history, so undo cannot replay
        // edits against text they do not match.
        boolean ok = doRestorePersistentState(sp, prefix);
        if (!ok) {
            mTextHistory.clear();
        }
    }
    
    /**
     * Returns true when nothing was stored or the restore completed. Returns false when the stored
     * hash differs from the current text, the size is absent, any entry is incomplete or no
     * position was stored. A false result after the clear below can leave a partly rebuilt
     * history, which the caller then clears.
     */
    private boolean doRestorePersistentState(SharedPreferences sp, String prefix) {
        String hash = sp.getString(prefix + ".hash", null);
        if (hash == null) {
            // No state to restore, or some previous problem
            return true;
        }
        
        // Parses the string written by storePersistentState; an equal hash is taken to mean the
        // text is unchanged since it was stored.
        int hashCode = Integer.valueOf(hash);
        if (hashCode != getText().toString().hashCode()) {
            // Don't restore mTextHistory if the text field changed
            return false;
        }
        
        // Cleared before rebuilding so restored entries are not appended to the current ones.
        mTextHistory.clear();
        // -1 marks a missing key here and in the loop below, as stored sizes and offsets are not
        // negative.
        int size = sp.getInt(prefix + ".size", -1);
        if (size == -1) {
            return false;
        }
        
        for (int i=0; i < size; i++) {
            String pre = prefix + "." + i;
            int start = sp.getInt(pre + ".start", -1);
            String before = sp.getString(pre + ".before", null);
            String after = sp.getString(pre + ".after", null);
            if (start == -1 || before == null || after == null) {
                return false;
            }
            mTextHistory.add(new EditType(start, before, after));
        }
        // The position is set only after all entries are added; a missing position reads as -1 and
        // makes the restore fail.
        mTextHistory.setPosition(sp.getInt(prefix + ".position", -1));
        return mTextHistory.getPosition() != -1;
    }
    
    /**
     * Reports the static unsaved-changes flag kept by afterTextChanged.
     */
    public boolean canSaveFile() {
        return canSaveFile;
    }
    
    /**
     * Called by SaveFileTask after a successful write; the next change that leaves something to
     * undo sets the flag again.
     */
    public void fileSaved() {
        canSaveFile = false;
    }
    
    /**
     * Alert Dialog when user wants to rename a Dropbox file.
     * 
     * @param rootFile directory that contains the file.
     * @param fileName only name of the file. Ex: text.txt
     */
    public void renameFile(final String rootFile, String fileName) {
        final TextEdit context = (TextEdit) getContext();
        // Without a connection only an error dialog is shown and no rename is attempted.
        if (!context.checkConnection()) {
            new Builder(context, AlertDialog.THEME_HOLO_LIGHT)
            .setTitle(getContext().getString(R.string.errorMsg))
            .setMessage("No network connection")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}})
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .show();    
            return;
        }
        
        LayoutInflater li = LayoutInflater.from(getContext());
        View promptView = li.inflate(R.layout.action_save_as, null);
        Builder alertDialogBuilder = new Builder(context, AlertDialog.THEME_HOLO_LIGHT)
        .setView(promptView);
        
        // Lists the folder in rootDirectory in the background so listOfRows is filled for the
        // name-clash check when OK is pressed; this dialog's layout shows no list, so only the
        // rows matter here.
        new UpdateListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    
        final EditText editText = (EditText) promptView.findViewById(R.id.renameFile);
        // Drops the last four characters, the extension, from the shown name, so "notes.txt" is
        // shown as "notes".
        String name = fileName.substring(0, fileName.length() - 4);
        editText.setText(name);
        
        alertDialogBuilder
        .setTitle("Rename File")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ".txt" is always appended, so the part before the last dot is exactly what was
                // typed; typing "a.b" gives "a.b.txt" and sub "a.b", which the pattern rejects.
                String name = editText.getText().toString() + ".txt";
                String sub = name.substring(0, name.lastIndexOf('.'));
                try {
                    FileTile ft = new FileTile();
                    ft.setFileName(name);                    
                    // Rejects blank names and any name containing : " \ / ? * . < or >.
                    if (sub.trim().isEmpty() 
                            || Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)").matcher(sub).find()){ 
                        throw new WriteOwlException("Invalid File Name");
                    }
                    // contains relies on FileTile's equals, and ft carries only the file name.
                    if (listOfRows.contains(ft)) {
                        throw new WriteOwlException(getContext().getString(R.string.filealreadyexists));
                    } 
                    // No clash, so the move runs without deleting anything first.
                    new RenameFileTask(rootFile, name, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } 
                catch (WriteOwlException e) {
                    // The same test tells the two failures apart: an invalid name gets an error
                    // dialog, and anything else is a clash that gets an overwrite prompt.
                    if (sub.trim().isEmpty() || Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)").matcher(sub).find()) {
                        new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getContext().getString(R.string.errorMsg))
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
                    }
                    else {
                        new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getContext().getString(R.string.warning))
                        .setMessage("Are you sure that you want to overwrite this file?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newFileName = editText.getText().toString() + ".txt";
                                // Rereads the edit box, so the name used is the one shown when Yes
                                // is tapped; overwrite set to true makes the task delete the
                                // target before moving.
                                new RenameFileTask(rootFile, newFileName, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }})
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();    
                    }
                }   
            }})
        .setNegativeButton(getContext().getString(android.R.string.cancel), 
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}})
        .show();
    }
    
    /**
     * Alert Dialog when user wants to rename a local file.
     * 
     * @param rootFile directory that contains the file.
     * @param fileSelected the file to be renamed.
     */
    public void renameFile(final String rootFile, final File fileSelected) {
        final TextEdit context = (TextEdit) getContext();
        
        LayoutInflater li = LayoutInflater.from(getContext());
        View promptView = li.inflate(R.layout.action_save_as, null);
        Builder alertDialogBuilder = new Builder(context, AlertDialog.THEME_HOLO_LIGHT)
        .setView(promptView);
        
        final EditText editText = (EditText) promptView.findViewById(R.id.renameFile);
        // As in the Dropbox variant, the last four characters are dropped to show the name without
        // its extension.
        String name = fileSelected.getName();
        editText.setText(name.substring(0, name.length() - 4));
        
        alertDialogBuilder
        .setTitle("Rename File")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String extension = ".txt";
                String fileName = "";
                try {
                    fileName = editText.getText().toString();
                    // Here the typed text itself is checked, so a dot anywhere in it makes the
                    // name invalid.
                    if (fileName.trim().isEmpty() 
                            || Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)").matcher(fileName).find()){ 
                        throw new WriteOwlException("Invalid File Name");
                    }
                    File newFile = new File(rootFile, editText.getText().toString() + extension);
                    // A clash is found on disk here, not from listOfRows.
                    if (newFile.exists()) {
                        throw new WriteOwlException(getContext().getString(R.string.filealreadyexists));
                    }
                    // renameTo reports failure by returning false, which is shown as an invalid
                    // filename.
                    boolean validRename = fileSelected.renameTo(newFile);
                    if (!validRename) {
                        new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getContext().getString(R.string.errorMsg))
                        .setMessage("The filename is not valid.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
                    }
                    else {
                        TextEdit context = (TextEdit) getContext();
                        // The title is rebuilt from the typed name plus ".txt".
                        context.updateTitle(fileName.concat(".txt"));
                        Toast.makeText(context, "File has been renamed!", 
                                Toast.LENGTH_LONG).show();
                    }
                }
                catch (WriteOwlException e) {
                    // Tells an invalid name apart from an existing target, as in the Dropbox
                    // variant.
                    if (fileName.trim().isEmpty() || Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)").matcher(fileName).find()) {
                        new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getContext().getString(R.string.errorMsg))
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
                    }
                    else {
                        new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getContext().getString(R.string.warning))
                        .setMessage("Are you sure that you want to overwrite this file?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newFileName = editText.getText().toString() + ".txt";
                                File newFile = new File(rootFile, newFileName);
                                // A confirmed overwrite repeats the rename with the name now in
                                // the edit box, without the existence check.
                                boolean validRename = fileSelected.renameTo(newFile);
                                if (!validRename) {
                                    new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(getContext().getString(R.string.errorMsg))
                                    .setMessage("The filename is not valid.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}})
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .show();
                                }
                                else {
                                    TextEdit context = (TextEdit) getContext();
                                    context.updateTitle(newFileName);
                                    Toast.makeText(context, "File has been renamed!", 
                                            Toast.LENGTH_LONG).show();
                                }
                            }})
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();    
                    }
                }   
            }})
            .setNegativeButton(getContext().getString(android.R.string.cancel), 
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}})
            .show();
    }
    
    /**
     * Saves the current text, optionally through a "Save as" dialog.
     * 
     * @param dialogAllowed boolean value that decides if a Dialog will pop up with menu options.
     * @param isDropbox file is on Dropbox or not.
     */
    public void saveFile(boolean dialogAllowed, boolean isDropbox) {
        final TextEdit context = (TextEdit) getContext();
        String fileName = context.getFileName();
        // The dialog path lets the user choose folder and name; the else branch writes straight to
        // the current file under getRootFile().
        if (dialogAllowed) {
            LayoutInflater li = LayoutInflater.from(context);
            View promptView = li.inflate(R.layout.fragment_save_dialog, null);
            Builder alertDialogBuilder = new Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            listView = (ListView) promptView.findViewById(R.id.saveAsListView);
            TextView emptyView = (TextView) promptView.findViewById(R.id.empty1);
            listView.setEmptyView(emptyView);
            
            final EditText editText = (EditText) promptView.findViewById(R.id.fileNameEdit);
            Button backButton = (Button) promptView.findViewById(R.id.backButton);
            directoryView = (TextView) promptView.findViewById(R.id.directoryView);
            // The browser starts at the local root or at the current Dropbox directory, depending
            // on the mode passed in.
            if (!isDropbox) {
                rootDirectory = context.getRootFile();
            }
            else {
                rootDirectory = context.getDropboxDirectory();
            }
            
            // Back moves rootDirectory to its parent and lists it again.
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    backDirectory(rootDirectory);
                }
            });
            
            // The list fills asynchronously; item clicks go to onItemClick, which opens folders.
            new UpdateListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            listView.setOnItemClickListener(this);
            
            // "New File" is shown as it is; other names lose their last four characters, the
            // extension.
            String name = fileName;
            if (!fileName.equals("New File"))
                name = fileName.substring(0, fileName.length() - 4);
                
            editText.setText(name);
            
            alertDialogBuilder
            .setTitle(getContext().getString(R.string.saveas))
            .setView(promptView)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The mode is read again from the context at click time rather than taken from
                    // the isDropbox argument.
                    final TextEdit newContext = (TextEdit) getContext();
                    try {
                        String extension = ".txt";
                        String name = editText.getText().toString() + extension;
                        FileTile ft = new FileTile();
                        ft.setFileName(name);
                        // sub is the typed text, since ".txt" was just appended. An invalid name
                        // throws a plain Exception, which lands in the generic catch and shows an
                        // error, while the WriteOwlException thrown below leads to the overwrite
                        // prompt.
                        String sub = name.substring(0, name.lastIndexOf('.'));
                        if (sub.trim().isEmpty() 
                                || Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)").matcher(sub).find()){ 
                            throw new Exception("Invalid File Name");
                        }
                        // Local save: an existing file on disk is a clash. Otherwise the file is
                        // written under rootDirectory, that folder becomes the current root, and
                        // the activity finishes if getQuit() is set.
                        if (!newContext.isDropbox()) {
                            File newFile = new File(rootDirectory, name);
                            if (newFile.exists()) {
                                throw new WriteOwlException(getContext().getString(R.string.filealreadyexists));
                            }
                            saveThisFile(rootDirectory, name);
                            newContext.setRootName(rootDirectory);
                            if (newContext.getQuit())
                                newContext.finishActivity();
                        }
                        else {
                            // Dropbox save: the clash check uses listOfRows, the text is written
                            // to a local file under getRootFile(), and SaveFileTask uploads it to
                            // rootDirectory plus the name.
                            if (listOfRows.contains(ft)) {
                                throw new WriteOwlException(getContext().getString(R.string.filealreadyexists));
                            }
                            saveThisFile(context.getRootFile(), name);
                            newContext.setDropboxDirectory(rootDirectory);
                        }
                        // Runs right after the task is started; the local write in the task's
                        // onPreExecute has finished by then, but the Dropbox upload may still be
                        // in progress.
                        newContext.updateTitle(name);
                        Toast.makeText(newContext, "File is saved!", 
                                Toast.LENGTH_LONG).show();
                    }
                    catch (WriteOwlException e) {
                        // A clash throws WriteOwlException and lands here; Yes repeats the save
                        // with the name now in the edit box and skips the clash check.
                        new Builder(newContext, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getContext().getString(R.string.warning))
                        .setMessage("Are you sure that you want to overwrite this file?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = editText.getText().toString() + ".txt";
                                TextEdit textEdit = (TextEdit) getContext();
                                if (!textEdit.isDropbox()) {
                                    saveThisFile(rootDirectory, name);
                                    textEdit.setRootName(rootDirectory);
                                }
                                else {
                                    saveThisFile(context.getRootFile(), name);
                                    newContext.setDropboxDirectory(rootDirectory);
                                }
                                textEdit.updateTitle(name);
                                Toast.makeText(textEdit, "File is saved!", 
                                        Toast.LENGTH_LONG).show();
                                if (textEdit.getQuit())
                                    textEdit.finishActivity();
                            }})
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();    
                    }
                    catch (Exception e) {
                        // Catches the invalid-name Exception and anything else thrown above, and
                        // shows its message.
                        new Builder(newContext, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getContext().getString(R.string.errorMsg))
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
                    }
                }
            })
            .setNegativeButton(getContext().getString(android.R.string.cancel), 
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}})
            .show();    
        }
        else {
            // Quick save: keeps the current name and writes under getRootFile(); in Dropbox mode
            // SaveFileTask also uploads to rootDirectory.
            String root = context.getRootFile();
            saveThisFile(root, fileName);
        }
    }
    
    /**
     * Sets the folder used by later listings, saves and uploads.
     */
    public void setRoot(String root) {
        rootDirectory = root;
    }
    
    /**
     * Creates a new async task that will save files into storage.
     * 
     * @param root String object of the directory that contains the file
     * @param name String name of the file
     */
    private void saveThisFile(String root, String name) {
        // executeOnExecutor runs the task's onPreExecute, which writes the file, on the calling
        // thread before it returns; only the background step, the upload, runs on the pool.
        new SaveFileTask(root, name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
     
    /**
     * Get the parent directory of the current directory.
     * Refresh the list to show new items that are in it.
     * 
     * @param newRoot path of the current directory.
     */
    private void backDirectory(String newRoot) {
        // DbxPathV2.getParent is used for local paths too. A null parent stops the move, and an
        // empty parent is accepted only in Dropbox mode, where the empty path is the root.
        String parent = DbxPathV2.getParent(newRoot);
        if (parent != null) {
            TextEdit context = (TextEdit) getContext();
            if (context.isDropbox() || !parent.isEmpty()) {
                rootDirectory = parent;
                new UpdateListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
       
    /**
     * Go to the given Dropbox folder and refresh the list with its contents.
     * 
     * @param newFile Metadata of the folder to open.
     */
    private void onClickDirectory(Metadata newFile) {
        // Dropbox folders are entered by their display path.
        rootDirectory = newFile.getPathDisplay();
        new UpdateListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Go to the given local directory and refresh the list with its contents.
     * 
     * @param newFile File object of the directory to open.
     */
    private void onClickDirectory(File newFile) {
        // Local folders are entered by absolute path.
        rootDirectory = newFile.getAbsolutePath();
        new UpdateListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the current Dropbox directory and fills listOfRows with its rows.
     * 
     * @return the Dropbox entries, or null if listing failed.
     */    
    private ArrayList<Metadata> getDropboxFiles() {
        // Logs the folder being listed, or "Empty" when none is set.
        Log.d("getDropboxRoot", (rootDirectory != null) ? rootDirectory : "Empty");
        ArrayList<Metadata> listOfFiles;
        try {
            // Lists through the API client held by the host's controller, then sorts with
            // SortAscendingDB; the row loop follows that order, so a list position means the same
            // entry in listOfRows and in the returned list.
            fo = new FileOperations();
            fo.initializeList(((TextEdit) getContext()).getController().mApi, rootDirectory);
            listOfFiles = fo.getDropboxList();
            Collections.sort(listOfFiles, new SortAscendingDB());
            // The existing rows list is cleared and reused, so it is updated in place rather than
            // replaced.
            if (listOfRows != null) {
                listOfRows.clear();
            }
            else {
                listOfRows = new ArrayList<>();
            }
            for (int i=0; i<listOfFiles.size(); i++) {
                Metadata f = listOfFiles.get(i);
                FileTile row = new FileTile();
                // Folders get the project image if named WriteOwlProjects and otherwise an image
                // from the folder pool; .hoo and .txt files get their own images, and other files
                // get no image here.
                if (f instanceof FolderMetadata) {
                    if (f.getName().equals("WriteOwlProjects")) {
                        row.setImage_id(R.drawable.defaultproject);
                    }
                    else {
                        // Folders take images from the pool in turn by index. With a pool of 8
                        // images, row 10 gets image 2.
                        row.setImage_id(HomeFragment.folderImages[i % HomeFragment.folderImages.length]);
                    }
                }
                else if (f.getName().endsWith(".hoo")) {
                    row.setImage_id(R.drawable.defaultowlfile);
                }
                else if (f.getName().endsWith(".txt")) {
                    row.setImage_id(R.drawable.defaulttextfile);
                }
                // Only files carry a date, taken from the client-modified time; folder rows have
                // none.
                if (f instanceof FileMetadata) {
                    FileMetadata fm = (FileMetadata) f;
                    row.setDateCreated(fm.getClientModified().toString());
                }
                row.setFileName(f.getName());
                listOfRows.add(row);
            }
        } 
        catch (DbxException e) {
            // The folder that could not be listed shows no rows.
            listOfRows = new ArrayList<>();
            listOfFiles = null;
        }
        return listOfFiles;
    }
    
    /**
     * Creates a new file list to display as an ArrayAdapter.
     * 
     * @param newRoot String format of the directory path.
     * @return a list of rows to be displayed in the ArrayAdapter.
     */
    private ArrayList<FileTile> getFiles(String newRoot) {
        // Builds and returns a fresh list for a local folder; unlike getDropboxFiles it does not
        // touch the listOfRows field, which the caller assigns.
        File root = new File(newRoot);
        fo = new FileOperations();
        fo.initializeList(root);
        ArrayList<File> listOfFiles = fo.getList();
        // Sorted with SortAscendingOrder before the rows are built, so row positions follow that
        // order.
        Collections.sort(listOfFiles, new SortAscendingOrder());
        ArrayList<FileTile> listOfRows = new ArrayList<>();
        for (int i=0; i<listOfFiles.size(); i++) {
            File f = listOfFiles.get(i);
            FileTile row = new FileTile();
            if (f.isDirectory()) {
                if (f.getName().equals("WriteOwlProjects")) {
                    row.setImage_id(R.drawable.defaultproject);
                }
                else {
                    // Same index-based folder image choice as in getDropboxFiles.
                    row.setImage_id(HomeFragment.folderImages[i % HomeFragment.folderImages.length]);
                }
            }
            else if (f.getName().endsWith(".hoo")) {
                row.setImage_id(R.drawable.defaultowlfile);
            }
            else if (f.getName().endsWith(".txt")) {
                row.setImage_id(R.drawable.defaulttextfile);
            }
            // Every row, folders included, is dated from lastModified through HomeFragment's
            // formatter.
            row.setDateCreated(HomeFragment.sdf.format(f.lastModified()));
            row.setFileName(f.getName());
            listOfRows.add(row);
        }
        return listOfRows;
    }
    
    /**
     * Opens a tapped folder and lists it; tapping a file does nothing. Local rows are resolved by
     * rebuilding the path from rootDirectory and the row's name, and Dropbox rows by the Metadata
     * at the same position.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!((TextEdit) getContext()).isDropbox()) {
            FileTile item = listOfRows.get(position);
            File newFile = new File(rootDirectory + File.separator + item.getFileName());
            if (newFile.isDirectory()) {
                onClickDirectory(newFile);
            }
        }
        else {
            Metadata entry = listOfDropboxFiles.get(position);
            if (entry instanceof FolderMetadata) {
                onClickDirectory(entry);
            }
        }
    }
    
    /**
     * Records each change made while isUndoOrRedo is clear as one EditType of its start offset,
     * the text it replaced and the text it inserted. Replacing "cat" at offset 2 with "dog" yields
     * EditType(2, "cat", "dog"); typing "x" at 10 yields EditType(10, "", "x").
     */
    public class EditTextListener implements TextWatcher {
        
        /**
         * Holds the replaced text between beforeTextChanged and onTextChanged of the same change.
         */
        private CharSequence mBeforeChange;
        private CharSequence mAfterChange;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!isUndoOrRedo) {
                // count characters from start are about to be replaced, so this copies the old
                // text before it changes.
                mBeforeChange = s.subSequence(start, start + count);
            }
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isUndoOrRedo) {
                // count characters from start are now the new text; paired with the text captured
                // before, they form the history entry.
                mAfterChange = s.subSequence(start, start + count);
                mTextHistory.add(new EditType(start, mBeforeChange, mAfterChange));
                ((TextEdit) getContext()).invalidateOptionsMenu();
            }
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every change, undo and redo replays included, so the undo/redo flags and
            // the menu follow the history each time.
            boolean showUndo = getCanUndo();
            boolean showRedo = getCanRedo();
            // Once set, canSaveFile stays true here even if later undos empty the history; only
            // fileSaved() clears it.
            if (!canSaveFile) {
                canSaveFile = getCanUndo();
            }
            // The menu is refreshed only when availability flips, not on every keystroke.
            if ((showUndo != canUndo) || (showRedo != canRedo)) {
                canUndo = showUndo;
                canRedo = showRedo;
                // Refresh to show/hide "Undo" and "Redo" buttons
                ((TextEdit) getContext()).invalidateOptionsMenu();
            }
        }
    }
   
    /**
     * Lists rootDirectory off the UI thread and shows the result. doInBackground fills listOfRows
     * for a local folder, or listOfDropboxFiles and listOfRows for Dropbox; onPostExecute updates
     * the path label and the list. A false result only comes from a failed Dropbox listing and is
     * reported with a dialog.
     */
    private class UpdateListTask extends AsyncTask<Void, Void, Boolean> {
        private TextEdit context;
        
        @Override
        protected void onPreExecute() {
            // The context is captured on the UI thread before the background step reads its mode.
            context = (TextEdit) getContext();
        }
        
        @Override
        protected Boolean doInBackground(Void... arg) {            
            if (!context.isDropbox()) {
                listOfRows = getFiles(rootDirectory);    
            }
            else {
                listOfDropboxFiles = getDropboxFiles();
                // null means the Dropbox listing failed.
                return listOfDropboxFiles != null;
            }            
            return true;
        }
        
        @Override
        public void onPostExecute(Boolean result) {
            // The path label and list exist only once the save dialog has built them, hence the
            // null checks.
            if (directoryView != null) {
                directoryView.setText(rootDirectory);
            }
            ArrayAdapter<FileTile> mListAdapter = new FileListAdapter((TextEdit) getContext(), listOfRows);
            if (listView != null) {
                listView.setAdapter(mListAdapter);
                mListAdapter.clear();
                mListAdapter.addAll(listOfRows);   
            }
            if (!result) {
                new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getContext().getString(R.string.errorMsg))
                .setMessage(getContext().getString(R.string.dropbox_error))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}})
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
            }
        }
    }
    
    /**
     * Writes the editor text to rootPath/fileName and, in Dropbox mode, uploads it. written
     * records whether the local write and close both succeeded, and becomes the task's result.
     */
    private class SaveFileTask extends AsyncTask<Void, Void, Boolean> {
        TextEdit context;
        File file;
        String fileName;
        String rootPath;
        boolean written;
        
        public SaveFileTask(String root, String name) {
            rootPath = root;
            fileName = name;
        }
        
        @Override
        protected void onPreExecute() {
            // The write runs here, on the UI thread before the background step, so the file is on
            // disk by the time saveThisFile returns.
            FileWriter writer = null;
            file = new File(rootPath, fileName);
            try{
                writer = new FileWriter(file);
                writer.write(getText().toString());
                written = true;
            } 
            catch (Exception e) {
                // Any failure while opening or writing leaves written false.
                e.printStackTrace();
            } 
            finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } 
                    catch (IOException e) {
                        e.printStackTrace();
                        // A failed close marks the save as failed even if the write succeeded.
                        written = false;
                    }
                }
            }
        }
    
        @Override
        protected Boolean doInBackground(Void... arg) {
            context = (TextEdit) getContext();  
            // A file that could not be written is not uploaded.
            if (written && context.isDropbox()) {
                // The upload target uses the rootDirectory field as it is when this runs, not
                // rootPath, which for Dropbox saves is the local folder.
                context.getController().uploadFile(file, rootDirectory 
                        + File.separator + fileName);
            }
            // The upload call does not change the returned value; only the local write decides it.
            return written;
        }
        
        @Override
        public void onPostExecute(Boolean result) {
            if (!result) {
                // The changes stay unsaved.
                new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getContext().getString(R.string.errorMsg))
                .setMessage("The file could not be saved.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}})
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
            }
            else {
                // Success clears the unsaved flag and refreshes the menu; context is set because
                // doInBackground has always run before this.
                fileSaved();
                context.invalidateOptionsMenu();
                Toast.makeText(getContext(), "File is saved!", 
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Moves the open Dropbox file to path/filename, first deleting whatever is at the target when
     * isOverwrite is set. A DbxException from either call makes the result false.
     */
    private class RenameFileTask extends AsyncTask<Void, Void, Boolean> {
        TextEdit context;
        String path;
        String filename;
        boolean isOverwrite;
        
        public RenameFileTask(String root, String name, boolean overwrite) {
            filename = name; 
            path = root;
            isOverwrite = overwrite;
        }

        @Override
        protected void onPreExecute() {
            context = (TextEdit) getContext();
        }
        
        @Override
        protected Boolean doInBackground(Void... arg) {
            boolean moved = true;
            try {
                if (isOverwrite) {
                    // The delete comes before the move so the target is free when the move runs.
                    DropBoxController.mApi.files().delete(path + File.separator + filename);
                }
            	// Uses the static API client on DropBoxController and the source path reported by
            	// the host.
            	DropBoxController.mApi.files().move(context.getDropboxPath(), path + File.separator + filename);
            } 
            catch (DbxException e) {
                e.printStackTrace();
                moved = false;
            }
            return moved;
        }
        
        @Override
        public void onPostExecute(Boolean result) {
            // Any Dropbox failure is reported as an invalid filename.
            if (!result) {
                new Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getContext().getString(R.string.errorMsg))
                .setMessage("The filename is not valid.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}})
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
            }
            else {
                // On success the title shows the new name.
                context.updateTitle(filename);
                Toast.makeText(context, "File has been renamed!", 
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Opens a text file named in the launching intent's extras, loads it into a TextEditorField, and
 * drives save, save-as, rename, undo and redo from the action bar menu. The editor's root is the
 * Dropbox directory when the dropbox flag is on and a directory was given, otherwise the local
 * root, but loading always reads from the local root. A file named "New File" is not read; it
 * becomes "New File.txt". The menu's save, undo and redo items are shown or hidden from the
 * editor's state whenever the menu is invalidated. Undo/redo history is carried across state
 * changes through shared preferences.
 */
package com.drarato.writeowl.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.drarato.writeowl.R;
import com.drarato.writeowl.ui.uiComponent.TextEditorField;
import com.drarato.writeowl.util.DropBoxController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class TextEdit extends AppCompatActivity{

    private String fileName;
    private String rootFile;
    private boolean isNewFile;
    private boolean quit;
    private boolean isDropbox;
    private String dropboxDirectory;
    private TextEditorField editTextView;
    private DropBoxController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_edit);
        editTextView = (TextEditorField)findViewById(R.id.editTextView);
        //Get the Bundle extras
        Bundle infoBundle = getIntent().getExtras();
        // The "directory" extra must be present, since setRootName calls equals on it; "/" is
        // turned into an empty string.
        setRootName(infoBundle.getString("directory"));
        setFileName(infoBundle.getString("name"));
        //Dropbox toggle
        isDropbox = infoBundle.getBoolean("dropbox",false);
        setDropboxDirectory(infoBundle.getString("directory_dropbox"));

        // The controller is only fetched when both the flag and the directory are set; otherwise
        // getController returns null.
        if(isDropbox && dropboxDirectory!=null) {
            controller = DropBoxController.getInstance(this);
            editTextView.setRoot(this.dropboxDirectory);
        }else editTextView.setRoot(rootFile);

        // This local shadows the field. For "New File", updateTitle stores "New File.txt" in the
        // field, so the File built below uses the .txt name.
        String fileName = getFileName();
        if(fileName.equals("New File")){
            fileName = fileName + ".txt";
            updateTitle(fileName);
            // Set after updateTitle because updateTitle resets isNewFile to false; reversing these
            // lines would treat the new file as existing and try to read it.
            isNewFile = true;
            // The history is shared by every editor, so a new file starts it afresh too.
            editTextView.getHistory().clear();
            editTextView.fileSaved();
        }
        //creates the location and file being saved to
        File file = new File(rootFile, this.fileName);

        //If new text file not created yet
        if(!isNewFile) {
            //Opens and loads file to memory
            try {
                // Lines are joined with "\n" and no newline is added after the last one, so a file
                // holding "a\nb\n" loads as "a\nb".
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                //Buffer reader reads it as text
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                //Keeps the information in String format
                StringBuilder sb = new StringBuilder();
                //Instantiates a line read
                String line = br.readLine();

                // An empty file gives a null first line, leaving the editor text empty.
                if (line != null) {
                    sb.append(line);

                    while ((line = br.readLine()) != null) {
                        //Moves cursor to the next line when reading from a given text file
                        sb.append("\n").append(line);
                    }
                }
                //Binds the text to the TextView
                editTextView.setText(sb);
                //Cleanup memory
                br.close();
                fis.close();
                // Clear the history so undo/redo starts from the loaded content
                editTextView.getHistory().clear();
                editTextView.fileSaved();
                // Rebuilds the menu so onPrepareOptionsMenu re-reads canSaveFile, getCanUndo and
                // getCanRedo for the freshly loaded text.
                invalidateOptionsMenu();
                updateTitle(this.fileName);
            } catch (Exception e) {
                // Any failure, such as a missing file, is only printed; the editor stays empty and
                // the title is not updated.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when at least one network of type WIFI or MOBILE reports connected; all other
     * network types are ignored.
     */
    public boolean checkConnection(){
        boolean flag = false;
        boolean wifi = false;
        boolean mobile = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        for(NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    mobile = true;
        }
        if(wifi || mobile)
            flag = true;
        return flag;
    }

    //Getter methods for file information
    public String getRootFile(){
        return this.rootFile;
    }

    public String getFileName(){
        return this.fileName;
    }

    public boolean isNewFile(){
        return this.isNewFile;
    }

    public void setDropboxDirectory(String dir){
        this.dropboxDirectory = dir;
    }
    /*
        State saving
     */
    @Override
    public void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);
        // One preferences file and one key are used, so each save replaces the previous history;
        // apply writes asynchronously.
        SharedPreferences sp = getSharedPreferences("undoRedoPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editTextView.storePersistentState(editor, "undoRedoPrefKey");
        editor.apply();
    }

    @Override
    public void onRestoreInstanceState (@NonNull Bundle state){
        super.onRestoreInstanceState(state);
        SharedPreferences sp = getSharedPreferences("undoRedoPref", Context.MODE_PRIVATE);
        // Runs after onCreate, so the stored history replaces the one onCreate just cleared.
        editTextView.restorePersistentState(sp, "undoRedoPrefKey");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_text_edit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveButton = menu.findItem(R.id.saveButton);
        MenuItem undoButton = menu.findItem(R.id.undoButton);
        MenuItem redoButton = menu.findItem(R.id.redoButton);
        // Null checks let this run against a menu lacking any of these items.
        if(saveButton != null){
            saveButton.setVisible(editTextView.canSaveFile());
        }
        if(undoButton != null){
            undoButton.setVisible(editTextView.getCanUndo());
        }
        if(redoButton != null){
            redoButton.setVisible(editTextView.getCanRedo());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.saveButton) {
          // An existing file is saved with false; a new file goes through the same true path as
          // save-as, with quit cleared so no exit follows.
          if (!this.isNewFile){
              editTextView.saveFile(false, isDropbox);
          }else {
              quit = false;
              editTextView.saveFile(true, isDropbox);
          }
        }else if (id == R.id.saveAsButton) {
            quit = false;
            // On Dropbox without WIFI or MOBILE connectivity, save-as shows an error dialog and
            // nothing is saved.
            if(isDropbox && !checkConnection()){
                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getString(R.string.errorMsg))
                        .setMessage("No network connection")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
            }else
                editTextView.saveFile(true, isDropbox);
        }else if(id == R.id.undoButton){
            // Undo and redo are forwarded to the editor's context-menu handler using the menu item
            // ids themselves.
            editTextView.onTextContextMenuItem(R.id.undoButton);
        }else if(id == R.id.redoButton){
            editTextView.onTextContextMenuItem(R.id.redoButton);
        }else if(id == R.id.renameButton){
            //Rename a File
            if(!isDropbox()){
                // A local rename gets a File built from root and name; the Dropbox branch passes
                // the directory path and the name as a string.
                File file = new File(getRootFile(),getFileName());
                editTextView.renameFile(getRootFile(), file);
            }else{
                //Rename a file on Dropbox
                editTextView.renameFile(getDropboxDirectory(), getFileName());
            }
        }

        // Every branch falls through, so the result always comes from the superclass.
        return super.onOptionsItemSelected(item);
    }
    private void setFileName(String s){
        this.fileName = s;
    }

    public void setRootName(String s){
        if(s.equals("/"))
            this.rootFile = "";
        else
            this.rootFile = s;
    }

    public boolean isDropbox(){
        return this.isDropbox;
    }

    public DropBoxController getController() {
        return controller;
    }

    public String getDropboxPath(){
        // For example, directory "/Novel" and file name "ch1.txt" give "/Novel/ch1.txt"; because
        // updateTitle changes fileName, the path tracks the current name.
        return dropboxDirectory + File.separator + fileName;
    }

    public String getDropboxDirectory(){return dropboxDirectory;}

    public void updateTitle(String s){
        setFileName(s);
        ActionBar ab = getSupportActionBar();
        // The action bar must exist; this activity relies on it to show the file name.
        assert ab != null;
        ab.setTitle(s);
        // Any title update marks the file as no longer new, so later saves overwrite instead of
        // asking for a new file.
        this.isNewFile = false;
    }

    /**
     * On back press, offer to save unsaved changes, then return to the MainActivity
     */
    @Override
    public void onBackPressed(){
        // The prompt appears only while the editor reports unsaved changes; otherwise the activity
        // leaves at once.
        if(editTextView.canSaveFile()) {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.warning))
                    .setMessage("Do you want to save this file?\nAny unsaved changes will be lost.")
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // For a new file, quit is set before saving so getQuit reports that
                            // leaving should follow the save; an existing file is saved and left
                            // directly.
                            if(isNewFile()) {
                                quit = true;
                                editTextView.saveFile(true, isDropbox);
                            }
                            else {
                                editTextView.saveFile(false, isDropbox);
                                finishActivity();
                            }
                        }
                    })
                    .setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Nothing
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActivity();
                        }
                    })
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .show();
        }
        else {
            finishActivity();
        }
    }

    public void finishActivity(){
        // Does not call finish(); with FLAG_ACTIVITY_CLEAR_TOP an existing MainActivity in the
        // task is brought forward and the activities above it, this one included, are finished.
        Intent dataIntent = new Intent(getApplicationContext(),MainActivity.class);
        dataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dataIntent);
    }

    public boolean getQuit(){
        // True only after the back-press save of a new file; both menu save paths reset it to
        // false.
        return quit;
    }
}

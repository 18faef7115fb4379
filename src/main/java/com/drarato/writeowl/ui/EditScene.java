/*
 * Lets the user edit one scene of one chapter and save it back into the project file. onCreate
 * deserializes the ProjectMetaData passed in the intent bundle, picks the chapter and scene by the
 * ChapterPosition and position extras, and fills the ten EditText fields from that scene. The save
 * button runs submitProject, which builds a new BookScene from the fields, rejects a changed title
 * that clashes with the chapter's list, puts the scene in its slot and writes the whole metadata
 * file. UploadFileTask then uploads that file when the dropbox extra is set, and afterwards
 * reopens ChapterActivity with the updated metadata.
 */
package com.drarato.writeowl.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.BookScene;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;

import java.io.File;
import java.io.IOException;

/**
 * Scene Editing Activity
 */

public class EditScene extends AppCompatActivity {

    /**
     * Scene being edited, taken from chapter at scenePosition; stays null if that lookup in
     * onCreate throws.
     */
    private BookScene scene;
    private BookChapter chapter;
    private ProjectMetaData metaData;
    private EditText timelineTextView;
    private EditText descriptionTextView;
    private EditText goalTextView;
    private EditText conflictTextView;
    private EditText outcomeTextView;
    private EditText moodTextView;
    private EditText contentTextView;
    private EditText notesTextView;
    private EditText locationTextView;
    private EditText titleTextView;
    /**
     * Local directory holding the project's .hoo file; used both for FileOperations.write and for
     * building the upload path.
     */
    private String rootFile;
    /**
     * Index of the chapter inside metaData; sent back to ChapterActivity as its "position" extra.
     */
    private int chapterPosition;
    private int scenePosition;
    private boolean isDropbox;
    private String dropboxDirectory;
    private FileOperations fo = new FileOperations();
    /**
     * Title as loaded, so submitProject runs the duplicate check only when the user actually
     * changed the title.
     */
    private String oldTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_new_scene);

        Bundle infoBundle = getIntent().getExtras();

        try {
            // If deserialization fails, metaData stays null, the getChapter call below throws,
            // that exception is caught, and the fields are left empty.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.rootFile = infoBundle.getString("directory");
        this.chapterPosition = infoBundle.getInt("ChapterPosition");
        this.scenePosition = infoBundle.getInt("position");
        this.isDropbox = infoBundle.getBoolean("dropbox", false);
        this.dropboxDirectory = infoBundle.getString("directory_dropbox");

        // A bad position or null metaData lands in the catch-all here, leaving chapter or scene
        // null instead of ending the activity; the check further down then skips filling the
        // fields.
        try {
            chapter = metaData.getChapter(chapterPosition);
            scene = chapter.getScene(scenePosition);
            oldTitle = scene.getTitle();
        }catch(Exception e) {
            e.printStackTrace();
        }

        titleTextView = (EditText) findViewById(R.id.sceneTitle);
        locationTextView = (EditText) findViewById(R.id.location);
        timelineTextView = (EditText) findViewById(R.id.timeline);
        descriptionTextView = (EditText) findViewById(R.id.description3);
        goalTextView = (EditText) findViewById(R.id.goal);
        conflictTextView = (EditText) findViewById(R.id.conflict);
        outcomeTextView = (EditText) findViewById(R.id.outcome);
        moodTextView = (EditText) findViewById(R.id.mood);
        contentTextView = (EditText) findViewById(R.id.sceneContent);
        notesTextView = (EditText) findViewById(R.id.notes);
        Button editProjectButton = (Button) findViewById(R.id.submitButtonScene);

        // The layout is the one used for new scenes, so only the button label changes to mark this
        // as an edit.
        editProjectButton.setText(getString(R.string.saveChanges));

        if(metaData != null && scene != null) {
            titleTextView.setText(scene.getTitle());
            locationTextView.setText(scene.getLocation());
            timelineTextView.setText(scene.getDateTime());
            descriptionTextView.setText(scene.getDescription());
            goalTextView.setText(scene.getGoal());
            conflictTextView.setText(scene.getConflict());
            outcomeTextView.setText(scene.getOutcome());
            moodTextView.setText(scene.getMood());
            contentTextView.setText(scene.getContent());
            notesTextView.setText(scene.getNotes());
        }

        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitProject();

            }
        });
    }

    /**
     * Saves changes to scene and reloads chapter activity.
     */
    private void submitProject() {

        try{
            // A fresh BookScene is filled from every field instead of changing the loaded one;
            // setScene below swaps it into the same index, so any scene data without a field here
            // is not carried over.
            BookScene newScene = new BookScene();
            newScene.setTitle(titleTextView.getText().toString());
            newScene.setLocation(locationTextView.getText().toString());
            newScene.setTime(timelineTextView.getText().toString());
            newScene.setDescription(descriptionTextView.getText().toString());
            newScene.setGoal(goalTextView.getText().toString());
            newScene.setConflict(conflictTextView.getText().toString());
            newScene.setOutcome(outcomeTextView.getText().toString());
            newScene.setMood(moodTextView.getText().toString());
            newScene.setContent(contentTextView.getText().toString());
            newScene.setNotes(notesTextView.getText().toString());

            // These log lines only report the state of the duplicate check and do not affect what
            // is saved.
            Log.d("OldTitleEq?", Boolean.toString(!oldTitle.equals(newScene.getTitle())));
            Log.d("ContainsScene", Boolean.toString(chapter.getSceneList().contains(newScene)));
            for(BookScene scene: chapter.getSceneList())
            {
                Log.d("SceneName", scene.getTitle());
                Log.d("NameEquals?", Boolean.toString(scene.getTitle().equals(newScene.getTitle())));
            }

            // List.contains compares with BookScene.equals. With an unchanged title the save
            // always goes ahead; with a changed title that matches an existing entry, the
            // exception message is shown by the catch dialog and nothing is written.
            if(!oldTitle.equals(newScene.getTitle()) && chapter.getSceneList().contains(newScene))
                throw new Exception("This scene already exists");

            // The chapter inside metaData is updated in memory before the write, so a failed write
            // still leaves this activity holding the edited scene.
            chapter.setScene(scenePosition, newScene);

            // write reports failure as false rather than throwing, so it is turned into an
            // exception to reach the same error dialog.
            if(!fo.write(rootFile, this.metaData.getFileName(), this.metaData))
                throw new Exception("Could not write to file " + metaData.getFileName());

            // Run on the thread pool rather than the default serial executor; navigation to
            // ChapterActivity waits for onPostExecute, so it happens only after any upload call
            // returns.
            new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch(Exception e){
            // Any failure, including the duplicate check, the file write or a null chapter or
            // oldTitle, is shown as a dialog and the activity stays open so the user can correct
            // the fields.
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.errorMsg))
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // The up arrow finishes without saving; unsaved field changes are lost.
        if(item.getItemId() == android.R.id.home){
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDestroy(){
        // Clearing these fields does not reach a running UploadFileTask's upload, which works from
        // the values it captured when it was created.
        rootFile = null;
        metaData = null;
        fo = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * Two-step save tail: an optional Dropbox upload in the background, then navigation on the UI
     * thread.
     */
    private class UploadFileTask extends AsyncTask<Void, Void, Boolean> {
        // Taken on the UI thread when the task is made, as onDestroy clears both fields.
        private final String root = rootFile;
        private final String fileName = metaData.getFileName();

        @Override
        protected Boolean doInBackground(Void... arg) {

            // Without Dropbox the background step does nothing; it returns true in both cases and
            // onPostExecute does not read the result.
            if(isDropbox) {
                File localFile  = new File(root, fileName + ".hoo");
                // Remote path is dropboxDirectory, a separator, the file name and ".hoo"; for
                // example "/Books" and "novel" give "/Books/novel.hoo", the same name as the local
                // file.
                String dropboxPath = (dropboxDirectory + File.separator + fileName + ".hoo");

                DropBoxController.getInstance(EditScene.this).uploadFile(localFile, dropboxPath);
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {

            try {
                Bundle dataBundle = new Bundle();
                Intent dataIntent = new Intent(getApplicationContext(), ChapterActivity.class);
                // The metadata is serialized again, now holding the edited chapter, so
                // ChapterActivity shows the change without reading the file.
                dataBundle.putByteArray("metaData", fo.object2Bytes(metaData));
                dataBundle.putString("directory", rootFile);
                // The chapter index goes under "position" because that is the key ChapterActivity
                // is given here for which chapter to show.
                dataBundle.putInt("position", chapterPosition);
                if (isDropbox) {
                    dataBundle.putString("directory_dropbox", dropboxDirectory);
                    dataBundle.putBoolean("dropbox", true);
                }
                dataIntent.putExtras(dataBundle);

                Toast.makeText(EditScene.this, "Changes were saved", Toast.LENGTH_LONG).show();

                startActivity(dataIntent);
            } catch(Exception e) {
                // A serialization failure is shown as a dialog and no navigation takes place,
                // although the file has already been written.
                new AlertDialog.Builder(EditScene.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getString(R.string.errorMsg))
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
            }
        }
    }
}

/*
 * Adds a scene to one chapter of a project. onCreate restores the project metadata from serialized
 * intent bytes, picks the chapter by the position passed in, and wires the submit button to
 * submitProject. That method builds a BookScene from the ten text fields, refuses a duplicate,
 * adds it to the chapter, writes the metadata and, on success, starts UploadFileTask. The task
 * uploads the project file to Dropbox when that mode is on, then reopens ChapterActivity with the
 * updated metadata and the same chapter position.
 */
package com.drarato.writeowl.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

public class NewScene extends AppCompatActivity {

    private ProjectMetaData metaData;
    /**
     * The chapter that receives the new scene, looked up once in onCreate from metaData by
     * chapterPosition.
     */
    private BookChapter chapter;
    private String rootFile;
    /**
     * Read from the "ChapterPosition" extra (0 when absent) and sent back to ChapterActivity under
     * the key "position".
     */
    private int chapterPosition;
    private boolean isDropbox;
    private String dropboxDirectory;
    private EditText titleTextView;
    private EditText locationTextView;
    private EditText timelineTextView;
    private EditText descriptionTextView;
    private EditText goalTextView;
    private EditText conflictTextView;
    private EditText outcomeTextView;
    private EditText moodTextView;
    private EditText contentTextView;
    private EditText notesTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_new_scene);

        Bundle infoBundle = getIntent().getExtras();

        try {
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        rootFile = infoBundle.getString("directory");
        chapterPosition = infoBundle.getInt("ChapterPosition");
        isDropbox = infoBundle.getBoolean("dropbox",false);
        dropboxDirectory = infoBundle.getString("directory_dropbox");

        // Exceptions from the chapter lookup are only printed and leave chapter null.
        try {
            chapter = metaData.getChapter(chapterPosition);
        } catch (Exception e) {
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
        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
    }

    /**
     * Each press makes a new scene from the current text. The scene goes into chapter, then
     * metaData as a whole is written; the upload and the reopened ChapterActivity both work from
     * that metaData.
     */
    private void submitProject() {

        try {
            BookScene scene = new BookScene();

            scene.setTitle(titleTextView.getText().toString());
            scene.setLocation(locationTextView.getText().toString());
            scene.setTime(timelineTextView.getText().toString());
            scene.setDescription(descriptionTextView.getText().toString());
            scene.setGoal(goalTextView.getText().toString());
            scene.setConflict(conflictTextView.getText().toString());
            scene.setOutcome(outcomeTextView.getText().toString());
            scene.setMood(moodTextView.getText().toString());
            scene.setContent(contentTextView.getText().toString());
            scene.setNotes(notesTextView.getText().toString());

            // Duplicate detection is List.contains on the chapter's scenes, so it rests on how
            // BookScene defines equals.
            if (chapter.getSceneList().contains(scene)) {
                throw new Exception("This scene already exists");
            }

            chapter.addScene(scene);

            FileOperations fop = new FileOperations();

            if (!fop.write(rootFile, metaData.getFileName(), metaData)) {
                // A scene that was not saved is taken out again, so a retry can add it.
                chapter.getSceneList().remove(scene);
                throw new Exception("Could not write to file " + metaData.getFileName());
            }

            // Upload and navigation are chained in one task, so ChapterActivity starts only after
            // the upload step has finished.
            new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {

            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.errorMsg))
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }

        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        rootFile = null;
        metaData = null;

        System.gc();

        super.onDestroy();
    }

    /**
     * doInBackground uploads when isDropbox is set and returns true either way. onPostExecute
     * ignores that result and builds the extras for ChapterActivity on the UI thread.
     */
    private class UploadFileTask extends AsyncTask<Void, Void, Boolean> {
        // Taken on the UI thread when the task is made, as onDestroy clears both fields.
        private final String root = rootFile;
        private final String fileName = metaData.getFileName();

        @Override
        protected Boolean doInBackground(Void... arg) {

            if (isDropbox) {
                // The local file root/fileName.hoo is sent to the same name under
                // dropboxDirectory. For example, fileName "novel" and folder "/Books" give the
                // remote path /Books/novel.hoo, as File.separator is "/" on Android.
                DropBoxController.getInstance(NewScene.this).uploadFile(new File(root,
                                fileName + ".hoo"),
                        dropboxDirectory + File.separator + fileName + ".hoo");
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {

            try {
                FileOperations fo = new FileOperations();
                Bundle dataBundle = new Bundle();
                Intent dataIntent = new Intent(getApplicationContext(), ChapterActivity.class);

                dataBundle.putString("directory", rootFile);
                // The metadata, now holding the new scene, is serialized again because the next
                // activity rebuilds it from bytes just as this one did.
                dataBundle.putByteArray("metaData", fo.object2Bytes(metaData));
                dataBundle.putInt("position", chapterPosition);

                // The Dropbox keys are added only in Dropbox mode, so a local project opens
                // ChapterActivity without them.
                if (isDropbox) {
                    dataBundle.putString("directory_dropbox", dropboxDirectory);
                    dataBundle.putBoolean("dropbox", true);
                }

                dataIntent.putExtras(dataBundle);

                // The toast is shown before the switch to ChapterActivity, and a toast stays on
                // screen across activity changes.
                Toast.makeText(NewScene.this, "Scene was created", Toast.LENGTH_LONG).show();

                startActivity(dataIntent);
            }

            catch (Exception e) {
                // Failures while serializing or starting the activity end here, after the scene
                // has already been written to disk.
                new AlertDialog.Builder(NewScene.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getString(R.string.errorMsg))
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        })
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
            }
        }
    }

}

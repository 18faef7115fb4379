/*
 * Edits a project's name, author, description and file name, then saves the project under that
 * name. onCreate deserializes ProjectMetaData from the intent and fills four fields; the save
 * button starts ClickButtonTask, which checks in the background whether a .hoo file with the typed
 * name already exists locally or in the Dropbox directory. onPostExecute turns that check into a
 * direct save, an overwrite prompt or an error, and only submitProject writes the file and starts
 * UploadProjectTask. metaData, rootFile and the Dropbox settings are shared by these steps and
 * cleared in onDestroy, which also cancels a running check.
 */
package com.drarato.writeowl.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Project Settings Editing Activity
 */

public class EditSettings extends AppCompatActivity {

    /**
     * Project being edited; changed in place by submitProject, so the write and upload see the new
     * values.
     */
    private ProjectMetaData metaData;
    private String rootFile;
    private EditText projectNameTextView;
    private EditText authorNameTextView;
    private EditText descriptionTextView;
    private EditText fileNameTextView;
    private boolean isDropbox;
    private String dropboxDirectory;
    /**
     * Most recent name check, kept so onDestroy can cancel it; a second tap replaces this
     * reference while the earlier task keeps running.
     */
    private ClickButtonTask clickButtonTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_edit_settings);

        Bundle infoBundle = getIntent().getExtras();

        try {
            // On failure metaData stays null, and the save button is disabled below.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.rootFile = infoBundle.getString("directory");
        this.isDropbox = infoBundle.getBoolean("dropbox", false);
        this.dropboxDirectory = infoBundle.getString("directory_dropbox");

        projectNameTextView = (EditText) findViewById(R.id.projectName);
        authorNameTextView = (EditText) findViewById(R.id.authorName);
        descriptionTextView = (EditText) findViewById(R.id.description);
        fileNameTextView = (EditText) findViewById(R.id.fileName);
        Button editProjectButton = (Button) findViewById(R.id.submitButton);

        // With no project to edit there is nothing to save.
        editProjectButton.setEnabled(metaData != null);
        if(metaData != null) {
            projectNameTextView.setText(metaData.getProjectName());
            authorNameTextView.setText(metaData.getAuthor());
            descriptionTextView.setText(metaData.getDescription());
            fileNameTextView.setText(metaData.getFileName());
        }

        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButtonTask = new ClickButtonTask();
                clickButtonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Saves changes to metaData file and starts the upload task.
     */

    private void submitProject() {

        try{
            // The setters change metaData in place, so the new values remain in memory even if the
            // write below fails.
            metaData.setProjectName(projectNameTextView.getText().toString());
            metaData.setAuthor(authorNameTextView.getText().toString());
            metaData.setDescription(descriptionTextView.getText().toString());
            // The typed file name becomes the write target: the file is written as
            // rootFile/name.hoo, the same path the check task tested.
            metaData.setFileName(fileNameTextView.getText().toString());

            FileOperations fop = new FileOperations();

            // write reports failure as false, which is turned into an exception so it reaches the
            // error dialog.
            if(!fop.write(rootFile, metaData.getFileName(), metaData))
                throw new Exception("Could not write to file " + metaData.getFileName());

            // The upload task gets the local file just written, the Dropbox settings and the
            // message shown once it finishes.
            new UploadProjectTask(EditSettings.this, isDropbox, true, dropboxDirectory,
                    new File(rootFile, metaData.getFileName() + ".hoo"),
                    "Changes were saved").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch(Exception e){
            // Any exception, including a write failure, is shown as a dialog and the activity
            // stays open.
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

        // The up arrow leaves without saving.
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
        // A check still running would come back to a screen that is gone.
        if (clickButtonTask != null)
            clickButtonTask.cancel(false);
        // Cleared after the cancel above; a task that already reached onPostExecute would use
        // metaData, and a cancelled one does not reach it.
        rootFile = null;
        metaData = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * Result codes: 0 means no file has the target name yet, 1 means it is the project's own
     * current file, 2 means another file already has that name, and 3 means Dropbox could not
     * tell.
     */
    private class ClickButtonTask extends AsyncTask<Void, Void, Integer> {
        // Taken on the UI thread when the save is tapped, as onDestroy clears metaData.
        private final String currentFileName = metaData.getFileName();

        @Override
        protected Integer doInBackground(Void... arg) {
            // The name is read from the field as typed, without extension; ".hoo" is appended for
            // both the local and the Dropbox check.
            String name = fileNameTextView.getText().toString();

            if(!isDropbox) {
                // For example, rootFile "/sdcard/WriteOwl" and name "draft" test
                // "/sdcard/WriteOwl/draft.hoo"; if it is missing the result is 0 and no further
                // check runs.
                File file = new File(rootFile, name + ".hoo");

                if (!file.exists())
                    return 0;
            }
            else {
                try {
                    // Called before the static DropBoxController.mApi is read on the next line.
                    DropBoxController.getInstance(EditSettings.this);
                    // getMetadata throws GetMetadataErrorException when the path is missing, which
                    // gives 0; any other DbxException, such as a network failure, gives 3.
                    DropBoxController.mApi.files().getMetadata(dropboxDirectory +
                            File.separator + name + ".hoo");
                } catch (DbxException e) {
                    e.printStackTrace();
                    return (e instanceof GetMetadataErrorException) ? 0 : 3;
                }
            }

            // Reached only when the file exists, locally or in Dropbox. With current name "draft",
            // typing "draft" gives 1, while typing "notes" when notes.hoo exists gives 2.
            if(currentFileName.equals(name))
                return 1;

            return 2;
        }

        /**
         * Runs on the UI thread and is not called for a task cancelled in onDestroy, so the
         * dialogs here do not open on a destroyed screen.
         */
        @Override
        public void onPostExecute(Integer result) {

            switch(result){
                case 0:
                    // Saving under a name with no file yet stamps a new creation date before
                    // writing.
                    metaData.setDateCreated(new Date());
                    submitProject();
                    break;
                case 1:
                    submitProject();
                    break;
                case 2:
                    // Overwriting happens only on Yes; Cancel returns to the form with nothing
                    // written.
                    new AlertDialog.Builder(EditSettings.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle("Confirm Save As")
                            .setMessage(fileNameTextView.getText().toString()+".hoo exists.\nDo you want to overwrite this file?")
                            .setNegativeButton(getString(android.R.string.cancel),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    submitProject();
                                }
                            })
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .show();
                    break;
                case 3:
                    // Dropbox could not say whether the name is taken, so nothing is saved and the
                    // user can retry.
                    new AlertDialog.Builder(EditSettings.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(getString(R.string.errorMsg))
                            .setMessage(getString(R.string.dropbox_error))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .show();
                    break;
                // doInBackground returns only 0 to 3, so this branch does nothing.
                default:
                    break;
            }
        }
    }
}

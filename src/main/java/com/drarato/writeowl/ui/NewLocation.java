/*
 * Adds a location to a project. onCreate restores the project metadata from serialized bytes in
 * the intent along with the local and Dropbox directories, and the submit button runs
 * submitProject. That method copies the five text fields into a new BookLocation and refuses one
 * already in the location list. It then writes the updated metadata to disk, removes the location
 * again if the write fails, and starts an upload task for the project file. Errors at any step
 * appear as a dialog showing the exception message, and the form stays open.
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

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.BookLocation;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;

import java.io.File;
import java.io.IOException;

public class NewLocation extends AppCompatActivity {

    /**
     * Project state decoded from the "metaData" extra; submitProject changes its location list and
     * writes the whole object back.
     */
    private ProjectMetaData metaData;
    private String rootFile;
    private boolean isDropbox;
    /**
     * Passed unchanged to the upload task; null when the "directory_dropbox" extra is missing.
     */
    private String dropboxDirectory;
    private EditText titleTextView;
    private EditText localeTextView;
    private EditText characteristicTextView;
    private EditText climateTextView;
    private EditText timelineTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_new_location);

        // The bundle is used without a null check, so this screen needs to be started with the
        // project extras present.
        Bundle infoBundle = getIntent().getExtras();

        try {
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        rootFile = infoBundle.getString("directory");
        isDropbox = infoBundle.getBoolean("dropbox",false);
        dropboxDirectory = infoBundle.getString("directory_dropbox");

        titleTextView = (EditText) findViewById(R.id.locationName);
        localeTextView = (EditText) findViewById(R.id.locale);
        characteristicTextView = (EditText) findViewById(R.id.characteristics);
        climateTextView = (EditText) findViewById(R.id.climate);
        timelineTextView = (EditText) findViewById(R.id.timelineLocation);

        Button editProjectButton = (Button) findViewById(R.id.submitButton);
        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
    }

    /**
     * Each press builds a fresh BookLocation from the current text. Pressing again after a
     * successful save is caught by the duplicate check only if BookLocation equality compares
     * these field values.
     */
    private void submitProject() {
        try {
            BookLocation location = new BookLocation();

            location.setNameOfLocation(titleTextView.getText().toString());
            location.setLocale(localeTextView.getText().toString());
            location.setCharacteristics(characteristicTextView.getText().toString());
            location.setClimate(climateTextView.getText().toString());
            location.setTimeline(timelineTextView.getText().toString());

            if (metaData.getLocationList().contains(location)) {
                throw new Exception("This location already exists");
            }

            // The location is added before the file write, and taken out again if the write fails.
            metaData.addLocation(location);

            FileOperations fop = new FileOperations();

            // The location list is the only part this method changes, so removing the new location
            // returns the in-memory metadata to its state before the press.
            if (!fop.write(rootFile, metaData.getFileName(), metaData)) {
                metaData.getLocationList().remove(location);
                throw new Exception("Could not write to file " + metaData.getFileName());
            }

            // Runs on the thread pool rather than the serial default executor, so it does not wait
            // behind other AsyncTasks. The file passed is the directory plus the project's file
            // name with ".hoo" appended.
            new UploadProjectTask(this, isDropbox, true, dropboxDirectory, new File(rootFile,
                    metaData.getFileName() + ".hoo"), "Location was created")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            // Both the duplicate failure and the write failure reach this dialog with their own
            // message text. The dialog has a single OK button that only dismisses it.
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

    /**
     * Up navigation (enabled in onCreate) finishes the activity; other menu items fall to the
     * default handling, whose result is returned.
     */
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
        // Clearing the fields lets the metadata be collected once the activity goes away;
        // super.onDestroy is called last.
        rootFile = null;
        metaData = null;

        System.gc();

        super.onDestroy();
    }

}

/*
 * Lets the user change one location of a project: its name, locale, characteristics, climate and
 * timeline. onCreate rebuilds the project metadata from the intent extras, takes the location at
 * the given position and fills the five fields. When the button is pressed, submitProject builds a
 * fresh location from the form, rejects a changed name that is already listed, and puts the
 * location back at the same index. It then writes the metadata with FileOperations and starts
 * UploadProjectTask on the written file. The metaData, position and oldName fields pass state from
 * loading to saving.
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

/**
 * Screen for editing an existing location, set up from the same intent extras the other edit
 * screens read.
 */
public class EditLocation extends AppCompatActivity {

    // Text fields that display the location's details
    private EditText titleTextView, localeTextView, characteristicTextView,
            climateTextView, timelineTextView;
    /**
     * Project metadata; a save replaces one location in it and writes the whole object.
     */
    private ProjectMetaData metaData;
    // Object to store the location we are editing
    private BookLocation location;
    /**
     * Index into the location list, shared by the load in onCreate and the overwrite in
     * submitProject.
     */
    private int position;
    /**
     * Location name as loaded, kept to detect a rename.
     */
    private String oldName;
    // Root Directory String to access files
    private String rootFile;
    // Is this project on Dropbox?
    private boolean isDropbox;
    /**
     * Dropbox target folder handed to the upload task; it may be null.
     */
    private String dropboxDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_new_location);

        Bundle infoBundle = getIntent().getExtras();
        try {
            // A failed conversion is only printed, which leaves metaData null.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        rootFile = infoBundle.getString("directory");
        // Bundle returns 0 for a missing key, so the first location would be edited.
        position = infoBundle.getInt("position");
        // Defaults to false when the extra is absent.
        isDropbox = infoBundle.getBoolean("dropbox", false);
        dropboxDirectory = infoBundle.getString("directory_dropbox");

        try {
            // Throws for a null metaData or an index outside the list; the catch leaves location
            // and oldName null.
            location = metaData.getLocation(position);
            oldName = location.getNameOfLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        titleTextView = (EditText) findViewById(R.id.locationName);
        localeTextView = (EditText) findViewById(R.id.locale);
        characteristicTextView = (EditText) findViewById(R.id.characteristics);
        climateTextView = (EditText) findViewById(R.id.climate);
        timelineTextView = (EditText) findViewById(R.id.timelineLocation);
        Button editProjectButton = (Button) findViewById(R.id.submitButton);
        // The add-location layout is reused, and only the button text differs.
        editProjectButton.setText(getString(R.string.saveChanges));

        // Fills the form only when a location was loaded; otherwise all five fields stay empty.
        if (metaData != null && location != null) {
            titleTextView.setText(location.getNameOfLocation());
            localeTextView.setText(location.getLocale());
            characteristicTextView.setText(location.getCharacteristics());
            climateTextView.setText(location.getClimate());
            timelineTextView.setText(location.getTimeline());
        }

        // Saving is tied to this button; no other path writes the file.
        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
    }

    /**
     * Save the edited location back into the location list
     */
    private void submitProject() {
        // Every error, including the deliberate ones below, lands in the single catch and is shown
        // in a dialog.
        try {
            // Create a new Book Location
            BookLocation newLocation = new BookLocation();
            newLocation.setNameOfLocation(titleTextView.getText().toString());
            newLocation.setLocale(localeTextView.getText().toString());
            newLocation.setCharacteristics(characteristicTextView.getText().toString());
            newLocation.setClimate(climateTextView.getText().toString());
            newLocation.setTimeline(timelineTextView.getText().toString());

            // If the names are different, make sure it's not a duplicate Book Location
            if (!oldName.equals(newLocation.getNameOfLocation())
                    && metaData.getLocationList().contains(newLocation)) {
                // The check runs only if the name changed. For example, editing only the climate
                // keeps the name and saves without consulting the list. A null oldName makes the
                // comparison throw, which also shows the dialog.
                throw new Exception("This location already exists");
            }
            // The list is changed first so the write includes the new location; if writing fails,
            // the change remains in memory only.
            metaData.setLocation(position, newLocation);

            // Write metaData to file
            FileOperations fop = new FileOperations();
            // A false return from write becomes an exception carrying the file name.
            if (!fop.write(rootFile, metaData.getFileName(), metaData))
                throw new Exception("Could not write to file " + metaData.getFileName());

            // Runs only after the local write succeeded. The task receives the Dropbox flag and
            // folder, a File for rootFile plus the metadata file name with ".hoo" appended, and
            // the message to report. It runs on the thread pool, so it does not wait behind other
            // AsyncTasks.
            new UploadProjectTask(this, isDropbox, true,
                    dropboxDirectory, new File(rootFile,
                    metaData.getFileName() + ".hoo"), "Changes were saved")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            // The message text is the exception's message and may be null for unexpected
            // exceptions.
            new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.errorMsg))
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // No action on OK beyond dismissing the dialog; the user stays on
                                // the form to fix the input.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).setIconAttribute(android.R.attr.alertDialogIcon).show();
        }
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // this is the back button on action bar
        if (item.getItemId() == android.R.id.home) {
            // Leaves without saving the current field contents.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Manually clear the root directory and metadata references
        rootFile = null;
        metaData = null;
        // Requests a collection, which the runtime may ignore.
        System.gc();
        super.onDestroy();
    }

}

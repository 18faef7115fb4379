/*
 * Lets the user change one item of a project: its name, description and major flag. onCreate
 * rebuilds the project metadata from the intent extras, finds the item at the given position and
 * fills the form. On save, submitProject assembles a new item from the form and refuses a renamed
 * item whose name is already in the list. It then stores the item at the same position, writes the
 * metadata through FileOperations and hands the file to UploadProjectTask. The oldName and
 * position fields link the load step to the save step.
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
import android.widget.CheckBox;
import android.widget.EditText;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.BookItem;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;

import java.io.File;
import java.io.IOException;

/**
 * Screen for editing an existing item, configured entirely by the launching intent's extras.
 */
public class EditItem extends AppCompatActivity {

    // Text fields that display the item's details
    private EditText nameTextView, descriptionTextView;
    /**
     * Shows and collects the item's major flag.
     */
    private CheckBox majorItemCheckBox;
    /**
     * Project metadata; the edited item is put back into it and the whole object is written.
     */
    private ProjectMetaData metaData;
    // Object to store the item we are editing
    private BookItem item;
    /**
     * Position of the item in the list; the same index is read in onCreate and overwritten in
     * submitProject.
     */
    private int position;
    /**
     * Name at load time, used only to decide whether the duplicate check is needed.
     */
    private String oldName;
    // Root Directory String to access files
    private String rootFile;
    // Is this project on Dropbox?
    private boolean isDropbox;
    /**
     * Dropbox folder for the upload; it is null if the intent does not carry it.
     */
    private String dropboxDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_new_item);

        Bundle infoBundle = getIntent().getExtras();
        try {
            // The multi-catch only prints the error; metaData stays null if the bytes cannot be
            // converted.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }
        rootFile = infoBundle.getString("directory");
        // Defaults to 0 when absent, which selects the first item.
        position = infoBundle.getInt("position");
        // Without this extra the project is treated as not on Dropbox.
        isDropbox = infoBundle.getBoolean("dropbox", false);
        dropboxDirectory = infoBundle.getString("directory_dropbox");

        try {
            // A null metaData or a bad index throws; the catch leaves item and oldName null.
            item = metaData.getItem(position);
            oldName = item.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        nameTextView = (EditText) findViewById(R.id.itemName);
        descriptionTextView = (EditText) findViewById(R.id.itemDescription);
        majorItemCheckBox = (CheckBox) findViewById(R.id.majorItem);
        Button editProjectButton = (Button) findViewById(R.id.submitButton);
        // The add-item layout is reused with a different button label.
        editProjectButton.setText(getString(R.string.saveChanges));

        // If loading failed, the fields stay blank and the checkbox unchecked.
        if (metaData != null && item != null) {
            nameTextView.setText(item.getName());
            descriptionTextView.setText(item.getDescription());
            majorItemCheckBox.setChecked(item.isMajorItem());
        }

        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
    }

    /**
     * Save the edited item back into the item list
     */
    private void submitProject() {
        // Each failure path ends in the catch below, which reports it without closing the screen.
        try {
            // Create a new Book Item
            BookItem newItem = new BookItem();
            newItem.setName(nameTextView.getText().toString());
            newItem.setDescription(descriptionTextView.getText().toString());
            newItem.setMajorItem(majorItemCheckBox.isChecked());

            // If the names are different, make sure it's not a duplicate Book Item
            if (!oldName.equals(newItem.getName())
                    && metaData.getItemList().contains(newItem)) {
                // Reached only when the name changed and the list already holds a matching item;
                // an unchanged name skips the lookup. A null oldName makes the comparison throw
                // instead.
                throw new Exception("This item already exists");
            }
            // Done before the write, so the written file includes the change; after a failed write
            // the change stays in memory.
            metaData.setItem(position, newItem);

            // Write metaData to file
            FileOperations fop = new FileOperations();
            // write returns false on failure, and that becomes an exception naming the file.
            if (!fop.write(rootFile, metaData.getFileName(), metaData))
                throw new Exception("Could not write to file " + metaData.getFileName());

            // Uploads only after a successful write. The file passed is the metadata file name
            // with ".hoo" appended, inside rootFile, together with the Dropbox flag, folder and a
            // message. It uses the thread pool so it does not wait behind other AsyncTasks.
            new UploadProjectTask(this, isDropbox, true,
                    dropboxDirectory, new File(rootFile,
                    metaData.getFileName() + ".hoo"), "Changes were saved")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            // Shows the exception message, which may be null for an unexpected exception.
            new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.errorMsg))
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // An empty handler: OK only closes the dialog.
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
            // Returns to the previous screen without saving.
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
        // A hint to the runtime, not a guaranteed collection.
        System.gc();
        super.onDestroy();
    }

}

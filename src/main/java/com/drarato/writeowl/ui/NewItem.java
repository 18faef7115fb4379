/*
 * Adds a new item to a project and saves it. onCreate rebuilds the project metadata from
 * serialized bytes in the launching intent and records the local directory and Dropbox settings.
 * The submit button then calls submitProject, which builds an item from the form, rejects
 * duplicates, writes the whole metadata back to disk and starts an upload task for the project
 * file. Any failure along the way is shown in an error dialog and the screen stays open. The
 * fields set in onCreate must be in place before submitProject runs, and onDestroy clears two of
 * them.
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

public class NewItem extends AppCompatActivity {

    /**
     * Deserialized copy of the project passed in through the intent extras; new items are added to
     * this copy and the whole object is written to disk.
     */
    private ProjectMetaData metaData;
    private String rootFile;
    private boolean isDropbox;
    private String dropboxDirectory;
    private EditText nameTextView;
    private EditText descriptionTextView;
    private CheckBox majorItemCheckBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_new_item);

        // Extras keys read here: "metaData" (serialized ProjectMetaData bytes), "directory",
        // "dropbox" (false when absent) and "directory_dropbox".
        Bundle infoBundle = getIntent().getExtras();

        try {
            // Exceptions from deserialization are only printed, so metaData stays null if the
            // bytes cannot be read back.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        rootFile = infoBundle.getString("directory");
        isDropbox = infoBundle.getBoolean("dropbox",false);
        dropboxDirectory = infoBundle.getString("directory_dropbox");

        nameTextView = (EditText) findViewById(R.id.itemName);
        descriptionTextView = (EditText) findViewById(R.id.itemDescription);
        majorItemCheckBox = (CheckBox) findViewById(R.id.majorItem);

        Button editProjectButton = (Button) findViewById(R.id.submitButton);
        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
    }

    /**
     * Builds a BookItem from the three form fields, checks it against the existing list, persists
     * it and hands the saved file to UploadProjectTask. Any exception thrown in these steps,
     * including the two raised here on purpose, ends in the error dialog below with its message.
     */
    private void submitProject() {
        try {
            BookItem item = new BookItem();

            item.setName(nameTextView.getText().toString());
            item.setDescription(descriptionTextView.getText().toString());
            item.setMajorItem(majorItemCheckBox.isChecked());

            // Duplicate detection goes through List.contains, so it depends on how BookItem
            // defines equals; with plain identity equality a freshly built item would never match.
            if (metaData.getItemList().contains(item)) {
                throw new Exception("This item already exists");
            }

            // The item is added to the in-memory metadata before the write, and taken out again if
            // the write below fails.
            metaData.addItem(item);

            FileOperations fop = new FileOperations();

            // write reports failure by returning false, so the removal and the exception here keep
            // the in-memory list in step with the file.
            if (!fop.write(rootFile, metaData.getFileName(), metaData)) {
                metaData.getItemList().remove(item);
                throw new Exception("Could not write to file " + metaData.getFileName());
            }

            // The upload task is started only after a successful write. It gets the Dropbox flag
            // and folder, the local file built from the directory, the project's file name and a
            // ".hoo" suffix, and the message text.
            new UploadProjectTask(this, isDropbox, true, dropboxDirectory, new File(rootFile,
                    metaData.getFileName() + ".hoo"), "Item was created")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            // The OK button has no action of its own; pressing it dismisses the dialog and leaves
            // the form filled in, so the user can correct it.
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

        // The home id is the up arrow enabled in onCreate; it closes this screen without saving.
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
        // Drops the references to the project data before teardown; System.gc is only a request to
        // the runtime to collect.
        rootFile = null;
        metaData = null;

        System.gc();

        super.onDestroy();
    }
}

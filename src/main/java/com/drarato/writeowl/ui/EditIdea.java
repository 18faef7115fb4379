/*
 * Lets the user change the title and text of one idea in a project. onCreate rebuilds the metadata
 * from the intent extras, takes the idea at the given position and shows it. The save button runs
 * submitProject, which builds a new idea from the two fields and blocks a renamed title that is
 * already listed. It then replaces the entry at the same position, writes the metadata with
 * FileOperations and starts UploadProjectTask for the written file.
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
import com.drarato.writeowl.projectData.BookIdea;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;

import java.io.File;
import java.io.IOException;

/**
 * Screen for editing an existing idea, driven by the same intent extras as the other edit screens.
 */
public class EditIdea extends AppCompatActivity {

    // Text fields that display the idea's details
    private EditText titleTextView, ideaTextView;
    /**
     * Project metadata; it is changed in place and written back whole on each save.
     */
    private ProjectMetaData metaData;
    // Object to store the idea we are editing
    private BookIdea idea;
    /**
     * Index of the idea; it is read from the extras and used both to load the idea and to
     * overwrite it.
     */
    private int position;
    /**
     * Title at load time; submitProject compares against it to decide whether to run the duplicate
     * check.
     */
    private String oldTitle;
    // Root Directory String to access files
    private String rootFile;
    // Is this project on Dropbox?
    private boolean isDropbox;
    /**
     * Dropbox folder passed to the upload task, or null when the extra is missing.
     */
    private String dropboxDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_new_idea);

        Bundle infoBundle = getIntent().getExtras();
        try {
            // On failure the error is printed and metaData remains null.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        rootFile = infoBundle.getString("directory");
        // A missing "position" extra gives 0, the first idea.
        position = infoBundle.getInt("position");
        isDropbox = infoBundle.getBoolean("dropbox", false);
        dropboxDirectory = infoBundle.getString("directory_dropbox");

        try {
            // Throws when metaData is null or the position is out of range; the catch leaves idea
            // and oldTitle null.
            idea = metaData.getIdea(position);
            oldTitle = idea.getTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        titleTextView = (EditText) findViewById(R.id.ideaName);
        ideaTextView = (EditText) findViewById(R.id.idea);
        Button editProjectButton = (Button) findViewById(R.id.submitButton);
        editProjectButton.setText(getString(R.string.saveChanges));

        // When loading failed, both fields stay empty.
        if (metaData != null && idea != null) {
            titleTextView.setText(idea.getTitle());
            ideaTextView.setText(idea.getIdea());
        }

        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
    }

    /**
     * Save the edited idea back into the idea list
     */
    private void submitProject() {
        // Any exception here, thrown on purpose or not, ends in the error dialog, and the activity
        // stays open.
        try {
            // Create a new Book Idea
            BookIdea newIdea = new BookIdea();
            newIdea.setTitle(titleTextView.getText().toString());
            newIdea.setIdea(ideaTextView.getText().toString());

            // If the names are different, make sure it's not a duplicate Book Idea
            if (!oldTitle.equals(newIdea.getTitle())
                    && metaData.getIdeas().contains(newIdea)) {
                // Runs only when the title was changed, so saving an unchanged title with new text
                // is allowed. A null oldTitle makes the comparison throw, which also ends in the
                // dialog.
                throw new Exception("This idea already exists");
            }
            // The replacement happens before the write, so a failed write still leaves it in
            // memory.
            metaData.setIdea(position, newIdea);

            // Write metaData to file
            FileOperations fop = new FileOperations();
            // A false result from write is turned into an exception that names the file.
            if (!fop.write(rootFile, metaData.getFileName(), metaData))
                throw new Exception("Could not write to file " + metaData.getFileName());

            // Starts only after the file is written. The task gets the Dropbox flag and folder,
            // the file under rootFile with ".hoo" added to the metadata file name, and the message
            // to report. The thread pool executor lets it run in parallel with other AsyncTasks.
            new UploadProjectTask(this, isDropbox, true,
                    dropboxDirectory, new File(rootFile,
                    metaData.getFileName() + ".hoo"), "Changes were saved")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            // The dialog title comes from resources and the text is the exception message, which
            // may be null.
            new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.errorMsg))
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // No action is needed because the button dismisses the dialog by
                                // itself.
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
            // Leaves the screen; edits made since the last save are not kept.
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
        // Only a request to the runtime; collection is not guaranteed.
        System.gc();
        super.onDestroy();
    }

}

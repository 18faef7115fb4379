/*
 * Lets the user change one character of a project. onCreate rebuilds the project metadata from the
 * launching intent's extras, takes the character at the given position and fills the form from it.
 * When the save button is pressed, submitProject builds a new character from the form, rejects a
 * changed name that already appears in the list, and replaces the entry at the same position. It
 * then writes the metadata through FileOperations and passes the resulting file to
 * UploadProjectTask. The metaData, position and oldName fields carry state from the load step to
 * the save step.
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
import com.drarato.writeowl.projectData.BookCharacter;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;

import java.io.File;
import java.io.IOException;

/**
 * Screen for editing an existing character; it reads the "metaData", "directory", "position",
 * "dropbox" and "directory_dropbox" extras from its intent.
 */
public class EditCharacter extends AppCompatActivity {

    // Text fields that display the character's details
    private EditText fullNameTextView, nickNameTextView,
            biographyTextView, physDescTextView, costumeTextView,
            personalityTextView, dialectTextView, intGoalTextView,
            extGoalTextView;
    private CheckBox majorCharCheckBox;
    /**
     * Whole project metadata; a save changes it in place and then writes all of it, not only the
     * edited character.
     */
    private ProjectMetaData metaData;
    // Object to store the character we are editing
    private BookCharacter character;
    /**
     * Index of the character in the metadata's list; onCreate loads from it and submitProject
     * overwrites it.
     */
    private int position;
    /**
     * Full name as loaded, kept so submitProject can tell whether the user renamed the character.
     */
    private String oldName;
    // Root Directory String to access files
    private String rootFile;
    // Is this project on Dropbox?
    private boolean isDropbox;
    /**
     * Dropbox folder passed to the upload task; it is null when the extra is absent.
     */
    private String dropboxDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_new_character);

        Bundle infoBundle = getIntent().getExtras();
        try {
            // If conversion fails, the error is only printed and metaData stays null; the next try
            // block and the guard before filling the form both cope with that.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        rootFile = infoBundle.getString("directory");
        // Bundle.getInt returns 0 for a missing key, so without this extra the first character is
        // edited.
        position = infoBundle.getInt("position");
        // Defaults to false, so without the extra the project is treated as not on Dropbox.
        isDropbox = infoBundle.getBoolean("dropbox", false);
        dropboxDirectory = infoBundle.getString("directory_dropbox");

        try {
            // A null metaData or an invalid position throws here; the catch leaves character and
            // oldName null, and the form opens empty.
            character = metaData.getCharacter(position);
            oldName = character.getFullName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        fullNameTextView = (EditText) findViewById(R.id.fullName);
        nickNameTextView = (EditText) findViewById(R.id.nickname);
        majorCharCheckBox = (CheckBox) findViewById(R.id.majorCharacter);
        biographyTextView = (EditText) findViewById(R.id.biography);
        physDescTextView = (EditText) findViewById(R.id.physicalDesc);
        costumeTextView = (EditText) findViewById(R.id.costume);
        personalityTextView = (EditText) findViewById(R.id.personality);
        dialectTextView = (EditText) findViewById(R.id.dialect);
        intGoalTextView = (EditText) findViewById(R.id.intGoal);
        extGoalTextView = (EditText) findViewById(R.id.extGoal);
        Button editProjectButton = (Button) findViewById(R.id.submitButton);
        // The new-character layout is reused, and only the button label changes to mark this as an
        // edit.
        editProjectButton.setText(getString(R.string.saveChanges));

        // Skipped when loading failed, which leaves every field blank.
        if (metaData != null && character != null) {
            fullNameTextView.setText(character.getFullName());
            nickNameTextView.setText(character.getShortName());
            majorCharCheckBox.setChecked(character.isMajorCharacter());
            biographyTextView.setText(character.getBiography());
            physDescTextView.setText(character.getPhysicalDescription());
            costumeTextView.setText(character.getCostume());
            personalityTextView.setText(character.getPersonality());
            dialectTextView.setText(character.getDialect());
            intGoalTextView.setText(character.getInternalGoal());
            extGoalTextView.setText(character.getExternalGoal());
        }

        // Saving happens only through this button; leaving through the Up button discards edits.
        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProject();
            }
        });
    }

    /**
     * Save the edited character back into the character list
     */
    private void submitProject() {
        // Every failure below, including a duplicate name and a failed write, becomes an
        // exception, so this single catch reports it in a dialog.
        try {
            // Create a new Book Character
            BookCharacter newCharacter = new BookCharacter();
            newCharacter.setFullName(fullNameTextView.getText().toString());
            newCharacter.setShortName(nickNameTextView.getText().toString());
            newCharacter.setMajorCharacter(majorCharCheckBox.isChecked());
            newCharacter.setBiography(biographyTextView.getText().toString());
            newCharacter.setPhysicalDescription(physDescTextView.getText().toString());
            newCharacter.setCostume(costumeTextView.getText().toString());
            newCharacter.setDialect(dialectTextView.getText().toString());
            newCharacter.setPersonality(personalityTextView.getText().toString());
            newCharacter.setExternalGoal(extGoalTextView.getText().toString());
            newCharacter.setInternalGoal(intGoalTextView.getText().toString());

            // If the names are different, make sure it's not a duplicate Book Character
            if (!oldName.equals(newCharacter.getFullName())
                    && metaData.getCharacterList().contains(newCharacter)) {
                // The list is checked only when the full name differs from oldName. Keeping the
                // name and changing only the biography skips the lookup. If oldName is null
                // because loading failed, the equals call throws and the dialog appears instead.
                throw new Exception("This character already exists");
            }
            // The list is updated before writing so the file receives the new entry; if the write
            // then fails, metaData in memory still holds the replacement.
            metaData.setCharacter(position, newCharacter);

            // Write metaData to file
            FileOperations fop = new FileOperations();
            // write signals failure by returning false, which is turned into an exception so the
            // dialog names the file.
            if (!fop.write(rootFile, metaData.getFileName(), metaData))
                throw new Exception("Could not write to file " + metaData.getFileName());

            // Reached only after a successful local write. The task receives the Dropbox flag and
            // folder, the project file under rootFile with ".hoo" appended to its name, and the
            // message to report. THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
            // instead of waiting in the default serial queue.
            new UploadProjectTask(this, isDropbox, true,
                    dropboxDirectory, new File(rootFile,
                    metaData.getFileName() + ".hoo"), "Changes were saved")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            // e.getMessage() can be null for exceptions thrown without a message, and then the
            // dialog shows only its title.
            new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.errorMsg))
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // The handler is empty, so OK only dismisses the dialog; the
                                // activity stays open and the user can correct the input.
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
            // Closes the screen without saving.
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
        // System.gc only asks the runtime to collect; it may do nothing.
        System.gc();
        super.onDestroy();
    }

}

/*
 * Builds a character from a form of names, a major-character flag, descriptions and goals, and
 * appends it to a project whose metadata arrives serialized in the launching Intent. onCreate
 * reads the metadata, the local directory, the remote directory and the Dropbox flag from the
 * extras, binds the ten input widgets and wires the submit button. submitProject turns the inputs
 * into a BookCharacter, refuses one the character list already contains, writes the whole project
 * back to its file and, only after a successful write, hands that file to an UploadProjectTask.
 * Errors from any step are shown in a dialog.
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

public class NewCharacter extends AppCompatActivity{
	
	/** Project data */ 
	private ProjectMetaData metaData;
	/**
	 * Taken from the "dropbox" extra with a default of false; only forwarded to the upload task.
	 */
	private boolean isDropbox;
	/**
	 * Directory of the local project file; the file name itself comes from the metadata.
	 */
	private String rootFile;
	private String dropboxDirectory;

    /** UI */
    private EditText fullNameTextView;
	private EditText nickNameTextView;
	private CheckBox majorCharCheckBox;
	private EditText biographyTextView;
	private EditText physDescTextView;
	private EditText costumeTextView;
	private EditText dialectTextView;
	private EditText personalityTextView;
	private EditText intGoalTextView;
	private EditText extGoalTextView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
		setContentView(R.layout.activity_new_character);
        
		// Retrieve the project meta data from previous activity
		Bundle infoBundle = getIntent().getExtras();
		try {
			// Rebuilt from the byte array under "metaData"; if that fails the exception is printed
			// and onCreate continues.
			metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		rootFile = infoBundle.getString("directory");
		isDropbox = infoBundle.getBoolean("dropbox", false);
		dropboxDirectory = infoBundle.getString("directory_dropbox");
		
		// Setup text views
		fullNameTextView = (EditText) findViewById(R.id.fullName);
		nickNameTextView = (EditText) findViewById(R.id.nickname);
		// The one non-text input; its checked state becomes the character's major flag.
		majorCharCheckBox = (CheckBox) findViewById(R.id.majorCharacter);
		biographyTextView = (EditText) findViewById(R.id.biography);
		physDescTextView = (EditText) findViewById(R.id.physicalDesc);
		costumeTextView = (EditText) findViewById(R.id.costume);
		personalityTextView = (EditText) findViewById(R.id.personality);
		dialectTextView = (EditText) findViewById(R.id.dialect);
		intGoalTextView = (EditText) findViewById(R.id.intGoal);
		extGoalTextView = (EditText) findViewById(R.id.extGoal);
		
		Button editProjectButton = (Button) findViewById(R.id.submitButton);
		editProjectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				submitProject(); // Saves the character and uploads the project
			}

		});
    }

	private void submitProject() {
		// Every input is copied as entered, so empty fields become empty strings on the character.
		try {
			// Setting character metadata
			BookCharacter character = new BookCharacter();
            character.setFullName(fullNameTextView.getText().toString());
            character.setShortName(nickNameTextView.getText().toString());
            // isChecked gives true or false, never an empty value, unlike the text fields.
            character.setMajorCharacter(majorCharCheckBox.isChecked());
            character.setBiography(biographyTextView.getText().toString());
            character.setPhysicalDescription(physDescTextView.getText().toString());
            character.setCostume(costumeTextView.getText().toString());
            character.setDialect(dialectTextView.getText().toString());
            character.setPersonality(personalityTextView.getText().toString());
            character.setExternalGoal(extGoalTextView.getText().toString());
            character.setInternalGoal(intGoalTextView.getText().toString());
			
			// Start project file writing
			if (metaData.getCharacterList().contains(character)) {throw new Exception("This character already exists");} 
			else {
				// The character is added in memory before writing, and taken out again if the write
				// fails.
				metaData.addCharacter(character);
				FileOperations fop = new FileOperations();
				// When write returns false the character added just before is removed again, so
				// the list and the file stay in step, and the thrown message names the file.
				// Otherwise rootFile/fileName plus ".hoo" is uploaded on the thread pool with the
				// text "Character was created".
				if (fop.write(rootFile, metaData.getFileName(), metaData) == false) {metaData.getCharacterList().remove(character); throw new Exception("Could not write to file " + metaData.getFileName());}
				else {new UploadProjectTask(this, isDropbox, true, dropboxDirectory, new File(rootFile, metaData.getFileName() + ".hoo"), "Character was created").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}
			}
		}
		catch (Exception e) {
			// Reports the message of whichever exception was thrown; the form stays open with its
			// contents.
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(getString(R.string.errorMsg))
			.setMessage(e.getMessage())
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Nothing to do; the OK button just dismisses the dialog.
				public void onClick(DialogInterface dialog, int which) { }
			})
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.show();
		}
	}
	
	/**
	 * Inflates ui from resource xml
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_edit_settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		// Up in the action bar closes this screen and returns true to mark the item handled.
		if (item.getItemId() == android.R.id.home) {finish();result = true;}
		else {result = super.onOptionsItemSelected(item);}			
		return result;
	}
	
	@Override
	public void onDestroy() {
		// References are cleared first so the gc request can reclaim the metadata.
		rootFile = null;
		metaData = null;
		System.gc();
		super.onDestroy();
	}
}

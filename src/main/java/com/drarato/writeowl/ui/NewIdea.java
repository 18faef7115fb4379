/*
 * Adds a titled idea to a project whose metadata arrives serialized in the launching Intent.
 * onCreate restores the metadata and the target directories from the extras and binds the two text
 * fields and the submit button. On submit the idea is checked against the project's existing
 * ideas, added, written back to the project file and, once the write succeeds, uploaded by an
 * UploadProjectTask running on the thread pool; a duplicate or failed write is shown in an alert
 * dialog instead.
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

public class NewIdea extends AppCompatActivity{
	
	/** Project data */ 
	private ProjectMetaData metaData;
	/**
	 * From the "dropbox" extra, defaulting to false; passed straight to the upload task.
	 */
	private boolean isDropbox;
	private String rootFile;
	private String dropboxDirectory;

    /** UI */
    private EditText titleTextView;
	private EditText ideaTextView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
		setContentView(R.layout.activity_new_idea);
        
		// Retrieve the project meta data from previous activity
		Bundle infoBundle = getIntent().getExtras();
		try {
			// The "metaData" extra holds the serialized project; deserialization errors are
			// printed and otherwise ignored.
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
		titleTextView = (EditText) findViewById(R.id.ideaName);
		ideaTextView = (EditText) findViewById(R.id.idea);
		
		Button editProjectButton = (Button) findViewById(R.id.submitButton);
		editProjectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				submitProject(); // Saves the idea and uploads the project
			}

		});
    }

	private void submitProject() {
		// Both the duplicate test and the write failure throw, so control reaches the one catch
		// that shows a dialog.
		try {
			// Setting idea metadata
			BookIdea idea = new BookIdea();
			idea.setTitle(titleTextView.getText().toString());
			idea.setIdea(ideaTextView.getText().toString());
			
			// Start project file writing
			if (metaData.getIdeas().contains(idea)) {throw new Exception("This idea already exists");} 
			else {
				// The idea is added in memory before writing, and taken out again if the write
				// fails.
				metaData.addIdea(idea);
				FileOperations fop = new FileOperations();
				// On a false result the idea is taken back out of getIdeas before throwing, so
				// memory matches the file; on success the file rootFile/fileName plus ".hoo" is
				// uploaded with the text "Idea was created".
				if (fop.write(rootFile, metaData.getFileName(), metaData) == false) {metaData.getIdeas().remove(idea); throw new Exception("Could not write to file " + metaData.getFileName());}
				else {new UploadProjectTask(this, isDropbox, true, dropboxDirectory, new File(rootFile, metaData.getFileName() + ".hoo"), "Idea was created").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}
			}
		}
		catch (Exception e) {
			// Shows the exception's message and leaves the form open for another attempt.
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(getString(R.string.errorMsg))
			.setMessage(e.getMessage())
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// OK only dismisses the dialog.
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
		// Handles the Up arrow enabled in onCreate by finishing this activity.
		if (item.getItemId() == android.R.id.home) {finish();result = true;}
		else {result = super.onOptionsItemSelected(item);}			
		return result;
	}
	
	@Override
	public void onDestroy() {
		// Clears the held data before requesting a garbage collection.
		rootFile = null;
		metaData = null;
		System.gc();
		super.onDestroy();
	}
}

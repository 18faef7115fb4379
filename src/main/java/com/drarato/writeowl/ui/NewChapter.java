/*
 * Collects a chapter's title, timeline and ideas from a form and appends the chapter to a project
 * whose metadata arrives serialized in the launching Intent. onCreate unpacks that metadata and
 * the target directories from the extras and wires the submit button. submitProject builds the
 * chapter, rejects duplicates, rewrites the project file through FileOperations and then starts an
 * UploadProjectTask on the thread pool. Any failure along that path ends in an alert dialog.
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
import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;

import java.io.File;
import java.io.IOException;

public class NewChapter extends AppCompatActivity{
	
	/** Project data */ 
	private ProjectMetaData metaData;
	/**
	 * Read from the "dropbox" extra, false when that extra is absent, and passed on to the upload
	 * task.
	 */
	private boolean isDropbox;
	private String rootFile;
	private String dropboxDirectory;

    /** UI */
    private EditText titleTextView;
	private EditText timelineTextView;
	private EditText ideasTextView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
		setContentView(R.layout.activity_new_chapter);
        
		// Retrieve the project meta data from previous activity
		Bundle infoBundle = getIntent().getExtras();
		try {
			// The metadata travels as a byte array under "metaData" and is rebuilt here; a failed
			// rebuild is only logged.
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
		titleTextView = (EditText) findViewById(R.id.chapterName);
		timelineTextView = (EditText) findViewById(R.id.timeline);
		ideasTextView = (EditText) findViewById(R.id.ideas);
		
		Button editProjectButton = (Button) findViewById(R.id.submitButton);
		editProjectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				submitProject(); // Saves the chapter and uploads the project
			}

		});
    }

	private void submitProject() {
		// The duplicate check and the failed write both throw plain Exceptions, so the single
		// catch below turns either message into a dialog.
		try {
			// Setting chapter metadata
			BookChapter chapter = new BookChapter();
			chapter.setTitle(titleTextView.getText().toString());
			chapter.setTimeline(timelineTextView.getText().toString());
			chapter.setIdeas(ideasTextView.getText().toString());
			
			// Start project file writing
			if (metaData.getChapterList().contains(chapter)) {throw new Exception("This chapter already exists");} 
			else {
				// The chapter is added in memory before writing, and taken out again if the write
				// fails.
				metaData.addChapter(chapter);
				FileOperations fop = new FileOperations();
				// A false result from write undoes the earlier addChapter, keeping the in-memory
				// list equal to the file. On success the file rootFile/fileName plus ".hoo" is
				// uploaded with the text "Chapter was created".
				if (fop.write(rootFile, metaData.getFileName(), metaData) == false) {metaData.getChapterList().remove(chapter); throw new Exception("Could not write to file " + metaData.getFileName());}
				else {new UploadProjectTask(this, isDropbox, true, dropboxDirectory, new File(rootFile, metaData.getFileName() + ".hoo"), "Chapter was created").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}
			}
		}
		catch (Exception e) {
			// The activity is not finished here, so the user can correct the fields and submit
			// again.
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(getString(R.string.errorMsg))
			.setMessage(e.getMessage())
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Empty listener: OK only closes the dialog.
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
		// The home item is the Up arrow enabled in onCreate; finishing returns to the activity
		// that launched this one.
		if (item.getItemId() == android.R.id.home) {finish();result = true;}
		else {result = super.onOptionsItemSelected(item);}			
		return result;
	}
	
	@Override
	public void onDestroy() {
		// Drops the references before asking the runtime for a collection.
		rootFile = null;
		metaData = null;
		System.gc();
		super.onDestroy();
	}
}

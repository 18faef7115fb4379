/*
 * Edits the title, timeline and ideas of one chapter, picked by index from the project metadata
 * that is passed in as serialized bytes. Saving builds a replacement chapter that keeps the old
 * scene list and checks a changed title against the existing chapters. It then writes the whole
 * metadata to the project file in the root directory and starts a background task. That task
 * uploads the written file to Dropbox when the flag is set. Back on the UI thread, it opens
 * ChapterActivity on the same index with the updated metadata. A failure while building or writing
 * is shown in an error dialog.
 */
package com.drarato.writeowl.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;

import java.io.File;
import java.io.IOException;

//activity to edit a chapter
public class EditChapter extends AppCompatActivity {

	private boolean isDropbox;
	private ProjectMetaData metaData;
	private FileOperations fo = new FileOperations();
	private BookChapter chapter;
	private String oldTitle;
	private String rootFile;
	private String dropboxDirectory;
	private int position;
	private EditText titleTextView;
	private EditText timelineTextView;
	private EditText ideasTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the Up button in the action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.activity_new_chapter);

		Bundle infoBundle = getIntent().getExtras();

		try {
			// Both catch branches only print; a null metaData makes the chapter lookup below fail
			// as well.
			metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		rootFile = infoBundle.getString("directory");
		position = infoBundle.getInt("position");
		isDropbox = infoBundle.getBoolean("dropbox", false);
		dropboxDirectory = infoBundle.getString("directory_dropbox");

		//get chapter details
		try {
			chapter = metaData.getChapter(position);
			// oldTitle lets submitProject tell whether the title changed; if the lookup fails it
			// stays null, and a later save ends in the error dialog.
			oldTitle = chapter.getTitle();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		titleTextView = (EditText) findViewById(R.id.chapterName);
		timelineTextView = (EditText) findViewById(R.id.timeline);
		ideasTextView = (EditText) findViewById(R.id.ideas);

		Button submitButton = (Button) findViewById(R.id.submitButton);
		// The new-chapter layout is reused here, with the submit button relabelled for saving.
		submitButton.setText(getString(R.string.saveChanges));

		//add details to text views
		if(metaData != null && chapter != null){
			titleTextView.setText(chapter.getTitle());
			timelineTextView.setText(chapter.getTimeline());
			ideasTextView.setText(chapter.getIdeas());
		}

		//submit changes on click
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitProject();
			}
		});

	}

	//method to submit details of the chapter
	private void submitProject(){
		try {
			//make a new chapter object with the new details
			BookChapter newChapter = new BookChapter();
			newChapter.setTitle(titleTextView.getText().toString());
			newChapter.setTimeline(timelineTextView.getText().toString());
			newChapter.setIdeas(ideasTextView.getText().toString());

			//check if title is used already
			if(!oldTitle.equals(newChapter.getTitle())){
				if(metaData.getChapterList().contains(newChapter)){
					throw new Exception("This chapter already exists");
				}
			}
			//copy scenes from old chapter
			newChapter.setSceneList(chapter.getSceneList());
			//replace old chapter
			metaData.setChapter(position, newChapter);
			//write to file
			if(!fo.write(rootFile, metaData.getFileName(), metaData)){
				throw new Exception("Could not write to file " + metaData.getFileName());
			}
			//update online copy if necessary
			new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			// e.getMessage() becomes the dialog text, so the messages thrown above are what the
			// user sees.
			AlertDialog.Builder ad = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			ad.setTitle(getString(R.string.errorMsg))
					.setMessage(e.getMessage())
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							//nothing to do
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
		boolean isHandled;
		if (item.getItemId() == android.R.id.home) {
			finish();
			isHandled = true;
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	//uploads copy of the file in the background
	private class UploadFileTask extends AsyncTask<Void, Void, Boolean> {
		// Taken on the UI thread when the task is made, as onDestroy clears both fields.
		private final String root = rootFile;
		private final String fileName = metaData.getFileName();

		@Override
		protected Boolean doInBackground(Void... params) {
			// The local file is root/fileName.hoo and the remote path is the Dropbox directory
			// joined with the same name; for a file name Draft, both sides use Draft.hoo.
			if (isDropbox) {
				DropBoxController.getInstance(EditChapter.this).uploadFile(
						new File(root, fileName + ".hoo"),
						dropboxDirectory + File.separator + fileName + ".hoo");
			}
			// Returns true in every case, and onPostExecute does not read the result.
			return true;
		}

		@Override
		public void onPostExecute(Boolean results) {
			try {
				Bundle dataBundle = new Bundle();
				Intent dataIntent = new Intent(getApplicationContext(), ChapterActivity.class);
				// This runs on the UI thread after the upload and reads the activity's fields; the
				// copies held by the task are used only for the upload.
				dataBundle.putByteArray("metaData", fo.object2Bytes(metaData));
				//pass files on to the chapter screen
				dataBundle.putString("directory", rootFile);
				dataBundle.putInt("position", position);
				if (isDropbox) {
					dataBundle.putString("directory_dropbox", dropboxDirectory);
					dataBundle.putBoolean("dropbox", true);
				}

				dataIntent.putExtras(dataBundle);

				// The intent carries no flags and this activity is not finished, so the edit
				// screen stays in the back stack below ChapterActivity.
				Toast.makeText(EditChapter.this, "Changes were saved", Toast.LENGTH_LONG).show();
				startActivity(dataIntent);
			} catch (Exception e){
				AlertDialog.Builder ad = new AlertDialog.Builder(EditChapter.this, AlertDialog.THEME_HOLO_LIGHT);
				ad.setTitle(getString(R.string.errorMsg))
						.setMessage(e.getMessage())
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								//nothing to do
							}
						})
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.show();
			}
		}
	}

	@Override
	public void onDestroy(){
		rootFile = null;
		metaData = null;
		fo = null;
		// GC is only requested; an upload task still running keeps its own copies of the root and
		// file name.
		System.gc();

		super.onDestroy();
	}
}

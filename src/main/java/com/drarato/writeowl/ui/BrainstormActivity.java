/*
 * Shows one book idea, picked by index from the project metadata, as a read-only title and text.
 * It can then pass that metadata on to the edit screen, or back to ProjectHome. The metadata
 * arrives as serialized bytes in the intent extras and is rebuilt in onCreate. It is serialized
 * again for each outgoing intent, under the same extra keys, together with the root directory, the
 * index and the Dropbox settings.
 */
package com.drarato.writeowl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.BookIdea;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;

import java.io.IOException;

//activity to allow ideas for the book
public class BrainstormActivity extends AppCompatActivity {

	private boolean isDropbox;
	private ProjectMetaData metaData;
	private FileOperations fop = new FileOperations();
	private BookIdea idea;
	private String rootFile;
	private String dropboxDirectory;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Show the Up button in the action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.activity_brainstorm);

		Bundle infoBundle = getIntent().getExtras();

		//get local file
		try {
			// If the bytes are missing or cannot be rebuilt, the error is only printed and
			// metaData stays null; the null check further down then leaves the views empty.
			metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
		rootFile = infoBundle.getString("directory");
		position = infoBundle.getInt("position");
		//check if using dropbox
		isDropbox = infoBundle.getBoolean("dropbox", false);
		dropboxDirectory = infoBundle.getString("directory_dropbox");

		//get chosen idea and make text views
		try {
			// Catches any exception, including the NullPointerException thrown when metaData is
			// null, and any failure inside getIdea, leaving idea null.
			idea = metaData.getIdea(position);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		final TextView ideaTitle = (TextView) findViewById(R.id.ideaName);
		final TextView ideaText = (TextView) findViewById(R.id.idea);
		Button editButton = (Button) findViewById(R.id.EditButtonIdea);

		//enter all idea details in to text views
		if(metaData != null && idea != null){
			ideaTitle.setText(idea.getTitle());
			ideaText.setText(idea.getIdea());
		}

		//edit idea on click
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editIdea();
			}
		});
	}

	//method to edit an idea in a different activity
	private void editIdea(){
		Bundle dataBundle = new Bundle();
		Intent dataIntent = new Intent(getApplicationContext(), EditIdea.class);
		// Pass required directories to the intent
		dataBundle.putString("directory", ProjectHome.getRoot());
		dataBundle.putInt("position", position);
		try {
			// The Dropbox extras sit inside this try, so an IOException while serializing also
			// skips them, and EditIdea is still started with only the directory and index.
			dataBundle.putByteArray("metaData", fop.object2Bytes(metaData));
			//pass dropbox details if necessary
			if (isDropbox) {
				dataBundle.putString("directory_dropbox", ProjectHome.getDropboxDirectory());
				dataBundle.putBoolean("dropbox", true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		dataIntent.putExtras(dataBundle);
		startActivity(dataIntent);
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
		// The Up button finishes this screen and returns to whatever activity is below it, while
		// the back key goes through onBackPressed and ProjectHome instead.
		if (item.getItemId() == android.R.id.home) {
			finish();
			isHandled = true;
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}


	@Override
	public void onBackPressed() {
		Bundle dataBundle = new Bundle();
		Intent dataIntent = new Intent(getApplicationContext(), ProjectHome.class);
		try {
			dataBundle.putByteArray("metaData", fop.object2Bytes(metaData));
		} catch (IOException e) {
			e.printStackTrace();
		}
		dataBundle.putString("directory", rootFile);
		if (isDropbox) {
			dataBundle.putString("directory_dropbox", dropboxDirectory);
			dataBundle.putBoolean("dropbox", true);
		}
		dataIntent.putExtras(dataBundle);
		// With CLEAR_TOP, activities above an existing ProjectHome in the task are finished;
		// super.onBackPressed is not called, so this screen closes only through that clearing.
		dataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(dataIntent);

	}

	@Override
	public void onDestroy(){
		rootFile = null;
		metaData = null;
		fop = null;
		// System.gc() only asks the runtime for a collection; nulling the fields first drops this
		// activity's references to the metadata.
		System.gc();

		super.onDestroy();
	}
}

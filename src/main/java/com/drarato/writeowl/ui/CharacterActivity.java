/*
 * Shows the details of one book character, picked by index from the project metadata, in read-only
 * text views. The metadata arrives as serialized bytes in the intent extras. The edit button
 * forwards the same metadata, index, root directory and Dropbox settings to EditCharacter. The
 * back key sends the metadata and directories to ProjectHome instead of returning to the previous
 * screen. Each outgoing intent carries the metadata re-serialized from this activity's field,
 * under the same extra keys it was read from.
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
import com.drarato.writeowl.projectData.BookCharacter;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;

import java.io.IOException;

//activity to view details of a chosen character
public class CharacterActivity extends AppCompatActivity {

	private boolean isDropbox;
	private ProjectMetaData metaData;
	private FileOperations fop = new FileOperations();
	private BookCharacter character;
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

		setContentView(R.layout.activity_character);

		Bundle infoBundle = getIntent().getExtras();

		//get local file
		try {
			// A failed rebuild is only printed; metaData stays null, the character lookup below
			// then fails as well, and the fields are left blank.
			metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
		rootFile = infoBundle.getString("directory");
		position = infoBundle.getInt("position");
		//check if using dropbox and pass variables if necessary
		isDropbox = infoBundle.getBoolean("dropbox", false);
		dropboxDirectory = infoBundle.getString("directory_dropbox");

		//get the chosen character
		try {
			// Any exception from the lookup, including a NullPointerException when metaData is
			// null, leaves character null.
			character = metaData.getCharacter(position);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		//create text views with character details
		final TextView characterName = (TextView) findViewById(R.id.fullName);
		final TextView nickname = (TextView) findViewById(R.id.nickname);
		final TextView majorCharacter = (TextView) findViewById(R.id.majorCharacter);
		final TextView biography = (TextView) findViewById(R.id.biography);
		final TextView phyDesc = (TextView) findViewById(R.id.physicalDesc);
		final TextView costume = (TextView) findViewById(R.id.costume);
		final TextView personalityType = (TextView) findViewById(R.id.personality);
		final TextView dialect = (TextView) findViewById(R.id.dialect);
		final TextView internalGoal = (TextView) findViewById(R.id.intGoal);
		final TextView externalGoal = (TextView) findViewById(R.id.extGoal);
		Button editButton = (Button) findViewById(R.id.EditButtonCharacter);

		//enter all character details in to text views
		if(metaData != null && character != null){
			characterName.setText(character.getFullName());
			nickname.setText(character.getShortName());
			// The boolean flag is shown as a literal Yes or No, not as a string resource.
			majorCharacter.setText(character.isMajorCharacter() ? "Yes" : "No");
			biography.setText(character.getBiography());
			phyDesc.setText(character.getPhysicalDescription());
			costume.setText(character.getCostume());
			personalityType.setText(character.getPersonality());
			dialect.setText(character.getDialect());
			internalGoal.setText(character.getInternalGoal());
			externalGoal.setText(character.getExternalGoal());
		}

		//edit character on click
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editCharacter();
			}
		});
	}

	//method to edit a character in a different activity
	private void editCharacter(){
		Bundle dataBundle = new Bundle();
		Intent dataIntent = new Intent(getApplicationContext(), EditCharacter.class);
		// Pass required directories to the intent
		dataBundle.putString("directory", rootFile);
		dataBundle.putInt("position", position);
		try {
			// If serialization throws, the Dropbox extras are skipped too, yet EditCharacter still
			// starts with the directory and index.
			dataBundle.putByteArray("metaData", fop.object2Bytes(metaData));

			if (isDropbox) {
				dataBundle.putString("directory_dropbox", dropboxDirectory);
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
		// Up finishes this screen and returns to the activity below it, without sending any
		// metadata on.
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
		// Pass required directories to the intent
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
		// CLEAR_TOP finishes activities above an existing ProjectHome in the task; this screen is
		// not finished here by any other means.
		dataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(dataIntent);

	}

	@Override
	public void onDestroy(){
		rootFile = null;
		metaData = null;
		fop = null;
		// Requesting a collection is only a hint to the runtime; nulling the fields drops this
		// activity's references to the metadata.
		System.gc();

		super.onDestroy();
	}
}

/*
 * Shows one location of the project read-only and hands off to editing or back to the project
 * home. onCreate deserializes ProjectMetaData from the intent, picks the location at the position
 * extra and fills five TextViews with its name, locale, characteristics, climate and timeline. The
 * edit button passes the directory, position, metadata and Dropbox settings to EditLocation; the
 * back key instead reopens ProjectHome with FLAG_ACTIVITY_CLEAR_TOP, carrying the same data back.
 * The extras use the same keys that onCreate reads, so the receiving screens can read them the
 * same way.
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
import com.drarato.writeowl.projectData.BookLocation;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;

import java.io.IOException;

/**
 * Activity for viewing Locations.
 */

public class LocationActivity extends AppCompatActivity {

    private ProjectMetaData metaData;
    private BookLocation location;
    private String rootFile;
    /**
     * Index of the location in metaData, passed on unchanged to EditLocation so it edits the same
     * entry.
     */
    private int position;
    private FileOperations fop = new FileOperations();
    /**
     * Read once from the "dropbox" extra, defaulting to false, and used to decide whether the
     * Dropbox extras are sent on.
     */
    private boolean isDropbox;
    private String dropboxDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_location);

        Bundle infoBundle = getIntent().getExtras();

        try {
            // If deserialization fails, metaData stays null, getLocation below throws, and the
            // caught exception leaves location null.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }

        this.rootFile = infoBundle.getString("directory");
        this.position = infoBundle.getInt("position");
        this.isDropbox = infoBundle.getBoolean("dropbox", false);
        this.dropboxDirectory = infoBundle.getString("directory_dropbox");

        try {
            // An out-of-range position is also only logged; the null check below then leaves every
            // field empty.
            location = metaData.getLocation(position);
        }catch(Exception e) {
            e.printStackTrace();
        }

        TextView titleTextView = (TextView) findViewById(R.id.locationName);
        TextView localeTextView = (TextView) findViewById(R.id.locale);
        TextView characteristicTextView = (TextView) findViewById(R.id.characteristics);
        TextView climateTextView = (TextView) findViewById(R.id.climate);
        TextView timelineTextView = (TextView) findViewById(R.id.timelineLocation);
        Button editProjectButton = (Button) findViewById(R.id.EditButtonLocation);

        // Both checks are needed: location can be null even when metaData loaded, and the fields
        // then keep their layout defaults.
        if(metaData != null && location != null) {
            titleTextView.setText(location.getNameOfLocation());
            localeTextView.setText(location.getLocale());
            characteristicTextView.setText(location.getCharacteristics());
            climateTextView.setText(location.getClimate());
            timelineTextView.setText(location.getTimeline());
        }

        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLocation();
            }
        });
    }

    /**
     * Starts the EditLocation activity and sends metaData for that object.
     */

    private void editLocation() {

        Bundle dataBundle = new Bundle();
        Intent dataIntent = new Intent(getApplicationContext(), EditLocation.class);

        dataBundle.putString("directory", rootFile);
        dataBundle.putInt("position", position);

        try {
            // Serialized on each tap, so EditLocation gets the metadata as this activity currently
            // holds it.
            dataBundle.putByteArray("metaData", fop.object2Bytes(metaData));

            // The directory and flag are sent only for Dropbox projects; otherwise the receiver
            // sees no "dropbox" extra and its default applies.
            if(isDropbox) {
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

        boolean result;

        // The up arrow just finishes this screen, unlike the back key, which starts ProjectHome
        // explicitly.
        if(item.getItemId() == android.R.id.home){
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed(){
        // The back key does not call super and builds the return trip itself, so ProjectHome
        // receives the metadata and settings held here.
        Bundle dataBundle = new Bundle();
        Intent dataIntent = new Intent(getApplicationContext(), ProjectHome.class);

        try {
            dataBundle.putByteArray("metaData", fop.object2Bytes(metaData));
        } catch (IOException e) {
            e.printStackTrace();
        }

        dataBundle.putString("directory", rootFile);

        if(isDropbox) {
            dataBundle.putString("directory_dropbox", dropboxDirectory);
            dataBundle.putBoolean("dropbox", true);
        }

        dataIntent.putExtras(dataBundle);
        // With CLEAR_TOP, an existing ProjectHome in the task is brought forward and the
        // activities above it, this one included, are finished.
        dataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dataIntent);
    }

    @Override
    public void onDestroy(){
        // References are dropped so the deserialized project can be collected once the activity
        // goes away.
        rootFile = null;
        metaData = null;
        fop = null;
        System.gc();
        super.onDestroy();
    }
}

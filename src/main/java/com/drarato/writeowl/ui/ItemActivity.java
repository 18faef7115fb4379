/*
 * Shows one item of the project read-only and hands off to editing or back to the project home.
 * onCreate deserializes ProjectMetaData from the intent, picks the item at the position extra and
 * fills three TextViews. The edit button passes the same directory, position and metadata to
 * EditItem; the back key instead reopens ProjectHome with FLAG_ACTIVITY_CLEAR_TOP, carrying the
 * metadata and Dropbox settings back.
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
import com.drarato.writeowl.projectData.BookItem;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;

import java.io.IOException;

/**
 * Activity for viewing Items.
 */

public class ItemActivity extends AppCompatActivity {

    private ProjectMetaData metaData;
    private BookItem item;
    private String rootFile;
    /**
     * Index of the item in metaData, passed on unchanged to EditItem so it edits the same entry.
     */
    private int position;
    private FileOperations fop = new FileOperations();
    private boolean isDropbox;
    private String dropboxDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_item);

        Bundle infoBundle = getIntent().getExtras();

        try {
            // If deserialization fails, metaData stays null, getItem below throws, and the caught
            // exception leaves item null so the view shows empty fields.
            metaData = (ProjectMetaData) FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }

        this.rootFile = infoBundle.getString("directory");
        this.position = infoBundle.getInt("position");
        this.isDropbox = infoBundle.getBoolean("dropbox", false);
        this.dropboxDirectory = infoBundle.getString("directory_dropbox");

        try {
            // An out-of-range position is handled the same way: logged, item left null.
            item = metaData.getItem(position);
        }catch(Exception e) {
            e.printStackTrace();
        }

        TextView nameTextView = (TextView) findViewById(R.id.itemName);
        TextView descriptionTextView = (TextView) findViewById(R.id.itemDescription);
        TextView majorItemTextView = (TextView) findViewById(R.id.majorItem);
        Button editProjectButton = (Button) findViewById(R.id.EditButtonItem);

        if(metaData != null && item != null) {
            nameTextView.setText(item.getName());
            descriptionTextView.setText(item.getDescription());
            // The major-item flag is displayed as the fixed text "Yes" or "No".
            majorItemTextView.setText(item.isMajorItem()? "Yes" : "No");
        }

        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItem();
            }
        });
    }

    /**
     * Starts the EditItem activity and sends metaData for that object.
     */

    private void editItem() {

        Bundle dataBundle = new Bundle();
        Intent dataIntent = new Intent(getApplicationContext(), EditItem.class);

        dataBundle.putString("directory", this.rootFile);
        dataBundle.putInt("position", this.position);

        try {
            dataBundle.putByteArray("metaData", fop.object2Bytes(this.metaData));

            // Whether the Dropbox extras are sent is decided by the static
            // ProjectHome.isDropbox(), not by this activity's isDropbox field.
            if(ProjectHome.isDropbox()) {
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
        // receives the metadata and Dropbox settings this activity holds.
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

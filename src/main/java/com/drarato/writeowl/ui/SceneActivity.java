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
import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.BookScene;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;

import java.io.IOException;

/**
 * Shows one scene, found by chapter and scene position in the project metadata passed in the
 * intent.
 */
public class SceneActivity extends AppCompatActivity {

    //Stores all of the information about your project
    private ProjectMetaData metaData;
    //Stores the positions of the scene and chapter that were clicked
    private int scenePosition;
    private int chapterPosition;
    private BookScene scene;
    private BookChapter chapter;
    //Fields
    private TextView titleTextView;
    private TextView locationTextView;
    private TextView timelineTextView;
    private TextView descriptionTextView;
    private TextView goalTextView;
    private TextView conflictTextView;
    private TextView outcomeTextView;
    private TextView moodTextView;
    private TextView contentTextView;
    private TextView notesTextView;
    //Incase of state change
    private String rootFile;
    private FileOperations fo = new FileOperations();
    private boolean isDropbox;
    private String dropboxDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Getting app bar on top of activity
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_scene);
        //Get Intent info
        Bundle infoBundle = getIntent().getExtras();
        // A failure here leaves metaData null; the lookup below then throws and is caught, so the
        // screen opens with empty fields rather than crashing.
        try {
            //Store the ProjectMetaData
            this.metaData = (ProjectMetaData)
                    FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Store the important root directory information
        rootFile = infoBundle.getString("directory");
        //Chapter position information
        this.chapterPosition = infoBundle.getInt("ChapterPosition");
        //Scene position information
        this.scenePosition = infoBundle.getInt("position");

        //Dropbox stuff
        isDropbox = infoBundle.getBoolean("dropbox", false);
        dropboxDirectory = infoBundle.getString("directory_dropbox");
        //Just in case but it should be fine
        try{
            // Any exception, such as a position out of range or a null chapter, leaves scene null,
            // and the null check below skips filling the fields.
            this.chapter = metaData.getChapter(chapterPosition);
            this.scene = chapter.getScene(scenePosition);
        }catch(Exception e){
            e.printStackTrace();
        }

        //Fields
        titleTextView = (TextView) findViewById(R.id.sceneTitle);
        locationTextView = (TextView)findViewById(R.id.location);
        timelineTextView = (TextView)findViewById(R.id.timeline);
        descriptionTextView = (TextView) findViewById(R.id.description3);
        goalTextView = (TextView) findViewById(R.id.goal);
        conflictTextView = (TextView) findViewById(R.id.conflict);
        outcomeTextView = (TextView) findViewById(R.id.outcome);
        moodTextView = (TextView) findViewById(R.id.mood);
        contentTextView = (TextView) findViewById(R.id.sceneContent);
        notesTextView = (TextView) findViewById(R.id.notes);

        // The edit button is wired even when the scene could not be loaded, so EditScene may
        // receive the same positions with null metadata bytes.
        Button editProjectButton = (Button) findViewById(R.id.EditButtonScene);
        //Getting the scene information into the right places
        if(metaData != null && scene != null) {
            titleTextView.setText(this.scene.getTitle());
            locationTextView.setText(this.scene.getLocation());
            timelineTextView.setText(this.scene.getDateTime());
            descriptionTextView.setText(this.scene.getDescription());
            goalTextView.setText(this.scene.getGoal());
            conflictTextView.setText(this.scene.getConflict());
            outcomeTextView.setText(this.scene.getOutcome());
            moodTextView.setText(this.scene.getMood());
            contentTextView.setText(this.scene.getContent());
            notesTextView.setText(this.scene.getNotes());
        }
        //On-click for edit button
        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editScene();
            }
        });
    }

    //Edit menu of the scene
    private void editScene(){
        //Bundle for flags and information
        Bundle dataBundle = new Bundle();
        //Intent to start next activity
        Intent dataIntent = new Intent(getApplicationContext(),EditScene.class);
        //Root directory of folder
        dataBundle.putString("directory",rootFile);
        // EditScene receives the same keys this activity read, so the two screens must agree on
        // the names "position" and "ChapterPosition".
        dataBundle.putInt("position", this.scenePosition);
        dataBundle.putInt("ChapterPosition", this.chapterPosition);
        //Important data information
        try{
            // If serialization fails, the remaining extras are still sent and the next activity
            // starts without "metaData".
            dataBundle.putByteArray("metaData", fo.object2Bytes(this.metaData));
            // The Dropbox keys are added only when Dropbox is active; otherwise the receiver's
            // default of false applies.
            if(isDropbox){
                //Putting dropbox directory and indicating to use it
                dataBundle.putString("directory_dropbox", dropboxDirectory);
                dataBundle.putBoolean("dropbox", true);
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        //Adding extras to new activity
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up navigation finishes this activity and returns to whatever is under it, unlike a
            // back press on ProjectHome that jumps to MainActivity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Clears memory on destruction of activity
    @Override
    public void onDestroy(){
        this.rootFile = null;
        this.metaData = null;
        this.fo = null;
        System.gc();
        super.onDestroy();
    }
}

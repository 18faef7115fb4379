package com.drarato.writeowl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.SectionsPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;

/**
 * Hosts the project's tabbed sections; the root, Dropbox flag and Dropbox directory are static so
 * other screens can read them through the static getters while this activity is alive.
 */
public class ProjectHome extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private static String rootFile;
    private static String dropboxDirectory;
    private static boolean isDropbox=false;
    private ViewPager mViewPager;
    private TabPageIndicator tabs;
    private ProjectMetaData pmd;
    //Save incase there is a phone/app change conversion which auto destroys an activity
    private static int currentTab = 0;
    private FileOperations fo = new FileOperations();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_home);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        tabs = (TabPageIndicator)findViewById(R.id.titles);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabs.setViewPager(mViewPager);
        Bundle infoBundle = getIntent().getExtras();
        try {
            // A fresh launch reads the metadata from the intent; a re-creation reads the backup
            // written in onSaveInstanceState, since the intent bytes may no longer match edits
            // made through setPmd.
            if (savedInstanceState == null) {
                //Store the ProjectMetaData
                this.pmd = (ProjectMetaData)
                        FileOperations.bytes2Object(infoBundle.getByteArray("metaData"));
            } else {
                this.pmd = (ProjectMetaData)
                        FileOperations.bytes2Object(savedInstanceState.getByteArray("metaDataBackup"));
                //Restart the position on same screen
                currentTab = savedInstanceState.getInt("check", 0);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The tab is restored only after the adapter is attached, otherwise the pager has no pages
        // to select; currentTab keeps its last value across activity instances because it is static.
        mViewPager.setCurrentItem(currentTab);
        //Store the important root directory information
        rootFile = infoBundle.getString("directory");
        //Dropbox stuff
        isDropbox = infoBundle.getBoolean("dropbox", false);
        // These fields come from the intent on every create, including re-creation, so a missing
        // extra overwrites the previous static value with null or false.
        dropboxDirectory = infoBundle.getString("directory_dropbox");
    }

    //Used to get root of File directory for files to be stored in
    public static String getRoot(){
        return rootFile;
    }

    public ProjectMetaData getMetaData(){
        return this.pmd;
    }

    public static boolean isDropbox(){
        return isDropbox;
    }

    public static String getDropboxDirectory() {
        return dropboxDirectory;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onRestart(){
        super.onRestart();
    }
    //Change phone orientation etc
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        //Save the ProjectMetaData for restore
        try {
            // If serialization fails the backup key is simply absent, and the next onCreate then
            // gets null from getByteArray.
            state.putByteArray("metaDataBackup", fo.object2Bytes(pmd));
        } catch (IOException e) {
            e.printStackTrace();
        }
        currentTab = mViewPager.getCurrentItem();
        state.putInt("check",currentTab);
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP returns to an existing MainActivity and closes every activity above it, this
        // one included, instead of stacking a new copy.
        Intent dataIntent = new Intent(getApplicationContext(),MainActivity.class);
        dataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dataIntent);
    }

    public void setPmd(ProjectMetaData pmd){
        this.pmd = pmd;
    }

    @Override
    public void onDestroy(){
        pmd = null;
        fo = null;
        // Clearing the static root means getRoot returns null once this activity is destroyed,
        // until the next onCreate sets it again.
        rootFile = null;
        System.gc();
        super.onDestroy();
    }
}

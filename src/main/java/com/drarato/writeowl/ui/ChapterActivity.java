/*
 * Hosts a tabbed pager for the chapter at the given index, with a TabPageIndicator bound to the
 * ViewPager. On first start the project metadata is rebuilt from the intent extras, and after
 * recreation from the saved instance state. onSaveInstanceState writes the metadata back together
 * with the open tab. The index, directories and Dropbox flag live in static fields behind static
 * getters, so other classes can read them without this instance. getMetaData and setPmd read and
 * replace the instance's metadata.
 */
package com.drarato.writeowl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.ChapterPagerAdapter;
import com.drarato.writeowl.util.FileOperations;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;

//tabbed layout for chapters
public class ChapterActivity extends AppCompatActivity {
	private static int position;
	private static String rootFile;
	private static boolean isDropbox;
	private static String dropboxDirectory;
	//currently selected tab
	private static int currentTab = 0;
	private ChapterPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private TabPageIndicator tabs;
	private ProjectMetaData pmd;
	private FileOperations fo = new FileOperations();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapter);
		// Create the adapter that will return a fragment for each section
		mSectionsPagerAdapter = new ChapterPagerAdapter(
				getSupportFragmentManager(), this);
		tabs = (TabPageIndicator) findViewById(R.id.titlesChapter);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pagerChapter);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// The adapter must already be set on the ViewPager when the indicator is bound to it.
		tabs.setViewPager(mViewPager);

		Bundle dataBundle = getIntent().getExtras();

		position = dataBundle.getInt("position");

		try {
			//get previous instance state if available
			if(savedInstanceState == null){
				pmd = (ProjectMetaData) FileOperations.bytes2Object(dataBundle.getByteArray("metaData"));
			} else {
				// Saved state is preferred over the intent extras, so a metadata object put in
				// through setPmd survives recreation.
				pmd = (ProjectMetaData) FileOperations.bytes2Object(savedInstanceState.getByteArray("metaDataBackup"));
				currentTab = savedInstanceState.getInt("check", 0);
			}
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}

		mViewPager.setCurrentItem(currentTab);

		rootFile = dataBundle.getString("directory");
		isDropbox = dataBundle.getBoolean("dropbox", false);
		dropboxDirectory = dataBundle.getString("directory_dropbox");

	}
	/**
	 * These static getters return the values from the most recent onCreate of any instance.
	 */
	public static String getRoot(){
		return rootFile;
	}

	public ProjectMetaData getMetaData(){
		return pmd;
	}

	public static boolean isDropbox(){
		return isDropbox;
	}

	public static String getDropboxDirectory(){
		return dropboxDirectory;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			savedInstanceState.putByteArray("metaDataBackup", fo.object2Bytes(pmd));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The open tab is read only here, at save time, rather than tracked on each page change.
		currentTab = mViewPager.getCurrentItem();
		savedInstanceState.putInt("check", currentTab);
	}

	public static int getPosition(){
		return position;
	}

	public void setPmd(ProjectMetaData pmd) {
		this.pmd = pmd;
	}

	@Override
	public void onBackPressed() {
		Bundle dataBundle = new Bundle();
		Intent dataIntent = new Intent(getApplicationContext(), ProjectHome.class);
		try {
			// The metadata sent to ProjectHome is whatever pmd holds now, including anything set
			// through setPmd.
			dataBundle.putByteArray("metaData", fo.object2Bytes(pmd));
		} catch (IOException e) {
			e.printStackTrace();
		}
		dataBundle.putString("directory", rootFile);
		if (isDropbox) {
			dataBundle.putString("directory_dropbox", dropboxDirectory);
			dataBundle.putBoolean("dropbox", true);
		}
		dataIntent.putExtras(dataBundle);
		dataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(dataIntent);

	}

	@Override
	public void onDestroy(){
		pmd = null;
		fo = null;
		// rootFile is static, so clearing it also makes getRoot return null for other callers
		// until the next onCreate.
		rootFile = null;
		System.gc();

		super.onDestroy();
	}
}

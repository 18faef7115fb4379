package com.drarato.writeowl.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.widget.Toast;

import com.drarato.writeowl.R;
import com.drarato.writeowl.ui.fragments.DropBoxFragment;
import com.drarato.writeowl.ui.fragments.HomeFragment;
import com.drarato.writeowl.util.DropBoxController;

import java.util.Stack;

/**
 * Hosts the drawer and swaps between the local and Dropbox fragments; the fragment references are
 * static so other classes reach them through the static getters.
 */
public class MainActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {
	/** Static variables*/
	private static final int REQUEST_FILE_READ_WRITE = 23;
    private static final String STATE_HOME_FRAGMENT = "homefragment";
    private static final String STATE_CLOUD_FRAGMENT = "cloudFragment";
	private static final String STATE_SECTION = "state_position";
    /**
     * Shared across activity instances; created on first selection and cleared in onDestroy, so
     * null until the matching drawer item is chosen.
     */
    private static HomeFragment homeFragment = null;
    private static DropBoxFragment cloudFragment = null;
    /** Navigation drawer and action bar title */
	private static NavigationDrawerFragment mNavigationDrawerFragment;
	private static CharSequence mTitle;
	/** Position of the section on screen */
	private int currentSection = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Android 6.0 needs file permissions in runtime
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_FILE_READ_WRITE);
			}
		}
		
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		
		// On a fresh start the local fragment is shown; on recreation the saved position and
		// fragment are restored first so the same section comes back.
		if (savedInstanceState == null) {
			onNavigationDrawerItemSelected(0);
		}
		else {
			currentSection = savedInstanceState.getInt(STATE_SECTION);
            // Only the fragment for the saved position was stored, so the other lookup returns
            // null and that fragment is rebuilt when it is next selected.
            homeFragment = (HomeFragment)getSupportFragmentManager().getFragment(savedInstanceState, STATE_HOME_FRAGMENT);
            cloudFragment = (DropBoxFragment)getSupportFragmentManager().getFragment(savedInstanceState, STATE_CLOUD_FRAGMENT);
			onNavigationDrawerItemSelected(currentSection);
		}
	}

    @Override
    // Handles the result of the file permission request in Android 6.0 and higher
    public void onRequestPermissionsResult(int requestCode, 
    		@NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_FILE_READ_WRITE) {
        	
            // Received permission result for read & write file permissions.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED 
            							 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

            	// File read and write permission has been granted.
                Toast.makeText(this, "File Permissions granted.", Toast.LENGTH_LONG).show();
                
            } else {
            	// File read & write permission NOT granted.
                Toast.makeText(this, "Permissions not granted.\nExiting WriteOwl...", Toast.LENGTH_LONG).show();
                // The app cannot browse files without both permissions, so it exits instead of
                // running with no storage access.
                System.exit(-1);
            }
        } else {
            // Other request codes go to the base class so fragment permission requests still reach
            // their fragments.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
	 /**
     * Allows access to mNavigationDrawerFragment
     * @return current mNavigationDrawerFragment
     */
    public static NavigationDrawerFragment getNavigationDrawerFragment() {return mNavigationDrawerFragment;}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		switch(position) {
		// The existing instance is reused so its directory history survives switching sections;
		// one already on screen is left in place.
		case 0:	if (homeFragment == null) {homeFragment = new HomeFragment();}
			    if (!homeFragment.isAdded()) getSupportFragmentManager().beginTransaction().
				replace(R.id.container, homeFragment).commit();
			    break;
		case 1: if (cloudFragment == null) {cloudFragment = new DropBoxFragment();}
				if (!cloudFragment.isAdded()) getSupportFragmentManager().beginTransaction().
				replace(R.id.container, cloudFragment).commit();
				break;
		default: break;		
		}
		// Must run before currentSection is updated: onSectionAttached compares the new position
		// with the previous one in currentSection.
		onSectionAttached(position);
		currentSection = position;		
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An empty history is reseeded with the external storage root so back navigation always
		// has a directory to show.
		if (homeFragment != null) {
			Stack<String> temp = homeFragment.getDirectoryHistory();
			if (temp.size() == 0) {
				temp.push(Environment.getExternalStorageDirectory().getAbsolutePath());
				homeFragment.setDirectoryHistory(temp);
			}
		}
		if (cloudFragment != null) {
			Stack<String> temp = cloudFragment.getDirectoryHistory();
			if (temp.size() == 0) {
				temp.push(Environment.getExternalStorageDirectory().getAbsolutePath());
				cloudFragment.setDirectoryHistory(temp);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

        // Only the fragment on screen is saved; the other one may never have been added, and
        // putFragment requires an attached fragment.
        switch(currentSection) {
		case 0: getSupportFragmentManager().putFragment(state, STATE_HOME_FRAGMENT, homeFragment);
				break;
        case 1: getSupportFragmentManager().putFragment(state, STATE_CLOUD_FRAGMENT, cloudFragment);
                break;
		default: break;
		}

        state.putInt(STATE_SECTION, currentSection);
	}

    public static HomeFragment getHomeFragment() {return homeFragment;}

    public static DropBoxFragment getCloudFragment() {return cloudFragment;}

	private void onSectionAttached(int number) {
		switch (number) {
			// The section title is reset only when coming from another section, so a directory
			// title set by the fragment is kept on reselection.
			case 0: if (currentSection != number) /*returning from another fragment*/
                        mTitle = getString(R.string.title_section1);
					break;
			case 1: if (currentSection == number) { /*keep the current title while logged in*/
						// Result unused; the call only runs the controller getter before the
						// static login check.
						getCloudFragment().getController();
						if (DropBoxController.isLoggedIn()) {break;}
					}
					// Reached when switching into Dropbox, or when reselecting it while logged
					// out.
					mTitle = getString(R.string.title_section2);
					break;
		}
	}

	/**
	 * Restore ActionBar for when the drawer is closed
	 */
	private void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}
	
	/**
	 * Sets action bar title
	 * @param title - title of ActionBar
	 */
	public void setTitleActionBar(String title) {
		mTitle = title;
		restoreActionBar();
	}

	/**
	 * Menu depends on section and login state: the Dropbox menu when logged in on position 1, the
	 * home menu on position 0, otherwise the global menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The navigation drawer isn't in full open mode
		boolean result;
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			if (currentSection == 1) { // Dropbox Fragment
				cloudFragment.getController();
				if (DropBoxController.isLoggedIn()) { // Logged in Dropbox
					getMenuInflater().inflate(R.menu.menu_dropbox_fragment, menu);
				}
				else { // Not logged in Dropbox
					// currentSection is always 1 in this branch, so the global menu is used when
					// logged out of Dropbox.
					if (currentSection == 0) {getMenuInflater().inflate(R.menu.menu_home_fragment, menu);}
					else {getMenuInflater().inflate(R.menu.global, menu);}
				}
			}
			else { // Local Fragment
				if (currentSection == 0) {getMenuInflater().inflate(R.menu.menu_home_fragment, menu);}
				else {getMenuInflater().inflate(R.menu.global, menu);}
			}
			restoreActionBar();
			result = true;
		}
		else { // The drawer is open
			result = super.onCreateOptionsMenu(menu);
		}
        return result;
	}

    @Override
    public void onBackPressed() {
		Intent startMain;
		switch(currentSection) {
		// The fragment returns false once it cannot go back further, and the app then goes to the
		// launcher instead of finishing.
		case 0: if (!homeFragment.onBackPressed()) { // choose to stay in HomeFragment or quit app
					startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
				}
			    break;
		case 1: if (!cloudFragment.onBackPressed()) { // choose to stay in DropboxFragment or quit app
					startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
				}
				break;
		// With no known section, back always goes to the home screen.
		default: startMain = new Intent(Intent.ACTION_MAIN);
				 startMain.addCategory(Intent.CATEGORY_HOME);
				 startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 startActivity(startMain);
				 break;
		}
    }

	@Override
	public void onDestroy() {
		// Static references would otherwise hold the fragments and this activity's views past its
		// lifetime.
		homeFragment = null;
		cloudFragment = null;
		System.gc();	        
		super.onDestroy();
    } 
}

/*
 * Shows a two-row drawer list that switches the host activity between the local and Dropbox
 * sections, and handles the options-menu items for both. Row clicks flow through selectItem, which
 * records the position, closes the drawer, tells the host through NavigationDrawerCallbacks and
 * rebuilds the menu. Menu clicks are routed by id to the home or Dropbox fragment that
 * MainActivity holds, and new projects and text files go to the Dropbox one while position 1 is
 * selected. The selected position and the chosen sort and view ids are saved in the instance state
 * and restored in onCreate.
 */
package com.drarato.writeowl.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drarato.writeowl.R;
import com.drarato.writeowl.ui.fragments.DropBoxFragment;
import com.drarato.writeowl.ui.fragments.HomeFragment;

/**
 * The drawer with the app's two sections, Local and Dropbox. It also handles the items of the
 * menus that MainActivity inflates, and keeps the sort and view choices for the home fragment.
 */
public class NavigationDrawerFragment extends Fragment {

	/** Implemented by the activity that hosts the drawer. */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Bundle keys; onSaveInstanceState writes all three and onCreate reads them, so the two must
	 * stay in step.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String STATE_SORT_ALGORITHM = "sort_algorithm";
	private static final String STATE_VIEW_ALGORITHM = "view_algorithm";

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private int mCurrentSelectedPosition = 0;
	/** Menu ids of the chosen sort and view; -1 until one is chosen. */
	private int mSortAlg = -1;
	private int mViewAlg = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a first start nothing is saved, so position 0 (Local) stays selected and sort and
		// view stay at -1.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mSortAlg = savedInstanceState.getInt(STATE_SORT_ALGORITHM, -1);
			mViewAlg = savedInstanceState.getInt(STATE_VIEW_ALGORITHM, -1);
		}
		// Without this the fragment's onOptionsItemSelected is not called for the activity's menu
		// items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setBackgroundColor(Color.WHITE);
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1,
				new String[] { getString(R.string.title_section1), getString(R.string.title_section2) }));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// Restores the highlighted row after a rotation, since mCurrentSelectedPosition was read
		// in onCreate.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement NavigationDrawerCallbacks, or this cast throws
		// ClassCastException on attach.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so selectItem does not call back into a detached activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		outState.putInt(STATE_SORT_ALGORITHM, mSortAlg);
		outState.putInt(STATE_VIEW_ALGORITHM, mViewAlg);
	}

	/**
	 * Ties this fragment to the drawer layout that holds it; the action bar's home button then
	 * opens and closes the drawer.
	 *
	 * @param fragmentId   id of this fragment in the activity's layout
	 * @param drawerLayout the DrawerLayout that holds this fragment
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Must run before the home button is pressed: onOptionsItemSelected uses mDrawerLayout and
		// mFragmentContainerView there without a null check.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
		// Rebuilds the options menu so it matches the newly chosen section.
		getActivity().supportInvalidateOptionsMenu();
	}

	public int getSortAlg() {
		return mSortAlg;
	}

	public int getViewAlg() {
		return mViewAlg;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		HomeFragment home = MainActivity.getHomeFragment();
		DropBoxFragment cloud = MainActivity.getCloudFragment();
		// Position 1 is the Dropbox row (title_section2), position 0 the local one.
		boolean inDropbox = mCurrentSelectedPosition == 1;

		if (id == android.R.id.home) {
			if (isDrawerOpen()) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			} else {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
			getActivity().supportInvalidateOptionsMenu();
		} else if (id == R.id.sort_asc || id == R.id.sort_des || id == R.id.sort_date_asc
				|| id == R.id.sort_date_des) {
			// The id is kept as well as passed on, so it is saved across rotation and readable
			// through getSortAlg.
			mSortAlg = id;
			home.setAlgorithm(id);
			home.updateList();
		} else if (id == R.id.view_list || id == R.id.view_grid) {
			mViewAlg = id;
			home.setViewAlgorithm(id);
			home.updateList();
		} else if (id == R.id.new_project) {
			if (inDropbox) cloud.startNewProject(); else home.startNewProject();
		} else if (id == R.id.new_text_file) {
			if (inDropbox) cloud.startNewTXT(); else home.startNewTXT();
		} else if (id == R.id.new_folder) {
			home.newFolder();
		} else if (id == R.id.up) {
			home.backButton();
		} else if (id == R.id.dropbox_login) {
			cloud.logIn();
		} else {
			// Unknown ids go to the default handling; each handled branch falls through to return
			// true, consuming the click.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}

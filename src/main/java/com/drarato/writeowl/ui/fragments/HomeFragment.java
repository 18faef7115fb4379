/*
 * Shows the contents of one directory on external storage as a list or a grid, lets the user move
 * between directories, and opens, renames, deletes or exports the files in it. The current
 * directory lives in the static rootFile and the static directoryHistory stack, so every instance
 * of this fragment in the process shares them; onClickDirectory, onBackPressed and backButton
 * change rootFile and then call updateList. updateList runs getFiles, which reads and sorts the
 * directory into FileTile rows, loads the rows into both adapters, picks the visible container and
 * sets the action bar title. Item clicks and long clicks rebuild a File from rootFile plus the
 * tapped name and branch on directory, .hoo or .txt, and each dialog action that changes the disk
 * calls updateList once it succeeds.
 */
package com.drarato.writeowl.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.MainActivity;
import com.drarato.writeowl.ui.NewProject;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.ui.TextEdit;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.WriteOwlException;
import com.drarato.writeowl.util.listAdapters.FileGridAdapter;
import com.drarato.writeowl.util.listAdapters.FileListAdapter;
import com.drarato.writeowl.util.listAdapters.FileTile;
import com.drarato.writeowl.util.sortAdapters.SortAscendingOrder;
import com.drarato.writeowl.util.sortAdapters.SortDescendingOrder;
import com.drarato.writeowl.util.sortAdapters.SortEarliestOrder;
import com.drarato.writeowl.util.sortAdapters.SortLatestOrder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * This class is used for All files and ordering of them based on criteria
 *
 */
public class HomeFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Pattern for the modified date shown on each row, giving text such as a full month name, day,
     * year and a 12-hour time with AM or PM.
     */
    private static final String DATE_FORMAT_NOW = "MMMM dd, yyyy h:mm a";
    /**
     * Bundle and argument keys; the same keys are read in onCreateView and onAttach and written in
     * onSaveInstanceState, so a change here must be made in one place only.
     */
    private static final String STATE_ALGORITHM = "state_algorithm";
    private static final String ROOT_PATH = "root_path";
    private static final String VIEW_ALGORITHM = "view_algorithm";
    private static final String DIRECTORY = "directory";

    /**
     * Static, so it outlives a single fragment instance and is shared by all of them; the top
     * entry is the directory being shown and the bottom entry is where back navigation stops.
     */
    private static Stack<String> directoryHistory = new Stack<String>();
    /**
     * Eight folder colours; getFiles picks one by row position modulo the array length, so the
     * colour of a folder depends on where it sorts.
     */
    public static Integer[] folderImages =
	{ R.drawable.bluefolder, R.drawable.greenfolder,
		R.drawable.orangefolder, R.drawable.purplefolder,
		R.drawable.redfolder, R.drawable.tealfolder,
		R.drawable.brownfolder, R.drawable.blackfolder };
    /**
     * Shared static formatter used by getFiles for every row date.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
    /**
     * Absolute path of the directory currently listed; every new File built from a tapped name is
     * resolved against this value.
     */
    private static String rootFile;
    private GridView gridView;
    private ListView listView;
    private SwipeRefreshLayout mListViewContainer;
    private SwipeRefreshLayout mGridViewContainer;
    private SwipeRefreshLayout mEmptyViewContainer;
    private ArrayAdapter<FileTile> mListAdapter;
    private ArrayAdapter<FileTile> mGridAdapter;
    /**
     * Sort and view codes are resource ids from the menus; -1 means none chosen yet, which
     * getFiles treats as ascending and setVisibility treats as list view.
     */
    private int mSortAlg = -1;
    private int mViewAlg = -1;
    private FileOperations fo = new FileOperations();
    /**
     * Posts the delayed refresh from onRefresh; it runs callbacks on the thread that created the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * Sorted files from the last getFiles call; setVisibility only checks its size to decide
     * between the file views and the empty view.
     */
    private ArrayList<File> listOfFilesNew = new ArrayList<File>(0);
    /**
     * Rows built from listOfFilesNew in the same order, so an adapter position maps to the same
     * file in both lists.
     */
    private ArrayList<FileTile> listOfRows = new ArrayList<FileTile>(0);

    @Override
    public View onCreateView(final LayoutInflater inflater,
	    final ViewGroup container, final Bundle savedInstanceState) {

	View rootView =
		inflater.inflate(R.layout.fragment_main, container, false);

	// A saved state is used only when both the root path and the history were stored; otherwise
	// the fragment starts fresh at the projects directory.
	if ((savedInstanceState != null)
		&& savedInstanceState.containsKey(ROOT_PATH)
		&& savedInstanceState.containsKey(DIRECTORY)) {

	    String tempRoot = savedInstanceState.getString(ROOT_PATH);
	    String[] tempHistory =
		    savedInstanceState.getStringArray(DIRECTORY);

	    // Falls back to the top of external storage when neither the static field nor the bundle
	    // has a root.
	    if ((rootFile == null) && (tempRoot == null)) {
		rootFile =
			Environment.getExternalStorageDirectory()
				.getAbsolutePath();
	    } else {
		rootFile = tempRoot;
	    }

	    // The static stack can survive the recreation itself, so it is refilled from the bundle
	    // only when empty; pushing the saved array onto a non-empty stack would duplicate entries.
	    if ((tempHistory != null) && directoryHistory.isEmpty()) {
		// The saved array is ordered bottom to top, so pushing in array order rebuilds the stack
		// exactly as it was.
		for (String aTempHistory : tempHistory) {
		    directoryHistory.push(aTempHistory);
		}
	    } else {
		// Keeps the restored root on top of the stack so back navigation starts from the directory
		// being shown.
		if (!directoryHistory.peek().equals(rootFile)) {
		    directoryHistory.push(rootFile);
		}
	    }

	    mSortAlg = savedInstanceState.getInt(STATE_ALGORITHM);
	    mViewAlg = savedInstanceState.getInt(VIEW_ALGORITHM);
	} else {
	    // Fresh start: the root is the WriteOwlProjects directory under external storage, created
	    // below if it does not exist yet.
	    rootFile =
		    Environment.getExternalStorageDirectory()
			    .getAbsolutePath()
			    + File.separator
			    + "WriteOwlProjects";

	    File newFile = new File(rootFile);
	    if (!newFile.exists()) {
		newFile.mkdir();
	    }

	    // Both branches leave the history holding exactly one entry, the projects root, dropping
	    // any path left by an earlier instance.
	    if (directoryHistory.isEmpty()) {
		directoryHistory.push(rootFile);
	    } else {
		directoryHistory.clear();
		directoryHistory.push(rootFile);
	    }

	    // Without saved state the sort and view choices come from the navigation drawer, so that
	    // fragment must already exist when this view is created.
	    mSortAlg =
		    MainActivity.getNavigationDrawerFragment().getSortAlg();
	    mViewAlg =
		    MainActivity.getNavigationDrawerFragment().getViewAlg();

	}

	fo = new FileOperations();
	mListViewContainer =
		(SwipeRefreshLayout) rootView
			.findViewById(R.id.layout_listView);
	mGridViewContainer =
		(SwipeRefreshLayout) rootView
			.findViewById(R.id.layout_gridView);
	mEmptyViewContainer =
		(SwipeRefreshLayout) rootView
			.findViewById(R.id.layout_emptyView);

	// All three containers share one refresh listener, so a pull on whichever one is visible runs
	// onRefresh.
	onCreateSwipeToRefresh(mListViewContainer);
	onCreateSwipeToRefresh(mGridViewContainer);
	onCreateSwipeToRefresh(mEmptyViewContainer);

	// Both adapters are built over the same row list, which getFiles refills in place.
	mListAdapter =
		new FileListAdapter(getActivity(), listOfRows);
	mGridAdapter =
		new FileGridAdapter(getActivity(), listOfRows);

	listView =
		(ListView) mListViewContainer.findViewById(R.id.fileList);
	listView.setAdapter(mListAdapter);

	gridView =
		(GridView) mGridViewContainer.findViewById(R.id.fileGrid);
	gridView.setAdapter(mGridAdapter);

	listView.setLongClickable(true);
	gridView.setLongClickable(true);

	listView.setOnItemClickListener(this);
	gridView.setOnItemClickListener(this);
	listView.setOnItemLongClickListener(this);
	gridView.setOnItemLongClickListener(this);

	// The same empty view serves both lists; setVisibility also shows or hides its container
	// directly.
	listView.setEmptyView(mEmptyViewContainer.findViewById(R.id.empty1));
	gridView.setEmptyView(mEmptyViewContainer.findViewById(R.id.empty1));

	// Runs before any files have been read, so on first creation listOfFilesNew is empty and the
	// empty view shows until onResume calls updateList.
	setVisibility();

	return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
	// The history is saved bottom to top via Vector index order, matching the order onCreateView
	// pushes it back in.
	bundle.putString(ROOT_PATH, rootFile);

	if (!directoryHistory.isEmpty()) {
	    String[] tempHistory = new String[directoryHistory.size()];
	    directoryHistory.toArray(tempHistory);
	    bundle.putStringArray(DIRECTORY, tempHistory);
	}

	bundle.putInt(STATE_ALGORITHM, mSortAlg);
	bundle.putInt(VIEW_ALGORITHM, mViewAlg);
	super.onSaveInstanceState(bundle);
    }

    private String getRoot() {
	return rootFile;
    }

    private void
	    onCreateSwipeToRefresh(final SwipeRefreshLayout refreshLayout) {
	// Registers this fragment as the listener and sets the four colours cycled by the refresh
	// spinner.
	refreshLayout.setOnRefreshListener(this);
	refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
		android.R.color.holo_orange_light,
		android.R.color.holo_green_light,
		android.R.color.holo_red_light);
    }

    /**
     * Reads the entries of rootFile through FileOperations, sorts them by mSortAlg and rebuilds
     * listOfRows with one FileTile per file.
     */
    private void getFiles() {

	File root = new File(rootFile);
	fo.initializeList(root);

	ArrayList<File> listOfFiles = fo.getList();

	// Unknown codes fall through every case and leave the list in the order FileOperations
	// returned it.
	switch (mSortAlg) {
	case -1:
	case R.id.sort_asc:
	    Collections.sort(listOfFiles, new SortAscendingOrder());
	    break;
	case R.id.sort_des:
	    Collections.sort(listOfFiles, new SortDescendingOrder());
	    break;
	case R.id.sort_date_asc:
	    Collections.sort(listOfFiles, new SortEarliestOrder());
	    break;
	case R.id.sort_date_des:
	    Collections.sort(listOfFiles, new SortLatestOrder());
	    break;
	}

	listOfRows.clear();

	FileTile row;
	// Image choice: a folder named WriteOwlProjects gets the project image, other folders get a
	// colour by index, .hoo and .txt files get their own icons, and any other file keeps the
	// default image of FileTile. For example the folder at index 10 gets folderImages[10 % 8], the
	// orange folder.
	for (int i = 0; i < listOfFiles.size(); i++) {
	    File f = listOfFiles.get(i);
	    row = new FileTile();
	    if (f.isDirectory()) {
		if (f.getName().equals("WriteOwlProjects")) {
		    row.setImage_id(R.drawable.defaultproject);
		} else {
		    row.setImage_id(folderImages[i % folderImages.length]);
		}
	    } else if (f.getName().endsWith(".hoo")) {
		row.setImage_id(R.drawable.defaultowlfile);
	    } else if (f.getName().endsWith(".txt")) {
		row.setImage_id(R.drawable.defaulttextfile);
	    }
	    row.setDateCreated(sdf.format(f.lastModified()));
	    row.setFileName(f.getName());
	    listOfRows.add(row);
	}

	// Saved after the rows are built so setVisibility and the row list describe the same read.
	listOfFilesNew = listOfFiles;
    }

    /**
     * Returns the shared static stack itself, so changes made by the caller affect navigation
     * here.
     */
    public Stack<String> getDirectoryHistory() {
	return directoryHistory;
    }

    /**
     * Replaces the contents but keeps the same stack object, so other holders of the reference see
     * the new history; addAll keeps the given stack's bottom-to-top order.
     */
    public void setDirectoryHistory(Stack<String> stack) {
	directoryHistory.clear();
	directoryHistory.addAll(stack);
    }

    /**
     * Rereads the directory every time the fragment returns, picking up files created or changed
     * by the editor and project screens.
     */
    @Override
    public void onResume() {
	super.onResume();
	updateList();
    }

    /**
     * onCreateView runs after this, and without a saved state it sets rootFile and the sort and
     * view codes again.
     */
    @Override
    public void onAttach(final Activity activity) {
	super.onAttach(activity);
	Bundle args = getArguments();

	if (args != null) {
	    rootFile = getArguments().getString(ROOT_PATH);
	    setAlgorithm(getArguments().getInt(STATE_ALGORITHM));
	    setViewAlgorithm(getArguments().getInt(VIEW_ALGORITHM));
	}
    }

    /**
     * Negative codes, including the -1 default, are replaced by grid view.
     */
    public void setViewAlgorithm(final int algorithm) {
	if (algorithm < 0) {
	    mViewAlg = R.id.view_grid;
	} else {
	    mViewAlg = algorithm;
	}
    }

    /**
     * Waits 1500 ms before reloading, then stops the spinner on all three containers because any
     * of them may have started it.
     */
    @Override
    public void onRefresh() {
	handler.postDelayed(new Runnable() {
	    public void run() {
		updateList();
		mListViewContainer.setRefreshing(false);
		mGridViewContainer.setRefreshing(false);
		mEmptyViewContainer.setRefreshing(false);
	    }
	}, 1500);
    }

    /**
     * With files present, a negative code or the list code shows the list and the grid code shows
     * the grid; any other code leaves both file containers as they were and only hides the empty
     * view.
     */
    private void setVisibility() {
	if (listOfFilesNew.size() > 0) {
	    if ((mViewAlg < 0) || (mViewAlg == R.id.view_list)) {
		mListViewContainer.setVisibility(View.VISIBLE);
		mGridViewContainer.setVisibility(View.GONE);
	    } else if (mViewAlg == R.id.view_grid) {
		mListViewContainer.setVisibility(View.GONE);
		mGridViewContainer.setVisibility(View.VISIBLE);
	    }
	    mEmptyViewContainer.setVisibility(View.GONE);
	} else {
	    mListViewContainer.setVisibility(View.GONE);
	    mGridViewContainer.setVisibility(View.GONE);
	    mEmptyViewContainer.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Must run after onCreateView, since it uses both adapters, both views and the hosting
     * MainActivity.
     */
    public void updateList() {

	getFiles();
	mListAdapter.clear();
	mListAdapter.addAll(listOfRows);

	mGridAdapter.clear();
	mGridAdapter.addAll(listOfRows);

	// Reattaches the adapters so both views redraw from the reloaded rows.
	listView.setAdapter(mListAdapter);
	gridView.setAdapter(mGridAdapter);

	setVisibility();

	// The title is the last path segment. For /storage/Notes the last slash is at index 8, start
	// becomes 9 and the title is Notes; for the root path / the substring is empty, so the title
	// falls back to /.
	int start = rootFile.lastIndexOf('/');
	if (start == -1) {
	    start = 0;
	} else {
	    start = start + 1; // To go to char. after /
	}

	String title = rootFile.substring(start, rootFile.length());
	if (title.trim().isEmpty()) {
	    title = "/";
	}

	((MainActivity) getActivity()).setTitleActionBar(title);
    }

    /**
     * Returns false when only one entry is left, so the caller can handle back itself. Example:
     * history [root, root/A] pops root/A, shows root and returns true; history [root] pops, finds
     * the stack empty, pushes root back and returns false.
     */
    public boolean onBackPressed() {
	String temp = directoryHistory.pop();

	if (directoryHistory.empty()) {
	    directoryHistory.push(temp);
	    return false;
	} else {
	    rootFile = directoryHistory.peek();
	    updateList();
	}

	return true;
    }

    /**
     * Negative codes, including the -1 default, become ascending name order.
     */
    public void setAlgorithm(final int algorithm) {
	if (algorithm < 0) {
	    mSortAlg = R.id.sort_asc;
	} else {
	    mSortAlg = algorithm;
	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	final File newFile;
	// The parent's id tells which view was tapped, so the row is read from the matching adapter;
	// both hold the same rows.
	switch (parent.getId()) {
	case R.id.fileList:
	    FileTile item1 = mListAdapter.getItem(position);
	    newFile =
		    new File(rootFile + File.separator + item1.getFileName());
	    break;
	case R.id.fileGrid:
	    FileTile item2 = mGridAdapter.getItem(position);
	    newFile =
		    new File(rootFile + File.separator + item2.getFileName());
	    break;
	default:
	    newFile = null;
	}

	// Files that are neither directories nor .hoo or .txt are ignored.
	if (newFile != null) {
	    if (newFile.isDirectory()) {
		onClickDirectory(newFile);
	    } else if (newFile.getAbsolutePath().endsWith(".hoo")) {
		onClickProjectFile(newFile);
	    } else if (newFile.getAbsolutePath().endsWith(".txt")) {
		onClickTextFile(newFile);
	    }
	}
    }

    /**
     * Opens the text editor with the current directory and the file name under the keys directory
     * and name; any exception is shown in an error dialog with its message.
     */
    private void onClickTextFile(File newFile) {
	try {
	    String fileName = newFile.getName();

	    Bundle dataBundle = new Bundle();
	    Intent dataIntent = new Intent(getActivity()
		    .getApplicationContext(), TextEdit.class);

	    dataBundle.putString("directory", rootFile);
	    dataBundle.putString("name", fileName);
	    dataIntent.putExtras(dataBundle);
	    startActivity(dataIntent);
	} catch (Exception e) {
	    e.printStackTrace();
	    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		    .setTitle(getString(R.string.errorMsg))
		    .setMessage(e.getMessage())
		    .setPositiveButton(android.R.string.ok,
			    new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {
				}
			    }).setIconAttribute(
			    android.R.attr.alertDialogIcon)
		    .show();
	}
    }

    /**
     * Returns true in every case so the long press is consumed and no normal click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
	    int position, long id) {
	final File newFile;

	switch (parent.getId()) {
	case R.id.fileList:
	    FileTile item1 = mListAdapter.getItem(position);
	    newFile =
		    new File(rootFile + File.separator + item1.getFileName());
	    break;
	case R.id.fileGrid:
	    FileTile item2 = mGridAdapter.getItem(position);
	    newFile =
		    new File(rootFile + File.separator + item2.getFileName());
	    break;
	default:
	    newFile = null;
	}

	// Same dispatch as onItemClick, but each type opens its own menu of actions.
	if (newFile != null) {
	    if (newFile.isDirectory()) {
		onLongClickFolder(newFile);
	    } else if (newFile.getAbsolutePath().endsWith(".hoo")) {
		onLongClickProject(newFile);
	    } else if (newFile.getAbsolutePath().endsWith(".txt")) {
		onLongClickTxt(newFile);
	    }
	}
	return true;
    }

    /**
     * Item 0 of the folder menu renames and item 1 deletes; other indexes do nothing.
     */
    private void onLongClickFolder(final File newFile) {
	new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(newFile.getName())
		.setItems(R.array.longClickFolderArray,
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				switch (which) {
				case 0:
				    renameFolder(newFile);
				    break;
				case 1:
				    deleteFolder(newFile);
				    break;
				default:
				    break;
				}
			    }
			}).show();

    }

    /**
     * Asks for confirmation, then refuses non-empty folders and deletes only empty ones; the list
     * reloads only when the delete succeeded.
     */
    private void deleteFolder(final File folderSelected) {
	new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		.setTitle("Delete Folder")
		.setMessage(
			"Are you sure that you want to delete this folder?")
		.setPositiveButton(getString(R.string.yes),
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				if (folderSelected.list().length > 0) {
				    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
					    .setTitle(
						    getString(R.string.errorMsg))
					    .setMessage(
						    "Cannot delete non-empty folder.")
					    .setPositiveButton(
						    android.R.string.ok,
						    new OnClickListener() {
							@Override
							public void onClick(
								DialogInterface dialog,
								int which) {
							}
						    })
					    .setIconAttribute(
						    android.R.attr.alertDialogIcon)
					    .show();
				} else {
				    boolean deleted = folderSelected.delete();
				    if (deleted) {
					updateList();
					Toast.makeText(getActivity(),
						"Folder was deleted.",
						Toast.LENGTH_LONG).show();

				    } else {
					new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(
							getString(R.string.errorMsg))
						.setMessage(
							"Folder could not be deleted.")
						.setPositiveButton(
							android.R.string.ok,
							new OnClickListener() {
							    @Override
							    public void onClick(
								    DialogInterface dialog,
								    int which) {
							    }
							})
						.setIconAttribute(
							android.R.attr.alertDialogIcon)
						.show();
				    }
				}
			    }
			}).setNegativeButton(getString(R.string.no),
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
			    }
			}).setIconAttribute(android.R.attr.alertDialogIcon)
		.show();
    }

    private void renameFolder(final File folderSelected) {
	// Reuses the save-as layout; its label is cleared here because renameFile uses it to show the
	// .hoo suffix.
	LayoutInflater li = LayoutInflater.from(getActivity());
	final View promptView = li.inflate(R.layout.action_save_as, null);
	AlertDialog.Builder alertDialogBuilder =
		new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);

	final EditText editText =
		(EditText) promptView.findViewById(R.id.renameFile);
	TextView textView = (TextView) promptView.findViewById(R.id.textView);
	textView.setText("");

	editText.setText(folderSelected.getName());

	alertDialogBuilder.setTitle("Rename Folder").setView(promptView)
		.setPositiveButton(android.R.string.ok,
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {

				// The catch below shows errorMsg, not the exception text, so each check sets
				// errorMsg before throwing.
				String errorMsg =
					"This folder already exists.";

				try {
				    // Trimmed so a name made only of spaces counts as blank.
				    String newFileName =
					    editText.getText().toString()
						    .trim();
				    Log.d("folderName", newFileName);
				    Log.d("folderEmpty",
					    newFileName.trim().isEmpty()
						    ? "true"
						    : "false");

				    if (newFileName.trim().isEmpty()) {
					errorMsg =
						"Folder name cannot be blank.";
					throw new WriteOwlException(errorMsg);
				    }

				    // The new folder is created beside the old one in the current directory.
				    File newFile =
					    new File(rootFile, newFileName);

				    if (newFile.exists()) {
					errorMsg =
						getString(
							R.string.folderalreadyexists);
					throw new WriteOwlException(
						getString(
							R.string.folderalreadyexists));
				    }

				    boolean validRename = false;

				    // Rejects names containing : " \ / ? * . < or >; such a name leaves
				    // validRename false and ends in the could-not-rename dialog.
				    if (!Pattern
					    .compile(
						    "(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)")
					    .matcher(newFileName).find()) {

					validRename =
						folderSelected
							.renameTo(newFile);
				    }

				    if (!validRename) {
					new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(
							getString(R.string.errorMsg))
						.setMessage(
							"Could not rename folder.")
						.setPositiveButton(
							android.R.string.ok,
							new OnClickListener() {
							    @Override
							    public void onClick(
								    DialogInterface dialog,
								    int which) {
							    }
							})
						.setIconAttribute(
							android.R.attr.alertDialogIcon)
						.show();
				    } else {
					updateList();
				    }
				} catch (WriteOwlException e) {
				    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
					    .setTitle(
						    getString(R.string.warning))
					    .setMessage(errorMsg)
					    .setNegativeButton(
						    android.R.string.ok,
						    new OnClickListener() {
							@Override
							public void onClick(
								DialogInterface dialog,
								int which) {
							}
						    })
					    .setIconAttribute(
						    android.R.attr.alertDialogIcon)
					    .show();
				}
			    }
			}).setNegativeButton(getString(android.R.string.cancel),
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
    }

    /**
     * Item 0 opens the text file, 1 renames and 2 deletes; other indexes do nothing.
     */
    private void onLongClickTxt(final File newFile) {
	new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(newFile.getName())
		.setItems(R.array.longClickArray, new OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case 0:
			    onClickTextFile(newFile);
			    break;
			case 1:
			    renameFile(newFile);
			    break;
			case 2:
			    deleteFile(newFile);
			    break;
			default:
			    break;
			}

		    }
		}).show();
    }

    /**
     * Uses the canonical path so the same directory reached two ways compares equal to the stack
     * entry; a directory is pushed only when it differs from the top, so repeated taps add one
     * entry.
     */
    private void onClickDirectory(final File newFile) {
	try {
	    rootFile = newFile.getCanonicalPath();
	    updateList();

	    if (directoryHistory.isEmpty()
		    || !directoryHistory.peek().equals(rootFile)) {
		directoryHistory.push(rootFile);
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Reads the project metadata, stores the name without its four-character .hoo suffix
     * (Novel.hoo becomes Novel) and passes the metadata as bytes plus the current directory to the
     * project screen. Any exception is shown in an error dialog with its message.
     */
    private void onClickProjectFile(final File newFile) {
	try {
	    ProjectMetaData pmd =
		    FileOperations.read(newFile.getAbsolutePath());
	    String name = newFile.getName();
	    pmd.setFileName(name.substring(0, name.length() - 4));

	    Bundle dataBundle = new Bundle();
	    Intent dataIntent = new Intent(getActivity()
		    .getApplicationContext(), ProjectHome.class);
	    dataBundle.putByteArray("metaData", fo.object2Bytes(pmd));
	    dataBundle.putString("directory", rootFile);
	    dataIntent.putExtras(dataBundle);
	    startActivity(dataIntent);
	} catch (Exception e) {
	    e.printStackTrace();
	    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		    .setTitle(getString(R.string.errorMsg))
		    .setMessage(e.getMessage())
		    .setPositiveButton(android.R.string.ok,
			    new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {
				}
			    }).setIconAttribute(
			    android.R.attr.alertDialogIcon)
		    .show();
	}
    }

    /**
     * Item 0 opens the project, 1 renames, 2 deletes and 3 exports to a text file; other indexes
     * do nothing.
     */
    private void onLongClickProject(final File fileSelected) {

	new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(fileSelected.getName())
		.setItems(R.array.longClickHomeArray, new OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case 0:
			    onClickProjectFile(fileSelected);
			    break;
			case 1:
			    renameFile(fileSelected);
			    break;
			case 2:
			    deleteFile(fileSelected);
			    break;
			case 3:
			    onExport(fileSelected);
			    break;
			default:
			    break;
			}
		    }

		}).show();
    }

    /**
     * Only .hoo and .txt files reach here, so stripping four characters removes the extension;
     * Draft.txt is offered as Draft.
     */
    private void renameFile(final File fileSelected) {
	LayoutInflater li = LayoutInflater.from(getActivity());
	final View promptView = li.inflate(R.layout.action_save_as, null);
	AlertDialog.Builder alertDialogBuilder =
		new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);

	final EditText editText =
		(EditText) promptView.findViewById(R.id.renameFile);

	if (fileSelected.getAbsolutePath().endsWith(".hoo")) {
	    TextView textView =
		    (TextView) promptView.findViewById(R.id.textView);
	    textView.setText(".hoo");
	}

	String name = fileSelected.getName();
	editText.setText(name.substring(0, name.length() - 4));

	alertDialogBuilder.setTitle("Rename File").setView(promptView)
		.setPositiveButton(android.R.string.ok,
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {

				try {

				    // The extension is kept from the old file and appended to the typed name, so
				    // the user cannot change the file type.
				    String extension = ".hoo";

				    if (fileSelected.getAbsolutePath()
					    .endsWith(".txt")) {
					extension = ".txt";
				    }

				    File newFile =
					    new File(rootFile, editText
						    .getText().toString()
						    + extension);
				    if (newFile.exists()) {
					throw new WriteOwlException(
						getString(
							R.string.filealreadyexists));
				    }

				    boolean validRename = false;
				    // Rejects names containing : " \ / ? * . < or >, which also stops a second
				    // extension being typed.
				    if (!Pattern
					    .compile(
						    "(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)")
					    .matcher(editText.getText()
						    .toString()).find()) {

					// Text files are renamed directly; project files go through
					// FileOperations.renameFile with the directory and the bare name.
					if (fileSelected.getAbsolutePath()
						.endsWith(".txt")) {
					    validRename =
						    fileSelected
							    .renameTo(newFile);
					} else {
					    validRename =
						    fo.renameFile(
							    fileSelected,
							    rootFile,
							    editText.getText()
								    .toString());
					}
				    }

				    if (!validRename) {
					new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(
							getString(R.string.errorMsg))
						.setMessage(
							"The filename is not valid.")
						.setPositiveButton(
							android.R.string.ok,
							new OnClickListener() {
							    @Override
							    public void onClick(
								    DialogInterface dialog,
								    int which) {
							    }
							})
						.setIconAttribute(
							android.R.attr.alertDialogIcon)
						.show();
				    } else {
					updateList();
				    }
				} catch (WriteOwlException e) {

				    // Reached only when the target file
				    // already exists

				    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
					    .setTitle(
						    getString(R.string.warning))
					    .setMessage(
						    "Are you sure that you want to overwrite this file?")
					    .setPositiveButton(R.string.yes,
						    new OnClickListener() {
							@Override
							public void onClick(
								DialogInterface dialog,
								int which) {

							    // Runs only after the user confirms overwriting; it repeats the
							    // rename for the file's type and reloads on success.
							    boolean validRename = false;

							    if (fileSelected
								    .getAbsolutePath()
								    .endsWith(
									    ".txt")) {

								File newFile =
									new File(
										rootFile,
										editText.getText()
											.toString()
											+ ".txt");
								validRename = fileSelected
									.renameTo(
										newFile);
							    } else {

								validRename =
									fo.renameFile(
										fileSelected,
										rootFile,
										editText.getText()
											.toString());
							    }

							    if (!validRename) {
								new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
									.setTitle(
										getString(R.string.errorMsg))
									.setMessage(
										"The filename is not valid.")
									.setPositiveButton(
										android.R.string.ok,
										new OnClickListener() {
										    @Override
										    public void onClick(
											    DialogInterface dialog,
											    int which) {
										    }
										})
									.setIconAttribute(
										android.R.attr.alertDialogIcon)
									.show();
							    } else {
								updateList();
							    }
							}
						    })
					    .setNegativeButton(R.string.no,
						    new OnClickListener() {

							@Override
							public void onClick(
								DialogInterface dialog,
								int which) {
							}
						    })
					    .setIconAttribute(
						    android.R.attr.alertDialogIcon)
					    .show();
				}
			    }
			}).setNegativeButton(getString(android.R.string.cancel),
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
    }

    /**
     * Moves to the parent through onClickDirectory, so the parent is pushed onto the history
     * instead of popping it; at the file-system root getParent returns null and nothing happens.
     */
    public void backButton() {
	File newFile = new File(rootFile);
	String newRoot = newFile.getParent();

	if (newRoot != null) {
	    onClickDirectory(new File(newRoot));
	}
    }

    /**
     * Asks for confirmation before deleting; the list reloads and a toast shows only when the
     * delete succeeded.
     */
    private void deleteFile(final File fileSelected) {
	new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		.setTitle("Delete File")
		.setMessage("Are you sure that you want to delete this file?")
		.setPositiveButton(getString(R.string.yes),
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				boolean deleted = fileSelected.delete();

				if (deleted) {
				    updateList();
				    Toast.makeText(getActivity(),
					    "File was deleted.",
					    Toast.LENGTH_LONG).show();

				} else {

				    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
					    .setTitle(
						    getString(R.string.errorMsg))
					    .setMessage(
						    "File could not be deleted.")
					    .setPositiveButton(
						    android.R.string.ok,
						    new OnClickListener() {
							@Override
							public void onClick(
								DialogInterface dialog,
								int which) {
							}
						    })
					    .setIconAttribute(
						    android.R.attr.alertDialogIcon)
					    .show();
				}
			    }
			}).setNegativeButton(getString(R.string.no),
			new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
			    }
			}).setIconAttribute(android.R.attr.alertDialogIcon)
		.show();
    }

    /**
     * Builds a save-as dialog that exports a project to a text file in the current directory under
     * the typed name.
     */
    private void onExport(final File fileSelected) {
	try {
	    LayoutInflater li = LayoutInflater.from(getActivity());
	    View promptView = li.inflate(R.layout.action_save_as, null);
	    AlertDialog.Builder alertDialogBuilder =
		    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
			    .setView(promptView);

	    final EditText editText =
		    (EditText) promptView.findViewById(R.id.renameFile);

	    alertDialogBuilder.setTitle("Save as").setPositiveButton(
		    getString(android.R.string.ok), new OnClickListener() {
			@Override
			public void
				onClick(DialogInterface dialog, int which) {

			    try {
				FileOperations fop = new FileOperations();
				ProjectMetaData pmd =
					FileOperations.read(
						fileSelected.getAbsolutePath());

				// The typed name must be non-blank and free of : " \ / ? * . < and >; a failure
				// throws here and the outer catch shows the message.
				String name = editText.getText().toString();
				if (Pattern
					.compile(
						"(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)")
					.matcher(name).find()
					|| name.trim().isEmpty()) {
				    throw new Exception(
					    "File name is not valid");
				}

				// Check if file already exists
				File checkFile =
					new File(rootFile, name + ".txt");
				// An existing file with that name needs a second confirmation; the confirmed path
				// reads the metadata and name again inside its own handler and then exports.
				if (checkFile.exists()) {
				    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
					    .setTitle("Warning")
					    .setMessage(
						    "Are you sure that you want to overwrite \""
							    + name
							    + ".txt\"?")
					    .setPositiveButton(R.string.yes,
						    new OnClickListener() {
							@Override
							public void onClick(
								DialogInterface dialog,
								int which) {
							    try {
								FileOperations fop =
									new FileOperations();
								ProjectMetaData pmd =
									FileOperations.read(
										fileSelected.getAbsolutePath());
								String name =
									editText.getText()
										.toString();
								fop.exportAsTxt(
									rootFile,
									name,
									pmd);

								Toast.makeText(
									getActivity(),
									"Project was exported to .txt file",
									Toast.LENGTH_LONG)
									.show();
								updateList();

							    } catch (Exception e) {
								new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
									.setTitle(
										getString(R.string.errorMsg))
									.setMessage(
										e.getMessage())
									.setPositiveButton(
										android.R.string.ok,
										new OnClickListener() {
										    @Override
										    public void onClick(
											    DialogInterface dialog,
											    int which) {
										    }
										})
									.setIconAttribute(
										android.R.attr.alertDialogIcon)
									.show();
							    }

							}
						    })
					    .setNegativeButton(R.string.no,
						    new OnClickListener() {

							@Override
							public void onClick(
								DialogInterface dialog,
								int which) {
							}
						    })
					    .setIconAttribute(
						    android.R.attr.alertDialogIcon)
					    .show();
				} else {
				    // No existing file, so the export runs at once with the metadata read above.
				    fop.exportAsTxt(rootFile, name, pmd);

				    Toast.makeText(getActivity(),
					    "Project was exported to .txt file",
					    Toast.LENGTH_LONG).show();

				    // Reload list
				    updateList();
				}

			    } catch (Exception e) {
				new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(
						getString(R.string.errorMsg))
					.setMessage(e.getMessage())
					.setPositiveButton(
						android.R.string.ok,
						new OnClickListener() {

						    @Override
						    public void onClick(
							    DialogInterface dialog,
							    int which) {
						    }
						})
					.setIconAttribute(
						android.R.attr.alertDialogIcon)
					.show();
			    }
			}
		    }).setNegativeButton(getString(android.R.string.cancel),
		    new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		    }).show();

	} catch (Exception e) {
	    // Catches failures while building the dialog itself, not those raised after OK is pressed.
	    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
		    .setTitle(getString(R.string.errorMsg))
		    .setMessage(e.getMessage())
		    .setPositiveButton(android.R.string.ok,
			    new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {
				}
			    }).setIconAttribute(
			    android.R.attr.alertDialogIcon)
		    .show();
	}

    }

    /**
     * Method to start new TXT file
     */
    public void startNewTXT() {
	// Opens the editor with the same directory and name keys as onClickTextFile, using a fixed
	// starting name.
	String fileName = "New File";
	Bundle dataBundle = new Bundle();
	Intent dataIntent = new Intent(getActivity(), TextEdit.class);

	dataBundle.putString("directory", getRoot());
	dataBundle.putString("name", fileName);
	dataIntent.putExtras(dataBundle);
	startActivity(dataIntent);
    }

    /**
     * Starts the new-project screen; the list picks up the new project through onResume when this
     * fragment returns.
     */
    public void startNewProject() {
	Intent myIntent = new Intent(getActivity(), NewProject.class);
	getActivity().startActivity(myIntent);
    }

    @Override
    public void onDestroy() {
	// Drops a pending refresh, which would hit the null fo, then the FileOperations reference.
	handler.removeCallbacksAndMessages(null);
	fo = null;
	System.gc();
	super.onDestroy();
    }

    /**
     * Method to create a new folder in the current directory.
     */
    public void newFolder() {

	// Shows a prompt for a folder name and creates the folder inside the current directory.
	LayoutInflater li = LayoutInflater.from(getActivity());
	View promptView = li.inflate(R.layout.action_rename_prompt, null);
	AlertDialog.Builder alertDialogBuilder =
		new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setView(promptView);
	final EditText editText =
		(EditText) promptView.findViewById(R.id.renameFile);

	alertDialogBuilder.setTitle("New Folder");

	alertDialogBuilder.setPositiveButton(getString(android.R.string.ok),
		new OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			try {
			    String name = editText.getText().toString();

			    // The name must be non-blank and contain none of : " \ / ? * . < >; each failed
			    // check throws an exception whose message the catch shows.
			    if (!name.trim().isEmpty()
				    && !Pattern
					    .compile(
						    "(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)")
					    .matcher(name).find()) {

				File file = new File(rootFile, name);

				if (file.exists()) {
				    throw new Exception(
					    "Folder already exists");
				}

				// mkdir returns false when the directory cannot be created, which is reported as
				// an error rather than ignored.
				if (file.mkdir()) {
				    updateList();
				    Toast.makeText(getActivity(),
					    "New folder created!",
					    Toast.LENGTH_LONG).show();
				} else {
				    throw new Exception(
					    "Could not create folder");
				}
			    } else {
				throw new Exception("Folder name is invalid");
			    }
			} catch (Exception e) {
			    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
				    .setTitle(getString(R.string.errorMsg))
				    .setMessage(e.getMessage())
				    .setPositiveButton(android.R.string.ok,
					    new OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog,
							int which) {
						}
					    }).setIconAttribute(
					    android.R.attr.alertDialogIcon)
				    .show();
			}

		    }
		}).setNegativeButton(getString(android.R.string.cancel),
		new OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		}).show();
    }

}

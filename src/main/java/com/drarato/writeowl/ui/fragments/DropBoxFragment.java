/*
 * Browses the signed-in Dropbox account folder by folder, with a back stack of paths. updateList
 * lists a folder on a pool thread, sorts it by name and hands the result to showEntries, which
 * fills the parallel listOfFiles and listOfRows and sets the title. A tapped folder is listed and
 * then pushed; a tapped file goes to OpenFileTask, which downloads it into the app's local dropbox
 * folder and opens ProjectHome or TextEdit with extras naming both that folder and the Dropbox
 * parent path. Nothing is listed until DropBoxController reports a sign-in.
 */
package com.drarato.writeowl.ui.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxPathV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.MainActivity;
import com.drarato.writeowl.ui.NewProject;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.ui.TextEdit;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.listAdapters.FileListAdapter;
import com.drarato.writeowl.util.listAdapters.FileTile;
import com.drarato.writeowl.util.sortAdapters.SortAscendingDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

/**
 * The Dropbox section: the twin of HomeFragment over Dropbox folders. Projects and text files are
 * downloaded into a local folder of the app and opened from there, with the Dropbox folder passed
 * on so that every save uploads them again.
 */
public class DropBoxFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Bundle key under which the folder stack is saved as a list, bottom entry first.
     */
    private static final String DIRECTORY = "dropbox_history";
    /** The bottom entry is the Dropbox root, "". */
    private Stack<String> directoryHistory = new Stack<String>();
    private DropBoxController controller;
    private ArrayList<Metadata> listOfFiles = new ArrayList<Metadata>();
    private ArrayList<FileTile> listOfRows = new ArrayList<FileTile>();
    private ArrayAdapter<FileTile> mListAdapter;
    private ListView listView;
    private SwipeRefreshLayout mListViewContainer;
    private SwipeRefreshLayout mEmptyViewContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Only an empty stack is filled, so a stack already set through setDirectoryHistory or
        // kept in this instance is left as it is.
        if (directoryHistory.isEmpty()) {
            // After a rotation the saved folders come back, as in HomeFragment.
            ArrayList<String> saved = savedInstanceState == null ? null
                    : savedInstanceState.getStringArrayList(DIRECTORY);
            if (saved != null) {
                directoryHistory.addAll(saved);
            } else {
                // Starts at the Dropbox root, so getRoot does not meet an empty stack.
                directoryHistory.push("");
            }
        }
        mListViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_listView);
        mEmptyViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_emptyView);
        mListViewContainer.setOnRefreshListener(this);
        mEmptyViewContainer.setOnRefreshListener(this);
        // The Dropbox list has no grid view, so that layout is hidden here.
        rootView.findViewById(R.id.layout_gridView).setVisibility(View.GONE);

        mListAdapter = new FileListAdapter(getActivity(), listOfRows);
        listView = (ListView) rootView.findViewById(R.id.fileList);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        setVisibility();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Copying the Stack keeps its bottom-to-top order, so addAll in onCreateView rebuilds the
        // same stack.
        bundle.putStringArrayList(DIRECTORY, new ArrayList<String>(directoryHistory));
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also where a finished Dropbox sign-in comes back to the app.
        getController().finishLogin();
        getActivity().supportInvalidateOptionsMenu();
        updateList();
    }

    public DropBoxController getController() {
        if (controller == null && getActivity() != null) {
            // Created on first use because getActivity is null before attach; while detached this
            // still returns null.
            controller = DropBoxController.getInstance(getActivity());
        }
        return controller;
    }

    public void logIn() {
        getController().startLogin(getActivity());
    }

    public Stack<String> getDirectoryHistory() {
        return directoryHistory;
    }

    public void setDirectoryHistory(Stack<String> stack) {
        directoryHistory = stack;
    }

    private String getRoot() {
        return directoryHistory.peek();
    }

    /** Lists the current Dropbox folder off the UI thread. */
    public void updateList() {
        updateList(getRoot(), false);
    }

    /** Lists a Dropbox folder; one being opened joins the history only once it has listed. */
    private void updateList(final String root, final boolean opening) {
        // Signed out, nothing is listed and the refresh spinners are not reset here.
        if (!DropBoxController.isLoggedIn()) {
            return;
        }
        // Runs on the thread pool, so the network listing neither blocks the UI thread nor waits
        // behind tasks on the default serial executor.
        new AsyncTask<Void, Void, DbxException>() {
            private ArrayList<Metadata> entries;

            @Override
            protected DbxException doInBackground(Void... params) {
                try {
                    FileOperations fo = new FileOperations();
                    fo.initializeList(DropBoxController.mApi, root);
                    entries = new ArrayList<Metadata>(fo.getDropboxList());
                    Collections.sort(entries, new SortAscendingDB());
                    return null;
                } catch (DbxException e) {
                    // The error is returned rather than thrown so onPostExecute, on the UI thread,
                    // can show it in a dialog.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(DbxException error) {
                // The fragment may have been detached while the listing ran; with no activity
                // there is nothing to show or to push.
                if (getActivity() == null) {
                    return;
                }
                if (error != null) {
                    showError(getString(R.string.dropbox_error));
                } else {
                    // Pushed only after a successful listing, so a folder that fails to open never
                    // enters the history and back still returns to the folder shown.
                    if (opening) {
                        directoryHistory.push(root);
                    }
                    showEntries(entries);
                }
                // Both spinners are stopped whatever the outcome, since either container may have
                // started the refresh.
                mListViewContainer.setRefreshing(false);
                mEmptyViewContainer.setRefreshing(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showEntries(ArrayList<Metadata> entries) {
        // listOfFiles and listOfRows are filled in the same order, so onItemClick can use a row
        // position as an index into listOfFiles.
        listOfFiles = entries;
        listOfRows.clear();
        for (int i = 0; i < entries.size(); i++) {
            Metadata f = entries.get(i);
            FileTile row = new FileTile();
            if (f instanceof FolderMetadata) {
                // Folder icons cycle through HomeFragment.folderImages by position; with three
                // images the fifth entry, i = 4, takes image 1. The WriteOwlProjects folder gets
                // the project icon instead.
                row.setImage_id(f.getName().equals("WriteOwlProjects") ? R.drawable.defaultproject
                        : HomeFragment.folderImages[i % HomeFragment.folderImages.length]);
            } else if (f.getName().endsWith(".hoo")) {
                row.setImage_id(R.drawable.defaultowlfile);
            } else {
                row.setImage_id(R.drawable.defaulttextfile);
            }
            if (f instanceof FileMetadata) {
                // Only files carry a modified date; folder rows keep a null date text.
                row.setDateCreated(HomeFragment.sdf.format(((FileMetadata) f).getClientModified()));
            }
            row.setFileName(f.getName());
            listOfRows.add(row);
        }
        mListAdapter.clear();
        mListAdapter.addAll(listOfRows);
        // Setting the adapter again redraws the list from its first row.
        listView.setAdapter(mListAdapter);
        setVisibility();
        // Titles the bar with the folder's last path part, "/Novels/Draft" giving "Draft"; the
        // root, "", shows the Dropbox section title.
        String root = getRoot();
        ((MainActivity) getActivity()).setTitleActionBar(root.isEmpty()
                ? getString(R.string.title_section2) : root.substring(root.lastIndexOf('/') + 1));
    }

    private void setVisibility() {
        // The swipe-to-refresh empty view replaces the list when there are no rows, so a pull
        // still refreshes an empty folder.
        boolean empty = listOfRows.isEmpty();
        mListViewContainer.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyViewContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        updateList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Metadata entry = listOfFiles.get(position);
        if (entry instanceof FolderMetadata) {
            // The folder's display path is listed and, on success, pushed; the current folder
            // stays on top of the stack until then.
            updateList(entry.getPathDisplay(), true);
        } else {
            new OpenFileTask(entry).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Goes up one folder.
     *
     * @return false at the Dropbox root, where back leaves the app
     */
    public boolean onBackPressed() {
        // A size of 1 means only the root is left; the caller then handles back itself.
        if (directoryHistory.size() <= 1) {
            return false;
        }
        // Popping before updateList makes the listing use the parent folder, which is now the top.
        directoryHistory.pop();
        updateList();
        return true;
    }

    /** The local folder where Dropbox files are kept while they are open. */
    private File getLocalFolder() {
        return new File(getActivity().getFilesDir(), "dropbox");
    }

    private Bundle dropboxExtras() {
        Bundle dataBundle = new Bundle();
        // Created before its path is passed on, so the opened screen can write into it.
        getLocalFolder().mkdirs();
        dataBundle.putString("directory", getLocalFolder().getAbsolutePath());
        dataBundle.putBoolean("dropbox", true);
        // The current Dropbox folder, where the opened screen's saves go; OpenFileTask overwrites
        // it with the file's own parent.
        dataBundle.putString("directory_dropbox", getRoot());
        return dataBundle;
    }

    public void startNewProject() {
        Intent dataIntent = new Intent(getActivity(), NewProject.class);
        dataIntent.putExtras(dropboxExtras());
        startActivity(dataIntent);
    }

    public void startNewTXT() {
        Bundle dataBundle = dropboxExtras();
        // A new text file starts with this name in the current folder.
        dataBundle.putString("name", "New File");
        Intent dataIntent = new Intent(getActivity(), TextEdit.class);
        dataIntent.putExtras(dataBundle);
        startActivity(dataIntent);
    }

    private void showError(String message) {
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getString(R.string.errorMsg))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
    }

    /** Downloads a project or text file, then opens it in ProjectHome or TextEdit. */
    private class OpenFileTask extends AsyncTask<Void, Void, Exception> {
        private final Metadata entry;
        /**
         * Built when the task is made, on the UI thread, while getActivity is still set.
         */
        private final Bundle dataBundle = dropboxExtras();
        private File file;

        OpenFileTask(Metadata entry) {
            this.entry = entry;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The local copy keeps the Dropbox file's name, so a file of the same name from
                // another folder replaces the previous copy.
                file = getController().downloadFile(entry.getPathDisplay(), getLocalFolder());
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            try {
                if (error != null) {
                    // Rethrown so download errors and read errors below share the one catch that
                    // shows a dialog.
                    throw error;
                }
                Intent dataIntent;
                String name = file.getName();
                if (name.endsWith(".hoo")) {
                    ProjectMetaData pmd = FileOperations.read(file.getAbsolutePath());
                    // Drops the 4-character ".hoo" ending, e.g. "Saga.hoo" becomes "Saga".
                    pmd.setFileName(name.substring(0, name.length() - 4));
                    dataBundle.putByteArray("metaData", new FileOperations().object2Bytes(pmd));
                    dataIntent = new Intent(getActivity(), ProjectHome.class);
                } else {
                    dataBundle.putString("name", name);
                    dataIntent = new Intent(getActivity(), TextEdit.class);
                }
                // The parent of the file's own path, e.g. "/Novels" for "/Novels/Saga.hoo", so
                // saves go back to the folder it came from.
                dataBundle.putString("directory_dropbox", DbxPathV2.getParent(entry.getPathDisplay()));
                dataIntent.putExtras(dataBundle);
                startActivity(dataIntent);
            } catch (Exception e) {
                showError(e.getMessage());
            }
        }
    }
}

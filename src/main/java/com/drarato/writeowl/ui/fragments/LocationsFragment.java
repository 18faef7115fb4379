/*
 * Shows the project's locations from the host activity's metadata in a drag-sortable list and
 * handles all edits to that list. A tap opens a location for reading, a long press offers edit,
 * rename or delete, the options menu or the empty-list link starts adding one, and dragging a
 * handle reorders rows. Each change in this fragment updates the shared ProjectMetaData in memory,
 * rebuilds the adapter from it, writes the metadata file through FileOperations and then uploads
 * the ".hoo" file in the background. onCreateView sets ph, pmd and mListAdapter, so every other
 * handler depends on it having run first.
 */
package com.drarato.writeowl.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;
import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.BookLocation;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.EditLocation;
import com.drarato.writeowl.ui.LocationActivity;
import com.drarato.writeowl.ui.NewLocation;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;
import com.drarato.writeowl.util.listAdapters.LocationListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click and long-click listener for the list rows.
 */
public class LocationsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Shared metadata taken from the host activity; every change here goes through this object
     * before it is written to disk.
     */
    private ProjectMetaData pmd;
    /**
     * Serializes pmd into bytes for intent extras and writes it to the project root.
     */
    private FileOperations fop = new FileOperations();
    private ProjectHome ph;
    /**
     * Filled from pmd's location list and refilled by updateList after each change.
     */
    private LocationListAdapter mListAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_locations, container, false);
        // Keeps this instance, and so its fields, across configuration changes; onCreateView still
        // runs again and rebinds the list.
        setRetainInstance(true);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);

        // The host must be a ProjectHome, or this cast throws ClassCastException.
        ph = (ProjectHome) getActivity();
        pmd = ph.getMetaData();

        ArrayList<BookLocation> listOfRows = pmd.getLocationList();
        mListAdapter = new LocationListAdapter(getActivity(), listOfRows);

        DragSortListView listView = (DragSortListView) rootView.findViewById(R.id.locationList);

        // onDrop is set where it is declared, so it is already non-null here.
        listView.setDropListener(onDrop);

        DragSortController controller = new DragSortController(listView);
        // Rows can only be reordered, not swiped away, and a drag starts from the drag_handle view
        // inside a row.
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setDragHandleId(R.id.drag_handle);

        SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(listView);
        // The dragged row floats without a background.
        simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);

        listView.setFloatViewManager(simpleFloatViewManager);
        // The controller must get the list's touches to notice a drag starting on a handle.
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);

        listView.setAdapter(mListAdapter);
        listView.setLongClickable(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        //empty view: a textview whose whole text is a link for adding a location
        TextView textView = (TextView) rootView.findViewById(R.id.emptyTextViewLocations);
        // Setting the movement method makes ClickableSpan clicks work and leaves the TextView
        // holding its text as a Spannable, which the cast below depends on.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable spans = (Spannable) textView.getText();
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                addLocation();
            }
        };
        // The span runs from 0 to the full length, so any tap on the text calls addLocation.
        spans.setSpan(clickSpan, 0, spans.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The list shows this text view in place of the rows while the adapter is empty.
        listView.setEmptyView(textView);

        return rootView;
    }


    //function for clicking any item in the list
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // A plain tap always opens the read-only view.
        openLocation(position, false);
    }

    //handles opening an item for Reading (false) or Editing (true)
    private void openLocation(int position, boolean isEdit) {
        // The position is passed as an index because the adapter is always filled in pmd's list
        // order, so the same index finds the location in the metadata.
        Bundle dataBundle = new Bundle();
        Intent dataIntent;
        if (isEdit) {
            dataIntent = new Intent(ph.getApplicationContext(), EditLocation.class);
        } else {
            dataIntent = new Intent(ph.getApplicationContext(), LocationActivity.class);
        }
        dataBundle.putString("directory", ProjectHome.getRoot());
        dataBundle.putInt("position", position);

        // If serialization fails, the activity still starts, but with no metaData and no Dropbox
        // extras, since both are set inside this try.
        try {
            dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
            if (ProjectHome.isDropbox()) {
                dataBundle.putString("directory_dropbox", ProjectHome.getDropboxDirectory());
                dataBundle.putBoolean("dropbox", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        dataIntent.putExtras(dataBundle);

        startActivity(dataIntent);
    }

    //function what happens when LONG clicking an item
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
        onLongClickLocation(position);
        // Returning true consumes the long press so onItemClick does not fire as well.
        return true;
    }

    //function displays a pop up menu for options regarding the long clicked item
    private void onLongClickLocation(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Edit Location");
        // Indexes follow the order of longClickItemArray; an index other than 0, 1 or 2 does
        // nothing.
        builder.setItems(R.array.longClickItemArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //option selected behaviour
                switch (which) {
                    case 0: //edit
                        openLocation(position, true);
                        break;
                    case 1: //rename
                        renameLocation(position);
                        break;
                    case 2: //delete
                        deleteLocation(position);
                        break;
                }
            }
        });
        builder.show();
        // show() returns at once, so this runs before the user picks an option.
        ph.setPmd(pmd);
    }

    /**
     * Asks for confirmation; only the positive button changes anything.
     */
    private void deleteLocation(final int position) {
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Delete Location")
                .setMessage("Are you sure that you want to delete this location?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The location is removed from memory and the list is refreshed before
                            // the save is attempted. If the write fails, the location is put back
                            // and the error dialog appears.
                            BookLocation location = pmd.getLocation(position);
                            pmd.removeLocation(position);
                            updateList();
                            if(!fop.write(ProjectHome.getRoot(), pmd.getFileName(), pmd)) {
                                // Reinserts the same object at its old index, so the original
                                // order comes back.
                                pmd.getLocationList().add(position, location);
                                updateList();
                                // The catch below shows a fixed message, not this exception's
                                // text.
                                throw new Exception(getString(R.string.notSaveFile));
                            }

                            // upload and notify about the deletion
                            UploadProjectTask task = new UploadProjectTask(ph, ProjectHome.isDropbox(), false,
                                    ProjectHome.getDropboxDirectory(),
                                    new File(ProjectHome.getRoot(), pmd.getFileName()+".hoo"),
                                    "Location was deleted.");
                            // The thread pool executor lets this upload run alongside other tasks
                            // instead of waiting behind them on the serial default.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (Exception e) {
                            // Also reached if getLocation or removeLocation throws, for example
                            // for a bad position.
                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(getString(R.string.errorMsg))
                                    .setMessage("Location could not be deleted.")
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .show();
                        }
                    }
                })

                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DO NOTHING
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
    }

    /**
     * Shows a prompt prefilled with the current name; if the lookup fails the field starts empty
     * and the dialog still opens.
     */
    private void renameLocation(final int position) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View promptView = layoutInflaterAndroid.inflate(R.layout.action_rename_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setView(promptView);

        final EditText editText = (EditText) promptView.findViewById(R.id.renameFile);
        alertDialogBuilder.setTitle("Rename Location");
        try {
            BookLocation location = pmd.getLocation(position);
            editText.setText(location.getNameOfLocation());
        } catch (Exception e) {
            e.printStackTrace();
        }
        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The location is looked up again when OK is pressed, at the same
                            // position.
                            BookLocation location = pmd.getLocation(position);
                            String oldTitle = location.getNameOfLocation();
                            // The rename is applied to a clone, so the stored entry stays
                            // unchanged while the duplicate check runs.
                            BookLocation newLocation  = (BookLocation) location.clone();
                            newLocation.setNameOfLocation(editText.getText().toString());
                            // The contains check uses BookLocation's equals on the renamed copy;
                            // an equal entry already in the list aborts with an error and nothing
                            // is saved.
                            if (!oldTitle.equals(newLocation.getNameOfLocation())
                                    && pmd.getLocationList().contains(newLocation)) {
                                throw new Exception("This location already exists");
                            }
                            // If the name did not change, nothing is written or uploaded and no
                            // dialog appears; e.g. OK on "Harbor" left as "Harbor" just closes.
                            if (!oldTitle.equals(newLocation.getNameOfLocation())) {
                                pmd.setLocation(position, newLocation);
                                updateList();
                                if(!fop.write(ProjectHome.getRoot(), pmd.getFileName(), pmd)) {
                                    throw new Exception(getString(R.string.notSaveFile));
                                }

                                // upload and notify about the rename
                                UploadProjectTask task = new UploadProjectTask(ph, ProjectHome.isDropbox(), false,
                                        ProjectHome.getDropboxDirectory(),
                                        new File(ProjectHome.getRoot(), pmd.getFileName()+".hoo"),
                                        "Location was saved."
                                );
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } catch (Exception e) {
                            //only to show the exception
                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(getString(R.string.errorMsg))
                                    .setMessage(e.getMessage())
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .show();
                        }
                    }
                }
        ).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //nothing
            }
        }).show();
    }

    //function refreshes the list adapter from the metadata
    private void updateList() {
        // Clearing and re-adding from pmd keeps the rows in the same order and at the same indexes
        // as the metadata list.
        mListAdapter.clear();
        mListAdapter.addAll(pmd.getLocationList());
        mListAdapter.notifyDataSetChanged();
    }


    //Inflate menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_locations_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    //onOptionItemSelected Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Only addLocation is handled here; other items go to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {

            case R.id.addLocation:
                addLocation();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Starts NewLocation with the same directory, metadata and Dropbox extras as openLocation, but
     * no position.
     */
    private void addLocation() {
        Bundle dataBundle = new Bundle();
        Intent dataIntent = new Intent(ph.getApplicationContext(), NewLocation.class);
        dataBundle.putString("directory", ProjectHome.getRoot());

        try {
            dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
            if(ProjectHome.isDropbox()) {
                dataBundle.putString("directory_dropbox", ProjectHome.getDropboxDirectory());
                dataBundle.putBoolean("dropbox", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        dataIntent.putExtras(dataBundle);

        startActivity(dataIntent);
    }

    /**
     * Uploads the ".hoo" file to the Dropbox directory under the same file name, joined with the
     * platform separator; it returns true whatever the upload does.
     */
    private class UploadFileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void...values ) {
            DropBoxController dbc = DropBoxController.getInstance(ph);
            dbc.uploadFile(new File(ProjectHome.getRoot(), pmd.getFileName()+".hoo"), ProjectHome.getDropboxDirectory()
                    + File.separator + pmd.getFileName()+".hoo");
            return true;
        }
    }

    /**
     * from and to are row indexes before and after the drag.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener()
            {
                @Override
                public void drop(int from, int to)
                {
                    // A drop back onto the same row changes nothing and skips the write.
                    if (from != to)
                    {
                        mListAdapter.dropTo(from, to);
                        // Stores a new copy of the adapter's reordered list, e.g. dragging row 3
                        // to 0 makes that location first in the saved metadata.
                        pmd.setLocationList(new ArrayList<>(mListAdapter.getList()));
                        // Hands the updated metadata back to the host activity.
                        ph.setPmd(pmd);
                        // A failed write is reported, and only a written file is uploaded.
                        if (!fop.write(ProjectHome.getRoot(), pmd.getFileName(), pmd)) {
                            Toast.makeText(getActivity(), getString(R.string.notSaveFile), Toast.LENGTH_LONG).show();
                        } else if (ProjectHome.isDropbox()) {
                            // Uploads only when Dropbox is on and, unlike delete and rename, shows
                            // no message.
                            new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            };
}

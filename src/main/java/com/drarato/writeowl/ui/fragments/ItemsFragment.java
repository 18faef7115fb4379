/*
 * Shows a project's book items in a drag-sortable list inside the hosting ProjectHome activity,
 * and lets the user open, edit, rename, delete, reorder or add items. onCreateView must run first:
 * it takes the activity's ProjectMetaData into pmd and builds the adapter from its item list, and
 * every later handler reads both. Reorders, deletes and renames change pmd, write it to the
 * project file through FileOperations, then start a background upload task. Opening, editing or
 * adding an item instead serializes pmd to bytes and hands it, with the root directory and any
 * Dropbox settings, to another activity in an Intent bundle.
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
import com.drarato.writeowl.projectData.BookItem;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.EditItem;
import com.drarato.writeowl.ui.ItemActivity;
import com.drarato.writeowl.ui.NewItem;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;
import com.drarato.writeowl.util.listAdapters.ItemListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ItemsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    /**
     * Project metadata taken from the activity; all handlers read and change this object and then
     * write it back to disk.
     */
    private ProjectMetaData pmd;
    /**
     * Used both to write pmd to the project file and to turn pmd into bytes for Intent extras.
     */
    private FileOperations fop = new FileOperations();
    /**
     * Row order here must match pmd's item list, because click positions are used as indexes into
     * pmd.
     */
    private ItemListAdapter mListAdapter;
    /**
     * Supplies the root directory, the Dropbox flag and directory, and receives updated metadata
     * through setPmd.
     */
    private ProjectHome ph;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_items, container, false);
        // A retained fragment keeps its fields across configuration changes such as rotation
        // instead of being recreated; setHasOptionsMenu is what makes the framework call
        // onCreateOptionsMenu below.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);

        // The cast needs the hosting activity to be a ProjectHome, or a ClassCastException is
        // thrown here.
        ph = (ProjectHome) getActivity();
        pmd = ph.getMetaData();

        ArrayList<BookItem> listOfRows = pmd.getItemList();
        mListAdapter = new ItemListAdapter(getActivity(), listOfRows);

        DragSortListView listView = (DragSortListView) rootView.findViewById(R.id.itemList);

        listView.setDropListener(onDrop);

        // Removal is turned off, so a drag can only move a row, and drags start only from the view
        // with id drag_handle inside each row.
        DragSortController controller = new DragSortController(listView);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setDragHandleId(R.id.drag_handle);

        SimpleFloatViewManager simpleFloatViewManager =
                new SimpleFloatViewManager(listView);
        simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);
        listView.setFloatViewManager(simpleFloatViewManager);
        // The controller must receive the list's touch events, or no drag ever starts.
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);

        listView.setAdapter(mListAdapter);
        listView.setLongClickable(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        TextView textView = (TextView)rootView.findViewById(R.id.emptyTextViewItems);
        // Without LinkMovementMethod, taps on the ClickableSpan below would not call onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable spans = (Spannable) textView.getText();
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                addItem();
            }
        };
        // The span covers the whole text, from 0 to its length, so a tap anywhere on the
        // empty-list message starts adding an item.
        spans.setSpan(clickSpan, 0, spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        listView.setEmptyView(textView);

        return rootView;
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A row dropped back where it started gives from equal to to, and nothing is written
            // or uploaded. Dragging row 2 to row 0 calls dropTo(2, 0), and the new order is then
            // copied into pmd.
            if (from != to) {
                mListAdapter.dropTo(from, to);
                // pmd gets a new ArrayList copy of the adapter's rows rather than the adapter's
                // own list object; setPmd then hands the reordered metadata to the activity.
                pmd.setItemList(new ArrayList<>(mListAdapter.getList()));
                ph.setPmd(pmd);

                // Serialize "pmd" for not losing changes; a failed write is reported. The upload
                // runs only after a successful local write, so the file sent is the one that
                // already holds the new order.
                if (!fop.write(ph.getRoot(), pmd.getFileName(), pmd)) {
                    Toast.makeText(getActivity(), getString(R.string.notSaveFile), Toast.LENGTH_LONG).show();
                } else if (ph.isDropbox()) {
                    new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A plain tap opens the item in the read view, not the editor.
        openItem(position, false);
    }

    /**
     * isEdit chooses between EditItem and ItemActivity; both receive the same bundle keys, which
     * they read back by name.
     */
    private void openItem(int position, boolean isEdit) {
        Bundle dataBundle = new Bundle();
        Intent dataIntent = new Intent(ph.getApplicationContext(), isEdit ? EditItem.class : ItemActivity.class);

        dataBundle.putString("directory", ph.getRoot());
        // The row index is passed on as an index into pmd's item list.
        dataBundle.putInt("position", position);
        // If serializing pmd fails, the stack trace is printed and the activity still starts, but
        // without the metaData or Dropbox extras.
        try {
            dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
            if (ph.isDropbox()) {
                dataBundle.putString("directory_dropbox", ph.getDropboxDirectory());
                dataBundle.putBoolean("dropbox", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        dataIntent.putExtras(dataBundle);
        startActivity(dataIntent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        onLongClickItem(i);
        return true;
    }

    private void onLongClickItem(final int position) {
        new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Edit Item")
                .setItems(R.array.longClickItemArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cases follow the entry order of R.array.longClickItemArray: 0 edit,
                        // 1 rename, 2 delete.
                        switch (which) {
                            case 0: //Edit item
                                openItem(position, true);
                                break;

                            case 1: //Rename item
                                renameItem(position);
                                break;

                            case 2: //Delete item
                                deleteItem(position);
                                break;
                        }
                    }
                })
                .show();
        // show() returns at once, so this runs when the dialog opens, before the user picks any
        // entry.
        ph.setPmd(pmd);
    }

    /**
     * Asks for confirmation; nothing changes unless the user presses yes.
     */
    private void deleteItem(final int position) {
        new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Delete Item")
                .setMessage("Are you sure that you want to delete this item?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The item leaves the metadata and the list before the file write. If
                            // the write then fails, the item is put back and the error dialog
                            // appears.
                            BookItem item = pmd.getItem(position);
                            pmd.removeItem(position);
                            updateList();

                            if (!fop.write(ph.getRoot(), pmd.getFileName(), pmd)) {
                                // The removed item goes back at its old index, so deleting index 1
                                // from [A, B, C] and failing to write leaves [A, B, C] again.
                                pmd.getItemList().add(position, item);
                                updateList();
                                throw new Exception(getString(R.string.notSaveFile));
                            }

                            // The upload task gets the Dropbox flag and directory plus the local
                            // .hoo file just written, named from the root directory and pmd's file
                            // name.
                            new UploadProjectTask(ph, ph.isDropbox(), false, ph.getDropboxDirectory(), new File(ph.getRoot(), pmd.getFileName() + ".hoo"), "Item was deleted.").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(getString(R.string.errorMsg))
                                    .setMessage("Item could not be deleted.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Do nothing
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
                        //Do nothing
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
    }

    private void renameItem(final int position) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptView = li.inflate(R.layout.action_rename_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
                .setView(promptView);

        // The field starts with the current name; if the item cannot be read, the field stays
        // empty and the dialog still opens.
        final EditText editText = (EditText) promptView.findViewById(R.id.renameFile);
        alertDialogBuilder.setTitle("Rename Item");

        try {
            BookItem item = pmd.getItem(position);
            editText.setText(item.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        alertDialogBuilder
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try{
                                    BookItem item = pmd.getItem(position);
                                    String oldTitle = item.getName();
                                    // Editing a clone leaves the item stored in pmd untouched
                                    // until the new name has passed the duplicate check.
                                    BookItem newItem = (BookItem) item.clone();
                                    newItem.setName(editText.getText().toString());

                                    // contains relies on BookItem's equals; the check is skipped
                                    // when the name is unchanged, because the original item is
                                    // itself in the list.
                                    if (!oldTitle.equals(newItem.getName()) && pmd.getItemList().contains(newItem)) {
                                        throw new Exception("This item already exists");
                                    }

                                    // An unchanged name causes no write and no upload.
                                    if (!oldTitle.equals(newItem.getName())) {
                                        // The renamed clone replaces the stored item, and
                                        // updateList refreshes the visible rows before the file is
                                        // written.
                                        pmd.setItem(position, newItem);
                                        updateList(); //To update information in UI

                                        //Save changes
                                        if (!fop.write(ph.getRoot(), pmd.getFileName(), pmd)) {
                                            throw new Exception(getString(R.string.notSaveFile));
                                        }

                                        new UploadProjectTask(ph, ph.isDropbox(), false, ph.getDropboxDirectory(), new File(ph.getRoot(), pmd.getFileName() + ".hoo"), "Item was saved.").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } catch (Exception e) {
                                    // The dialog shows the exception's own message, so a duplicate
                                    // name and a failed save give different text.
                                    new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
                                            .setTitle(getString(R.string.errorMsg))
                                            .setMessage(e.getMessage())
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //Do nothing
                                                }
                                            })
                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                            .show();
                                }
                            }
                        })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do nothing
                            }
                        });

        alertDialogBuilder.show();
    }

    /**
     * Rebuilds the adapter's rows from pmd, so the list shows whatever pmd currently holds after a
     * delete, restore or rename.
     */
    private void updateList() {
        mListAdapter.clear();
        mListAdapter.addAll(pmd.getItemList());
        mListAdapter.notifyDataSetChanged();
    }

    //Create ActionBar menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only because setHasOptionsMenu(true) was called in onCreateView.
        inflater.inflate(R.menu.menu_items_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    //Menu item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            case R.id.addItem: //Add new item action
                addItem();
                b = true;
                break;
            default:
                // Items this fragment does not handle go to the default handling, which returns
                // false.
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    /**
     * Sends the same directory, metaData and Dropbox extras as openItem but no position, since the
     * item does not exist yet.
     */
    private void addItem() {
        Bundle dataBundle = new Bundle();
        Intent dataIntent = new Intent(ph.getApplicationContext(), NewItem.class);

        dataBundle.putString("directory", ph.getRoot());
        // If serializing pmd fails, NewItem is started without the metaData or Dropbox extras.
        try {
            dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
            if (ph.isDropbox()) {
                dataBundle.putString("directory_dropbox", ph.getDropboxDirectory());
                dataBundle.putBoolean("dropbox", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        dataIntent.putExtras(dataBundle);
        startActivity(dataIntent);
    }

    /**
     * Used only after a reorder; the Boolean result is always true and no onPostExecute reads it.
     */
    private class UploadFileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg) {
            // For root /r and file name Book, the local /r/Book.hoo is sent to the Dropbox
            // directory joined with File.separator, giving a remote path ending in Book.hoo.
            DropBoxController.getInstance(ph).uploadFile(new File(ph.getRoot(), pmd.getFileName() + ".hoo"), ph.getDropboxDirectory() + File.separator + pmd.getFileName() + ".hoo");
            return true;
        }
    }
}

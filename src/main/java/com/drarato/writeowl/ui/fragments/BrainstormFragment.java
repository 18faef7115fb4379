/*
 * Shows a project's book ideas in a drag-sortable list and lets the user open, edit, add, rename,
 * delete and reorder them. The ideas live in the metadata object taken from the hosting
 * ProjectHome activity, which this fragment changes in place. Rename, delete and drop write the
 * metadata to the project file with FileOperations and then upload it, through UploadProjectTask
 * or the inner UploadFileTask. Open, edit and add start another activity with a bundle holding the
 * root directory, the metadata as bytes and, when Dropbox is on, its directory. onCreateView must
 * run first, since it sets ph, pmd and mListAdapter, which every other method uses.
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
import com.drarato.writeowl.projectData.BookIdea;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.BrainstormActivity;
import com.drarato.writeowl.ui.EditIdea;
import com.drarato.writeowl.ui.NewIdea;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;
import com.drarato.writeowl.util.listAdapters.BrainstormListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BrainstormFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Hosting activity, cast in onCreateView; supplies the metadata and receives it back through
	 * setPmd.
	 */
	private ProjectHome ph;
	/**
	 * Shared metadata; the adapter is built from its idea list and updateList copies from it again
	 * after each change.
	 */
	private ProjectMetaData pmd;
	private FileOperations fop = new FileOperations();
	private BrainstormListAdapter mListAdapter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(
				R.layout.fragment_brainstorm, container, false);
		// Retaining the instance keeps these fields across configuration changes;
		// setHasOptionsMenu is needed for onCreateOptionsMenu to be called.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// The cast works only when this fragment is hosted by ProjectHome.
		ph = (ProjectHome)getActivity();

		pmd = ph.getMetaData();

		// 1. Get list of ideas from pmd

		ArrayList<BookIdea> listOfRows = pmd.getIdeas();

		// 2. Initialize DragListAdapter with list
		mListAdapter = new BrainstormListAdapter(getActivity(), listOfRows);

		// 3. Get Listview object
		DragSortListView listView = (DragSortListView)rootView.findViewById(R.id.brainstormList);

		// 4. Set OnDrop listener on dslv and call the custom Implementation below
		listView.setDropListener(onDrop);

		// 5. Generate the instance of class DragSortController
		DragSortController controller = new DragSortController(listView);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(1);
		// Drags start only from the view with id drag_handle in each row.
		controller.setDragHandleId(R.id.drag_handle);

		// 6. Show the dragged row on a transparent background
		SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(listView);
		simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);
		listView.setFloatViewManager(simpleFloatViewManager);
		// The controller receives the list's touches, which is how it detects and starts drags.
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);
		listView.setAdapter(mListAdapter);

		listView.setLongClickable(true);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		TextView emptyTextView = (TextView) rootView.findViewById(R.id.emptyTextView);

		// LinkMovementMethod is what passes taps in the text on to the ClickableSpan set below.
		emptyTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// The cast works only when the text view holds Spannable text.
		Spannable spans = (Spannable) emptyTextView.getText();

		ClickableSpan clickSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				addIdea();
			}
		};

		// The span covers the whole text, so a tap anywhere on the empty message calls addIdea.
		spans.setSpan(clickSpan,0,spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The text view is shown only while the adapter has no rows.
		listView.setEmptyView(emptyTextView);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A plain tap opens the read view, BrainstormActivity, rather than EditIdea.
		openIdea(position,false);
	}

	private void openIdea(int position,boolean isEdit){
		Bundle dataBundle = new Bundle();
		Intent dataIntent = new Intent(ph.getApplicationContext(), isEdit?EditIdea.class:BrainstormActivity.class);
		dataBundle.putString("directory", ProjectHome.getRoot());
		// The position indexes pmd's idea list, which lines up with the rows because the adapter
		// is filled from that list.
		dataBundle.putInt("position", position);
		// If object2Bytes throws, the trace is printed and the activity still starts, without
		// metaData or the Dropbox extras.
		try {
			dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
			if (ProjectHome.isDropbox()){
				dataBundle.putString("directory_dropbox", ProjectHome.getDropboxDirectory());
				dataBundle.putBoolean("dropbox", true);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		dataIntent.putExtras(dataBundle);
		startActivity(dataIntent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		onLongClickIdea(position);
		// Returning true consumes the long press, so onItemClick is not also fired.
		return true;
	}

	private void onLongClickIdea(final int position)
	{
		new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle(ph.getString(R.string.title_activity_edit_idea))
				.setItems(R.array.longClickItemArray,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The indexes follow the order of longClickItemArray: 0 edits, 1 renames,
						// 2 deletes.
						switch (which) {
							case 0:
								openIdea(position,true);
								break;
							case 1:
								renameIdea(position);
								break;
							case 2:
								deleteIdea(position);
								break;
						}
					}
				}).show();
		// show() does not block, so this runs right away, before the user picks an item.
		ph.setPmd(pmd);
	}

	private void renameIdea(final int position){
		View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.action_rename_prompt, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setView(promptView);
		final EditText editText= (EditText)promptView.findViewById(R.id.renameFile);
		alertDialogBuilder.setTitle(getString(R.string.renameIdea));
		try {
			// If the idea cannot be read, the trace is printed and the field starts empty.
			BookIdea idea = pmd.getIdea(position);
			editText.setText(idea.getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}
		alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					BookIdea idea = pmd.getIdea(position);
					String oldTitle= idea.getTitle();
					// The renamed copy is checked with contains while the original is still in the
					// list; the check runs only when the title changed, so the idea never matches
					// itself.
					BookIdea newIdea = (BookIdea) idea.clone();
					newIdea.setTitle(editText.getText().toString());
					// The message of any exception thrown in this block is shown in the error
					// dialog below.
					if (!oldTitle.equals(newIdea.getTitle()) && pmd.getIdeas().contains(newIdea))
						throw new Exception("This idea already exists");
					if (!oldTitle.equals(newIdea.getTitle())){
						pmd.setIdea(position, newIdea);
						updateList();
					}
					else
						return ;
					// The rename is already in pmd and on screen when this write runs; a failed
					// write shows the notSaveFile message and skips the upload.
					if(!fop.write(ProjectHome.getRoot(),pmd.getFileName(),pmd))
					{
						throw new Exception(getString(R.string.notSaveFile));
					}
					// Uploads root/fileName.hoo, passing the Dropbox flag and the ideaSaved
					// message to the task.
					UploadProjectTask upload = new UploadProjectTask(ph,ProjectHome.isDropbox(),false,ProjectHome.getDropboxDirectory(),new File(ProjectHome.getRoot(),pmd.getFileName()+".hoo"),getString(R.string.ideaSaved));
					upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.errorMsg))
							.setMessage(e.getMessage())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alertDialogBuilder.show();
	}

	// Adapters function to update list to reflect new content.
	private void updateList()
	{
		// Refills the adapter from pmd rather than editing rows, so the list matches pmd after any
		// change.
		mListAdapter.clear();
		mListAdapter.addAll(pmd.getIdeas());
		mListAdapter.notifyDataSetChanged();
	}

	private void deleteIdea(final int position)
	{
		new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.deleteIdea))
				.setMessage(getString(R.string.sureIdeaDelete))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// The idea is removed from memory and the list refreshed before
							// writing, and put back if the write fails.
							BookIdea idea = pmd.getIdea(position);
							pmd.removeIdea(position);
							updateList();
							if(!fop.write(ProjectHome.getRoot(),pmd.getFileName(),pmd))
							{
								pmd.getIdeas().add(position, idea);
								updateList();
								throw new Exception(getString(R.string.notSaveFile));
							}
							UploadProjectTask upload = new UploadProjectTask(ph,ProjectHome.isDropbox(),false,ProjectHome.getDropboxDirectory(),new File(ProjectHome.getRoot(),pmd.getFileName()+".hoo"),getString(R.string.ideaWasDeleted));
							upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
							// Any failure here, including reading or removing the idea, shows the
							// fixed ideaNotDeleted message instead of the exception text.
							new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.errorMsg))
									.setMessage(R.string.ideaNotDeleted)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									})
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.show();
						}
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				})
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_brainstorm_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.addIdea:
				addIdea();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the same bundle as openIdea but with no position, and starts NewIdea; an IOException
	 * is handled the same way.
	 */
	private void addIdea(){
		Bundle dataBundle = new Bundle();
		Intent dataIntent = new Intent(ph.getApplicationContext(), NewIdea.class);
		dataBundle.putString("directory", ProjectHome.getRoot());
		try {
			dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
			if (ProjectHome.isDropbox()){
				dataBundle.putString("directory_dropbox", ProjectHome.getDropboxDirectory());
				dataBundle.putBoolean("dropbox", true);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		dataIntent.putExtras(dataBundle);
		startActivity(dataIntent);
	}

	// Custom implementation of DropListener
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			// A drop at its own position changes nothing, so nothing is written.
			if (from != to)
			{
				// dropTo moves the row inside the adapter's list; pmd then gets a new ArrayList
				// copied from that list, so the two do not share one list object.
				mListAdapter.dropTo(from, to);

				pmd.setIdeas(new ArrayList<>(mListAdapter.getList()));
				// Passes the reordered metadata back to the activity.
				ph.setPmd(pmd);
				// A failed write is reported, and only a written file is uploaded.
				if (!fop.write(ProjectHome.getRoot(),pmd.getFileName(),pmd))
				{
					Toast.makeText(getActivity(), getString(R.string.notSaveFile), Toast.LENGTH_LONG).show();
				}
				else if (ProjectHome.isDropbox())
				{
					// Runs only after a successful write with Dropbox on, and shows no message
					// when done.
					UploadFileTask task = new UploadFileTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	};

	/**
	 * Uploads root/fileName.hoo to the Dropbox directory on a background thread, reading pmd and
	 * the paths when it runs; it returns true whatever happens and nothing reads the result.
	 */
	private class UploadFileTask extends AsyncTask<Void,Void,Boolean>{

		@Override
		protected Boolean doInBackground(Void... arg) {
			DropBoxController.getInstance(ph).uploadFile(new File(ProjectHome.getRoot(),pmd.getFileName()+".hoo"), ProjectHome.getDropboxDirectory() + File.separator + pmd.getFileName()+".hoo");
			return true;
		}

	}

}

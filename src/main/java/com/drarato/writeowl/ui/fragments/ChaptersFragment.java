/*
 * Shows a project's chapters in a drag-sortable list and lets the user reorder, rename and delete
 * them, or open activities to read, edit or add chapters. The hosting ProjectHome activity
 * supplies the ProjectMetaData, and the adapter is built from its chapter list. After each change
 * the metadata file is written through FileOperations, and then the project's ".hoo" file is
 * uploaded in the background. Both pmd and mListAdapter are shared by every handler, and
 * updateList rebuilds the adapter from pmd after edits made in place.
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
import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.ChapterActivity;
import com.drarato.writeowl.ui.EditChapter;
import com.drarato.writeowl.ui.NewChapter;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;
import com.drarato.writeowl.util.listAdapters.ChapterListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChaptersFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Host activity, cast in onCreateView; it supplies the root and Dropbox paths and receives
	 * updated metadata through setPmd.
	 */
	private ProjectHome ph;
	/**
	 * Project metadata that every handler reads and mutates; it is the source for both the saved
	 * file and the list contents.
	 */
	private ProjectMetaData pmd;
	private ChapterListAdapter mListAdapter;
	private FileOperations fop = new FileOperations();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chapters, container,
				false);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// The cast throws ClassCastException unless the fragment is hosted by ProjectHome.
		ph = ((ProjectHome) getActivity());
		pmd = ph.getMetaData();
		
		ArrayList<BookChapter> listOfRows=pmd.getChapterList();
		mListAdapter = new ChapterListAdapter(getActivity(), listOfRows);

		
		
		DragSortListView listView=(DragSortListView) rootView.findViewById(R.id.chapterList);
		listView.setDropListener(onDrop);
		// The controller is also installed as the touch listener below so that it receives the
		// touch events that start a drag.
		DragSortController controller = new DragSortController(listView);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		// A drag can start only from the view with id drag_handle inside a row, so taps elsewhere
		// still reach the item click listeners.
		controller.setDragHandleId(R.id.drag_handle);
		
		SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(listView);
		simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);
		
		listView.setFloatViewManager(simpleFloatViewManager);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);
		listView.setAdapter(mListAdapter);
		listView.setLongClickable(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		TextView textView = (TextView) rootView
				.findViewById(R.id.emptyTextViewChapters);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The cast needs the layout to give this text a spannable buffer, or it throws
		// ClassCastException.
		Spannable spans = (Spannable) textView.getText();
		ClickableSpan clickSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				addChapter();
			}
		};
		// The span covers the whole text, from 0 to its length, so a tap anywhere on the
		// empty-list message starts adding a chapter.
		spans.setSpan(clickSpan, 0, spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The list shows this message instead of rows while the adapter holds no chapters.
		listView.setEmptyView(textView);
		return rootView;
	}
	
	/**
	 * Called by the list when a dragged row is released; from and to are adapter positions.
	 */
	private DragSortListView.DropListener onDrop =new DragSortListView.DropListener() {
		@Override
        public void drop(int from, int to) {
        	// Dropping a row back where it started changes nothing, so the save and upload are
        	// skipped.
        	if (from != to) {
                mListAdapter.dropTo(from, to);
                // The metadata gets a new list copied from the adapter's reordered rows, so it
                // matches the order on screen.
                pmd.setChapterList(new ArrayList<>(mListAdapter.getList()));
    			ph.setPmd(pmd);
    			// A failed write is reported, and only a written file is uploaded.
    			if (!fop.write(ProjectHome.getRoot(), pmd.getFileName(), pmd)) {
    				Toast.makeText(getActivity(), getString(R.string.notSaveFile), Toast.LENGTH_LONG).show();
    			} else if(ProjectHome.isDropbox()){
    				// The upload runs on the thread pool, so it runs alongside other AsyncTasks
    				// instead of queuing on the default serial executor.
    				new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			}
            }
        }
	};

	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// when clicking on a chapter: open it in read only mode
		openChapter(position,false);
	}
	
	/**
	 * Builds the Bundle for the chapter screen: the edit flag selects EditChapter or
	 * ChapterActivity, and position tells it which chapter to open.
	 */
	private void openChapter(int position, boolean edit){
		Bundle dataBundle = new Bundle();
		Intent dataIntent = new Intent(ph.getApplicationContext(),
				(edit?EditChapter.class:ChapterActivity.class));
		dataBundle.putString("directory", ProjectHome.getRoot());
		dataBundle.putInt("position", position);
		try {
			// If serializing the metadata throws, the Dropbox keys below are skipped too, yet the
			// activity is still started with only the directory and position.
			dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
			if(ProjectHome.isDropbox()){
				dataBundle.putString("directory_dropbox", ProjectHome.getDropboxDirectory());
				dataBundle.putBoolean("dropbox", true);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		dataIntent.putExtras(dataBundle);
		startActivity(dataIntent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		onLongClickChapter(position);
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	private void onLongClickChapter(final int position) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(getString(R.string.title_activity_edit_chapter))
				.setItems(R.array.longClickItemArray,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The which index follows the order of longClickItemArray: 0
								// edits, 1 renames and 2 deletes, so reordering that array changes
								// the actions.
								switch (which) {
								case 0:
									openChapter(position, true); //open chapter in edit mode
									break;
								case 1:
									renameChapter(position);
									break;
								case 2:
									deleteChapter(position);
									break;
								default:
									break;
								}
							}

						});
		alertDialogBuilder.show();
		// Runs as soon as the dialog is shown, before the user picks an option.
		ph.setPmd(pmd);
	}

	private void deleteChapter(final int position) {
		// prompt user on decision to delete chapter
		new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.deleteChapter))
				.setMessage(
						getString(R.string.sureDeleteChapter))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									// The chapter is removed from the in-memory metadata before
									// the write, and put back if saving fails.
									BookChapter chapter = pmd.getChapter(position);
									// The removed chapter is kept in a local so it can be
									// reinserted at the same index.
									pmd.removeChapter(position);
									updateList();
									if (!fop.write(ProjectHome
											.getRoot(), pmd.getFileName(),
											pmd)) {
										pmd.getChapterList().add(position, chapter);
										updateList();
										// Thrown so that the shared catch below shows the
										// chapterNotDeleted dialog; any other failure, such as a
										// bad position, ends up in the same dialog.
										throw (new Exception(
												getString(R.string.notSaveFile)));
									}
									// The task is given the Dropbox flag instead of being skipped,
									// and the chapterDeleted message, whether or not the project
									// is in Dropbox.
									UploadProjectTask task=new UploadProjectTask(ph, ProjectHome.isDropbox(), false,
											ProjectHome.getDropboxDirectory(),
											new File(ProjectHome.getRoot(), pmd.getFileName()+".hoo"),
											getString(R.string.chapterDeleted));
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

								} catch (Exception e) {
									new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
											.setTitle(
													getString(R.string.errorMsg))
											.setMessage(
													getString(R.string.chapterNotDeleted))
											.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													})
											.setIconAttribute(
													android.R.attr.alertDialogIcon)
											.show();
								}

							}

						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setIconAttribute(android.R.attr.alertDialogIcon).show();
	}

	private void renameChapter(final int position) {
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptView = li.inflate(R.layout.action_rename_prompt, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
				.setView(promptView);
		final EditText editText = (EditText) promptView
				.findViewById(R.id.renameFile);

		alertDialogBuilder.setTitle(getString(R.string.renameChapter));
		try {
			// Prefills the field with the current title; if the lookup throws, the trace is
			// printed and the field starts empty.
			BookChapter chapter = pmd.getChapter(position);
			editText.setText(chapter.getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}

		alertDialogBuilder
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									BookChapter chapter = pmd
											.getChapter(position);
									String oldTitle = chapter.getTitle();

									// The title is changed on a clone, so the chapter still in the
									// list keeps its old title while the duplicate check below
									// runs.
									BookChapter newChapter = (BookChapter) chapter.clone();
									newChapter.setTitle(editText
											.getText().toString());
									// The duplicate check relies on BookChapter's equals through
									// contains and runs only when the title changed; keeping the
									// same title, for example "Intro" to "Intro", writes and
									// uploads nothing.
									if (!oldTitle.equals(newChapter
											.getTitle())
											&& pmd.getChapterList().contains(
													newChapter)) {
										throw (new Exception(
												"This chapter already exists"));
									} else if (!oldTitle.equals(newChapter
											.getTitle())) {

										pmd.setChapter(position, newChapter);
										updateList();
										if (!fop.write(
												ProjectHome
														.getRoot(),
												pmd.getFileName(), pmd)) {
											throw (new Exception(
													getString(R.string.notSaveFile)));
										}
										UploadProjectTask task=new UploadProjectTask(ph, ProjectHome.isDropbox(), false,
												ProjectHome.getDropboxDirectory(),
												new File(ProjectHome.getRoot(), pmd.getFileName()+".hoo"),
												getString(R.string.chapterSaved));
										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}

								} catch (Exception e) {
									// The dialog shows the exception's own message, which is
									// either the duplicate-title text or notSaveFile.
									new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT)
											.setTitle(
													getString(R.string.errorMsg))
											.setMessage(e.getMessage())
											.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													})
											.setIconAttribute(
													android.R.attr.alertDialogIcon)
											.show();
								}
							}
						})
				.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	/**
	 * Rebuilds the rows from pmd so the display matches metadata that was edited in place, for
	 * example after a delete or after reinserting a chapter whose deletion could not be saved.
	 */
	private void updateList() {
		mListAdapter.clear();
		mListAdapter.addAll(pmd.getChapterList());
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_chapters_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for addChapter; any other item is passed to the superclass.
		boolean returnValue = false;
		switch (item.getItemId()) {
		case R.id.addChapter:
			addChapter();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	/**
	 * Builds the same extras as openChapter but without a position, because the new chapter does
	 * not exist yet.
	 */
	private void addChapter() {
		Bundle dataBundle = new Bundle();
		Intent dataIntent = new Intent(ph.getApplicationContext(),
				NewChapter.class);
		dataBundle.putString("directory", ProjectHome.getRoot());
		try {
			dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
			if(ProjectHome.isDropbox()){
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
	 * Uploads the project file from the local root to the same file name in the Dropbox directory;
	 * pmd is read on the background thread when the task runs.
	 */
	private class UploadFileTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			DropBoxController.getInstance(ph).uploadFile(new File(ProjectHome.getRoot(), pmd.getFileName()+".hoo"), 
					ProjectHome.getDropboxDirectory()+File.separator+pmd.getFileName()+".hoo");
			// The result is always true whatever the upload does, and this class defines no
			// onPostExecute.
			return true;
		}
	}
}

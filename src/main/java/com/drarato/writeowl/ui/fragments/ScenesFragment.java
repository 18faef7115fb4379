/*
 * Shows the scenes of one chapter in a drag-sortable list and lets the user reorder, open, edit,
 * rename, delete and add scenes. The project meta data and the chapter are taken from the hosting
 * ChapterActivity when the view is built. Reordering, deleting and renaming change that shared
 * meta data in place, write it with FileOperations, and then start a background upload. Opening or
 * adding a scene serializes the meta data into the intent bundle, so the started activity receives
 * bytes rather than this object. Dialog callbacks capture a list position and act on whatever
 * scene holds that position when the user confirms.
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
import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.BookScene;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.ChapterActivity;
import com.drarato.writeowl.ui.EditScene;
import com.drarato.writeowl.ui.NewScene;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.ui.SceneActivity;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;
import com.drarato.writeowl.util.listAdapters.SceneListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as both the click and long-click listener for its own list, so both paths run through
 * openScene or the long-click dialog below.
 */
public class ScenesFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/** The meta data */
	private ProjectMetaData pmd;

	/** The chapter in which the scenes are */
	private BookChapter chapter;

	/** The list adapter */
	private SceneListAdapter mListAdapter;

	/** File operations class */
	private FileOperations fop = new FileOperations();

	/**
	 * Set in onCreateView by casting getActivity(), so the fragment must be hosted by a
	 * ChapterActivity; it supplies the meta data and serves as context for uploads.
	 */
	private ChapterActivity chapterActivity;

	/**
	 * Retaining the instance keeps pmd, chapter and the adapter across configuration changes
	 * instead of rebuilding them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_scenes, container, false);
		// set retain instance
		setRetainInstance(true);
		// set the option menu
		setHasOptionsMenu(true);
		// get the activity
		chapterActivity = (ChapterActivity) getActivity();
		// get the project meta data
		this.pmd = chapterActivity.getMetaData();

		try {
			// get the current chapter
			this.chapter = pmd.getChapter(ChapterActivity.getPosition());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// get the list of scenes in the chapter
		ArrayList<BookScene> listOfRows = this.chapter.getSceneList();
		// A chapter with no list gets an empty one, and the file is written at once so it matches
		// memory; with Dropbox the written file is also uploaded.
		if (listOfRows == null) {
			listOfRows = new ArrayList<BookScene>();
			this.chapter.setSceneList(listOfRows);
			fop.write(ChapterActivity.getRoot(), pmd.getFileName(), pmd);
			if (ChapterActivity.isDropbox()) {
				new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		// create the list adapter
		mListAdapter = new SceneListAdapter(getActivity(), listOfRows);

		// The drop listener is the only place a reorder reaches the chapter data; the controller
		// below only moves rows on screen.
		DragSortListView listView = (DragSortListView) rootView.findViewById(R.id.sceneList);
		listView.setDropListener(onDrop);
		// create the drag controller
		DragSortController controller = new DragSortController(listView);
		// Rows can be sorted but never swiped away, and a drag starts only from the view with the
		// drag_handle id inside each row.
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(1);
		controller.setDragHandleId(R.id.drag_handle);

		// create the float view manager
		SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(listView);
		simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);
		// set the float view manager and the drag controller
		listView.setFloatViewManager(simpleFloatViewManager);
		// The controller must receive the list's touches, or it cannot detect a drag on the
		// handle.
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);
		// set the list adapter for the list view
		listView.setAdapter(mListAdapter);
		listView.setLongClickable(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// special TextView
		TextView textView = (TextView) rootView.findViewById(R.id.emptyTextViewScenes);
		// Without LinkMovementMethod the ClickableSpan never receives clicks.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		Spannable spans = (Spannable) textView.getText();

		ClickableSpan clickSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				addScene();
			}
		};
		// The span covers the whole empty text, so tapping anywhere on it calls addScene.
		spans.setSpan(clickSpan, 0, spans.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The list shows this text in place of rows while the adapter holds no scenes.
		listView.setEmptyView(textView);

		return rootView;
	}

	/**
	 * Dropping a row where it started does nothing. Otherwise, for example, dragging row 0 to 2
	 * turns A,B,C into B,C,A in the adapter. The chapter then gets a new ArrayList holding that
	 * order, so it does not share the adapter's list object.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				mListAdapter.dropTo(from, to);
				// set the scene list of the chapter
				chapter.setSceneList(new ArrayList<>(mListAdapter.getList()));
				// set the meta data
				chapterActivity.setPmd(pmd);

				// write the data; a failed write is reported, and only a written file is uploaded
				if (!fop.write(ChapterActivity.getRoot(), pmd.getFileName(), pmd)) {
					Toast.makeText(getActivity(), getString(R.string.notSaveFile), Toast.LENGTH_LONG).show();
				} else if (ChapterActivity.isDropbox()) {
					new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openScene(position, false);
	}

	/**
	 * isEdit chooses EditScene over the read-only SceneActivity; position is the scene's index
	 * within the chapter named by ChapterPosition.
	 */
	private void openScene(final int position, boolean isEdit) {
		// Create the bundle for the intent
		Bundle dataBundle = new Bundle();
		// create the intent
		Intent dataIntent = new Intent(chapterActivity.getApplicationContext(), isEdit ? EditScene.class : SceneActivity.class);
		// Put the project directory into the bundle
		dataBundle.putString("directory", ProjectHome.getRoot());
		// Put the list position in the bundle
		dataBundle.putInt("position", position);
		// Put the chapter position in the bundle
		dataBundle.putInt("ChapterPosition", ChapterActivity.getPosition());
		try {

			// If serializing throws, the bundle has no metaData and no Dropbox keys, yet the
			// activity still starts.
			dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
			if (ChapterActivity.isDropbox()) {
				dataBundle.putString("directory_dropbox", ChapterActivity.getDropboxDirectory());
				dataBundle.putBoolean("dropbox", true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// insert the bundle in the intent
		dataIntent.putExtras(dataBundle);
		// start the intent
		startActivity(dataIntent);
	}

	/**
	 * Returning true marks the long click as consumed, so no ordinary click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		onLongClickScene(position);
		return true;
	}

	/**
	 * The dialog item index picks the action: 0 opens the editor, 1 renames, 2 deletes, in the
	 * order of longClickItemArray.
	 */
	private void onLongClickScene(final int position) {
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("Edit Scene")
				.setItems(R.array.longClickItemArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							openScene(position, true);
							break;
						case 1:
							renameScene(position);
							break;
						case 2:
							deleteScene(position);
							break;
						}
					}
				}).show();
		// This runs as soon as the dialog is shown, before the user picks anything.
		chapterActivity.setPmd(pmd);
		
	}

	/**
	 * Nothing changes until the user confirms; No just closes the dialog.
	 */
	private void deleteScene(final int position) {
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle("Delete Scene")
				.setMessage("Are you sure that you want to delete this scene?")
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// remove the scene, kept to be put back if the write fails
							BookScene scene = chapter.getScene(position);
							chapter.removeScene(position);
							// update the list
							updateList();
							// write the data
							if (fop.write(ChapterActivity.getRoot(), pmd.getFileName(), pmd)) {

								// Upload runs only after a successful write; the task gets the
								// Dropbox flag, remote folder, local ".hoo" file and the message
								// to report.
								new UploadProjectTask(chapterActivity, ChapterActivity.isDropbox(), false, ChapterActivity.getDropboxDirectory(), new File(ChapterActivity.getRoot(), pmd.getFileName() + ".hoo"), "Scene was deleted.").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								// A failed write puts the scene back and lands in the catch
								// below, which shows a fixed message.
								chapter.getSceneList().add(position, scene);
								updateList();
								throw new Exception(getString(R.string.notSaveFile));
							}
						} catch (Exception e) {
							// Every failure here, whether from getScene, removeScene or the failed
							// write, shows the same fixed text; the exception's own message is not
							// shown.
							new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.errorMsg)).setMessage("Scene could not be deleted.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setIconAttribute(android.R.attr.alertDialogIcon).show();
						}
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIconAttribute(android.R.attr.alertDialogIcon).show();
	}

	/**
	 * Updates the scene list
	 */
	private void updateList() {
		// Delete and rename change the chapter's list rather than the adapter's, so the adapter is
		// refilled from the chapter to show the change.
		this.mListAdapter.clear();
		this.mListAdapter.addAll(this.chapter.getSceneList());
		this.mListAdapter.notifyDataSetChanged();

	}

	/**
	 * Uploads the local file root/name.hoo to the Dropbox folder under the same name, so a project
	 * file "novel" goes to dropboxDir/novel.hoo. The result is always true, whatever the upload
	 * did.
	 */
	private class UploadFileTask extends AsyncTask<Void, Void, Boolean> {

		// Do the long-running work in here
		@Override
		protected Boolean doInBackground(Void... arg) {
			DropBoxController.getInstance(chapterActivity).uploadFile(new File(ChapterActivity.getRoot(), pmd.getFileName() + ".hoo"), ChapterActivity.getDropboxDirectory() + File.separator + pmd.getFileName() + ".hoo");
			return true;
		}

	}

	private void renameScene(final int position) {

		// The text field is filled with the current title; if that lookup throws, the field starts
		// empty and the dialog still opens.
		final View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.action_rename_prompt, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		alertDialogBuilder.setView(promptView);
		final EditText editText = (EditText) promptView.findViewById(R.id.renameFile);
		alertDialogBuilder.setTitle("Rename Scene");
		try {
			BookScene scene = chapter.getScene(position);
			editText.setText(scene.getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}
		alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					BookScene scene = chapter.getScene(position);
					String oldName = scene.getTitle();
					// A clone carries the new title so the stored scene stays unchanged until the
					// duplicate check passes; that check relies on BookScene equality.
					BookScene newScene = (BookScene) scene.clone();
					newScene.setTitle(editText.getText().toString());
					if (!oldName.equals(newScene.getTitle()) && chapter.getSceneList().contains(newScene)) {
						throw new Exception("This scene already exists");
					}
					// An unchanged title skips both the replacement and the file write.
					if (!oldName.equals(newScene.getTitle())) {
						chapter.setScene(position, newScene);
						updateList();
						if (fop.write(ChapterActivity.getRoot(), pmd.getFileName(), pmd)) {
							new UploadProjectTask(chapterActivity, ChapterActivity.isDropbox(), false, ChapterActivity.getDropboxDirectory(), new File(ChapterActivity.getRoot(), pmd.getFileName() + ".hoo"), "Scene was saved.").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							throw new Exception(getString(R.string.notSaveFile));
						}
					}
				} catch (Exception e) {
					// The dialog shows the exception's own message, such as "This scene already
					// exists" or the not-saved text.
					new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(getString(R.string.errorMsg))
							.setMessage(e.getMessage())
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).setIconAttribute(android.R.attr.alertDialogIcon).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the add-scene action to the host's options menu, which setHasOptionsMenu enabled.
		inflater.inflate(R.menu.menu_scene_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Both this menu item and the empty-list link lead to addScene.
		case R.id.addScene:
			addScene();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * No scene position is sent, only the chapter position, since the new scene does not exist
	 * yet. The directory comes from ChapterActivity.getRoot(), while openScene takes it from
	 * ProjectHome.getRoot().
	 */
	private void addScene() {
		// Create the bundle for the intent
		Bundle dataBundle = new Bundle();
		// create the intent
		Intent dataIntent = new Intent(chapterActivity.getApplicationContext(), NewScene.class);
		// Put the project directory into the bundle
		dataBundle.putString("directory", ChapterActivity.getRoot());
		// Put the chapter position in the bundle
		dataBundle.putInt("ChapterPosition", ChapterActivity.getPosition());
		try {
			// put the meta data in the bundle
			dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
			if (ChapterActivity.isDropbox()) {
				dataBundle.putString("directory_dropbox", ChapterActivity.getDropboxDirectory());
				dataBundle.putBoolean("dropbox", true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// insert the bundle in the intent
		dataIntent.putExtras(dataBundle);
		// start the intent
		startActivity(dataIntent);
	}

}

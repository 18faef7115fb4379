/*
 * Shows the project's characters in a drag-sortable list and sends taps, long presses, the add
 * menu item and the empty-list link to other activities or to dialogs. onCreateView takes the
 * ProjectHome host's metadata and builds the adapter over its character list. Each change (delete,
 * rename, reorder) edits that metadata in memory, refreshes the adapter and writes the project
 * file through FileOperations, then hands the file to an upload task. Opening, editing and adding
 * pass the root directory, the serialized metadata and, for Dropbox projects, the Dropbox
 * directory to the started activity in a Bundle. ph and pmd are assigned in onCreateView, so every
 * other method relies on it having run first.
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
import com.drarato.writeowl.projectData.BookCharacter;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.CharacterActivity;
import com.drarato.writeowl.ui.EditCharacter;
import com.drarato.writeowl.ui.NewCharacter;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;
import com.drarato.writeowl.util.listAdapters.CharacterListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CharactersFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Rows shown in the list; updateList refills it from pmd, and onDrop reads its order back into
	 * pmd.
	 */
	private CharacterListAdapter mListAdapter;
	private ProjectHome ph;
	private ProjectMetaData pmd;
	private FileOperations fop = new FileOperations();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_characters, container, false);
		// The instance is kept across configuration changes, but onCreateView still runs again and
		// reassigns ph, pmd and the adapter.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// The host must be a ProjectHome, or this cast throws ClassCastException.
		ph = (ProjectHome) getActivity();
		pmd = ph.getMetaData();
		ArrayList<BookCharacter> listOfRows = pmd.getCharacterList();
		// working with list view
		mListAdapter = new CharacterListAdapter(getActivity(), listOfRows);
		final DragSortListView listView = (DragSortListView) rootView.findViewById(R.id.characterList);
		listView.setDropListener(onDrop);
		// Removing by swipe is off and sorting is on, and a drag starts only from a row's
		// drag_handle view.
		DragSortController controller = new DragSortController(listView);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		controller.setDragHandleId(R.id.drag_handle);
		SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(listView);
		simpleFloatViewManager.setBackgroundColor(Color.TRANSPARENT);
		listView.setFloatViewManager(simpleFloatViewManager);
		// The controller must receive the list's touches to recognise the start of a drag.
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);
		listView.setAdapter(mListAdapter);
		listView.setLongClickable(true);
		listView.setOnItemClickListener(CharactersFragment.this);
		listView.setOnItemLongClickListener(CharactersFragment.this);
		TextView textView = (TextView) rootView.findViewById(R.id.emptyTextViewCharacters);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The span covers the whole text, so a tap anywhere on the empty-list message calls
		// addCharacter.
		Spannable spans = (Spannable) textView.getText();
		ClickableSpan clickSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				addCharacter();
			}
		};
		spans.setSpan( clickSpan, 0, spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

		// The list shows this text in place of rows while the adapter is empty.
		listView.setEmptyView(textView);
		return rootView;
	}

	@Override
	 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		openCharacter(position, false);
	}

	/**
	 * isEdit picks EditCharacter or CharacterActivity, and position is the index into pmd's
	 * character list. If serialization throws IOException, the activity still starts, but without
	 * metaData and without the Dropbox keys, since those are added later in the same try.
	 */
	private void openCharacter(final int position, boolean isEdit) {
		Bundle dataBundle = new Bundle();
		Intent dataIntent;
		if (isEdit == true) {
			dataIntent = new Intent(ph.getApplicationContext(), EditCharacter.class);

		} else {
			dataIntent = new Intent(ph.getApplicationContext(), CharacterActivity.class);
		}

		dataBundle.putString("directory", ph.getRoot());
		dataBundle.putInt("position", position);

		// handle dropbox case
		try {
			dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
			if (ph.isDropbox() == true) {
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
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		onLongClickCharacter(position);
		// Returning true consumes the long press, so onItemClick is not called for it as well.
		return true;
	}

	private void onLongClickCharacter(final int position) {
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle("Edit Character").setItems(R.array.longClickItemArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index in longClickItemArray: 0 edits, 1 renames and 2 deletes; any
				// other index does nothing.
				switch (which) {
				case 0:

					openCharacter(position, true);
					break;

				case 1:
					renameCharacter(position);
					break;

				case 2:
					deleteCharacter(position);
					break;
				}

			}
		}).show();
		// show() does not wait for a choice, so this runs before any option is picked and hands
		// the host the metadata as it is now.
		ph.setPmd(pmd);

	}

	/**
	 * Nothing changes until the user confirms; the No button only closes the dialog.
	 */
	private void deleteCharacter(final int position) {

		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle("Delete Character").setMessage("Are you sure that you want to delete this character?")
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The character is removed from memory before the write, and put back if the
				// write fails.
				try {
					// Any exception, including a failed getCharacter, reaches the catch below and
					// shows one fixed error message.
					BookCharacter character = pmd.getCharacter(position);
					pmd.removeCharacter(position);
					updateList();
					if (fop.write(ph.getRoot(), pmd.getFileName(), pmd) == false) {
						pmd.getCharacterList().add(position, character);
						updateList();
						throw new Exception(getString(R.string.notSaveFile));
					}
					// The uploaded file is the root directory's fileName plus ".hoo", and the task
					// receives the isDropbox flag with it.
					new UploadProjectTask(ph, ph.isDropbox(), false, ph.getDropboxDirectory(), new File(ph.getRoot(), pmd.getFileName() + ".hoo"),"Character was deleted.").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				catch (Exception e) {
					new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.errorMsg)).setMessage("Character could not be deleted.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					}).setIconAttribute(android.R.attr.alertDialogIcon).show();
				}

			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		}).setIconAttribute(android.R.attr.alertDialogIcon).show();

	}

	/**
	 * Clears the adapter, adds pmd's current list back and notifies, so the rows match memory
	 * after an in-memory edit.
	 */
	private void updateList() {
		mListAdapter.clear();
		mListAdapter.addAll(pmd.getCharacterList());
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows a text prompt holding the current name and saves the new name only if it differs and
	 * no equal character is already in the list.
	 */
	private void renameCharacter(final int position) {

		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptView = li.inflate(R.layout.action_rename_prompt, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setView(promptView);
		final EditText editText = (EditText) promptView.findViewById(R.id.renameFile);

		alertDialogBuilder.setTitle("Rename Character");

		try {
			// If the lookup fails, the field starts empty and the dialog still opens.
			BookCharacter character = pmd.getCharacter(position);
			editText.setText(character.getFullName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					BookCharacter character = pmd.getCharacter(position);
					String oldName = character.getFullName();
					// Only the clone is renamed, so the stored character stays unchanged until
					// setCharacter. Entering the unchanged name, for example "Ann" for "Ann",
					// skips both checks below and writes nothing.
					BookCharacter newCharacter = (BookCharacter) character.clone();
					newCharacter.setFullName(editText.getText().toString());
					// contains relies on BookCharacter's equality, and the check runs only for a
					// changed name, so a character is never reported as a duplicate of itself.
					if (oldName.equals(newCharacter.getFullName()) == false && pmd.getCharacterList().contains(newCharacter) == true) {
						throw new Exception("This character already exists");
					}

					if (oldName.equals(newCharacter.getFullName()) == false) {
						pmd.setCharacter(position, newCharacter);
						updateList();
						// If the write fails, the new name stays in memory and in the list, and
						// the exception's message becomes the dialog text.
						if (fop.write(ph.getRoot(), pmd.getFileName(), pmd) == false)
							throw new Exception(getString(R.string.notSaveFile));
						new UploadProjectTask(ph, ph.isDropbox(), false, ph.getDropboxDirectory(), new File(ph.getRoot(), pmd.getFileName() + ".hoo"), "Character was saved.").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					
				} catch (Exception e) {
					new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.errorMsg)).setMessage(e.getMessage()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					}).setIconAttribute(android.R.attr.alertDialogIcon).show();
				}
			}
		}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		}).show();

	}

	/**
	 * from and to are list positions. A drop at the same position writes nothing. Otherwise the
	 * adapter reorders itself and pmd receives a new ArrayList copied from the adapter's list.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(final int from, final int to) {
			if (from != to) {
				mListAdapter.dropTo(from, to);
				pmd.setCharacterList(new ArrayList<>(mListAdapter.getList()));
				ph.setPmd(pmd);
				// A failed write is reported, and only a written file is uploaded.
				if (!fop.write(ph.getRoot(), pmd.getFileName(), pmd)) {
					Toast.makeText(getActivity(), getString(R.string.notSaveFile), Toast.LENGTH_LONG).show();
				} else if (ph.isDropbox() == true) {
					new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			}
		}
	};

	/**
	 * Uploads the project's ".hoo" file to the Dropbox directory joined with File.separator; the
	 * result is always true and nothing reads it.
	 */
	private class UploadFileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			DropBoxController dbc = DropBoxController.getInstance(ph);
			File file = new File(ph.getRoot(), pmd.getFileName() + ".hoo");
			dbc.uploadFile(file, ph.getDropboxDirectory() + File.separator + pmd.getFileName() + ".hoo");
			return true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		

		inflater.inflate(R.menu.menu_character_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean result;

		switch (item.getItemId()) {
		// Only the add item is handled here; other items go to the superclass.
		case R.id.addCharacter:
			addCharacter();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds the same Bundle as openCharacter but without a position, and starts NewCharacter; a
	 * serialization failure likewise leaves out metaData and the Dropbox keys.
	 */
	private void addCharacter() {
		Bundle dataBundle = new Bundle();
		Intent dataIntent;
		dataIntent = new Intent(ph.getApplicationContext(), NewCharacter.class);
		dataBundle.putString("directory", ph.getRoot());
		// handle dropbox case
		try {
			dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
			if (ph.isDropbox() == true) {
				dataBundle.putString("directory_dropbox", ph.getDropboxDirectory());
				dataBundle.putBoolean("dropbox", true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		dataIntent.putExtras(dataBundle);
		startActivity(dataIntent);

	}

}

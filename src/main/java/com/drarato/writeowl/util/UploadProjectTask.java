/*
 * Runs after a project file is saved. In the background it uploads the file to Dropbox when that
 * option is on; then, on the UI thread, it either shows a toast or opens ProjectHome with the
 * project loaded. The project is read back from the local file, serialized with object2Bytes and
 * passed in the intent under "metaData", beside its local folder and, for Dropbox, the remote
 * folder.
 */
package com.drarato.writeowl.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.drarato.writeowl.R;
import com.drarato.writeowl.ui.ProjectHome;

import java.io.File;

public class UploadProjectTask extends AsyncTask<Void, Void, Boolean> {
	private File file;
	private String toastMessage;
	private Context thisContext;
	private String directory;
	private boolean goToNextActivity;
	private boolean isDropboxUsed;

	public UploadProjectTask(Context context, boolean dropbox, boolean goToProjectHome, String dir, File fileSelected, String message) {
		file = fileSelected;
		thisContext = context;
		toastMessage = message;
		directory = dir;
		isDropboxUsed = dropbox;
		goToNextActivity = goToProjectHome;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (isDropboxUsed) {
			// The remote path joins directory and the file name, so "/Books" and novel.hoo give
			// "/Books/novel.hoo". The upload result is ignored, and true is always returned.
			DropBoxController.getInstance(thisContext).uploadFile(file, directory + File.separator + file.getName());
		}
		return true;
	}

	@Override
	public void onPostExecute(Boolean result) {
		if(!goToNextActivity) {
			Toast.makeText(thisContext, toastMessage, Toast.LENGTH_LONG).show();
		} else {
			try {
				FileOperations fo = new FileOperations();
				Bundle dataBundle = new Bundle();
				Intent dataIntent = new Intent(thisContext.getApplicationContext(), ProjectHome.class);
				dataBundle.putString("directory", file.getParent());
				dataBundle.putByteArray("metaData", fo.object2Bytes(FileOperations.read(file.getAbsolutePath())));
				if (isDropboxUsed) {
					dataBundle.putString("directory_dropbox", directory);
					dataBundle.putBoolean("dropbox", true);
				}
				dataIntent.putExtras(dataBundle);
				Toast.makeText(thisContext, toastMessage, Toast.LENGTH_LONG).show();
				thisContext.startActivity(dataIntent);
			} catch (Exception e) {
				new AlertDialog.Builder(thisContext, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(thisContext.getString(R.string.errorMsg))
						.setMessage(e.getMessage())
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.show();
			}
		}
	}
}

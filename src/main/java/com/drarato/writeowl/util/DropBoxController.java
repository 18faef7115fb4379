package com.drarato.writeowl.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.drarato.writeowl.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's one link to Dropbox. The access token is kept in shared preferences; while it is
 * there, mApi is the client that every Dropbox call goes through.
 */
public class DropBoxController {
	private static final String PREFS_NAME = "dropbox";
	private static final String ACCESS_TOKEN = "access_token";

	/**
	 * Null means signed out; only startClient sets it. It is static, so every caller shares one
	 * client.
	 */
	public static DbxClientV2 mApi;
	private static DropBoxController instance;
	private final Context context;

	private DropBoxController(Context context) {
		// Keeps the application context, so the singleton never holds on to an activity.
		this.context = context.getApplicationContext();
		String token = getPreferences().getString(ACCESS_TOKEN, null);
		if (token != null) {
			startClient(token);
		}
	}

	/**
	 * Synchronized so two threads cannot build two instances. Only the first caller's context is
	 * used.
	 */
	public static synchronized DropBoxController getInstance(Context context) {
		if (instance == null) {
			instance = new DropBoxController(context);
		}
		return instance;
	}

	public static boolean isLoggedIn() {
		return mApi != null;
	}

	/**
	 * Opens Dropbox's sign-in; finishLogin takes its answer when the app resumes.
	 */
	public void startLogin(Context activityContext) {
		Auth.startOAuth2Authentication(activityContext, context.getString(R.string.dropbox_app_key));
	}

	/**
	 * Keeps the token that a finished sign-in returned, if any.
	 *
	 * @return whether the app is signed in now
	 */
	public boolean finishLogin() {
		// Null when no sign-in has just finished. Then the saved token and the client stay as they
		// are.
		String token = Auth.getOAuth2Token();
		if (token != null) {
			// apply() writes the token in the background and does not wait.
			getPreferences().edit().putString(ACCESS_TOKEN, token).apply();
			startClient(token);
		}
		return isLoggedIn();
	}

	/**
	 * Uploads a local file to the given Dropbox path, replacing what is there.
	 *
	 * @return whether the upload succeeded
	 */
	public boolean uploadFile(File file, String dropboxPath) {
		try (InputStream in = new FileInputStream(file)) {
			// OVERWRITE replaces any file already at the path.
			mApi.files().uploadBuilder(dropboxPath).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
			return true;
		} catch (DbxException | IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads a Dropbox file into a local folder, under the same name.
	 *
	 * @return the local copy
	 */
	public File downloadFile(String dropboxPath, File localFolder) throws DbxException, IOException {
		if (!localFolder.exists() && !localFolder.mkdirs()) {
			throw new IOException("Could not create folder " + localFolder);
		}
		// The local name is the last path part, e.g. "/Books/Saga.hoo" gives "Saga.hoo". A local
		// file of that name is overwritten.
		File file = new File(localFolder, dropboxPath.substring(dropboxPath.lastIndexOf('/') + 1));
		// The stream is closed even if the download throws, and a partial file may remain.
		try (OutputStream out = new FileOutputStream(file)) {
			mApi.files().download(dropboxPath).download(out);
		}
		return file;
	}

	private void startClient(String token) {
		mApi = new DbxClientV2(DbxRequestConfig.newBuilder("WriteOwl").build(), token);
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}

/*
 * Creates a new project file, either locally or in a Dropbox folder. onCreate takes the target
 * directory from the intent or, with no extras, uses a WriteOwlProjects folder on external
 * storage. The submit button starts ClickButtonTask, which checks off the UI thread whether a
 * project file of the chosen name already exists: on disk, or through a Dropbox metadata lookup
 * after a connectivity check. Its onPostExecute then calls submitProject at once, asks the user to
 * confirm an overwrite first, or shows an error. submitProject fills the shared metaData from the
 * form, writes it and starts the upload task.
 */
package com.drarato.writeowl.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;

import java.io.File;
import java.util.Date;

public class NewProject extends AppCompatActivity
{
    /**
     * Reused across presses: each call to submitProject overwrites its fields, so the last
     * submitted form wins.
     */
    private ProjectMetaData metaData = new ProjectMetaData();
    private EditText projectNameTextView;
    private EditText authorNameTextView;
    private EditText descriptionTextView;
    private EditText fileNameTextView;
    /**
     * Stays false, and dropboxDirectory stays null, when the activity is launched with no extras;
     * this selects the local-only path in ClickButtonTask.
     */
    private boolean isDropbox;
    private String dropboxDirectory;
    private FileOperations fop = new FileOperations();
    private String root;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_new_project);

        Bundle infoBundle = getIntent().getExtras();

        if (infoBundle != null)
        {
            root = infoBundle.getString("directory");
            isDropbox = infoBundle.getBoolean("dropbox",false);
            dropboxDirectory = infoBundle.getString("directory_dropbox");
        }

        else
        {
            // Example: with external storage at /storage/emulated/0 this gives
            // /storage/emulated/0/WriteOwlProjects.
            root = Environment.getExternalStorageDirectory() + "/WriteOwlProjects";
        }

        projectNameTextView = (EditText) findViewById(R.id.projectName);
        authorNameTextView = (EditText) findViewById(R.id.authorName);
        descriptionTextView = (EditText) findViewById(R.id.description);
        fileNameTextView = (EditText) findViewById(R.id.fileName);

        Button submitProjectButton = (Button) findViewById(R.id.submitButton);
        submitProjectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new task is made for each click, so the task's message field starts out null
                // on every press.
                new ClickButtonTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * doInBackground answers whether the target file already exists. message is set only for
     * conditions that should stop the save, and onPostExecute checks it before looking at the
     * result.
     */
    private class ClickButtonTask extends AsyncTask<Void,Void,Boolean> {

        private String message;

        @Override
        protected Boolean doInBackground(Void... arg)
        {
            if (!isDropbox) {
                // The local check looks in root for the name from the form plus ".hoo"; an empty
                // name still produces the path root/.hoo.
                File file = new File(root, fileNameTextView.getText().toString() + ".hoo");
                return file.exists();
            }

            else {
                try {
                    // Without a connected network, false is returned together with a message, so
                    // onPostExecute shows the error instead of saving.
                    if (!checkConnection()) {
                        message = "No network connection";
                        return false;
                    }

                    else {
                        // The return value is not used; mApi is read directly on the next line
                        // after getInstance has run.
                        DropBoxController.getInstance(NewProject.this);
                        // If getMetadata returns without throwing, the remote file is taken to
                        // exist and control falls through to return true.
                        DropBoxController.mApi.files()
                                .getMetadata(dropboxDirectory + File.separator + fileNameTextView.getText().toString() + ".hoo");
                    }

                } catch (DbxException e) {
                    // A GetMetadataErrorException leaves message null, so the false result is read
                    // as "no such file" and the project is saved. Any other Dropbox error sets
                    // message and blocks the save.
                    if (!(e instanceof GetMetadataErrorException)) {
                        message = "Error creating project " + fileNameTextView.getText().toString() + ".hoo";
                    }

                    return false;
                }
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {

            // There are three outcomes. No message with false creates the project directly, no
            // message with true asks before overwriting, and any message is shown as an error.
            if (message == null) {
                if (!result) {
                    submitProject();
                }
                else {
                    // File exists
                    new AlertDialog.Builder(NewProject.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle("Confirm Save As")
                            .setMessage(fileNameTextView.getText().toString() + ".hoo exists.\nDo you want to overwrite this file?")
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    submitProject();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do Nothing.
                                }
                            })
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .show();
                }
            }

            else {
                new AlertDialog.Builder(NewProject.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getString(R.string.errorMsg))
                        .setMessage(message)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        })
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
            }
        }

    }

    /**
     * Runs on the UI thread, either from onPostExecute or from the overwrite confirmation. The
     * creation date is stamped at submission time, so confirming an overwrite records a new date.
     */
    private void submitProject() {

        try {
            metaData.setProjectName(projectNameTextView.getText().toString());
            metaData.setAuthor(authorNameTextView.getText().toString());
            metaData.setDescription(descriptionTextView.getText().toString());
            metaData.setFileName(fileNameTextView.getText().toString());
            metaData.setDateCreated(new Date());

            // A false return is turned into an exception so that it shares the error dialog below.
            // There is nothing to roll back here, as the form values simply replace the previous
            // ones.
            if (!fop.write(root, metaData.getFileName(), metaData)) {
                throw new Exception("Could not write to file " + metaData.getFileName());
            }

            // The upload task receives the same root/filename.hoo path that ClickButtonTask
            // checked, plus a message quoting the project name.
            new UploadProjectTask(this, isDropbox, true, dropboxDirectory,
                    new File(root, metaData.getFileName() + ".hoo"),
                    "Project \"" + metaData.getProjectName() + "\" was created.")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        catch (Exception e) {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getString(R.string.errorMsg))
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_new_project, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }

        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDestroy()
    {
        metaData = null;

        System.gc();

        super.onDestroy();
    }

    /**
     * Returns true when at least one network reported as connected has the type name WIFI or
     * MOBILE, compared ignoring case. For example, a connected "wifi" entry and a disconnected
     * "MOBILE" entry give true, while connected networks with other type names alone give false.
     */
    private boolean checkConnection() {
        boolean wifi = false;
        boolean mob = false;
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo)
        {
            if (ni.isConnected())
            {
                if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                    wifi = true;
                }

                else if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                    mob = true;
                }
            }
        }

        if (wifi || mob) {
            result = true;
        }

        return result;
    }

}

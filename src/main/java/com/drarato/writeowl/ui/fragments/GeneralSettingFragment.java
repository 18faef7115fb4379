/*
 * Shows a project's metadata (name, author, description, file name, creation date) and offers one
 * button that opens the settings editor and six that export parts of the project as a .txt file.
 * Each export button passes a state code to exportProject, which asks for a file name, rejects
 * empty names or names with reserved characters, and starts ExportProjectTask. That task checks
 * off the UI thread whether the target already exists, locally or in the Dropbox folder. Back on
 * the UI thread it asks before overwriting, writes through writeProject and starts
 * UploadProjectTask. ph and pmd are set in onCreateView, read by the task and dialogs, and cleared
 * in onDestroy.
 */
package com.drarato.writeowl.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.EditSettings;
import com.drarato.writeowl.ui.ProjectHome;
import com.drarato.writeowl.util.DropBoxController;
import com.drarato.writeowl.util.FileOperations;
import com.drarato.writeowl.util.UploadProjectTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralSettingFragment extends Fragment {

    /**
     * Hosting activity, cast to ProjectHome; null until onCreateView runs and again after
     * onDestroy.
     */
    private ProjectHome ph;
    /**
     * Metadata taken from the activity; it is what gets serialized for the editor and passed to
     * every export.
     */
    private ProjectMetaData pmd;
    /**
     * Used both to serialize pmd for the edit screen and to write the export files; set to null in
     * onDestroy.
     */
    private FileOperations fop = new FileOperations();
    /**
     * Holds only the most recently started export, so onDestroy can cancel at most that one.
     */
    private ExportProjectTask exportProjectTask;
    private final String DATE_FORMAT_NOW = "MMMM dd, yyyy h:mm a";
    /**
     * Formats with a full month name, two-digit day, four-digit year and 12-hour time with an
     * AM/PM marker, in the default locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the fragment layout
        View rootView = inflater
                .inflate(R.layout.fragment_general_settings, container, false);
        //Retains the fragment instance across configuration changes
        setRetainInstance(true);

        //Gets the activity (ProjectHome activity)
        ph = (ProjectHome) getActivity();
        //Gets ProjectMetaData
        pmd = ph.getMetaData();

        //TextViews of the layout
        TextView projectNameTextView = (TextView) rootView
                .findViewById(R.id.projectName2);
        TextView authorNameTextView = (TextView) rootView
                .findViewById(R.id.authorName2);
        TextView descriptionTextView = (TextView) rootView
                .findViewById(R.id.description2);
        TextView fileNameTextView = (TextView) rootView
                .findViewById(R.id.fileName2);
        TextView dateTextView = (TextView) rootView
                .findViewById(R.id.dateCreated2);

        //Buttons of the layout
        Button editProjectButton = (Button) rootView.findViewById(R.id.EditButton);
        Button exportProjectButton = (Button) rootView.findViewById(R.id.ExportButton);
        Button exportChapterButton = (Button) rootView.findViewById(R.id.ExportChaptersButton);
        Button exportCharacterButton = (Button) rootView.findViewById(R.id.ExportCharactersButton);
        Button exportItemsButton = (Button) rootView.findViewById(R.id.ExportItemsButton);
        Button exportLocationsButton = (Button) rootView.findViewById(R.id.ExportLocationsButton);
        Button exportIdeasButton = (Button) rootView.findViewById(R.id.ExportIdeasButton);

        //sets the text for the general settings
        projectNameTextView.setText(pmd.getProjectName());
        authorNameTextView.setText(pmd.getAuthor());
        descriptionTextView.setText(pmd.getDescription());
        fileNameTextView.setText(pmd.getFileName());
        // getDateCreated must return a non-null Date, or format throws here and the view is never
        // returned.
        dateTextView.setText(sdf.format(pmd.getDateCreated()));

        //sets the on ClickListeners for the Buttons
        editProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Send the bundles with the path or dropbox path
                Bundle dataBundle = new Bundle();
                Intent dataIntent = new Intent(ph.getApplicationContext(),
                        EditSettings.class);
                // The local directory is always sent; the Dropbox keys below are added only for
                // Dropbox projects.
                dataBundle.putString("directory", ph.getRoot());
                try {
                    // If serialization throws, the stack trace is printed and the editor is still
                    // started, just without a "metaData" entry.
                    dataBundle.putByteArray("metaData",
                            fop.object2Bytes(pmd));

                    // For local projects the "dropbox" key is left out entirely rather than set to
                    // false.
                    if(ph.isDropbox()==true){
                        dataBundle.putString("directory_dropbox", ph.getDropboxDirectory());
                        dataBundle.putBoolean("dropbox",true);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after the try/catch, so the extras are attached whatever happened during
                // serialization.
                dataIntent.putExtras(dataBundle);
                //Start the new activity
                startActivity(dataIntent);
            }
        });

        //sets the on ClickListeners for the Buttons
        //0 = Project, 1 = Characters, 2 = Chapters, 3 = Locations, 4 = Items, 5 = Ideas
        exportProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportProject(0);
            }
        });

        exportCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportProject(1);
            }
        });
        exportChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportProject(2);
            }
        });
        exportLocationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportProject(3);
            }
        });
        exportItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportProject(4);
            }
        });
        exportIdeasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportProject(5);
            }
        });

        return rootView;
    }

    /**
     * Creates a Dialog for Export Project Text file or any other list.
     *
     * @param currState Which file is selected (Project, Character,
     *                  Chapter, Locations, Items, Ideas).
     */
    private void exportProject(final int currState) {
        try {
            // Inflated with no parent because the dialog, not this fragment, hosts the view.
            View promptView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.action_save_as, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                    .setView(promptView);
            final EditText editText = (EditText) promptView
                    .findViewById(R.id.renameFile);

            // The title only labels the dialog; currState is carried unchanged into the task.
            // State 5 (ideas) has no case and gets the default "Save as", while 2 gives "Save
            // Chapter List as".
            String title = "";
            switch (currState) {
                case 0:
                    title = "Save Manuscript as";
                    break;
                case 1:
                    title = "Save Character List as";
                    break;
                case 2:
                    title = "Save Chapter List as";
                    break;
                case 3:
                    title = "Save Location List as";
                    break;
                case 4:
                    title = "Save Item List as";
                    break;
                default:
                    title = "Save as";
                    break;
            }


            alertDialogBuilder.setTitle(title).setPositiveButton(
                    getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String text = editText.getText().toString();
                                // Matches any one of : " \ / ? * . < > in the name. Because a dot
                                // is rejected, users cannot add their own extension; ".txt" is
                                // appended later. For example "ch.1" fails and "draft 2" passes.
                                Pattern pattern = Pattern.compile("(:|\\\"|\\\\|\\/|\\?|\\*|\\.|<|>)");
                                Matcher matcher = pattern.matcher(text);
                                // trim is used only for the emptiness test; the name passed on
                                // keeps any leading or trailing spaces.
                                if (text.trim().isEmpty() || matcher.find()) {
                                    // The message reaches the user through the catch below, which
                                    // shows it in an error dialog.
                                    throw new Exception("File name is not valid");
                                }
                                // Each OK press makes a new task and replaces the field, so an
                                // earlier task still running is no longer referenced here.
                                exportProjectTask = new ExportProjectTask(text, currState);
                                // The thread pool executor lets this check run alongside other
                                // AsyncTasks instead of queuing behind them on the default serial
                                // executor.
                                exportProjectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (Exception ex) {
                                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                        .setTitle(getString(R.string.errorMsg))
                                        .setMessage(ex.getMessage())
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).setIconAttribute(android.R.attr.alertDialogIcon)
                                        .show();
                            }
                        }
                    }).setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
        } catch (Exception e) {
            // Catches failures while building or showing the name dialog itself, not those from
            // the OK handler, which has its own catch.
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

    @Override
    public void onDestroy() {
        // A check still running would come back to a screen that is gone.
        if (exportProjectTask != null)
            exportProjectTask.cancel(false);
        // cancel(false) does not stop a doInBackground already running, but once cancelled the
        // task's onPostExecute is not called.
        ph = null;
        pmd = null;
        fop = null;
        // Only a request to the runtime; nothing below depends on a collection having happened.
        System.gc();
        super.onDestroy();
    }

    /**
     * Saves the given information into a text file.
     *
     * @param root      Path of the directory of the text file.
     * @param fileName  File name of te text file.
     * @param pmd       ProjectMetaData of the text file.
     * @param currState Which file is selected (Project, Character, Chapter,
     *                  Locations, Items, Ideas).
     */
    private String writeProject(String root, String fileName,
                                ProjectMetaData pmd, int currState) throws Exception {
        // Maps the same state codes used by the buttons to one FileOperations export, and returns
        // the message handed to UploadProjectTask. Any exception from the export propagates to the
        // caller's error dialog.
        switch (currState) {
            case 0:
                fop.exportAsTxt(root, fileName, pmd);
                return "Project manuscript was created";
            case 1:
                fop.exportCharacters(root, fileName, pmd);
                return "Character List was created";
            case 2:
                fop.exportChapters(root, fileName, pmd);
                return "Chapter List was created";
            case 3:
                fop.exportLocations(root, fileName, pmd);
                return "Location List was created";
            case 4:
                fop.exportItems(root, fileName, pmd);
                return "Item List was created";
            case 5:
                fop.exportIdeas(root, fileName, pmd);
                return "Idea List was created";
            // An unknown state writes nothing and returns the generic error string, which the
            // caller still passes on as the message.
            default:
                return getString(R.string.errorMsg);
        }
    }

    /**
     * Creates a background thread that checks if the file name is already
     * used, and if not creates the text file file.
     *
     * @param fileName  File name of te text file.
     * @param currState Which file is selected (Project, Character, Chapter,
     *                  Locations, Items, Ideas).
     */
    private class ExportProjectTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Name typed by the user, without the ".txt" that is appended whenever a path is built.
         */
        private String fileName;
        /**
         * State code from the button, kept for writeProject once the existence check finishes.
         */
        private int currState;

        public ExportProjectTask(String fileName, int currState) {
            this.fileName = fileName;
            this.currState = currState;
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            boolean exists;
            if (ph.isDropbox() == true) {
                try {
                    // Called before the static mApi is read; its return value is not used.
                    DropBoxController.getInstance(ph);
                    // A successful lookup means the file is present. The path is the Dropbox
                    // directory, a separator, the name and ".txt", so directory "/Novel" and name
                    // "draft" give "/Novel/draft.txt".
                    DropBoxController.mApi.files().getMetadata(
                            ph.getDropboxDirectory()
                                    + File.separator + fileName + ".txt");
                    exists = true;
                } catch (DbxException e) {
                    // Only a failed lookup counts as "does not exist". Any other error, such as a
                    // network failure, leaves it unknown, so the overwrite prompt asks first.
                    exists = !(e instanceof GetMetadataErrorException);
                }
            } else {
                // Local projects check the same name under the project root directory.
                File checkFile = new File(ph.getRoot(), fileName + ".txt");
                exists = checkFile.exists();
            }
            // The primitive is boxed, so onPostExecute never receives null.
            return exists;
        }

        /**
         * Runs on the UI thread, so it can show dialogs; true means the file exists or its
         * existence could not be confirmed.
         */
        public void onPostExecute(final Boolean result) {
            if (result.booleanValue()) {
                // make sure they want to overwrite
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle("Warning")
                        .setMessage(
                                "Are you sure that you want to overwrite \""
                                        + fileName + ".txt" + "\"?")
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        try {
                                            // The file is always written under the local root,
                                            // even for Dropbox projects; the upload task then
                                            // receives that local file with the Dropbox flag and
                                            // directory.
                                            String toastMsg = writeProject(
                                                    ph.getRoot(), fileName,
                                                    pmd, currState);

                                            // Started only after writeProject returns normally, so
                                            // a failed export never triggers an upload.
                                            new UploadProjectTask(ph,
                                                    ph.isDropbox(), false, ph.getDropboxDirectory(),
                                                    new File(ph.getRoot(),
                                                            fileName + ".txt"), toastMsg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } catch (Exception ex) {
                                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                                    .setTitle(
                                                            getString(R.string.errorMsg))
                                                    .setMessage(ex.getMessage())
                                                    .setPositiveButton(
                                                            android.R.string.ok,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                }
                                                            })
                                                    .setIconAttribute(
                                                            android.R.attr.alertDialogIcon)
                                                    .show();
                                        }
                                    }
                                }).setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            // Choosing no leaves the existing file untouched and writes nothing.
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();

            } else {
                try {
                    // getRoot is static, so this is the same directory as ph.getRoot() in the
                    // overwrite branch.
                    String toastMsg = writeProject(ProjectHome.getRoot(), fileName,
                            pmd, currState);

                    new UploadProjectTask(ph, ph.isDropbox(), false,
                            ph.getDropboxDirectory(), new File(
                            ProjectHome.getRoot(), fileName + ".txt"),
                            toastMsg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    // Logged as well as shown, unlike the overwrite branch, which only shows the
                    // dialog.
                    e.printStackTrace();
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(getString(R.string.errorMsg))
                            .setMessage(e.getMessage())
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setIconAttribute(android.R.attr.alertDialogIcon)
                            .show();
                }
            }
        }
    }
}

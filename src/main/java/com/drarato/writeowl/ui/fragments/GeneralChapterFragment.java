/*
 * Displays one chapter's title, timeline and ideas, taken from the ChapterActivity host's metadata
 * at the host's position, and starts EditChapter from a button. The editor gets the root
 * directory, that position, the serialized metadata and, for Dropbox projects, the Dropbox
 * directory in a Bundle. onCreateView sets the host, metadata and position fields that openChapter
 * reads, and onDestroy clears them.
 */
package com.drarato.writeowl.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.BookChapter;
import com.drarato.writeowl.projectData.ProjectMetaData;
import com.drarato.writeowl.ui.ChapterActivity;
import com.drarato.writeowl.ui.EditChapter;
import com.drarato.writeowl.util.FileOperations;

import java.io.IOException;

public class GeneralChapterFragment extends Fragment {
    private ChapterActivity chapterActivity;
    private ProjectMetaData pmd;
    private BookChapter chapter;
    private int position;
    private FileOperations fop = new FileOperations();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The retained instance keeps its fields across configuration changes, while onCreateView
        // still reads the host again.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_general_chapter, container, false);
        chapterActivity = (ChapterActivity) getActivity();
        pmd = chapterActivity.getMetaData();
        position = chapterActivity.getPosition();
        try {
            chapter = pmd.getChapter(position);
        } catch (Exception e) {

            e.printStackTrace();
        }
        TextView title = (TextView) rootView.findViewById(R.id.chapterTitle2);
        TextView timeline = (TextView) rootView.findViewById(R.id.timeline2);
        TextView ideas = (TextView) rootView.findViewById(R.id.ideas2);

        Button editProjectButton = (Button) rootView.findViewById(R.id.EditButtonChapter);
        title.setText(chapter.getTitle());
        timeline.setText(chapter.getTimeline());
        ideas.setText(chapter.getIdeas());

        editProjectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openChapter();
            }
        });
        return rootView;
    }

    /**
     * If serialization throws IOException, EditChapter still starts, but without metaData and
     * without the Dropbox keys, which are added later in the same try.
     */
    private void openChapter() {
        Bundle dataBundle = new Bundle();
        Intent dataIntent;
        dataIntent = new Intent(chapterActivity.getApplicationContext(), EditChapter.class);
        dataBundle.putString("directory", chapterActivity.getRoot());
        dataBundle.putInt("position", position);

        // handle dropbox case
        try {
            dataBundle.putByteArray("metaData", fop.object2Bytes(pmd));
            if (chapterActivity.isDropbox() == true) {
                dataBundle.putString("directory_dropbox", chapterActivity.getDropboxDirectory());
                dataBundle.putBoolean("dropbox", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        dataIntent.putExtras(dataBundle);
        startActivity(dataIntent);

    }
    /**
     * Drops the references to the host, the metadata and the file helper before the superclass
     * call; System.gc only requests a collection.
     */
    @Override
    public void onDestroy() {
    	chapterActivity = null;
	    pmd = null;
	    fop = null;
	    System.gc();
	    super.onDestroy();
	    
    }
}

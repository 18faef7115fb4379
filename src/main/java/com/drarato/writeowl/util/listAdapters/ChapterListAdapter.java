/*
 * Shows book chapters in a list view, one row per chapter with its title. Reordering, inserting,
 * removing and bulk changes all act on a private copy of the chapters and then call
 * notifyDataSetChanged. That copy is also what getCount, getItem and getView read.
 */
package com.drarato.writeowl.util.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarato.writeowl.R;
import com.drarato.writeowl.projectData.BookChapter;

import java.util.ArrayList;
import java.util.Collection;

/**This class holds chapters and organizes them into an ArrayAdapter that any list view can use**/
public class ChapterListAdapter extends ArrayAdapter<BookChapter> {
    /**
     * Backing list for every row. It starts empty and is filled from the constructor argument, so
     * the adapter does not share the caller's list object.
     */
    private  ArrayList<BookChapter> data= new ArrayList<>(0);
    private Context context;
    public ChapterListAdapter(Activity context, ArrayList<BookChapter> data){
        super(context, R.layout.generic_list,data);
        this.data.addAll(data);
        this.context=context;
    }


    /**Moves a chapter from one position to another in the displayed data**/
    public void dropTo(int source,int destination){
        // Because the chapter is removed first, destination indexes the list after removal. For
        // example, [A,B,C] with dropTo(2,0) gives [C,A,B].
        BookChapter temp= data.remove(source);
        data.add(destination,temp);
        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public void addAll(@NonNull Collection<? extends BookChapter> collection) {
        this.data.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void insert(BookChapter object, int index) {
        // index may run from 0 to getCount(); index getCount() appends the chapter at the end.
        this.data.add(index,object);
        notifyDataSetChanged();
    }

    @Override
    public void remove( BookChapter object){
        // Only the first chapter equal to the argument is removed. An absent chapter triggers no
        // redraw.
        if(data.contains(object)){
            data.remove(data.indexOf(object));
            notifyDataSetChanged();
        }
    }

    @Override
    public BookChapter getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row from list_item_handle_left with no parent, whatever layout
        // was passed to the superclass constructor.
        View single_row= inflater.inflate(R.layout.list_item_handle_left, null, true);
        TextView titleview=(TextView) single_row.findViewById(R.id.textList);
        titleview.setText(data.get(position).getTitle());
        return single_row;
    }

    /**
     * Callers get the live list. Any change they make needs notifyDataSetChanged before the view
     * shows it.
     */
    public ArrayList<BookChapter> getList() {
        return data;
    }


}

/*
 * Shows book ideas in a list view, one row per idea with its title. The adapter keeps a private
 * copy of the ideas. Each method that changes that copy then calls notifyDataSetChanged so the
 * list redraws, and getCount, getItem and getView all read the same copy.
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
import com.drarato.writeowl.projectData.BookIdea;

import java.util.ArrayList;
import java.util.Collection;

public class BrainstormListAdapter extends ArrayAdapter<BookIdea> {
    /**
     * These are the rows actually shown. The constructor copies the caller's ideas in, so later
     * adds or removals on the caller's list do not reach this one.
     */
    private  ArrayList<BookIdea> data= new ArrayList<>();
    private Context context;
    public BrainstormListAdapter(Activity context, ArrayList<BookIdea> data){
        super(context, R.layout.list_item_handle_left,data);
        this.data.addAll(data);
        this.context=context;
    }



    /**
     * The item is removed before it is reinserted, so destination counts positions in the
     * shortened list. With [A,B,C,D], dropTo(0,2) gives [B,C,A,D]. An out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public void dropTo(int source,int destination){
        BookIdea temp= data.remove(source);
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
    public void addAll(@NonNull Collection<? extends BookIdea> collection) {
        this.data.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public BookIdea getItem(int position) {
        return data.get(position);
    }

    @Override
    public void insert(BookIdea idea, int index) {
        this.data.add(index,idea);
        notifyDataSetChanged();
    }

    @Override
    public void remove( BookIdea idea){
        // Matching uses equals, and only the first equal idea is removed. If nothing matches, the
        // list is unchanged and no redraw is requested.
        if(data.contains(idea)){
            data.remove(data.indexOf(idea));
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View single_row= inflater.inflate(R.layout.list_item_handle_left, null, true);
        TextView titleview=(TextView) single_row.findViewById(R.id.textList);
        titleview.setText(data.get(position).getTitle());
        return single_row;
    }

    /**
     * Returns the backing list itself, not a copy. Changes made through it are shown only after
     * notifyDataSetChanged is called.
     */
    public ArrayList<BookIdea> getList() {
        return data;
    }

}

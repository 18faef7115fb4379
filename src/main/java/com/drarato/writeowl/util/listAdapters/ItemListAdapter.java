/*
 * Shows book items in a list view, one row per item with its name. The adapter keeps its own copy
 * of the items. Reordering, insertion, removal, clearing and bulk adds change that copy and then
 * call notifyDataSetChanged, and the count, lookup and row drawing read the same copy.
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
import com.drarato.writeowl.projectData.BookItem;

import java.util.ArrayList;
import java.util.Collection;

public class ItemListAdapter extends ArrayAdapter<BookItem> {
    /**
     * Private row list, copied from the constructor's list so that edits through this adapter do
     * not alter the caller's list.
     */
    private  ArrayList<BookItem> data= new ArrayList<>(0);
    private Context context;
    public ItemListAdapter(Activity context, ArrayList<BookItem> data){
        super(context, R.layout.generic_list,data);
        this.data.addAll(data);
        this.context=context;
    }

    /**
     * Take-then-insert reorder, so destination refers to the list after removal. For example,
     * [A,B,C] with dropTo(0,2) gives [B,C,A].
     */
    public void dropTo(int source,int destination){
        BookItem temp= data.remove(source);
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
    public void addAll(@NonNull Collection<? extends BookItem> collection) {
        this.data.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void remove( BookItem item){
        // Uses equals to find the item and removes only its first occurrence. No redraw happens
        // when the item is absent.
        if(data.contains(item)){
            data.remove(data.indexOf(item));
            notifyDataSetChanged();
        }
    }

    @Override
    public void insert(BookItem item, int index) {
        // index 0 puts the item at the top and index getCount() appends it. Larger or negative
        // indexes throw.
        this.data.add(index,item);
        notifyDataSetChanged();
    }

    @Override
    public BookItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View single_row= inflater.inflate(R.layout.list_item_handle_left, null, true);
        TextView titleview=(TextView) single_row.findViewById(R.id.textList);
        // Row text comes from getName.
        titleview.setText(data.get(position).getName());
        return single_row;
    }

    /**
     * Exposes the backing list itself, so callers see the current order after any dropTo.
     */
    public ArrayList<BookItem> getList() {
        return data;
    }
}

/*
 * Shows book locations in a list view, one row per location with its name. A private copy of the
 * locations holds the displayed order. dropTo, insert, remove, clear and addAll change that copy
 * and then call notifyDataSetChanged, and getCount, getItem and getView read from it.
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
import com.drarato.writeowl.projectData.BookLocation;

import java.util.ArrayList;
import java.util.Collection;

public class LocationListAdapter extends ArrayAdapter<BookLocation> {
    /**
     * Rows come from this list, which is filled from the constructor argument rather than being
     * the same list object.
     */
    private  ArrayList<BookLocation> data= new ArrayList<>(0);
    private Context context;
    public LocationListAdapter(Activity context, ArrayList<BookLocation> data){
        super(context, R.layout.generic_list,data);
        this.data.addAll(data);
        this.context=context;
    }

    /**
     * The moved location leaves its slot first, so destination indexes the remaining list. For
     * example, [A,B,C,D] with dropTo(1,3) gives [A,C,D,B].
     */
    public void dropTo(int source,int destination){
        BookLocation temp= data.remove(source);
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
    public void addAll(@NonNull Collection<? extends BookLocation> collection) {
        this.data.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void remove(BookLocation location) {
        // equals decides the match. If several locations are equal, only the earliest one is
        // removed. An unknown location changes nothing.
        if (data.contains(location)) {
            data.remove(data.indexOf(location));
            notifyDataSetChanged();
        }
    }

    @Override
    public void insert(BookLocation location, int index) {
        // Accepts index 0 through getCount(). An index outside that range throws
        // IndexOutOfBoundsException.
        this.data.add(index,location);
        notifyDataSetChanged();
    }

    @Override
    public BookLocation getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View single_row= inflater.inflate(R.layout.list_item_handle_left, null, true);
        TextView titleview=(TextView) single_row.findViewById(R.id.textList);
        // Each newly inflated row shows getNameOfLocation in the textList view.
        titleview.setText(data.get(position).getNameOfLocation());
        return single_row;
    }

    /**
     * Gives back the live backing list, not a snapshot, and changes made through it are drawn only
     * after notifyDataSetChanged.
     */
    public ArrayList<BookLocation> getList() {
        return data;
    }
}

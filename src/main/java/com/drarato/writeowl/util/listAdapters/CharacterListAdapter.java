/*
 * Shows book characters in a list view, one row per character with their full name. A private copy
 * of the characters serves as the row source for counting, lookup and drawing. Every mutator edits
 * that copy and then calls notifyDataSetChanged so the view refreshes.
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
import com.drarato.writeowl.projectData.BookCharacter;

import java.util.ArrayList;
import java.util.Collection;

public class CharacterListAdapter extends ArrayAdapter<BookCharacter> {
    /**
     * Copy of the constructor's characters that every row is read from. Later structural changes
     * to the caller's list are not seen here.
     */
    private  ArrayList<BookCharacter> data= new ArrayList<>(0);
    private Context context;
    public CharacterListAdapter(Activity context, ArrayList<BookCharacter> data){
        super(context, R.layout.generic_list,data);
        this.data.addAll(data);
        this.context=context;
    }

    /**
     * Removes the character at source, then inserts it at destination within the shorter list. For
     * example, [A,B,C,D] with dropTo(3,1) gives [A,D,B,C].
     */
    public void dropTo(int source,int destination){
        BookCharacter temp= data.remove(source);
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
    public void addAll(@NonNull Collection<? extends BookCharacter> collection) {
        this.data.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void remove(BookCharacter character){
        // contains and indexOf both use equals, so with duplicates only the first match goes. A
        // missing character leaves the list and view untouched.
        if(data.contains(character)){
            data.remove(data.indexOf(character));
            notifyDataSetChanged();
        }
    }

    @Override
    public void insert(BookCharacter character, int index) {
        // Valid indexes run from 0 to the current size. Anything else throws
        // IndexOutOfBoundsException before any redraw.
        this.data.add(index,character);
        notifyDataSetChanged();
    }

    @Override
    public BookCharacter getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View single_row= inflater.inflate(R.layout.list_item_handle_left, null, true);
        TextView titleview=(TextView) single_row.findViewById(R.id.textList);
        // Rows show getFullName rather than a title, so two characters with the same full name
        // look identical.
        titleview.setText(data.get(position).getFullName());
        return single_row;
    }

    /**
     * Returns the backing list directly, not a copy.
     */
    public ArrayList<BookCharacter> getList() {
        return data;
    }
}

/*
 * Shows book scenes in a list view, one row per scene with its title. Scenes are held in a private
 * copy that every overridden method reads or changes. Each change ends with notifyDataSetChanged,
 * which keeps the view in step with the copy.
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
import com.drarato.writeowl.projectData.BookScene;

import java.util.ArrayList;
import java.util.Collection;

public class SceneListAdapter extends ArrayAdapter<BookScene> {
    /**
     * Displayed scenes, copied from the constructor's list so the adapter owns its own ordering.
     */
    private  ArrayList<BookScene> data= new ArrayList<>(0);
    private Context context;
    public SceneListAdapter(Activity context, ArrayList<BookScene> data){
        super(context, R.layout.list_item_handle_left,data);
        this.data.addAll(data);
        this.context=context;
    }

    /**
     * Removal happens before insertion, so destination counts positions in the shortened list. For
     * example, [A,B,C] with dropTo(1,0) gives [B,A,C].
     */
    public void dropTo(int source,int destination){
        BookScene temp= data.remove(source);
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
    public BookScene getItem(int position) {
        return data.get(position);
    }

    @Override
    public void addAll(@NonNull Collection<? extends BookScene> collection) {
        this.data.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void remove( BookScene scene){
        // Finds the scene with equals and removes only its first occurrence. Nothing happens if
        // the scene is not present.
        if(data.contains(scene)){
            data.remove(data.indexOf(scene));
            notifyDataSetChanged();
        }
    }

    @Override
    public void insert(BookScene scene, int index) {
        // index may equal getCount() to append. Larger or negative values throw
        // IndexOutOfBoundsException.
        this.data.add(index,scene);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, with no parent attached.
        View single_row= inflater.inflate(R.layout.list_item_handle_left, null, true);
        TextView titleview=(TextView) single_row.findViewById(R.id.textList);
        titleview.setText(data.get(position).getTitle());
        return single_row;
    }

    /**
     * Returns the backing list, so callers read the order produced by dropTo and the other
     * mutators.
     */
    public ArrayList<BookScene> getList() {
        return data;
    }

}

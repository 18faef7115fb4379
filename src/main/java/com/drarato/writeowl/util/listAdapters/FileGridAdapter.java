/*
 * Lays out file tiles in a grid. Each cell shows a tile's file name, creation date and icon. Tiles
 * live in a private copy filled by the constructor and addAll and emptied by clear, and each of
 * these changes triggers notifyDataSetChanged.
 */
package com.drarato.writeowl.util.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarato.writeowl.R;

import java.util.ArrayList;
import java.util.Collection;

public class FileGridAdapter extends ArrayAdapter<FileTile>{
    /**
     * Source of every cell. getCount and getItem read this list, not the one given to the
     * superclass.
     */
    private ArrayList<FileTile> data= new ArrayList<>(0);
    private Context context;
    public FileGridAdapter(Activity context, ArrayList<FileTile> data){
        super(context, R.layout.mygrid,data);
        this.data.addAll(data);
        this.context=context;
    }

    @Override
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public void addAll(@NonNull Collection<? extends FileTile> collection) {
        // Appends the tiles in the collection's iteration order and keeps duplicates.
        this.data.addAll(collection);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FileTile getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh cell is inflated from mygrid for every position. Its three views are looked up
        // by the ids fileName2, dateCreated2 and icon2.
        View single_row= inflater.inflate(R.layout.mygrid, null, true);
        TextView file=(TextView) single_row.findViewById(R.id.fileName2);
        TextView date=(TextView) single_row.findViewById(R.id.dateCreated2);
        ImageView imageView=(ImageView) single_row.findViewById(R.id.icon2);

        file.setText(data.get(position).getFileName());
        date.setText(data.get(position).getDateCreated());
        // getImage_id must return a drawable resource id, because setImageResource loads the icon
        // from it.
        imageView.setImageResource(data.get(position).getImage_id());
        return single_row;
    }
}

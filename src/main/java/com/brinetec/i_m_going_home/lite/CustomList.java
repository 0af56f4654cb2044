/*
 * Adapter that fills one list row per position, taking the name, both coordinates, the distance
 * and the arrow image from five parallel arrays at that same index, and reusing recycled row
 * views.
 */
package com.brinetec.i_m_going_home.lite;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Notepadv3's list: one list_single row per point with its name, both coordinates, the distance
 * and the direction arrow; all arrays are indexed by list position.
 */
public class CustomList extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] name, lat, lon, distance;
    private final Integer[] imageId;

    /**
     * The name array goes to the superclass as the item list, so it sets the row count; the other
     * four arrays must be at least as long.
     */
    public CustomList(Activity context, String[] name, String[] lat, String[] lon, String[] distance, Integer[] imageId) {
        super(context, R.layout.list_single, name);
        this.context = context;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.distance = distance;
        this.imageId = imageId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated only when no recycled row is handed in; false leaves attaching the row to
            // the list.
            view = context.getLayoutInflater().inflate(R.layout.list_single, parent, false);
        }
        ((TextView) view.findViewById(R.id.txt_name)).setText(name[position]);
        ((TextView) view.findViewById(R.id.txt_lat)).setText(lat[position]);
        ((TextView) view.findViewById(R.id.txt_lon)).setText(lon[position]);
        ((TextView) view.findViewById(R.id.txt_distance)).setText(distance[position]);
        ((ImageView) view.findViewById(R.id.img)).setImageResource(imageId[position]);
        return view;
    }
}

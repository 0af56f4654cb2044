/*
 * Shows the saved waypoints as a tappable list inside the drawer activity's container and lets the
 * user make one the active target, edit it, delete it or share it. onCreateView opens the database
 * helper, reads the alphabetical-order preference and fills the list through fillDataFragment. The
 * checkbox rewrites that preference and refills the list. A tap maps the list position to a
 * database id through ID_POINT_ARRAY, shows a choice dialog, and showSelect acts on the chosen
 * index. The helper is opened once per view and is closed when the view is destroyed or when the
 * close button removes the fragment.
 */
package com.brinetec.i_m_going_home.lite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ListDataPointFragment extends ListFragment {
    private NotesDbAdapter mDbHelper;
    private AdView mAdView;
    private static final int ACTIVITY_EDIT = 1;
    /**
     * Row id of the point the last dialog choice acted on; set at the start of showSelect.
     */
    private Long mRowId;
    SharedPreferences preferences;
    RelativeLayout rl;
    /**
     * Sort flag mirrored in the "chek_alphabet_preferences" preference; fillDataFragment uses it
     * to choose fetchAllNotesAlphabet over fetchAllNotes.
     */
    boolean chek_alphabet = false;
    /**
     * Parallel lists rebuilt row by row in fillDataFragment, so index i in each refers to the same
     * cursor row. Index i of ID_POINT_ARRAY is also list position i: a tap on position 2 resolves
     * to the third row's id.
     */
    ArrayList<Integer> ID_POINT_ARRAY = new ArrayList<Integer>();
    ArrayList<String> NAME_POINT_ARRAY = new ArrayList<String>();
    ArrayList<String> LAT_POINT_ARRAY = new ArrayList<String>();
    ArrayList<String> LON_POINT_ARRAY = new ArrayList<String>();
    ArrayList<String> DISTANS_POINT_ARRAY = new ArrayList<String>();
    ArrayList<Integer> ID_image = new ArrayList<Integer>();

    String mTitleText;
    String mLatText;
    String mLonText;

    /**
     * Settings file name and keys used to hand the chosen target over; MapMyLocationChangeActivity
     * declares the same values.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings" ;
    public static final String LATITUDEIN = "latitudeIN" ;
    public static final String LONGITUDEIN = "longitudeIN" ;
    public static final String NAMEDOM = "namedomIN" ;



    @Override
    public void onResume() {
        super.onResume();
        Log.d("ListData", "  onResume");
        int listFonColor=0;
        SharedPreferences   mPreferences_new = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read on every resume, so a color changed elsewhere appears on return; gray is used when
        // no color has been stored.
        listFonColor = mPreferences_new.getInt("default_color_fon", Color.GRAY);

        // rl is assigned in onCreateView, which runs before onResume.
        rl.setBackgroundColor(listFonColor);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_data_in_maps, container, false);

        // The helper must be open before fillDataFragment queries it a few lines below.
        mDbHelper = new NotesDbAdapter(getActivity());
        mDbHelper.open();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        chek_alphabet = preferences.getBoolean("chek_alphabet_preferences", false);
        rl=(RelativeLayout) view.findViewById(R.id.IdRelativeLayout);

        fillDataFragment();
        mAdView = (AdView) view.findViewById(R.id.adView_list_point);
        AdRequest request = new AdRequest.Builder().
                addTestDevice("21A8A6A8E701411AC0AD74BC841FD1C7").
                        addTestDevice("0B50716BE0147EAA436573F0158BEA66").
                        build();
        mAdView.loadAd(request);

        CheckBox checkBox_alfabet = (CheckBox) view.findViewById(R.id.checkBoxAlphabet);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // neither rewrites the preference nor refills the list.
        if (chek_alphabet) {
            checkBox_alfabet.setChecked(true);
        }


        checkBox_alfabet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox_alfabet, boolean isChecked) {

                // Both branches store the new state and then refill, so the order changes at once
                // and survives a restart.
                if (checkBox_alfabet.isChecked()) {
                    chek_alphabet = true;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("chek_alphabet_preferences", chek_alphabet);
                    editor.apply();
                    fillDataFragment();
                } else {chek_alphabet = false;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("chek_alphabet_preferences", chek_alphabet);
                editor.apply();
                fillDataFragment();}
            }
        });

        ImageButton btnQuit2 = (ImageButton) view.findViewById(R.id.CloseFragmentButton2);
        btnQuit2.setOnClickListener(new View.OnClickListener() {
            // Restores the map UI in the hosting activity, closes the helper, then removes
            // whatever fragment occupies the container with a slide animation.
            public void onClick(View view) {
                ((DrawerActivity) getActivity()).ShowSlideButton();
                ((DrawerActivity) getActivity()).PrepareMaps();
                mDbHelper.close();
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .remove(getFragmentManager().findFragmentById(R.id.container))
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDbHelper.close();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TextView textview_point = (TextView) v;
        String text_from_list = textview_point.getText().toString();
        super.onListItemClick(l, v, position, id);
        // The position can index ID_POINT_ARRAY only because the adapter is built from
        // NAME_POINT_ARRAY, which is filled in the same row order.
        RunDialogEvent(ID_POINT_ARRAY.get(position));
    }


    private void RunDialogEvent(Integer id_get_from_list) {
        // Copied into a final local so the anonymous dialog listener can capture it.
        final long IdForAlert_KEY_ROWID=id_get_from_list;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_title);


        // The index of the tapped item is passed to showSelect, whose branches treat 0 as set
        // target, 1 as edit, 2 as delete and 3 as share, so the order of this array must match
        // them.
        builder.setItems(R.array.choice_action_target, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showSelect(which,IdForAlert_KEY_ROWID);
            }
        })
                .show();
    }




    private void showSelect(int selection_from_alert, long id_from_card) {
        mRowId = id_from_card;
        // Choice 0 reads name, latitude and longitude (columns 1 to 3) as text, parses them to
        // floats and stores them as the active target. Float.valueOf throws NumberFormatException
        // if the stored text is not a number.
        if (selection_from_alert==0) {
            Cursor note = mDbHelper.fetchPoint(mRowId);
            note.moveToFirst();

            mTitleText = note.getString(1);
            mLatText = note.getString(2);
            mLonText = note.getString(3);
            float lon,lat;
            lon = Float.valueOf(mLonText.toString());
            lat = Float.valueOf(mLatText.toString());

            SharedPreferences myScaleSettings_CTRL = getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, getActivity().MODE_PRIVATE);
            SharedPreferences.Editor scaleEditor_CTRL = myScaleSettings_CTRL.edit();
            scaleEditor_CTRL.putFloat(LATITUDEIN, lat);      //Save Latitude to Shared Preferences
            scaleEditor_CTRL.putFloat(LONGITUDEIN,lon);    //Save Longitude to Shared Preferences
            scaleEditor_CTRL.putString(NAMEDOM, mTitleText);         //Save Name domoy to Shared Preferences
            scaleEditor_CTRL.commit();

            // commit() writes synchronously, so the new target is already stored when ServisGoHome
            // is stopped and started again; FineTarget is stopped as well.
            getActivity().stopService(new Intent(getActivity(), ServisGoHome.class));
            getActivity().stopService(new Intent(getActivity(), FineTarget.class));
            getActivity().startService(new Intent(getActivity(), ServisGoHome.class));
            note.close();
        }


        // Choice 1 copies the row into a Bundle and swaps EditPointFragment into the container.
        if (selection_from_alert==1) { //ACTIVITY_EDIT
            Cursor note = mDbHelper.fetchPoint(mRowId);
            note.moveToFirst();
            long id_point = note.getLong(0);
            mTitleText = note.getString(1);
            mLatText = note.getString(2);
            mLonText = note.getString(3);
            note.close();
            Fragment fragment = null;


            try {
                // Created by reflection; if this fails, fragment stays null.
                fragment = EditPointFragment.class.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putString("mTitleText", mTitleText);
            bundle.putString("mLatText", mLatText);
            bundle.putString("mLonText", mLonText);
            bundle.putLong("id_point", id_point);
            fragment.setArguments(bundle);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();

        }

        if (selection_from_alert==2) {
            // The row is deleted before the refill, so the refilled list no longer contains it.
            mDbHelper.deleteNote(id_from_card);
            fillDataFragment();
        }

        // Choice 3 builds a plain-text message of name plus map link "q=lat,lon" and offers it to
        // any app that handles ACTION_SEND.
        if (selection_from_alert==3) {
            Cursor note = mDbHelper.fetchPoint(mRowId);
            note.moveToFirst();

            mTitleText = note.getString(1);
            mLatText = note.getString(2);
            mLonText = note.getString(3);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            String shareBody = getResources().getString(R.string.waypoint) + ": " +mTitleText
                    + " http://maps.google.com/maps?q=" + mLatText + "," + mLonText + " " + getResources().getString(R.string.sent_from) + ": " + getResources().getString(R.string.app_name) +"!";
            i.putExtra(Intent.EXTRA_SUBJECT, mTitleText);
            i.putExtra(Intent.EXTRA_TEXT,shareBody);
            startActivity(Intent.createChooser(i, "Share via"));
            note.close();
        }
    }




    /**
     * Queries in the current sort order, rebuilds the parallel lists and arrays, and shows only
     * the names through a simple ArrayAdapter.
     */
    private void fillDataFragment() {
        Cursor notesCursor;
        if (!chek_alphabet) {
            notesCursor = mDbHelper.fetchAllNotes();
        } else {
            notesCursor = mDbHelper.fetchAllNotesAlphabet();
        }

        // With no rows the list and its ids are emptied, so a point deleted last is no longer shown.
        if(notesCursor .getCount()>0) {
            notesCursor.moveToFirst();
            ID_POINT_ARRAY.clear();
            NAME_POINT_ARRAY.clear();
            LAT_POINT_ARRAY.clear();
            LON_POINT_ARRAY.clear();
            DISTANS_POINT_ARRAY.clear();
            ID_image.clear();

            // The same placeholder is stored for every row, because no distance is computed here.
            String Distance_not_calculated=getResources().getString(R.string.Distance_not_calculated);


            while (!notesCursor.isAfterLast()) {

                // Column 0 is the row id and column 1 the name.
                ID_POINT_ARRAY.add(notesCursor.getInt(0));//id point
                NAME_POINT_ARRAY.add(notesCursor.getString(1));
                LAT_POINT_ARRAY.add(" Lat: " + notesCursor.getString(3));
                LON_POINT_ARRAY.add(" Lon: " + notesCursor.getString(2));
                DISTANS_POINT_ARRAY.add(Distance_not_calculated);//расстояние
                ID_image.add(R.drawable.anry_tsel_blue);//картинка

                notesCursor.moveToNext();
            }

            // The arrays are rebuilt from the lists; only name_point is handed to the adapter.
            name_point = NAME_POINT_ARRAY.toArray(new String[NAME_POINT_ARRAY.size()]);
            lat_point = LAT_POINT_ARRAY.toArray(new String[LAT_POINT_ARRAY.size()]);
            lon_point = LON_POINT_ARRAY.toArray(new String[LON_POINT_ARRAY.size()]);
            distance_point = DISTANS_POINT_ARRAY.toArray(new String[DISTANS_POINT_ARRAY.size()]);
            imageId = ID_image.toArray(new Integer[ID_image.size()]);

            notesCursor.close();
            setListAdapter(new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, name_point));
        } else {
            notesCursor.close();
            ID_POINT_ARRAY.clear();
            // A null adapter makes the ListFragment show its empty state.
            setListAdapter(null);
        }
    }


    /**
     * Placeholder contents that stay in place until the first fill with at least one row replaces
     * them.
     */
    String [] name_point = {
            "no waypoint"
    };
    String [] lat_point = {
            "no lat"
    };
    String [] lon_point = {
            "no lon"
    };
    String [] distance_point = {
            "no distance"
    };
    Integer[] imageId = {
            R.drawable.anry_gps_blue_p,
    };



}

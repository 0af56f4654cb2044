/*
 * Shows an edit form for a saved point, prefilled from the fragment's arguments mTitleText,
 * mLatText, mLonText and id_point. Save writes the edited name and coordinates back through
 * NotesDbAdapter.updateNote. Both Save and the close button restore the host DrawerActivity's
 * slide button and map, then remove the fragment in R.id.container with a slide animation. The
 * casts require the host activity to be a DrawerActivity.
 */
package com.brinetec.i_m_going_home.lite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class EditPointFragment extends Fragment {
    private NotesDbAdapter mDbHelper;

    EditText edit_name;
    EditText edit_lat;
    EditText edit_lon;
    Long id_point;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment must be created with an arguments bundle; getLong gives 0 when id_point is
        // absent.
        Bundle bundle = this.getArguments();
        String mTitleText = bundle.getString("mTitleText");
        String mLatText = bundle.getString("mLatText");
        String mLonText = bundle.getString("mLonText");
        id_point = bundle.getLong("id_point");

        View view = inflater.inflate(R.layout.fragment_edit_point, container, false);

        ImageButton mCloseFragmentButton = ((ImageButton) view.findViewById(R.id.CloseFragmentButton3));
        Button mSaveButton = ((Button) view.findViewById(R.id.button_save));
        edit_name = (EditText) view.findViewById(R.id.edit_name);
        edit_lat = (EditText) view.findViewById(R.id.edit_lat);
        edit_lon = (EditText) view.findViewById(R.id.edit_lon);

        edit_name.setText(mTitleText);
        edit_lat.setText(mLatText);
        edit_lon.setText(mLonText);

        mCloseFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DrawerActivity)getActivity()).ShowSlideButton();
                ((DrawerActivity)getActivity()).PrepareMaps();

                FragmentManager fragmentManager = getFragmentManager();
                // Removes whatever fragment currently occupies the container, which is expected to
                // be this one.
                Fragment fragment = fragmentManager.findFragmentById(R.id.container);
                FragmentTransaction fragmentTransaction  = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .remove(fragment);
                fragmentTransaction.commit();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A helper is opened for each save and closed once the update and map refresh are
                // done.
                mDbHelper = new NotesDbAdapter(getActivity());
                mDbHelper.open();
                // Longitude is passed before latitude; keep this order in step with updateNote's
                // parameters.
                mDbHelper.updateNote(id_point, edit_name.getText().toString(), edit_lon.getText().toString(), edit_lat.getText().toString());

                ((DrawerActivity)getActivity()).ShowSlideButton();
                ((DrawerActivity)getActivity()).PrepareMaps();

                mDbHelper.close();

                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.container);
                FragmentTransaction fragmentTransaction  = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .remove(fragment);
                fragmentTransaction.commit();
            }
        });

        return view;
    }
}

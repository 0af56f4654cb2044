/*
 * Shows GPS status: satellite visibility text, current latitude and longitude, and accuracy in
 * whole meters. All of these are read each second from the host DrawerActivity's public fields
 * while the fragment is between onStart and onStop. Each tick runs on a Timer thread and posts the
 * update to the UI thread. The activity can instead push values through update_fragment_gps. One
 * button opens a GPS test app's store page, and the close button shows the slide button again and
 * removes the fragment held in R.id.container.
 */
package com.brinetec.i_m_going_home.lite;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class GPSFragment extends Fragment {

    /**
     * Bound in onCreateView and written by the timer refresh and by update_fragment_gps, so both
     * need the view to exist first.
     */
    TextView text_connectoin_gps, text_lat_dom, text_lon_dom, text_accurancy;
    Button button_install_gps_test;
    Timer myTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("GPSFragment", "onCreate");

    }

    /**
     * Any exception, such as a host that is not a DrawerActivity or views not yet bound, is logged
     * and the old text is kept until the next tick.
     */
    private void load_data_from_activity() {

        try{
            // Состояние подключения

            text_connectoin_gps.setText(((DrawerActivity) getActivity()).SatellitesVisibility);

            // Широта
            text_lat_dom.setText(getResources().getString(R.string.shirr) + " "+ ((DrawerActivity) getActivity()).lat_share);

            // Долгота
            text_lon_dom.setText(getResources().getString(R.string.dolgg) + " "+((DrawerActivity) getActivity()).lon_share);

            // Точность
            text_accurancy.setText(getResources().getString(R.string.tochh) + " " + (int)((DrawerActivity) getActivity()).Accuracy+" " + getResources().getString(R.string.meter));

        }
        catch (Exception e){
            Log.e("GPSFragment", "Error " + e.getMessage());
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_gps_status, container, false);

        ImageButton CloseFragmentButton = (ImageButton) view.findViewById(R.id.CloseFragmentButton);

        // Присваеваем номер своему TextView
        text_connectoin_gps = (TextView) view.findViewById(R.id.text_connectoin_gps);
        text_lat_dom        = (TextView) view.findViewById(R.id.text_lat_dom);
        text_lon_dom        = (TextView) view.findViewById(R.id.text_lon_dom);
        text_accurancy      = (TextView) view.findViewById(R.id.text_accurancy);
        button_install_gps_test       = (Button) view.findViewById(R.id.button_install_gps_test);

        // Opens the store listing through an ACTION_VIEW intent.
        button_install_gps_test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market: scheme needs a store app; with none installed the user is told so.
                intent.setData(Uri.parse("market://details?id=com.chartcross.gpstest"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Shown instead of crashing when no activity can handle the market link.
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_app_store), Toast.LENGTH_LONG).show();
                }

            }
        });


        // Shows the activity's slide button, then removes whatever fragment R.id.container holds,
        // found by id rather than by this instance, with slide animations.
        CloseFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Открываем слайдер в активити
                ((DrawerActivity) getActivity()).ShowSlideButton();

                // Удаляем наш фрагмент
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .remove(getFragmentManager().findFragmentById(R.id.container))
                        .commit();

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("GPSFragment", "onActivityCreated");

    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("GPSFragment", "onStart");

        myTimer = new Timer();
        // The first run is immediate and repeats every 1000 ms. getActivity() is called on the
        // timer thread outside any try, so a tick after detach throws there instead of being
        // logged.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() { getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                // Загрузка в фрагмент данных перенесенных из основной активити
                load_data_from_activity();

            }});}
        }, 0L, 1000L);

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("GPSFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("GPSFragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("GPSFragment", "onStop");

        // onStart starts a new timer, so the values refresh again when the fragment returns.
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("GPSFragment", "onDestroyView");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("GPSFragment", "onDestroy");

    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("GPSFragment", "onDetach");

    }

    /**
     * Formats like load_data_from_activity but uses the caller's values. It has no try, so it must
     * not be called before onCreateView has bound the views.
     */
    public void update_fragment_gps (String SatellitesVisibility, float lat_share, float lon_share, float Accuracy) {

        // Обновляем данные фрагмента

        // Состояние подключения
        text_connectoin_gps.setText(SatellitesVisibility);

        // Ставим широту где находимся
        text_lat_dom.setText(getResources().getString(R.string.shirr) + " "+lat_share);

        // Ставим долготу где находимся
        text_lon_dom.setText(getResources().getString(R.string.dolgg) + " "+lon_share);

        // The int cast truncates toward zero, so an Accuracy of 12.8 shows as "12".
        text_accurancy.setText(getResources().getString(R.string.tochh) + " " + (int)Accuracy +" " + getResources().getString(R.string.meter));
    }

}

/*
 * Shows the destination passed in the fragment's arguments, then live speed and distance read from
 * the host DrawerActivity. onCreateView fills the destination name and coordinates at once from
 * the Bundle and loads a banner ad. Between onStart and onStop a Timer ticks every second and, on
 * the UI thread, copies the activity's public fields into the TextViews. The activity can also
 * push values directly through update_fragment. The close button shows the activity's slide button
 * again and removes the fragment held in R.id.container.
 */
package com.brinetec.i_m_going_home.lite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class FirstFragment extends Fragment {

    /**
     * Bound in onCreateView; load_data_from_activity and update_fragment write to them, so neither
     * works before the view exists.
     */
    TextView Destination, text_lat_dom, text_lon_dom, text_speed, text_rasstoyanie;
    /**
     * Exists only between onStart and onStop; onStop cancels it and sets it to null.
     */
    Timer myTimer;
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("FirstFragment", "onCreate");


    }

    /**
     * Casts the host to DrawerActivity and formats its fields with localized labels. For example,
     * speedKMS 36 and speedMS 10 give "<skorr> 36 <kmh> (10 <ms>)".
     */
    private void load_data_from_activity() {
        try{
            // Цель
            Destination.setText(getResources().getString(R.string.waypoint)+": " + ((DrawerActivity) getActivity()).nemedom);

            // Широта
            text_lat_dom.setText(getResources().getString(R.string.shirr) + " "+ ((DrawerActivity) getActivity()).domlat);

            // Долгота
            text_lon_dom.setText(getResources().getString(R.string.dolgg) + " "+((DrawerActivity) getActivity()).domlon);

            // Скорость
            text_speed.setText(getResources().getString(R.string.skorr) + " " + ((DrawerActivity) getActivity()).speedKMS+" " + getResources().getString(R.string.kmh)+ " ("+((DrawerActivity) getActivity()).speedMS+ " "+ getResources().getString(R.string.ms) +")" );

            // Растояние до точки
            text_rasstoyanie.setText(getResources().getString(R.string.dodomm) + " " + ((DrawerActivity) getActivity()).rasstoyanie);

        }
        catch (Exception e){
            // Any failure, such as a host of another type or views not yet bound, is only logged,
            // so the previous text stays and the next tick tries again.
            Log.e("FirstFragment", "Error " + e.getMessage());
        }
    }

    /**
     * Only the destination and its coordinates come from the arguments; speed and distance stay at
     * their layout text until the first timer tick or update_fragment call.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment must be created with an arguments Bundle, since getString is called on it
        // directly. A missing key yields null, which string concatenation prints as "null".
        Bundle bundle = this.getArguments();
        final String nemedom = bundle.getString("nemedom");
        final String domlat = bundle.getString("domlat");
        final String domlon = bundle.getString("domlon");

        View view = inflater.inflate(R.layout.fragment_first, container, false);

        ImageButton CloseFragmentButton = (ImageButton) view.findViewById(R.id.CloseFragmentButton);

        // Присваеваем номер своему TextView
        Destination = (TextView) view.findViewById(R.id.text_connectoin_gps);
        text_lat_dom = (TextView) view.findViewById(R.id.text_lat_dom);
        text_lon_dom = (TextView) view.findViewById(R.id.text_lon_dom);
        text_speed = (TextView) view.findViewById(R.id.text_speed);
        text_rasstoyanie = (TextView) view.findViewById(R.id.text_rasstoyanie);

        // Выводим на экран цель
        Destination.setText(getResources().getString(R.string.waypoint)+": " + nemedom);
        // Выводим на экран широту
        text_lat_dom.setText(getResources().getString(R.string.shirr) + " "+ domlat);
        // Выводим на экран долготу
        text_lon_dom.setText(getResources().getString(R.string.dolgg) + " "+ domlon);

        // РЕКЛАМА
        mAdView = (AdView) view.findViewById(R.id.adView_first_fragm);
        // The two addTestDevice calls make those devices receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("21A8A6A8E701411AC0AD74BC841FD1C7").addTestDevice("0B50716BE0147EAA436573F0158BEA66").build();
        mAdView.loadAd(adRequest);

        CloseFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Удаляем наш фрагмент
                  ((DrawerActivity) getActivity()).ShowSlideButton();
                  // Removes whatever fragment R.id.container currently holds, found by id rather
                  // than by this instance.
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

        Log.d("FirstFragment", "onActivityCreated");

    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("FirstFragment", "onStart");

        // The timer starts here and is cancelled in onStop, so the refresh resumes each time the
        // fragment starts again.
        myTimer = new Timer();
        // The first run fires immediately. getActivity() can be null once the fragment is detached,
        // and that call is outside the try in load_data_from_activity, so a null activity would
        // throw on the timer thread.
        myTimer.schedule(new TimerTask() {
            // The TimerTask runs on the Timer's background thread, and views may only be changed
            // on the UI thread, so the update is posted there.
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

        Log.d("FirstFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("FirstFragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("FirstFragment", "onStop");

        // Cancelling stops further ticks. The null check and reset let a later onStop skip a timer
        // that is already gone.
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("FirstFragment", "onDestroyView");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("FirstFragment", "onDestroy");

    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("FirstFragment", "onDetach");
    }


    /**
     * Shares the formatting used by load_data_from_activity, but takes its values from the caller.
     * Floats print with Java's default float formatting, for example 55.75f as "55.75". There is
     * no try here, so calling it before onCreateView has bound the views throws.
     */
    public void update_fragment (String nemedom ,float domlat, float domlon, float gpsAltitude,float accuracy, int speedMS, int speedKMS, String rasstoyanie) {

        // Обновляем данные фрагмента
        // Выводим на экран цель
        Destination.setText(getResources().getString(R.string.waypoint)+": " + nemedom);

        // Выводим на экран широту
        text_lat_dom.setText(getResources().getString(R.string.shirr) + " "+ domlat);

        // Выводим на экран долготу
        text_lon_dom.setText(getResources().getString(R.string.dolgg) + " "+domlon);

        // Выводим на экран скорость
        text_speed.setText(getResources().getString(R.string.skorr) + " " + speedKMS+" " + getResources().getString(R.string.kmh)+ " ("+speedMS+ " "+ getResources().getString(R.string.ms) +")" );

        // Выводим на экран растояние до точки
        text_rasstoyanie.setText(getResources().getString(R.string.dodomm) + " " + rasstoyanie);

    }

}

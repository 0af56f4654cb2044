/*
 * Shows a Yandex map with the current target, every saved point, and a shape joining the target to
 * the first location fix. onCreate picks the map layer from the "listKart" preference, then adds a
 * long-press overlay, the target marker (showObject) and a marker with a balloon for each saved
 * point (show_all_point). A long press stores the tapped coordinates in the shared settings file
 * and opens NoteEdit. A balloon button tagged "START" writes that point as the target and restarts
 * ServisGoHome. Location updates create the target-to-fix overlay once, on the first fix, and
 * append a text line for every update.
 */
package com.brinetec.i_m_going_home.lite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapMyLocationChangeActivity extends AppCompatActivity implements OnMyLocationListener {

    private NotesDbAdapter mDbHelper;
    MapController mMapController;
    OverlayManager mOverlayManager;
    LinearLayout mView;
    OverlayRect overlayRect;
    TextView cityControl;
    /**
     * name_from_database and current_target_id_ballon are written by each TargetBalloonItem
     * constructor, so they hold the values of the last balloon built.
     */
    String name_from_database, name_point_target;
    int current_target_id_ballon;
    /**
     * domlat and domlon hold the target read in showObject or written by a long press; OverlayRect
     * uses them as one end of its shape.
     */
    public float domlat, domlon, domlat_from_bd, domlon_from_bd;
    public double first_gps_lon, first_gps_lat;
    int Current_target_id;
    String Current_target_name;
    String sloikarty;
    /**
     * Set on the first location update so the fix is recorded and OverlayRect is added only once.
     */
    boolean get_first_gps=false;
    public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
    public static final String LATITUDEIN = "latitudeIN";
    public static final String LONGITUDEIN = "longitudeIN";
    public static final String NAMEDOM = "namedomIN";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        setContentView(R.layout.yandex_map_new);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mView = (LinearLayout) findViewById(R.id.view);
        MapView map = (MapView) findViewById(R.id.map);
        map.showBuiltInScreenButtons(true);
        mMapController = map.getMapController();
        // Registers this activity so location updates arrive in onMyLocationChange.
        mMapController.getOverlayManager().getMyLocation().addMyLocationListener(this);
        MyOverlay myOverlay = new MyOverlay(mMapController, map, getBaseContext());
        mMapController.getOverlayManager().addOverlay(myOverlay);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Falls back to "satellite" when the preference has never been set.
        sloikarty = prefs.getString("listKart", "satellite");
        List<MapLayer> list = mMapController.getListMapLayer();
        // Layer choice by index: "satellite" selects list item 1 and "scheme" item 0. "people"
        // selects item 2 when more than two layers exist and item 1 otherwise. Any other value
        // keeps the map's default layer.
        if (sloikarty.equals("satellite")) {
            mMapController.setCurrentMapLayer(list.get(1));
        }
        if (sloikarty.equals("scheme")) {
            mMapController.setCurrentMapLayer(list.get(0));
        }
        if (sloikarty.equals("people")) {

            if (list.size() > 2) {
                mMapController.setCurrentMapLayer(list.get(2));
            } else {
                mMapController.setCurrentMapLayer(list.get(1));
            }
        }

        // The target overlay is added before the overlay holding the saved points.
        showObject();

        show_all_point();

    }


    /**
     * Overlay without items, used only to catch long presses on the map.
     */
    public class MyOverlay extends Overlay {

        Context mContext;
        MapView mMap;
        MapController mCtrl;
        OverlayRectItem overlayRectItem;
        RectRender rectRender;

        public MyOverlay(MapController mapController, MapView mv, Context context) {
            super(mapController);
            mMap = mv;
            mContext = context;
            mCtrl = mapController;

        }

        @Override
        public boolean onLongPress(final float x, final float y) {// x, y - touch coordinates on screen
            // Converts the touch position on screen to map coordinates.
            GeoPoint ctr = mCtrl.getGeoPoint(new ScreenPoint(x, y));
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(300);// Vibrate for 300 milliseconds
            SharedPreferences myScaleSettings_CTRL = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            SharedPreferences.Editor scaleEditor_CTRL = myScaleSettings_CTRL.edit();
            float lat = (float) ctr.getLat();
            float lon = (float) ctr.getLon();
            scaleEditor_CTRL.putFloat(LATITUDEIN, lat);          //Save Latitude to Shared Preferences
            scaleEditor_CTRL.putFloat(LONGITUDEIN, lon); //Save Longitude to Shared Preferences
            scaleEditor_CTRL.commit();
            // Reads back the values just committed, so domlat and domlon follow the pressed point
            // with float precision.
            domlat = myScaleSettings_CTRL.getFloat(LATITUDEIN, 0);
            domlon = myScaleSettings_CTRL.getFloat(LONGITUDEIN, 0);
            String dolgg = getString(R.string.dolgg);
            String shirr = getString(R.string.shirr);
            String tektadgerr = getString(R.string.tektadgerr);

            to_rek_note();
            // Returning true marks the long press as handled.
            return true;

        }


        public void to_rek_note() {
            // No extras are attached; the pressed point is passed on only through the settings
            // file written above.
            Intent intent2go = new Intent(MapMyLocationChangeActivity.this, NoteEdit.class);
            startActivity(intent2go);
        }


        @Override
        public int compareTo(Object another) {
            // Reports every overlay as equal for ordering purposes.
            return 0;
        }

    }


    /**
     * Adds one marker per saved point, each with a balloon that can make it the target, all on a
     * single overlay.
     */
    private void show_all_point() {
        Resources res = MapMyLocationChangeActivity.this.getResources();


        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();
        Cursor notesCursor = mDbHelper.fetchAllNotes();
        Overlay overlay2 = new Overlay(mMapController);
        int lsiz = notesCursor.getCount();
        // Walks from the last row backward: each pass reads the row and then steps back, so over
        // getCount passes it visits every row once in reverse order.
        notesCursor.moveToLast();
        for (int i = 0; i < lsiz; i++) {
            Current_target_id = notesCursor.getInt(0);
            // Column 2 is read as longitude and column 3 as latitude, each narrowed to float.
            domlon_from_bd = (float) notesCursor.getDouble(2);
            domlat_from_bd = (float) notesCursor.getDouble(3);
            notesCursor.moveToPrevious();
            OverlayItem targetMark = new OverlayItem(new GeoPoint(domlat_from_bd, domlon_from_bd), res.getDrawable(R.drawable.drag1));

            // The balloon receives the row id so it can look up the point's name.
            TargetBalloonItem targetBalloonItem = new TargetBalloonItem(MapMyLocationChangeActivity.this, targetMark.getGeoPoint(), Current_target_id);
            targetBalloonItem.setOnViewClickListener();
            targetMark.setBalloonItem(targetBalloonItem);
            //добавление маркера на видимый слой
            overlay2.addOverlayItem(targetMark);
        }
        mMapController.getOverlayManager().addOverlay(overlay2);
        notesCursor.close();
        mDbHelper.close();
    }

    private void showObject() {

        // Same file as SHARED_PREFERENCES_NAME; with no target stored, the marker is placed at
        // 0,0.
        SharedPreferences coordinaty = getSharedPreferences("com.brinetec.settings", MODE_PRIVATE);
        domlat = coordinaty.getFloat(LATITUDEIN, 0);
        domlon = coordinaty.getFloat(LONGITUDEIN, 0);
        String namedom = coordinaty.getString("namedomIN", getString(R.string.nohomee));
        Resources res = MapMyLocationChangeActivity.this.getResources();
        Overlay overlay = new Overlay(mMapController);

        OverlayItem targetMark = new OverlayItem(new GeoPoint(domlat, domlon), res.getDrawable(R.drawable.drag2));
        overlay.addOverlayItem(targetMark);
        mMapController.getOverlayManager().addOverlay(overlay);

    }



    /**
     * Balloon for one saved point. It looks up the point's name at construction and turns button
     * clicks into target changes.
     */
    public class TargetBalloonItem extends BalloonItem implements OnBalloonListener {

        protected ImageView imageView;
        GeoPoint mgeoPoint;
        String name_from_database_for_target;
        Context mContext;

        public TargetBalloonItem(Context ctx, GeoPoint pt, int new_current_target_id) {
            // Контекст и точка, к которой "прикреплен" балунчик
            super(ctx, pt);
            mContext = ctx;
            current_target_id_ballon = new_current_target_id;
            mgeoPoint = pt;


            // Opens the helper for its own lookup by id and closes it again before returning.
            mDbHelper.open();
            Cursor note = mDbHelper.fetchNote(current_target_id_ballon);
            name_from_database = note.getString(1);
            name_from_database_for_target = name_from_database;
            cityControl.setText("{ " + name_from_database + " }");
            note.close();
            mDbHelper.close();


        }

        @Override
        public void inflateView(Context context) {
            // Builds the balloon's layout and points cityControl at its text view.
            model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.balloon_images_layout_targer, null);
            cityControl = (TextView) model.findViewById(R.id.balloon_textView);
            cityControl.setText("\u0418\u043c\u044f " + name_from_database + " ");
        }

        @Override
        public int compareTo(Object other) {
            return 0;
        }


        @Override
        public void onBalloonShow(BalloonItem balloonItem) {

        }

        @Override
        public void onBalloonHide(BalloonItem balloonItem) {

        }

        @Override
        public void onBalloonAnimationStart(BalloonItem balloonItem) {

        }

        @Override
        public void onBalloonAnimationEnd(BalloonItem balloonItem) {

        }


        /**
         * Both buttons route clicks to onBalloonViewClick; the tag of the clicked view decides the
         * action.
         */
        public void setOnViewClickListener() {
            setOnBalloonViewClickListener(R.id.balloon_images_view1, this); // запустить цель
            setOnBalloonViewClickListener(R.id.balloon_images_view2, this); // остановить цель
        }

        @Override
        public void onBalloonViewClick(BalloonItem balloonItem, View view) {
            start_or_stop((String) view.getTag(), name_from_database_for_target, mgeoPoint);
        }

        /**
         * Always stops ServisGoHome first. Only the tag "START" stores this point, with its name,
         * as the target and starts the service again; any other tag leaves the service stopped.
         */
        private void start_or_stop(String tag, String new_name, GeoPoint new_point) {
            float lon;
            float lat;
            String Namedom;
            Intent ServisGoHome = new Intent(mContext, ServisGoHome.class);
            mContext.stopService(ServisGoHome);
            if (tag.equals("START")) {
                lon = (float) new_point.getLon();
                lat = (float) new_point.getLat();
                Namedom = new_name;

                SharedPreferences myScaleSettings = MapMyLocationChangeActivity.this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor scaleEditor = myScaleSettings.edit();
                scaleEditor.putFloat(LATITUDEIN, lat);      //Save Latitude to Shared Preferences
                scaleEditor.putFloat(LONGITUDEIN, lon);    //Save Longitude to Shared Preferences
                scaleEditor.putString(NAMEDOM, Namedom);         //Save Name domoy to Shared Preferences
                scaleEditor.commit();

                mContext.startService(ServisGoHome);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar home arrow behaves like the back button.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }


    @Override
    public void onMyLocationChange(MyLocationItem myLocationItem) {

        final Integer myLocationType = myLocationItem.getType();
        final TextView textView = new TextView(this);
        textView.setText("Type " + myLocationType + " GeoPoint [" + myLocationItem.getGeoPoint().getLat() + "," + myLocationItem.getGeoPoint().getLon() + "]");

        // Only the first fix is kept as the fixed second end of the OverlayRect shape; later fixes
        // do not move it.
        if (get_first_gps == false) {
            get_first_gps = true;
            first_gps_lon = myLocationItem.getGeoPoint().getLon();
            first_gps_lat = myLocationItem.getGeoPoint().getLat();

            overlayRect = new OverlayRect(mMapController);
            mMapController.getOverlayManager().addOverlay(overlayRect);
        }
        // Posted to the UI thread because views may only be changed there, and nothing here fixes
        // which thread delivers the callback.
        runOnUiThread(new Runnable() {
            public void run() {
                mView.addView(textView);
            }
        });
    }


    /**
     * Overlay with one item holding two map points, the target and the first fix, drawn by
     * RectRender.
     */
    public class OverlayRect extends Overlay {
        Context mContext;
        OverlayRectItem overlayRectItem;
        RectRender rectRender;
        MapController mMapController;

        public OverlayRect(MapController mapController) {
            super(mapController);
            mMapController=mapController;
            mContext = mMapController.getContext();
            rectRender = new RectRender();
            setIRender(rectRender);
            // The item's own position is 0,0; the points that are drawn are the ones added to its
            // geoPoint list.
            overlayRectItem = new OverlayRectItem(new GeoPoint(0d, 0d), mContext.getResources().getDrawable(R.drawable.abc_btn_check_material));
            overlayRectItem.geoPoint.add(new GeoPoint(domlat, domlon));
            overlayRectItem.geoPoint.add(new GeoPoint(first_gps_lat, first_gps_lon));
            addOverlayItem(overlayRectItem);
        }


        @Override
        public List<OverlayItem> prepareDraw() {
            List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
            {
                overlayRectItem.screenPoint.clear();
                for (GeoPoint gp : overlayRectItem.geoPoint) {
                    overlayRectItem.screenPoint.add(mMapController.getScreenPoint(gp));
                }
                overlayItems.add(overlayRectItem);
            }
            return overlayItems;
        }


    }

}

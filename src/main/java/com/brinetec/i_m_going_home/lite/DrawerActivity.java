/*
 * Home screen that shows saved points and the stored target on a map overlay, and offers a drawer
 * that opens panels in the container or starts other activities. onCreate wires the map, the
 * drawer and the slide button, starts GPS updates and asks for any missing permissions. Each
 * onResume calls PrepareMaps, which re-reads the target from the "com.brinetec.settings"
 * preferences and redraws the overlay. Each GPS fix overwrites the public position, speed and
 * distance fields from the same target, and provider callbacks change the status text.
 */
package com.brinetec.i_m_going_home.lite;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Home screen: the map of saved points and the target, a drawer opening the panels (into
 * R.id.container) and the other screens, and the GPS fields the panels read once a second.
 */
public class DrawerActivity extends AppCompatActivity implements LocationListener {

    private static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
    private static final String LATITUDEIN = "latitudeIN";
    private static final String LONGITUDEIN = "longitudeIN";
    private static final String NAMEDOM = "namedomIN";
    /**
     * onCreate requests only those entries of this list that are not yet granted, all in one
     * request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    // Drawer entries from position 3 on open these screens; 0-2 are panels.
    private static final Class<?>[] SCREENS = {Notepadv3.class, MapMyLocationChangeActivity.class,
            DownloaderLangPak.class, SettingsDlg.class};

    // Stored target, re-read by PrepareMaps.
    public String nemedom;
    /**
     * Both are 0 when no target is stored, since PrepareMaps reads them with a 0 default.
     */
    public float domlat, domlon;
    // From the last GPS fix.
    public float lat_share, lon_share, Accuracy;
    /**
     * Both are truncated: 2.5 m/s gives speedMS 2 and speedKMS 9 (9.0 km/h).
     */
    public int speedMS, speedKMS;
    public String rasstoyanie, SatellitesVisibility;

    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    Button mSlideButton;
    MapView mMapView;
    Overlay mOverlay;
    LocationManager lm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        // These texts stay until the first fix or provider callback replaces them.
        rasstoyanie = getString(R.string.Distance_not_calculated);
        SatellitesVisibility = getString(R.string.gps_search);

        mMapView = (MapView) findViewById(R.id.map_drawer);
        // One overlay for the activity's lifetime; PrepareMaps empties and refills it.
        mOverlay = new Overlay(mMapView.getMapController());
        mMapView.getMapController().getOverlayManager().addOverlay(mOverlay);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mSlideButton = (Button) findViewById(R.id.slide_button);
        mSlideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // If location is already granted, updates begin here; otherwise nothing happens now and
        // the permission result retries.
        startLocationUpdates();
        // Nothing else in the app asks; the result starts the updates if location was just granted.
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points may have been added or the target changed in another screen.
        PrepareMaps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so fixes stop reaching the destroyed activity.
        lm.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever was granted; startLocationUpdates checks the location permissions itself.
        startLocationUpdates();
    }

    /** Registering again replaces the earlier request for this listener. */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS only, at most one fix per 1000 ms, with no minimum movement.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    /**
     * Position 0 refreshes the stored target before passing it to FirstFragment as strings.
     * Positions 3 and up index SCREENS at position - 3, so position 4 starts
     * MapMyLocationChangeActivity.
     */
    private void selectItem(int position) {
        mDrawerLayout.closeDrawer(mDrawerList);
        if (position == 0) {
            PrepareMaps();
            Bundle bundle = new Bundle();
            bundle.putString("nemedom", nemedom);
            bundle.putString("domlat", String.valueOf(domlat));
            bundle.putString("domlon", String.valueOf(domlon));
            Fragment fragment = new FirstFragment();
            fragment.setArguments(bundle);
            showPanel(fragment);
        } else if (position == 1) {
            showPanel(new GPSFragment());
        } else if (position == 2) {
            showPanel(new ListDataPointFragment());
        } else {
            startActivity(new Intent(this, SCREENS[position - 3]));
        }
    }

    private void showPanel(Fragment fragment) {
        // replace swaps out any panel already in the container; the slide button stays hidden
        // until a panel calls ShowSlideButton.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .replace(R.id.container, fragment)
                .commit();
        mSlideButton.setVisibility(View.GONE);
    }

    /** Called by the panels when they close. */
    public void ShowSlideButton() {
        mSlideButton.setVisibility(View.VISIBLE);
    }

    /** Re-reads the stored target and redraws the saved points (drag1) and the target (drag2). */
    public void PrepareMaps() {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        // The target's coordinates fall back to 0 and its name to the nohomee string.
        domlat = settings.getFloat(LATITUDEIN, 0.0f);
        domlon = settings.getFloat(LONGITUDEIN, 0.0f);
        nemedom = settings.getString(NAMEDOM, getString(R.string.nohomee));

        // Cleared first, so repeated calls from each onResume don't stack duplicate markers.
        mOverlay.getOverlayItems().clear();
        // A fresh adapter is opened and closed within each call.
        NotesDbAdapter dbHelper = new NotesDbAdapter(this).open();
        Cursor notesCursor = dbHelper.fetchAllNotes();
        Drawable drag1 = getResources().getDrawable(R.drawable.drag1);
        while (notesCursor.moveToNext()) {
            // Column 2 is the longitude, 3 the latitude.
            mOverlay.addOverlayItem(new OverlayItem(new GeoPoint(notesCursor.getDouble(3), notesCursor.getDouble(2)), drag1));
        }
        notesCursor.close();
        dbHelper.close();
        // This tests for the key rather than for a zero value, so a target stored at 0,0 is still
        // drawn, while no marker appears when no target is stored.
        if (settings.contains(LATITUDEIN)) {
            mOverlay.addOverlayItem(new OverlayItem(new GeoPoint(domlat, domlon), getResources().getDrawable(R.drawable.drag2)));
        }
        // Redraws the map with the refilled overlay.
        mMapView.invalidate();
    }

    @Override
    public void onLocationChanged(Location location) {
        lat_share = (float) location.getLatitude();
        lon_share = (float) location.getLongitude();
        Accuracy = location.getAccuracy();
        speedMS = (int) location.getSpeed();
        speedKMS = (int) (location.getSpeed() * 3.6f);
        SatellitesVisibility = getString(R.string.gps_fix);
        // With no stored target the distance keeps its "not calculated" text, as PrepareMaps draws no target then.
        if (!getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).contains(LATITUDEIN)) {
            return;
        }

        // The provider name is empty; distanceTo uses only the coordinates.
        Location target = new Location("");
        target.setLatitude(domlat);
        target.setLongitude(domlon);
        // Example: 12345.6 m truncates to 12345, giving km 12 and mn 345, so the text is "12" + km
        // string + " 345" + meter string.
        int distance = (int) location.distanceTo(target);
        int km = distance / 1000;
        int mn = distance - km * 1000;
        rasstoyanie = km + getString(R.string.km) + " " + mn + getString(R.string.meter);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) {
        SatellitesVisibility = getString(R.string.gps_search);
    }

    @Override
    public void onProviderDisabled(String provider) {
        SatellitesVisibility = getString(R.string.gps_off);
    }
}

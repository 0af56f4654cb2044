/*
 * Shows the waypoints stored through NotesDbAdapter as a list and keeps each row updated with its
 * distance from the latest GPS fix and an arrow pointing towards it from the compass heading.
 * Menus and a per-row dialog can add, edit, delete or share a waypoint, or store it as the target
 * and restart the ServisGoHome service. Other menu items back up and restore the database file,
 * and import GPX waypoints from external storage, copying bundled asset files into the folder
 * first when it is empty. fillData fills the parallel lists and arrays that feed the CustomList
 * adapter. Location and sensor callbacks replace only the distance or image array and then call
 * reloadList, which rebuilds the adapter only while the user is not touching or scrolling the
 * list. onCreate opens the database before anything queries it; onResume registers the sensors and
 * onPause unregisters them.
 */
package com.brinetec.i_m_going_home.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Notepadv3 extends AppCompatActivity implements
                                                        LocationListener,
                                                        SensorEventListener{
    private static final String TAG = "TAG";
    /**
     * Options-menu ids are INSERT_ID, BACK_UP, RESTOR and FROM_gpx; the row context menu uses
     * QUICK_START and DELETE_ID. Each is a different offset from Menu.FIRST, so the two switch
     * statements can tell them apart.
     */
    private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;
    private static final int BACK_UP = Menu.FIRST + 2;
    private static final int RESTOR = Menu.FIRST + 3;
    private static final int FROM_gpx = Menu.FIRST + 4;
    private static final int QUICK_START = Menu.FIRST + 5;

    /**
     * Request codes for NoteEdit. onActivityResult ignores them and refreshes the list after
     * either one.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT = 1;
    private static final int DIALOG_LOAD_FILE = 1000;
    private static final int PROGRESS = 2;
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
    private static final String FTYPE = ".gpx";
    private InterstitialAd interstitial;
    CheckBox checkBoxg;
    TextView txt_gif;

    /**
     * Preference file and keys. A chosen target's latitude and longitude (floats) and its name
     * (string) are written here before ServisGoHome is restarted. The "not_show_gif" flag is kept
     * in the same file.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
    public static final String LATITUDEIN     = "latitudeIN" ;
    public static final String LONGITUDEIN     = "longitudeIN" ;
    public static final String NAMEDOM     = "namedomIN" ;

    private NotesDbAdapter mDbHelper;

    /**
     * Database id of the row last acted on from the context menu or the action dialog.
     */
    private Long mRowId;
    private double LatDouble,  LonDouble;
    ListView list;
    String mTitleText;
    String mLatText;
    String mLonText;
    TextView txtAzim;
    private ImageView mPointer;
    /**
     * Current 45-degree compass sector label. The "old" copy holds the previous sector, so the UI
     * work in SelectMagneticDirection runs only when the sector changes.
     */
    String Correct_magnetic_direction_string = "NN";
    String old_orrect_magnetic_direction_string = "NN";
    int Correct_magnetic_direction_int = 0;
    /**
     * Latest GPS coordinates, set in onLocationChanged. While latChanged is still 0 (no fix yet),
     * the compass code does not recompute direction arrows.
     */
    double latChanged=0, lonChanged=0;
    private int FirstPosition2;
    int FirstPosition;
    CustomList adapter;
    float true_directin_azimuth_Target;
    /**
     * Compass accuracy code set by onAccuracyChanged: 0 before any callback, 1 unreliable, 2 no
     * contact, 3 low, 4 medium, 5 high. Arrows are redrawn only for values above 2.
     */
    int good_compass_accuracy = 0;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    /**
     * Latest raw accelerometer and magnetometer vectors. The flags record whether each sensor has
     * reported at least once, since a rotation matrix needs both.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private float mCurrentDegree = 0f;

    /**
     * Parallel lists filled row by row from the same cursor. Index i in each list describes the
     * same waypoint, and ID_POINT_ARRAY maps a list position back to its database id.
     */
    ArrayList<Integer> ID_POINT_ARRAY = new ArrayList<Integer>();
    ArrayList<String> NAME_POINT_ARRAY = new ArrayList<String>();
    ArrayList<String> LAT_POINT_ARRAY = new ArrayList<String>();
    ArrayList<String> LON_POINT_ARRAY = new ArrayList<String>();
    ArrayList<String> DISTANS_POINT_ARRAY = new ArrayList<String>();
    ArrayList<Integer> ID_image = new ArrayList<Integer>();

    /**
     * Arrays handed to CustomList, one element per row. They start as one-element placeholders and
     * are replaced by copies of the lists above whenever data is reloaded.
     */
    String[] name_point  = {"no waypoint"},
             lat_point   = {"no lat"},
             lon_point   = {"no lon"},
             distance_point = {"no distance"};
    Integer[] imageId = {R.drawable.anry_gps_blue_p};
    /**
     * Count how many times the heading has newly entered the north and south sectors, capped at 4.
     * Once both pass 2, the animated hint and its checkbox are hidden.
     */
    int Number_of_changes_NN = 0;
    int Number_of_changes_SS = 0;

    LocationManager lm2;
    private String mChosenFile;
    private String[] mFileList;
    /**
     * setOnTouch is true while a finger is dragging on the list and blocks list rebuilds.
     * chek_alphabet selects the alphabetical query instead of the default one.
     */
    boolean setOnTouch = false, chek_alphabet=false;
    private File mPath;
    /**
     * Default GPX folder on external storage. dir_for_gpx is read from preferences by getPrefs and
     * falls back to DefoltPath.
     */
    private File mPathStandart = new File(Environment.getExternalStorageDirectory() + "//raus_gpx//");
    private String DefoltPath = Environment.getExternalStorageDirectory()+"/raus_gpx/";
    private String dir_for_gpx; //путь по умолчанию
    /**
     * Last scroll state reported by the list. 0 is the idle state, and reloadList rebuilds only in
     * that state.
     */
    int scroll_State=0;

    /**
     * Registers both sensors at game rate each time the activity comes to the foreground. This
     * relies on onCreate having already fetched the sensor manager and the sensors.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"Notepadv3MainActivity: onResume()");

        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    //Приостановка окна
    @Override
    protected void onPause() {
        // Unregisters both sensors so no compass callbacks arrive while paused; onResume registers
        // them again.
        super.onPause();
        Log.d(TAG, "Notepadv3MainActivity: onPause()");

        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this, mMagnetometer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG,"Notepadv3MainActivity: onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the GPS updates requested in onCreate, so this destroyed activity no longer
        // receives location callbacks.
        lm2.removeUpdates(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copies the values into this class's own arrays instead of keeping a reference to the
        // event's array.
        if (event.sensor == mAccelerometer) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == mMagnetometer) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        // A heading can be computed only after both sensors have reported at least once. After
        // that, every event from either sensor recomputes it using the other sensor's last values.
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);
            //value in degrees
            float azimuthInDegrees = (float)(Math.toDegrees(mOrientation[0])+360)%360;
            // getOrientation returns azimuth in radians from -π to π. Adding 360 to the degrees
            // and taking the remainder maps it to 0..360: -90° becomes 270, and 57.3° becomes
            // 417.3 % 360 = 57.3. The cast truncates, so 57.3 becomes 57.
            Correct_magnetic_direction_int = (int)azimuthInDegrees;
            SelectMagneticDirection();
            mCurrentDegree = -azimuthInDegrees;
        }
    }

    //
    //Точность компаса 0 - плохо
    //Не достоверное изменение точности
    //ACCURACY_UNRELIABLE
    //Точность очень низкая 00
    //ACCURACY_LOW
    //Точность средняя000
    //ACCURACY_MEDIUM
    //Хорошая точность 0000
    //ACCURACY_HIGH
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Turns the sensor status into the good_compass_accuracy code. The low and medium states
        // also show a calibration toast. Any other status leaves the previous code unchanged.
        switch(accuracy)
        {
            case SensorManager.SENSOR_STATUS_NO_CONTACT:
                good_compass_accuracy = 2;
                Log.i("onAccuracyChanged", "accuracy:NO_CONTACT");
                break;

            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                good_compass_accuracy = 1;
                Log.i("onAccuracyChanged", "accuracy:UNRELIABLE");
                break;

            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                good_compass_accuracy = 3;
                Log.i("onAccuracyChanged", "accuracy:ACCURACY_LOW");
                Toast.makeText(this,getResources().getString(R.string.compass_is_calibrated),Toast.LENGTH_LONG).show();
                break;

            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                good_compass_accuracy = 4;
                Log.i("onAccuracyChanged", "accuracy:ACCURACY_MEDIUM");
                Toast.makeText(this,getResources().getString(R.string.compass_is_calibrated),Toast.LENGTH_LONG).show();
                break;

            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                good_compass_accuracy = 5;
                Log.i("onAccuracyChanged", "accuracy:ACCURACY_HIGH");
                break;
        }
    }

    /*
    * 0 ... 337 - 22 .. 0.. 22 вверх
    * 23 ... 67 - 23 .. 45.. 67  вправо вверх
    * 68 ... 112 - 68 .. 90 .. 112 вправо
    * 113 ... 157 - 113 .. 135 .. 157 вправо вниз
    * 158 ... 202 - 158 .. 180 .. 202 вниз
    * 203 ... 247 - 203 .. 225.. 247 влево вниз
    * 248 ... 292 - 248 .. 270 ..292 влево
    * 293 ... 337 - 293 .. 315 ..337 влево вверх
    * 338 ... 22  - 338.. 360.. 22 вверх
    *
    * */
    private void SelectMagneticDirection(){
        // Sorts the integer heading into eight 45-degree sectors whose edges are 22, 67, 112, 157,
        // 202, 247, 292 and 337. For example, 270 falls in 247..291 and becomes "WW". Anything
        // below 22 or from 337 up is "NN".
        if( Correct_magnetic_direction_int<22)         Correct_magnetic_direction_string="NN";
        else if (Correct_magnetic_direction_int>=22&&Correct_magnetic_direction_int< 67)  Correct_magnetic_direction_string="NE";
        else if (Correct_magnetic_direction_int>=67&&Correct_magnetic_direction_int<112) Correct_magnetic_direction_string="EE";
        else if (Correct_magnetic_direction_int>=112&&Correct_magnetic_direction_int<157) Correct_magnetic_direction_string="SE";
        else if (Correct_magnetic_direction_int>=157&&Correct_magnetic_direction_int<202) Correct_magnetic_direction_string="SS";
        else if (Correct_magnetic_direction_int>=202&&Correct_magnetic_direction_int<247) Correct_magnetic_direction_string="SW";
        else if (Correct_magnetic_direction_int>=247&&Correct_magnetic_direction_int<292) Correct_magnetic_direction_string="WW";
        else if (Correct_magnetic_direction_int>=292&&Correct_magnetic_direction_int<337) Correct_magnetic_direction_string="NW";
        else if (Correct_magnetic_direction_int>=337)           Correct_magnetic_direction_string="NN";
        else    Correct_magnetic_direction_string="NN";

        // Everything below runs only when the heading moves into a different sector, not on every
        // sensor event. This limits how often the label and the list are rebuilt.
        if(!Correct_magnetic_direction_string.equals(old_orrect_magnetic_direction_string)
                ){
            if(Correct_magnetic_direction_string.equals("NN")){
                // Each new entry into north or south adds one, up to 4. Turning the device through
                // north and south about three times each therefore triggers hidden_gif.
                if(Number_of_changes_NN<4) Number_of_changes_NN=Number_of_changes_NN+1;
            }
            if(Correct_magnetic_direction_string.equals("SS")){
                if(Number_of_changes_SS<4) Number_of_changes_SS=Number_of_changes_SS+1;
            }

            if (Number_of_changes_NN > 2 && Number_of_changes_SS > 2) hidden_gif();

            txtAzim.setText(" азимут "+Correct_magnetic_direction_int +" напр "+Correct_magnetic_direction_string);

            // Arrows need a GPS fix, no drag in progress, and compass accuracy of at least low
            // (code 3).
            if(latChanged!=0 && !setOnTouch && good_compass_accuracy>2){
                Change_direction_arrows();
            }


        }
        // Saved after the comparison so the next call can detect the next sector change.
        old_orrect_magnetic_direction_string=Correct_magnetic_direction_string;
    }

    private void hidden_gif() {
        // Hides both the hint text and its checkbox. This runs at startup when "not_show_gif" is
        // stored as true, and again once the north/south turn counters pass 2.
        checkBoxg.setVisibility(View.GONE);
        txt_gif.setVisibility(View.GONE);
    }

    private void Change_direction_arrows(){
        // Recomputes only the arrow image for each waypoint. It uses the same query order as
        // fillData, so image i lines up with the name and coordinates at index i as long as the
        // table has not changed since the last fillData.
        Cursor notesCursor;
        if(chek_alphabet==false) notesCursor = mDbHelper.fetchAllNotes();
        else      notesCursor = mDbHelper.fetchAllNotesAlphabet();

        // An empty table leaves the images and the list untouched, but the cursor is still closed
        // below.
        if (notesCursor.getCount()>0) {
            notesCursor.moveToFirst();
            ID_image.clear();

            do {
                Location ViewLocation = new Location("");
                ViewLocation.setLatitude(latChanged);
                ViewLocation.setLongitude(lonChanged);
                Location PointLocation = new Location("");
                PointLocation.setLatitude(notesCursor.getFloat(3));
                PointLocation.setLongitude(notesCursor.getFloat(2));

                // bearingTo gives the true bearing from the fix to the waypoint in -180..180.
                // Subtracting the device heading gives the direction relative to where the device
                // points, and the loop wraps negatives into 0..360. Example: bearing -90 with
                // heading 270 gives -360, which wraps to 0 and selects d_nn. Bearing 45 with
                // heading 90 gives -45, which wraps to 315 and selects d_nw.
                true_directin_azimuth_Target = ViewLocation.bearingTo(PointLocation) - Correct_magnetic_direction_int;// вставкa гирокомпaca
                while (true_directin_azimuth_Target<0) true_directin_azimuth_Target = true_directin_azimuth_Target + 360;

                // Uses the same eight sector edges as SelectMagneticDirection, so 0 means straight
                // ahead and 90 means to the right.
                if (true_directin_azimuth_Target<22) ID_image.add(R.drawable.d_nn);
                else if (true_directin_azimuth_Target>=22 && true_directin_azimuth_Target< 67) ID_image.add(R.drawable.d_ne);
                else if (true_directin_azimuth_Target>=67 && true_directin_azimuth_Target< 112) ID_image.add(R.drawable.d_ee);
                else if (true_directin_azimuth_Target>=112 && true_directin_azimuth_Target< 157) ID_image.add(R.drawable.d_se);
                else if (true_directin_azimuth_Target>=157 && true_directin_azimuth_Target< 202) ID_image.add(R.drawable.d_ss);
                else if (true_directin_azimuth_Target>=202 && true_directin_azimuth_Target< 247) ID_image.add(R.drawable.d_sw);
                else if (true_directin_azimuth_Target>=247 && true_directin_azimuth_Target< 292) ID_image.add(R.drawable.d_ww);
                else if (true_directin_azimuth_Target>=292 && true_directin_azimuth_Target< 337) ID_image.add(R.drawable.d_nw);
                else if (true_directin_azimuth_Target>=337) ID_image.add(R.drawable.d_nn);
                else   ID_image.add(R.drawable.d_nn);
                notesCursor.moveToNext();
            }while(notesCursor.isAfterLast() == false);
            // Replaces only imageId. The other arrays keep their current values when reloadList
            // builds the new adapter.
            imageId = ID_image.toArray(new Integer[ID_image.size()]);
            reloadList(" из магнита");
         }
        notesCursor.close();
    }

    //Программное изменение ориентации
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            default:
                break;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters here. The database is opened before any query, and the sensor
        // manager and sensors are fetched here so onResume, which runs after onCreate, can
        // register them. Preferences are read before the list is first filled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_list);

        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();

        //compass
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loads dir_for_gpx from default shared preferences.
        getPrefs();

        txt_gif = (TextView)findViewById(R.id.textgif);

        checkBoxg = (CheckBox) findViewById(R.id.checkBoxgif);
        // A stored true hides the hint immediately. Otherwise it stays visible until the checkbox
        // is ticked or the compass turn counters trigger hidden_gif.
        boolean chek_Show_Gif = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .getBoolean("not_show_gif", false);
        if(chek_Show_Gif) hidden_gif();
        checkBoxg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking hides the hint and stores true. Unticking stores false but does not show
                // anything again, because the checkbox is already hidden once ticked.
                if (checkBoxg.isChecked()) {
                    checkBoxg.setVisibility(View.GONE);
                    txt_gif.setVisibility(View.GONE);
                    update_gif_show_pref("true");
                } else update_gif_show_pref("false");
            }
        });

        txtAzim = (TextView) findViewById(R.id.textAzimut);
        txtAzim.setText("test");

        list = (ListView) findViewById(R.id.list_point);
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(list);
        // Tracks the scroll state so reloadList can skip rebuilding the adapter while the list is
        // still moving.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged (AbsListView view, int scrollState){
                Log.d(TAG, "scrollState = " + scrollState);
                scroll_State = scrollState;
              }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // A drag sets setOnTouch and a lift or cancel clears it. Returning false leaves the event
        // to the list, so normal scrolling still works.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == (MotionEvent.ACTION_MOVE)) setOnTouch = true;
                if (event.getAction() == (MotionEvent.ACTION_UP) ||
                        event.getAction() == (MotionEvent.ACTION_CANCEL)) setOnTouch = false;

            return false;
            }
        });
        // The clicked position is turned into the database id through ID_POINT_ARRAY before the
        // action dialog opens.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RunDialogEvent( ID_POINT_ARRAY.get(position));
            }
        });

        fillData();

        //extracting necessary data from GPS
        lm2 = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS updates every 1000 ms with no minimum distance are requested only if one of the
        // location permissions is already granted. Without that, distances stay at the "not
        // calculated" text and no arrows are drawn.
        if( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lm2.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }

        //ad
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequestInter = new AdRequest.Builder().build();
        interstitial.loadAd(adRequestInter);

        setTheme(android.R.style.Theme_Black); //тема по умолчанию

        // Switching the sort order rebuilds every array from the other query. Later distance and
        // arrow updates use the same flag, so they follow that order too.
        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_views);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_alphabet) {
                    Log.w(TAG, "rb_alphabet");
                    chek_alphabet = true;
                    fillData();
                    }
                else if (checkedId == R.id.rb_normally){
                    Log.w(TAG, "rb_normally");
                    chek_alphabet = false;
                    fillData();
                   }
            }
        });

    }

    /**
     * Stores "not_show_gif" synchronously with commit. Boolean.parseBoolean is true only for
     * "true" in any letter case; any other string stores false.
     */
    private void update_gif_show_pref(String new_update) {
        SharedPreferences SH_Pref;
        SharedPreferences.Editor editSharedPreferences;
        SH_Pref =  getSharedPreferences(SHARED_PREFERENCES_NAME,MODE_PRIVATE);
        editSharedPreferences = SH_Pref.edit();
        editSharedPreferences.putBoolean("not_show_gif",Boolean.parseBoolean(new_update));
        editSharedPreferences.commit();
    }

    //метод-обработчик диалогового окна IWOD (выбор действия)
    private void RunDialogEvent(Integer IDForAlert){

        // The Integer id is widened to long for showSelect. The dialog's item index then selects
        // the action: 0 navigate, 1 edit, 2 delete, 3 share.
        final long IdForAlert_KEY_ROWID=IDForAlert.intValue();  // для диалога IWOD
        (new AlertDialog.Builder(this))
                .setTitle(R.string.choose_title)
                .setItems(R.array.choice_action_target, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showSelect(which, IdForAlert_KEY_ROWID);
                    }
                })
                .show();
    }


    /**
     * Rebuilds every list and array from the database in the current sort order, then installs a
     * new adapter. Distances get a placeholder text and every row gets the same blue image until
     * the next location or compass update replaces them.
     */
    private void fillData() {
        // Получить все заметки из базы данных и создать их для заполнения заданного Listview
        Cursor notesCursor;
        if(chek_alphabet==false) notesCursor = mDbHelper.fetchAllNotes();
        else notesCursor = mDbHelper.fetchAllNotesAlphabet();

        // When the query returns no rows, the adapter is removed instead, so the list shows
        // nothing.
        if(notesCursor.getCount()>0){
            notesCursor.moveToFirst();
            ID_POINT_ARRAY.clear();
            NAME_POINT_ARRAY.clear();
            LAT_POINT_ARRAY.clear();
            LON_POINT_ARRAY.clear();
            DISTANS_POINT_ARRAY.clear();
            ID_image.clear();
            String Distance_not_calculated = getResources().getString(R.string.Distance_not_calculated);

            do {
                // Cursor columns are used as 0 = id, 1 = title, 2 = longitude, 3 = latitude. The
                // same indexes are read in the distance and arrow code.
                ID_POINT_ARRAY.add(notesCursor.getInt(0));
                NAME_POINT_ARRAY.add(notesCursor.getString(1));
                LAT_POINT_ARRAY.add(" Lat: "+notesCursor.getString(3));
                LON_POINT_ARRAY.add(" Lon: "+notesCursor.getString(2));
                DISTANS_POINT_ARRAY.add(Distance_not_calculated);
                ID_image.add(R.drawable.anry_tsel_blue);
                notesCursor.moveToNext();
            }while(notesCursor.isAfterLast() == false);
            // Copies the lists into the arrays CustomList receives, so the adapter's data does not
            // change when the lists are cleared later.
            name_point = NAME_POINT_ARRAY.toArray(new String[NAME_POINT_ARRAY.size()]);
            lat_point =  LAT_POINT_ARRAY.toArray(new String[LAT_POINT_ARRAY.size()]);
            lon_point =  LON_POINT_ARRAY.toArray(new String[LON_POINT_ARRAY.size()]);
            distance_point = DISTANS_POINT_ARRAY.toArray(new String[DISTANS_POINT_ARRAY.size()]);
            imageId = ID_image.toArray(new Integer[ID_image.size()]);
            fill_list();
         } else list.setAdapter(null);
        notesCursor.close();
    }

    private void fill_list() {
        // Builds a fresh adapter from the current five arrays. It does not keep the scroll
        // position; reloadList does that.
        adapter = new CustomList(Notepadv3.this,name_point,lat_point,lon_point,distance_point,imageId);
        list.setAdapter(adapter);
    }

    public void displayInterstitial() {
        // Shows the interstitial requested in onCreate only if it has finished loading; otherwise
        // the call does nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the options-menu items. Their handling is in onOptionsItemSelected.
        menu.add(0, INSERT_ID, 0, R.string.menu_insert);

        menu.add(0, BACK_UP, 0, R.string.bkbd);
        menu.add(0, RESTOR, 0, R.string.rstr);
        menu.add(0, FROM_gpx, 0, R.string.text_FROM_gpx);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same two items are added for any long-pressed row; the row comes from the menu info
        // when an item is chosen.
        menu.add(0, QUICK_START, 0, R.string.QUICK_STARTS);
        menu.add(0, DELETE_ID, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The long-pressed row's position is turned into a database id through
                // ID_POINT_ARRAY, then the list is rebuilt from the table.
                mDbHelper.deleteNote(ID_POINT_ARRAY.get(info.position));
                fillData();
                break;
            case QUICK_START:
                // Stores the long-pressed waypoint as the navigation target without the
                // GPS-enabled check that showSelect makes.
                mRowId = (long) ID_POINT_ARRAY.get(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
                Cursor notes = mDbHelper.fetchNote(mRowId);
                startManagingCursor(notes);
                mTitleText = notes.getString(notes.getColumnIndexOrThrow("title"));
                mLonText = notes.getString(notes.getColumnIndexOrThrow("keylon"));
                mLatText = notes.getString(notes.getColumnIndexOrThrow("keylat"));
                // Float.valueOf throws NumberFormatException if the stored coordinate text is not
                // a number.
                float keylonf= Float.valueOf(mLonText.toString());
                float keylatf= Float.valueOf(mLatText.toString());
                SharedPreferences SH_Pref;
                SharedPreferences.Editor editSharedPreferences;
                SH_Pref =  getSharedPreferences(SHARED_PREFERENCES_NAME,MODE_PRIVATE);
                editSharedPreferences = SH_Pref.edit();
                editSharedPreferences.putFloat(LATITUDEIN,keylatf);
                editSharedPreferences.putFloat(LONGITUDEIN,keylonf);
                editSharedPreferences.putString(NAMEDOM,mTitleText);
                editSharedPreferences.commit();
                // Stops both services first, so ServisGoHome starts fresh after the new target is
                // committed to preferences.
                stopService(new Intent(this, ServisGoHome.class));
                stopService(new Intent(this, FineTarget.class));
                startService(new Intent(this, ServisGoHome.class));
                stopManagingCursor(notes);
                notes.close();

                return true;
            }
        return super.onContextItemSelected(item);
    }

    private void createNote() {

        // Opens NoteEdit with no id. onActivityResult then refreshes the list whatever the result.
        Intent i = new Intent(this, NoteEdit.class);
        startActivityForResult(i, ACTIVITY_CREATE);

    }

    private void check_mPath_mkdirs() {
        // Makes sure the GPX folder exists. If it already contains anything, files or folders, the
        // picker opens at once. If it is empty, the bundled asset files are copied in first, and
        // the picker opens when the copy task finishes.
        File file = new File(Environment.getExternalStorageDirectory()+"//raus_gpx//");
        try {
                file.mkdirs();
        }catch(SecurityException se){ Log.e(TAG, "unable to write on the sd card " + se.toString());
                                      Toast.makeText(this,"unable to write on the sd card",Toast.LENGTH_SHORT).show();}
        if(file.exists()){
             File directory = new File(String.valueOf(file));
             int fileCount = directory.listFiles().length;
             if (fileCount > 0) {
               metod_import_gpx();
            } else new CopyFileTask().execute();
        }
    }

    /**
     * Copies every file under the "gpx_file" asset folder into the GPX folder on a background
     * thread. A progress spinner is shown meanwhile, and the file picker opens afterwards.
     */
    class CopyFileTask extends AsyncTask<Integer, Integer, Void> {
        ProgressBarHandler mProgressBarHandler = new ProgressBarHandler(Notepadv3.this);

        //Before calling execute() on a task, the task must be in the PENDING state.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts, so showing the spinner here
            // is allowed.
            mProgressBarHandler.show();    // show progress bar when doing your work
        }
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                AssetManager assetManager = getAssets();

                String[] files = null;
                try {
                    // If the asset list cannot be read, files stays null and nothing is copied,
                    // but the picker still opens afterwards.
                    files = assetManager.list("gpx_file");
                } catch (IOException e) {
                    Log.e("tag", "Failed to get asset file list.", e);
                }

                if (files != null) {
                    // Each file is copied on its own. A failure is logged and the loop moves on to
                    // the next file, so one bad asset does not stop the rest.
                    for (String filename : files) {
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = assetManager.open("gpx_file/" + filename);
                            String mPathString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/raus_gpx/";
                            File outFile = new File (mPathString, filename);
                            out = new FileOutputStream(outFile);
                            copyFile(in, out);
                        } catch (IOException e) {
                            Log.e("tag", "Failed to copy asset file: " + filename, e);
                        } finally {
                            // Both streams are closed in finally, whether or not the copy
                            // succeeded. A failure while closing is ignored.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    // NOOP
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    // NOOP
                                }
                            }
                        }
                    }
                };
                // The short sleep is the only interruptible call in the block, and an interruption
                // only prints the stack trace.
                TimeUnit.MILLISECONDS.sleep(100);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Runs on the UI thread after the copy, so the picker built by metod_import_gpx lists
            // the newly copied files.
            mProgressBarHandler.hide();    // hide progress bar after work is done
            metod_import_gpx();
        }

        @Override  protected void onProgressUpdate(Integer... integers) {
            super.onProgressUpdate(integers);
        }



        private void  getFloor(int i)throws InterruptedException {
            TimeUnit.SECONDS.sleep(1);
        }

        /**
         * Adds a full-size RelativeLayout with a large, centred, indeterminate spinner on top of
         * the activity's root view. It starts hidden; show and hide only switch its visibility.
         */
        public class ProgressBarHandler {
            private Context mContext; private ProgressBar mProgressBar;

            public ProgressBarHandler(Context context) {
                mContext = context;
                // The context must be an Activity, because its content view's root is where the
                // overlay is attached.
                ViewGroup layout = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content).getRootView();
                mProgressBar = new ProgressBar(mContext,null, android.R.attr.progressBarStyleLarge);
                mProgressBar.setIndeterminate(true);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                RelativeLayout rl = new RelativeLayout(mContext);
                rl.setGravity(Gravity.CENTER);
                rl.addView(mProgressBar);
                layout.addView(rl, params);
                hide();
            }
            public void show() { mProgressBar.setVisibility(View.VISIBLE); }
            public void hide() { mProgressBar.setVisibility(View.INVISIBLE);}
        }

    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Only the bytes actually read are written
     * each time. The caller opens and closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void metod_import_gpx() {
        // Builds a file picker for the GPX folder. It lists entries ending in ".gpx" and also
        // subfolders; choosing one parses it with import_gpx_step2.
        File file = new File(Environment.getExternalStorageDirectory()+"//raus_gpx//");
        try {
            file.mkdirs();
        }catch(SecurityException se){ Log.e(TAG, "unable to write on the sd card " + se.toString());
            Toast.makeText(this,"unable to write on the sd card",Toast.LENGTH_SHORT).show();}
        if(file.exists()){//проверяю наличие папки
            FilenameFilter filter = new FilenameFilter() {//и прокручиваю фильтр файлов по универсальным условиям
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return filename.endsWith(".gpx") || sel.isDirectory();
                }
            };
            // If the folder could not be created, the picker gets an empty list instead.
            mFileList = file.list(filter);
        } else mFileList= new String[0];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("SD/raus_gpx/");

        //"Cancel" button closes the dialog
        builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setItems(mFileList, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The chosen index maps straight into mFileList, which this method filled just
                // before showing the dialog. Read errors are only printed, and no toast is shown.
                mChosenFile = mFileList[which];
                try {
                    import_gpx_step2(mChosenFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    /**
     * Reads the GPX file line by line with plain string matching instead of an XML parser. Each
     * waypoint's start tag must be on a single line, and its name must be on a line of its own.
     * Each closing wpt tag stores one note, then the collected values are reset for the next
     * waypoint.
     */
    private void import_gpx_step2(String FILENAME_gpx) throws IOException {
        String NAME_POINT = "", LAT_POINT = null, LON_POINT = null;
        int i = 1, countPointImport =0;

        File file = new File(Environment.getExternalStorageDirectory()+"//raus_gpx//");
        // The file is opened from the fixed GPX folder under external storage, not from
        // dir_for_gpx.
        FileInputStream fileInputStream = new FileInputStream(file + "/" + FILENAME_gpx);
        String line = null;
        BufferedReader readMyStringHtml = new BufferedReader(
                new InputStreamReader(fileInputStream));

        while ((line = readMyStringHtml.readLine()) != null) {
            // Matches only start tags where lat comes before lon and both sit on the same line.
            // For the line <wpt lat="55.75" lon="37.61">, the text after lat=" is cut at " lon="
            // to give "55.75", and the text after " lon=" is cut at "> to give "37.61". Start tags
            // with other attribute orders or layouts are skipped.
            if (line.contains("<wpt lat=\"") && (line.contains("\" lon=\"")) && (line.contains("\">"))) {
                LAT_POINT = line.substring(line.indexOf("lat=\"") + 5);
                LAT_POINT = LAT_POINT.substring(0, + LAT_POINT.indexOf("\" lon=\""));
                LON_POINT = line.substring(line.indexOf("\" lon=\"") + 7);
                LON_POINT = LON_POINT.substring(0, LON_POINT.indexOf("\">"));
            }
            // A name counts only after a waypoint start has been seen, so name tags in the file
            // header are ignored.
            if (line.contains("<name>") && (line.contains("</name>")) && (LAT_POINT != null)) {
                NAME_POINT = line.substring(line.indexOf("<name>") + 6);
                NAME_POINT = NAME_POINT.substring(0, NAME_POINT.indexOf("</name>"));
                // Empty names are numbered in order: the first becomes "1", the next "2", and so
                // on. A waypoint with no name line at all is stored with an empty name.
                if (NAME_POINT.isEmpty()) {
                    NAME_POINT = String.valueOf(i);
                    i++;
                }
            }
            // The note is stored with the coordinate text exactly as it appeared in the file,
            // longitude before latitude.
            if (line.contains("</wpt>") && LAT_POINT != null) {
                try {
                    LonDouble = Double.parseDouble(LON_POINT);
                } catch (NumberFormatException e) {
                }
                try {
                    LatDouble = Double.parseDouble(LAT_POINT);
                } catch (NumberFormatException e) {
                }
                mDbHelper.createNote(NAME_POINT, LON_POINT, LAT_POINT);
                countPointImport++;
                LAT_POINT=null;
                LON_POINT=null;
                NAME_POINT="";
                LatDouble = 0.0;
                LonDouble = 0.0;
            }
        }
        // The reader is closed only when the loop finishes normally; an IOException goes up to the
        // caller.
        readMyStringHtml.close();

        // Reports how many waypoints were stored and rebuilds the list so they appear at once.
        Toast.makeText(this, "A successful import of " + countPointImport + "  points", Toast.LENGTH_LONG).show();
        fillData();
    }

    private void loadFileList() {

        getPrefs();
        File file = new File(dir_for_gpx);
        try {
            file.mkdirs();
        }
        catch(SecurityException se){
            Log.e(TAG, "unable to write on the sd card " + se.toString());
            Toast.makeText(this,"unable to write on the sd card "+ se.toString(),Toast.LENGTH_SHORT).show();}
           if(file.exists()){//проверяю наличие папки
             FilenameFilter filter = new FilenameFilter() {//и прокручиваю фильтр файлов по универсальным условиям
             public boolean accept(File dir, String filename) {
                File sel = new File(dir, filename);
                return filename.contains(FTYPE) || sel.isDirectory();
             }
             };
              mFileList =file.list(filter);
           } else mFileList = new String[0];

        if (mFileList.length > 0 ) showDialog(DIALOG_LOAD_FILE);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(id==DIALOG_LOAD_FILE) {

            builder.setTitle("Choose your file");
            if(mFileList == null) {
                dialog = builder.create();
                Log.e(TAG, "Showing file picker before loading the file list");
                return dialog;
            }
            builder.setItems(mFileList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    mChosenFile = mFileList[which];
                    try {
                        FROM_gpx_to_BD_New();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                 }
            });

        }
        dialog = builder.show();
        return dialog;
    }

    private void StartAsincRead(){
        new AsyncClass(this).execute();
    }
    private void FROM_gpx_to_BD_New()throws IOException {
        String NAME_POINT = "", LAT_POINT = null, LON_POINT = null;
        int i = 1, countPointImport =0;

        new AsyncClass(this).execute();

        FileInputStream fileInputStream = new FileInputStream(dir_for_gpx + "/" + mChosenFile);
        String line = null;
        BufferedReader readMyStringHtml = new BufferedReader(
                new InputStreamReader(fileInputStream));

        while ((line = readMyStringHtml.readLine()) != null) {
            if (line.contains("<wpt lat=\"") && (line.contains("\" lon=\"")) && (line.contains("\">"))) {
                LAT_POINT = line.substring(line.indexOf("lat=\"") + 5);
                LAT_POINT = LAT_POINT.substring(0, + LAT_POINT.indexOf("\" lon=\""));
                LON_POINT = line.substring(line.indexOf("\" lon=\"") + 7);
                LON_POINT = LON_POINT.substring(0, LON_POINT.indexOf("\">"));
                }
            if (line.contains("<name>") && (line.contains("</name>")) && (LAT_POINT != null)) {
                NAME_POINT = line.substring(line.indexOf("<name>") + 6);
                NAME_POINT = NAME_POINT.substring(0, NAME_POINT.indexOf("</name>"));
                if (NAME_POINT.isEmpty()) {
                    NAME_POINT = String.valueOf(i);
                    i++;
                }
            }
            if (line.contains("</wpt>") && LAT_POINT != null) {
                mDbHelper.createNote(NAME_POINT, LON_POINT, LAT_POINT);
                countPointImport++;
                LAT_POINT=null;
                LON_POINT=null;
                NAME_POINT="";
            }
        }
        readMyStringHtml.close();

        Toast.makeText(this, "A successful import of " + countPointImport + "  points", Toast.LENGTH_LONG).show();
        fillData();
    }

    /**
     * Shows a "Please wait" progress dialog while the background step sleeps for two seconds, then
     * dismisses it. It does no other work.
     */
    public class AsyncClass extends AsyncTask<Void, String, Void> {

        private Context context;
        ProgressDialog dialog;
        public AsyncClass(Context context) {
            this.context = context;
            dialog = new ProgressDialog(this.context);
        }
        protected void onPreExecute() {
            //setting progressbar title
            dialog.setTitle("Please wait");
            //showing the progressbar
            dialog.show();
        }

        protected Void doInBackground(Void... arg) {

            SystemClock.sleep(2000);

            return null;
        }
        protected void onPostExecute(Void unused) {

            //close progressBar after doInBackground finish
             dialog.dismiss();
        }
     }

    private void FROM_gpx_to_BD(){
        new AsyncClass(this).execute();
        Document doc = null;
        Location[] Tp = null;
        try {
            DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
            db.setExpandEntityReferences(false);
            DocumentBuilder parser = db.newDocumentBuilder();
            doc = parser.parse(new FileInputStream(mPath + "/" + mChosenFile));
        }catch (Exception e) {}

        NodeList nodes = doc.getElementsByTagName("wpt");
        int k = nodes.getLength();
        Tp = new Location[k];

        for (int j = 0; j <k; j++) {
            Node curr = nodes.item(j);
            NamedNodeMap attr = curr.getAttributes();
            Tp[j] = new Location("MyTrackPoints");
            Tp[j].setLatitude(Double.parseDouble(attr.item(0).getNodeValue()));
            Tp[j].setLongitude(Double.parseDouble(attr.item(1).getNodeValue()));
            String s_lat_gps = Double.valueOf(Double.parseDouble(attr.item(0).getNodeValue())).toString();
            String s_lon_gps = Double.valueOf(Double.parseDouble(attr.item(1).getNodeValue())).toString();
            String stringInt = Integer.toString(j); //convert integer to string
            String TitleTP = mChosenFile + " " + stringInt;
            mDbHelper.createNote(TitleTP, s_lon_gps, s_lat_gps);
        }
        Toast.makeText(this, "A successful import of " + k + "  points", Toast.LENGTH_LONG).show();
        fillData();
    }

    /**
     * Copies the app database file named "data" byte for byte to database_raus.backup in the
     * raus_backup folder, creating the folder if needed. A failure to open or copy shows the
     * failure toast.
     */
    private void backUpBD() {//архивация базы данных
        InputStream input = null;
        OutputStream output = null;
        try {
              input = new FileInputStream(getDatabasePath("data"));
              File file = new File(Environment.getExternalStorageDirectory()+"//raus_backup//");
              if(!file.exists()) {
                   file.mkdirs();
              }
              output = new FileOutputStream(file.getPath()+"/"+"database_raus.backup");
              byte[] buffer = new byte[1024];
              int length;
              // The loop stops when read returns 0 or -1. For a file stream that happens at end of
              // file.
              while ((length=input.read(buffer))>0){
                  output.write(buffer,0,length);
              }
              output.flush();
              output.close();
              input.close();
              Toast.makeText(this, "Backup Done Succesfully!", Toast.LENGTH_LONG).show();

        } catch (FileNotFoundException e) {
           Toast.makeText(this, "Backup Unsuccesfull!", Toast.LENGTH_LONG).show();
           e.printStackTrace();
        } catch (IOException e){
           Toast.makeText(this, "Backup Unsuccesfull!", Toast.LENGTH_LONG).show();
           e.printStackTrace();
        } finally {
           // Closes the streams again in case an exception skipped the closes inside the try
           // block. Errors here are ignored.
           try {
               if (input != null) input.close();
               if (output != null) output.close();
           } catch (IOException e) {
               // NOOP
           }
        }
    }

    /**
     * Overwrites the database file with the backup copy, then reopens the helper and refreshes the
     * list. The reopen and refresh happen even when the copy fails.
     */
    private void RestorBD() { // восстановление базы данных из резерва
        // The helper is closed before the file is overwritten, so no open connection is using the
        // file while it is replaced.
        mDbHelper.close();
        InputStream input = null;
        OutputStream output = null;
        try {
                File file = new File(Environment.getExternalStorageDirectory() + "//raus_backup//");
                input = new FileInputStream(file.getPath() + "/" + "database_raus.backup");
                // Opening the output truncates the current database file. The backup file is
                // opened first, so a missing backup fails before the database is touched.
                output = new FileOutputStream(getDatabasePath("data"));
                byte[] buffer = new byte[1024];
                int length;
                while ((length = input.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.flush();
                output.close();
                input.close();
                Toast.makeText(this, "Import Done Succesfully!", Toast.LENGTH_LONG).show();

            } catch (FileNotFoundException e) {
                Toast.makeText(this, "Import Unsuccesfull!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (IOException e) {
                Toast.makeText(this, "Import Unsuccesfull!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } finally {
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            mDbHelper.open();
            fillData();
    }

    protected Dialog onCreateDialog2(int id) {
        super.onCreateDialog(id);
        switch (id) {
            case PROGRESS:
                Dialog dialog2 = new Dialog(this);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("Please, wait...");
                progressDialog.setMessage("Copying points...");
                progressDialog.setIndeterminate(true);
                return progressDialog;
            default:
                return null;
            }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Saves the fix for the compass arrow code, then recomputes every distance from it.
        latChanged = location.getLatitude();
        lonChanged = location.getLongitude();
        ChangedAdapter(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override
    public void onProviderEnabled(String provider) { }
    @Override
    public void onProviderDisabled(String provider) { }

    /**
     * Recomputes only the distance text for each waypoint from the given fix, in the same query
     * order as fillData. Other arrays are left as they are. Nothing is done while the user is
     * dragging the list.
     */
    private void ChangedAdapter(Location loc) {
        if(setOnTouch==false) {
             Cursor notesCursor;
             if(chek_alphabet==false) notesCursor = mDbHelper.fetchAllNotes();
             else notesCursor = mDbHelper.fetchAllNotesAlphabet();

                if (notesCursor.getCount()>0) {
                    notesCursor.moveToFirst();
                    DISTANS_POINT_ARRAY.clear();

                    do {
                        /* расчитываем растояние        */
                        Location ViewLocation = new Location("");
                        ViewLocation.setLatitude(loc.getLatitude());
                        ViewLocation.setLongitude(loc.getLongitude());
                        Location PointLocation = new Location("");
                        PointLocation.setLatitude(notesCursor.getFloat(3));
                        PointLocation.setLongitude(notesCursor.getFloat(2));
                        // distanceTo returns metres as a float, and the cast truncates it. The km
                        // part is the integer division and the metres part is the remainder: 12345
                        // m becomes 12 km and 345 m.
                        int distance = (int)ViewLocation.distanceTo(PointLocation);
                        int km = distance/1000;
                        int mn = distance - km*1000;
                        String distanceW = km+getResources().getString(R.string.km)+" "+mn+getResources().getString(R.string.meter);
                        DISTANS_POINT_ARRAY.add(distanceW);
                        notesCursor.moveToNext();
                    }while(notesCursor.isAfterLast() == false);
                    // Replaces only distance_point; reloadList then shows it with the existing
                    // names, coordinates and images.
                    distance_point = DISTANS_POINT_ARRAY.toArray(new String[DISTANS_POINT_ARRAY.size()]);

                    reloadList(" из смены локации");
                }
                notesCursor.close();
        }
    }

    //Перезагружаем адаптер на ходу с сохранением первой видимой позиции
    private void reloadList(String source) {
        // Rebuilds the adapter only when no finger is dragging and the list is idle. When the list
        // has no laid-out rows, getLastVisiblePosition is -1 and the rebuild is skipped. The
        // source argument is not used.
        if(setOnTouch==false && scroll_State==0) {
          if(list.getLastVisiblePosition()>-1){
           FirstPosition = list.getFirstVisiblePosition();
           adapter = new CustomList(Notepadv3.this,name_point,lat_point,lon_point,distance_point,imageId);
           list.setAdapter(adapter);
           // Scrolls back to the row that was first on screen, so periodic updates do not jump the
           // list to the top.
           list.setSelection(FirstPosition);
          }
        }
    }

    //обработчик кликов диалогового окна IWOD (выбор действия)
    protected void showSelect(int id,long rowId) {
        // Runs the action chosen in the dialog opened by RunDialogEvent: 0 navigate, 1 edit, 2
        // delete, 3 share. Only the branch matching id runs.
        mRowId = rowId;
        if(id==0){ //go to
            final LocationManager mlocManager;
            mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Navigation is started only if the GPS provider is enabled; otherwise a toast
            // explains that quick start is not possible.
            Boolean gps_enabeled_navi =  mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(gps_enabeled_navi){
              Cursor notes = mDbHelper.fetchNote(mRowId);
              startManagingCursor(notes);
              mTitleText = notes.getString(notes.getColumnIndexOrThrow("title"));
              mLonText = notes.getString(notes.getColumnIndexOrThrow("keylon"));
              mLatText = notes.getString(notes.getColumnIndexOrThrow("keylat"));
              // The stored coordinates are parsed as floats before being written to preferences.
              // Text that is not a number throws NumberFormatException.
              float keylonf= Float.valueOf(mLonText.toString());
              float keylatf= Float.valueOf(mLatText.toString());

              SharedPreferences SH_Pref;
              SharedPreferences.Editor editSharedPreferences;
              SH_Pref =  getSharedPreferences(SHARED_PREFERENCES_NAME,MODE_PRIVATE);
              editSharedPreferences = SH_Pref.edit();
              editSharedPreferences.putFloat(LATITUDEIN,keylatf);
              editSharedPreferences.putFloat(LONGITUDEIN,keylonf);
              editSharedPreferences.putString(NAMEDOM,mTitleText);
              editSharedPreferences.commit();

               // Same restart order as the context-menu quick start: stop both services, then
               // start ServisGoHome with the target already committed.
               stopService(new Intent(this, ServisGoHome.class));
               stopService(new Intent(this, FineTarget.class));
               startService(new Intent(this, ServisGoHome.class));
               stopManagingCursor(notes);
               notes.close();
            } else {
                Toast.makeText(this,"No power to the GPS module in your device. Quickstart is not possible!",Toast.LENGTH_LONG).show();
                }
         }
        if(id==1){
            // NoteEdit receives the row id under "_id", so it can open that row for editing.
            Intent i = new Intent(this, NoteEdit.class);
            i.putExtra("_id", rowId);
            startActivityForResult(i, ACTIVITY_EDIT);
        }
        if(id==2) {
            // Deletes by database id and then rebuilds all arrays, so positions stay in line with
            // the table.
            mDbHelper.deleteNote(rowId);
            fillData();
        }
        if(id==3){ //share
                Cursor notes = mDbHelper.fetchNote(mRowId);
                startManagingCursor(notes);

                mTitleText = notes.getString(notes.getColumnIndexOrThrow("title"));
                mLonText = notes.getString(notes.getColumnIndexOrThrow("keylon"));
                mLatText = notes.getString(notes.getColumnIndexOrThrow("keylat"));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The share text combines the waypoint label, the name, a map place link built
                // from the latitude and longitude text, and a sent-from line with the app name.
                // The name is also used as the subject.
                String strBody = getString(R.string.waypoint)+ ": " + mTitleText+ " " +
                            "https://www.google.ru/maps/place/" + mLatText + "," + mLonText+" "+
                                                                    getString(R.string.sent_from)+ ": "+getString(R.string.app_name)+"!";

                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mTitleText);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, strBody);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
                stopManagingCursor(notes);
                notes.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Refreshes the list after any return from NoteEdit, whatever the request or result code,
        // so creations and edits appear.
        super.onActivityResult(requestCode, resultCode, intent);
        fillData();
    }

    //Извлекаем путь из настроечного класса Preference
    private void getPrefs() {
        // Reads the GPX folder path stored under "iHomePath" in the default preferences, falling
        // back to DefoltPath when no value is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        dir_for_gpx = prefs.getString("iHomePath", DefoltPath); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case INSERT_ID:
                createNote();
                return true;
            case RESTOR:
                // Restore, backup and GPX import all run directly on the UI thread from these
                // items. Only the first-time asset copy runs in the background.
                RestorBD();
                return true;
            case BACK_UP:
                backUpBD();
                return true;
            case FROM_gpx:
                check_mPath_mkdirs();
                return true;
            // The action-bar up arrow, enabled in onCreate, acts like the back button.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private static String getRandomString(int sizeOfRandomString)
    {
        Random random=new Random();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    private void qwik_startyng() {

    }

}

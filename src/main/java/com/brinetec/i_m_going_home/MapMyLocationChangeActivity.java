/*
 * Shows a map with the saved home point and every saved target point, lets a long press pick a new
 * point to edit, and draws a line from home to the first location fix. The home point lives in
 * shared preferences under the latitude, longitude and name keys, and the targets come from the
 * notes database. A long press writes its coordinates into those keys and opens NoteEdit. A target
 * balloon's START view copies that target into the same keys and restarts ServisGoHome. onCreate
 * must fill the controller and layout fields before the overlay, balloon and location callbacks
 * use them.
 */
package com.brinetec.i_m_going_home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.i_m_going_home.lite.R;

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

public class MapMyLocationChangeActivity extends Activity implements OnMyLocationListener {
	
/* mView LinearLayout for add GPS coordinates */
    LinearLayout mView;
    OverlayManager mOverlayManager;
    OverlayRect overlayRect;
    MapController mMapController;

/* sloikarty - map layer from settings getString("listKart" (scheme, satellite, people)  */
    String sloikarty; 
    /**
     * Created in show_all_point and reopened by each TargetBalloonItem constructor, so balloons
     * can only be built after show_all_point has assigned it.
     */
    private NotesDbAdapter mDbHelper;   
  		
    
	/**
	 * Assigned in TargetBalloonItem.inflateView and shared by every target balloon, so it ends up
	 * pointing at the last inflated view.
	 */
	TextView cityControl;
	
	/**
	 * The name and keys below are the same values NoteEdit uses, so both screens read and write
	 * one stored home point.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";	
	
	public static final String LATITUDEIN = "latitudeIN";
	public static final String LONGITUDEIN = "longitudeIN";
	public static final String NAMEDOM= "namedomIN";
	
	/**
	 * Home point coordinates; the long-press handler rewrites them and OverlayRect reads them when
	 * it is built.
	 */
	public float domlat;
	public float domlon;
	public float domlat_from_bd;
	public float domlon_from_bd;
	
	public double first_gps_lon ; 
	public double first_gps_lat;
	
	/**
	 * Becomes true on the first location fix, so OverlayRect is created once per activity
	 * instance.
	 */
	boolean get_first_gps = false;
	
	int Current_target_id;
	String Current_target_name;
	
	int current_target_id_ballon;
	String name_from_database;
	String name_point_target;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
       setTitle(R.string.app_name);
       setContentView(R.layout.yandex_map_new);
             
    /*  Get mMapView and turn on BuiltIn Zoom controller */
        MapView mMapView = (MapView) findViewById(R.id.map);
        mMapView.showBuiltInScreenButtons(true);
    /*  Get MapController  */
        mMapController = mMapView.getMapController();       
    /* Add_USER_location_item */
        mMapController.getOverlayManager().getMyLocation().addMyLocationListener(this);       
    /* add LONG TOUCH on myOverlay (MY) */
        MyOverlay myOverlay = new MyOverlay(mMapController, mMapView, getBaseContext());
        mMapController.getOverlayManager().addOverlay(myOverlay);        
    /* mView LinearLayout for add GPS coordinates */
        mView = (LinearLayout) findViewById(R.id.view);        
        
/* choose map layer from settings getString("listKart" (scheme, satellite, people)  */
        sloikarty = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("listKart", "satellite");    
        // Layer indices are positional: 0 for scheme, 1 for satellite, 2 for people. For example,
        // "people" on a map that lists only two layers falls back to index 1. A value matching
        // none of the three cases leaves the map's current layer unchanged.
        List<MapLayer> l = mMapController.getListMapLayer();   
        if (sloikarty.equals("satellite")){
            mMapController.setCurrentMapLayer(l.get(1));
        }
        if (sloikarty.equals("scheme")){
            mMapController.setCurrentMapLayer(l.get(0));
        }
        if (sloikarty.equals("people")){
            if (l.size()>2) mMapController.setCurrentMapLayer(l.get(2));
            else mMapController.setCurrentMapLayer(l.get(1));
        }
/* show home point and all saved target points   */
        showObject();
        show_all_point();
    }    
    
 private void show_all_point() {
	Resources res = getResources();  
	mDbHelper = new NotesDbAdapter(this);
	mDbHelper.open();	
	Cursor GeoPointCursor =  mDbHelper.fetchAllNotes();
	Overlay overlay = new Overlay(mMapController);
	int count = GeoPointCursor.getCount();
	// Rows are read from last to first, taking the id from column 0, longitude from column 2 and
	// latitude from column 3. With three rows, the loop reads rows 3, 2 and 1 and then stops on
	// the count, so it never reads past the first row. An empty cursor adds an empty overlay.
	GeoPointCursor.moveToLast();
		
	for (int i = 0; i < count; i++) {
		Current_target_id = GeoPointCursor.getInt(0);		
		domlon_from_bd = (float)GeoPointCursor.getDouble(2);
		domlat_from_bd = (float)GeoPointCursor.getDouble(3);
		GeoPointCursor.moveToPrevious();
        /* OverlayItem */
		OverlayItem newpoint = new OverlayItem(new GeoPoint(domlat_from_bd, domlon_from_bd), res.getDrawable(R.drawable.drag1));
        /* For item we change TargetBalloonItem */
		TargetBalloonItem balloon_newpoint = new TargetBalloonItem(this, newpoint.getGeoPoint(), Current_target_id);
		balloon_newpoint.setOnViewClickListener(); 
		newpoint.setBalloonItem(balloon_newpoint);
		overlay.addOverlayItem(newpoint);
		  
	}
	mMapController.getOverlayManager().addOverlay(overlay);
	GeoPointCursor.close();
	mDbHelper.close();
 }
    
    private void showObject() {
    	SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);  
    	/* Read defaults preferenses */
    	    domlat = settings.getFloat(LATITUDEIN, 0.0f);
    	    domlon = settings.getFloat(LONGITUDEIN, 0.0f);
    	    String nohome = getString(R.string.nohomee);
    	    String defaultt = settings.getString(NAMEDOM, nohome);  	
        	Resources res = getResources();  
    	    Overlay overlay = new Overlay(mMapController);
            /* OverlayItem */
            OverlayItem homeItem = new OverlayItem(new GeoPoint(domlat, domlon), res.getDrawable(R.drawable.drag2));
            /* For item we change ImageBalloonItem */
            ImageBalloonItem balloonHome = new ImageBalloonItem(this, homeItem.getGeoPoint());
            balloonHome.setOnViewClickListener(); 
            homeItem.setBalloonItem(balloonHome);
            overlay.addOverlayItem(homeItem);
            mMapController.getOverlayManager().addOverlay(overlay);  	
    }
    
    @Override
    public void onMyLocationChange(MyLocationItem myLocationItem) {
    	// The view is built here and only attached to the layout inside runOnUiThread.
    	final TextView textView = new TextView(this);
    	textView.setText("Type " + myLocationItem.getType() + " GeoPoint [" + 
    			myLocationItem.getGeoPoint().getLat() + "," + 
    			myLocationItem.getGeoPoint().getLon() + "]"); 
    			 	
    // The first fix fixes the line's far end; later fixes only add text lines.
    if(!get_first_gps) {
        get_first_gps = true;
        first_gps_lon = myLocationItem.getGeoPoint().getLon()	;
        first_gps_lat = myLocationItem.getGeoPoint().getLat()	;
        overlayRect = new OverlayRect(mMapController);
        mMapController.getOverlayManager().addOverlay(overlayRect);
		}
		
    	/* We start UI stream */
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			mView.addView(textView);
    			}
    	});
    }
    
/** overlay drawing from the home point to the first GPS fix */
	public class OverlayRect extends Overlay{
		 	MapController mMapController;
			Context mContext;
		    RectRender rectRender;
		    OverlayRectItem overlayRectItem;	        
	        public OverlayRect(MapController mapController) {
	            super(mapController);
	            mMapController = mapController;
	            mContext = mMapController.getContext();
	            rectRender = new RectRender();
	            setIRender(rectRender);
	            // The item's own position (0,0) and icon only anchor it; the drawn shape comes
	            // from the geoPoint list below.
	            overlayRectItem = new OverlayRectItem(new GeoPoint(0.0, 0.0),mContext.getResources().getDrawable(R.drawable.abc_btn_check_material));
	            // The domlat/domlon and first_gps values are read once here, so later changes to
	            // them do not move the line.
	            overlayRectItem.geoPoint.add(new GeoPoint(domlat, domlon));
	            overlayRectItem.geoPoint.add(new GeoPoint(first_gps_lat, first_gps_lon));
	            addOverlayItem(overlayRectItem);
	        }
	        @Override
	        public List<OverlayItem> prepareDraw() {
	            List<OverlayItem> res = new ArrayList<OverlayItem>();
	            overlayRectItem.screenPoint.clear();
	            for(GeoPoint g : overlayRectItem.geoPoint){
	                overlayRectItem.screenPoint.add(mMapController.getScreenPoint(g));
	            }
	            res.add(overlayRectItem);
	            return res;
	        }
	}   

    
/* Long Touch and to recordset */
public class MyOverlay extends Overlay {

    Context mContext;
    MapView mMap;

    public MyOverlay(MapController mapController, MapView map, Context context) {
        super(mapController);
        mMap = map;
        mContext = context;
        mCtrl = mapController;
    }
   
    @Override
    public int compareTo(Object another) {

        return 0;
    }
    
    MapController mCtrl; 
    OverlayRectItem overlayRectItem;    
    RectRender rectRender;
 
    @Override
    public boolean onLongPress(float x, float y) {
    	// Converts the touch position from screen pixels to a map coordinate.
    	GeoPoint g = mCtrl.getGeoPoint(new ScreenPoint(x, y));
    	/*   vibration after long touch*/ 
      Vibrator v = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);      
      // Vibrates for 300 ms to confirm the press.
      v.vibrate(300);
    	/* save LONG TOUCH coordinates in shared preferences and remember domlon and domlat */
      
      SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);  
      SharedPreferences.Editor editor = settings.edit(); // Обообщает об изменении  
	  
	 /* save domlon and domlat */  
	  float lat=(float) g.getLat();
      float lon=(float) g.getLon();    
      editor.putFloat(LATITUDEIN, lat);
	  editor.putFloat(LONGITUDEIN, lon);
  		// commit() writes synchronously, so NoteEdit finds these values when it starts just below.
  		editor.commit(); 
  	/* Read defaults preferenses */
  	    domlat = settings.getFloat(LATITUDEIN, 0.0f);
  	    domlon = settings.getFloat(LONGITUDEIN, 0.0f);
  		CharSequence text1 = getString(R.string.dolgg);
        CharSequence text2 = getString(R.string.shirr);
        CharSequence text3 = getString(R.string.tektadgerr);
        
        /* Open NoteEdit, which reads Lon and Lat from shared preferences */
	    to_rek_note() ;	            	    
		// Returning true marks the long press as handled by this overlay.
		return true;
    }
    
  /* to_rek_note*/
    public void to_rek_note() {
    	Intent i = new Intent(MapMyLocationChangeActivity.this, NoteEdit.class);
    	startActivity(i);
    }
   
}

/* balloon for a saved target point */
	    public class TargetBalloonItem extends BalloonItem implements OnBalloonListener {

    	Context mContext;
	    GeoPoint mgeoPoint;
	    String name_from_database_for_target;
	        public TargetBalloonItem(Context context, GeoPoint geoPoint, int current_target_id) {
	            super(context, geoPoint);
	            mContext = context;
	            current_target_id_ballon = current_target_id;
	            mgeoPoint = geoPoint;
	       	    mDbHelper.open();
	       	    Cursor GeIdGeoPointCursor=  mDbHelper.fetchNote(current_target_id_ballon);
	       	    // Column 1 of the fetched row holds the target's name.
	       	    name_from_database = GeIdGeoPointCursor.getString(1);
	       	    name_from_database_for_target = name_from_database;
	   		    cityControl.setText("{ " + name_from_database +" }");
	   		    
	   		    GeIdGeoPointCursor.close();	
	   	        mDbHelper.close();	   	        
	        }
	         protected ImageView imageView;
	        @Override
	        public void inflateView(Context context) {
	            // Model views for the START and stop controls must exist in this layout under the
	            // ids registered in setOnViewClickListener.
	            model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.balloon_images_layout_targer, null);
        	   
	            cityControl = (TextView) model.findViewById(R.id.balloon_textView);    
	            cityControl.setText("Имя "+ name_from_database +" ");
	          }
	        
	        @Override
	        public void onBalloonAnimationStart(BalloonItem item) {	           
	        }
	        @Override
	        public void onBalloonAnimationEnd(BalloonItem item) {

	        }
	        @Override
	        public void onBalloonShow(BalloonItem item) {
	        }
	        @Override
	        public void onBalloonHide(BalloonItem item) {
	        }
	        
	       /** 
	        * You must set OnBalloonViewClick listener on each view from model layout, if you want to handle onBalloonViewClick. 
	        */
	       public void setOnViewClickListener() {
	            setOnBalloonViewClickListener(R.id.balloon_images_view1, this);
	            setOnBalloonViewClickListener(R.id.balloon_images_view2, this);
	        }
	        
	        
	        @Override
	        public void onBalloonViewClick(BalloonItem item, View view) {	        
	            // Each clickable view carries a String tag, and only the value "START" starts
	            // navigation.
	            String tag =(String)  view.getTag();	          	            
	        	start_or_stop(tag, name_from_database_for_target, mgeoPoint);
	        	}	       
	         
	        private void start_or_stop(String tag, String name_from_database_for_target, GeoPoint mgeoPoint) {
	        	final String LATITUDEIN2 = "latitudeIN";
	        	final String LONGITUDEIN2 = "longitudeIN";
	        	final String NAMEDOM2 = "namedomIN";
	  		    final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";	    
	       
	            // The service is always stopped first. Any tag other than START just stops it,
	            // while START stores this target as the home point and starts the service again.
	            Intent intent = new Intent(mContext, ServisGoHome.class);
	            mContext.stopService(intent);  		    	
			    if(tag.equals("START")){
	     		String title = name_from_database_for_target;
	     		float keylonf = (float) mgeoPoint.getLon();
	     		float keylatf = (float) mgeoPoint.getLat();        	
	     		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);  
	            SharedPreferences.Editor editor = settings.edit(); // Обообщает об изменении    	         	 
	            /* Applay result  in latitudeIN longitudeIN namedomIN */
	            editor.putFloat(LATITUDEIN2, keylatf);
	            editor.putFloat(LONGITUDEIN2, keylonf);
	            editor.putString(NAMEDOM2, title);
	            // The values are committed before startService, so they are already stored when
	            // the service starts.
	            editor.commit();
			    	mContext.startService(intent);
		    	}	            
	            
	    	}
			
      }
      
}

/*
 * Edits a saved point's name and coordinates and stores them both in the notes database and as the
 * current home point in shared preferences. The fields are prefilled from the stored latitude and
 * longitude, which the map's long press writes, and from a database row when an "_id" is given.
 * Saving happens on confirm, on Go, on each pause and before state is saved. Go also restarts the
 * navigation service and returns to DrawerActivity.
 */
package com.brinetec.i_m_going_home.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;


public class NoteEdit extends Activity {

	/**
	 * These extra keys are not read anywhere in this class.
	 */
	public static final String EXT_LON = "exlon";	
	public static final String EXT_LAT = "exlat";
	
	public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
	public static final String LATITUDEIN = "latitudeIN";
	public static final String LONGITUDEIN = "longitudeIN";
	public static final String NAMEDOM= "namedomIN";
	
	private EditText mTitleText;
	private EditText mLonText;
	private EditText mLatText;	
	
	/**
	 * Null until a row exists. Once set, later saves update that row instead of inserting a new
	 * one.
	 */
	private Long mRowId;
	private NotesDbAdapter mDbHelper;
	   

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();		
		
		setContentView(R.layout.note_edit);
		setTitle(R.string.edit_note);
		
		mTitleText = (EditText) findViewById(R.id.title);
		mLonText = (EditText) findViewById(R.id.lonedit);
		mLatText = (EditText) findViewById(R.id.latedit);
		
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);  
        SharedPreferences.Editor editor = settings.edit(); //Обообщает об изменении 
		// A missing preference shows as "0.0" in the field.
		float lonedit = (settings.getFloat(LONGITUDEIN, 0.0f));
		String lonstr = Float.toString(lonedit);
		mLonText.setText(lonstr);
		float latedit = (settings.getFloat(LATITUDEIN, 0.0f));
		String latstr = Float.toString(latedit);
		mLatText.setText(latstr);	
		
		String nulldom = getString(R.string.nulldomm);				
		mTitleText.setText(nulldom);
		
		Button confirmButton = (Button) findViewById(R.id.confirm);
		Button GoButton = (Button) findViewById(R.id.saveGo);
		
		// A row id kept across recreation comes first; otherwise the "_id" extra from the starting
		// intent is used.
		mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("_id");
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();
            mRowId = extras != null ? extras.getLong("_id")
                                    : null;
        }
       
        // When a row id exists, database values replace the prefilled preference values.
        populateFields();
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Coordinates that are not numbers keep the editor open; otherwise the point is
				// saved (again in onPause() as finish() leaves) and the home screen comes forward.
				if (!saveState()) return;
				setResult(RESULT_OK);
				finish();
				Intent intent = new Intent(getApplicationContext(), DrawerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		GoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// As with confirm, non-numeric coordinates keep the editor open.
				if (!saveAndGo()) return;
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void populateFields() {
        if (mRowId != null) {
            // The cursor is managed by the activity, so its lifecycle follows this screen.
            Cursor note = mDbHelper.fetchNote(mRowId);
            startManagingCursor(note);
            mTitleText.setText(note.getString(
                        note.getColumnIndexOrThrow("title")));
             mLonText.setText(note.getString(
                    note.getColumnIndexOrThrow("keylon")));
             mLatText.setText(note.getString(
                    note.getColumnIndexOrThrow("keylat")));
        }
    }
	
	   @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // Saving here and storing the id means a recreated editor updates the same row.
	        saveState();
	        outState.putSerializable("_id", mRowId);
	    }
	   
	    @Override
	    protected void onPause() {
	        super.onPause();
	        // Saves on every pause, so leaving the screen by any path keeps the edits.
	        saveState();
	    }
	    
	    @Override
	    protected void onResume() {
	        super.onResume();
	        // Reloads the row's stored values, replacing unsaved text only when a row id exists.
	        populateFields();
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        mDbHelper.close();
	    }
	    
	   /** Saves nothing and returns false when a coordinate field does not hold a number. */
	   private boolean saveState() {
	        String title = mTitleText.getText().toString();
	        /* Read coordinates from the edit fields */
	    		float keylonf, keylatf;
	    		try {
	    			// Both fields must parse. For example, "37.6" and "55.75" pass, while "" or
	    			// "abc" throw, so nothing is written and false comes back.
	    			keylonf = (Float.valueOf(mLonText.getText().toString()));
	    			keylatf = (Float.valueOf(mLatText.getText().toString()));
	    		} catch (NumberFormatException e) {
	    			return false;
	    		}
	    		// The database keeps the coordinates as the text typed, while preferences keep the
	    		// parsed floats.
	    		String keylon = mLonText.getText().toString();
	    		String keylat = mLatText.getText().toString();
	        
	    		 SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);  
	             SharedPreferences.Editor editor = settings.edit(); // Обообщает об изменении    	 
	    		/* Applay result  in latitudeIN longitudeIN namedomIN */
	    		editor.putFloat(LATITUDEIN, keylatf);
	    		editor.putFloat(LONGITUDEIN, keylonf);
	    		editor.putString(NAMEDOM, title);
	           editor.commit();
	        
	        if (mRowId == null) {
	            long id = mDbHelper.createNote(title, keylon, keylat);
	            // Only an id above zero is kept; otherwise mRowId stays null and the next save
	            // tries to insert again.
	            if (id > 0) {
	                mRowId = id;
	            }
	        } else {
	            mDbHelper.updateNote(mRowId, title, keylon, keylat);
	        }
	        return true;
	   }	
	    
	   /**
	    * Does the same save as saveState and then switches navigation to the edited point.
	    */
	   private boolean saveAndGo() {
	        String title = mTitleText.getText().toString();
	        /* Read coordinates from the edit fields */
	    		float keylonf, keylatf;
	    		try {
	    			keylonf = (Float.valueOf(mLonText.getText().toString()));
	    			keylatf = (Float.valueOf(mLatText.getText().toString()));
	    		} catch (NumberFormatException e) {
	    			return false;
	    		}
	    		String keylon = mLonText.getText().toString();
	    		String keylat = mLatText.getText().toString();
	        
	    		 SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);  
	             SharedPreferences.Editor editor = settings.edit(); // Обообщает об изменении    	 
	    		/* Applay result  in latitudeIN longitudeIN namedomIN */
	    		editor.putFloat(LATITUDEIN, keylatf);
	    		editor.putFloat(LONGITUDEIN, keylonf);
	    		editor.putString(NAMEDOM, title);
	           editor.commit();
	        
	        if (mRowId == null) {
	            long id = mDbHelper.createNote(title, keylon, keylat);
	            if (id > 0) {
	                mRowId = id;
	            }
	        } else {
	            mDbHelper.updateNote(mRowId, title, keylon, keylat);
	        }
	        // Both services are stopped before ServisGoHome starts, so only that service runs once
	        // the new values are committed.
	        stopService(new Intent(this, ServisGoHome.class));	    		
	        stopService(new Intent(this, FineTarget.class));
	        startService(new Intent(this, ServisGoHome.class));
	        Intent intent = new Intent(getApplicationContext(), DrawerActivity.class);                    	   
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                    	    
	        startActivity(intent);
	        return true;
	   }
	    
}

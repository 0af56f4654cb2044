/*
 * Runs as a started service that follows GPS fixes and guides the user toward a stored home point.
 * Preferences are read once in onCreate, and the home coordinates are read again on each start.
 * Each fix in onLocationChanged measures great-circle distances between the previous fix, the
 * current fix and home, and compares two bearings. Within the configured arrival distance it plays
 * an arrival clip, stops listening and stops both services. Within 50 m it plays whichever of
 * three beep styles the preferences select. The fields old_lat and old_lon carry the previous fix
 * from one call to the next.
 */
package com.brinetec.i_m_going_home.lite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The service is its own LocationListener, so onCreate can register it directly and each fix comes
 * back to onLocationChanged.
 */
public class FineTarget extends Service  implements LocationListener  {

	/**
	 * The name of the preferences file and its two keys for the home point; onStart reads them
	 * with a default of 0.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
	public static final String LATITUDEIN = "latitudeIN";
	public static final String LONGITUDEIN = "longitudeIN";

	
	 private static final String TAG = "GPS_Service";
	 
	 private static final int NOTIFY_ID = 101;

	 
	 /**
	  * lat/lon is the current fix; old_lat/old_lon is the previous fix, which stays 0 until the
	  * first update; domlat/domlon is home.
	  */
	 public float lat, lon;
	 public float old_lat, old_lon;
	 public float domlat, domlon;
	 public Location LastLocation;
	 /**
	  * The distance in kilometres from the current fix to home; onLocationChanged multiplies it by
	  * 1000 to get metres.
	  */
	 double distance;

	 public String dir ="/raus_wav/";

	 /**
	  * stepdistance runs from the previous fix to the current one, and fastdistance from the
	  * previous fix to home, both in kilometres.
	  */
	 double stepdistance, fastdistance;
	 String levopravo;

	 private NotificationManager mNotifyMgr;

	 /**
	  * beepdistance is the distance to home in whole metres at the last fix. oldbeepdistance is
	  * the value impulsbeeper saw last time, starting at 50, the edge of the beep range.
	  */
	 int beepdistance;
	 int oldbeepdistance = 50;
	 /**
	  * Set to 1 or 0 from the bearing comparison; it stays at 26 when no comparison matches.
	  */
	 int lefrait;

	 private int metrskazat;
	 private int kilometrskazat;



                      boolean CheckboxPreference;
                      String customPref;
                      String ListPreference;
                      String MetrDoDomu;
                      String  editTextPreference;
                      String secondEditTextPreference;
                      String beeperonoff;
                      String ringtonePreference;
                      Float metersgolos;
                      /**
                       * The arrival distance in metres, parsed from the MetrDoDomu preference.
                       */
                      Float fMetrDoDomu;
                      boolean sd_card_sound;
                      

                     
                        
	@Override
	public void onCreate() {
		getString( R.string.sercreatt);
		Log.d(TAG, "onCreate");
		
		// getPrefs must fill the strings before they are parsed, and a non-numeric value makes new
		// Float throw NumberFormatException.
		getPrefs();
		metersgolos = new Float(ListPreference);
		fMetrDoDomu = new Float(MetrDoDomu);
		
	    mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// lm3 is assigned before the permission check, so onStart and onDestroy have a manager
		// even when onCreate returns early. Without either location permission, no updates are
		// requested and no wake lock is taken.
		lm3 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Asks for GPS fixes no more often than every 3500 ms, and only after at least 1.5 m of
		// movement.
		lm3.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3500, 1.5f, this);
		  
		if (!lm3.isProviderEnabled( LocationManager.GPS_PROVIDER )){
		createGpsDisabledAlert();
		}
	    
	 PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    // A partial lock keeps the CPU running with the screen off until onDestroy releases it.
	    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SCREEN_DIM_WAKE_LOCK");
	    wl.acquire();

		}

	private WakeLock wl;

	
	/**
	 * The raw resource id of the clip that saperbeep or impulsbeeper will play.
	 */
	private int beepusskazat;
	/**
	 * Each if that holds overwrites the choice, so the highest threshold passed wins. For example,
	 * beepdistance 23 passes 20 but not 25 and plays im025. At 5 m or less no branch runs, and the
	 * previous id is kept.
	 */
	void saperbeep(){

	
	if (beepdistance > 5){beepusskazat=R.raw.im05;} 
	if (beepdistance > 8){beepusskazat=R.raw.im010;}
	if (beepdistance > 10){beepusskazat=R.raw.im015;}
	if (beepdistance > 15){beepusskazat=R.raw.im020;}
	if (beepdistance > 20){beepusskazat=R.raw.im025;}
	if (beepdistance > 25){beepusskazat=R.raw.im030;}
	if (beepdistance > 30){beepusskazat=R.raw.im035;}
	if (beepdistance > 35){beepusskazat=R.raw.im040;}
	if (beepdistance > 40){beepusskazat=R.raw.im045;}
	if (beepdistance > 45){beepusskazat=R.raw.im050;}

    	
		try{ 
			// Each call builds its own player, and the completion listener stops and releases it,
			// so overlapping beeps do not share one player. Any exception is logged and the beep
			// is skipped.
			final MediaPlayer mMediaPlayer = MediaPlayer.create(FineTarget.this, beepusskazat);
	        	 mMediaPlayer.setLooping(false);
	             mMediaPlayer.start();

	    	      mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
	                      @Override
	                      public void onCompletion(MediaPlayer player) {
	                      	mMediaPlayer.stop();
	    	         	   mMediaPlayer.release();			
	                      	
	                      }
	                  });  
				
		}    catch (Exception e) {Log.e("beep", "error: " + e.getMessage(), e);}
	
	}


/**
 * Plays beepforward when the distance shrank since the last call and beepback when it grew. An
 * equal distance keeps the previous clip. For example, old 50 and new 42 gives beepforward.
 */
void impulsbeeper(){


if(beepdistance < oldbeepdistance){
	beepusskazat=R.raw.beepforward;
} 

	if(beepdistance > oldbeepdistance ){
	beepusskazat=R.raw.beepback;
}
	
	

	try{ 
		final MediaPlayer mMediaPlayer = MediaPlayer.create(FineTarget.this, beepusskazat);
        	 mMediaPlayer.setLooping(false);
             mMediaPlayer.start();

    	      mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                      @Override
                      public void onCompletion(MediaPlayer player) {
                      	mMediaPlayer.stop();
    	         	   mMediaPlayer.release();			
                      	
                      }
                  });  
			
	} 
	catch (Exception e) {Log.e("beep", "error: " + e.getMessage(), e);}

// Stored after playing, so the next call compares against this fix.
oldbeepdistance = beepdistance;
}

/**
 * Created while the service is built on the main thread, so posted runnables run there.
 */
Handler handler = new Handler();

// Releases an arrival player once its clip has played.
final OnCompletionListener releaseOnCompletion = new OnCompletionListener() {
	@Override
	public void onCompletion(MediaPlayer player) {
		player.release();
	}
};

/**
 * Computes the tone off the main thread, then posts playSound back through handler. freqOfTone
 * must be set before the call, because genTone reads it.
 */
void beeper(){

	    Thread genTone = new Thread(new Runnable() {
	        public void run() {
	            genTone();
	            handler.post(new Runnable() {
	                public void run() {
	                    playSound();
	                }
	            });
	        }
	    });
	    genTone.start();

} 
private final int duration = 1; // seconds
private final int sampleRate = 8000;
/**
 * One second at 8000 Hz gives 8000 samples, and generatedSnd holds two bytes for each, 16000 in
 * all.
 */
private final int numSamples = duration * sampleRate;
private final double sample[] = new double[numSamples];
private double freqOfTone; // hz

private final byte generatedSnd[] = new byte[2 * numSamples];

void genTone(){
    // fill out the array
    for (int i = 0; i < numSamples; ++i) {
        sample[i] = Math.sin(2 * Math.PI * i / (sampleRate/freqOfTone)); // (sampleRate/freqOfTone) - 1000 hz = 8
    }

    // convert to 16 bit pcm sound array
    // assumes the sample buffer is normalised.
    int idx = 0;
    for (final double dVal : sample) {
        // scale to maximum amplitude
        final short val = (short) ((dVal * 32767));
        // in 16 bit wav PCM, first byte is the low order byte
        generatedSnd[idx++] = (byte) (val & 0x00ff);
        // The high byte is masked and shifted without sign. For example, val -1 gives 0xff00 after
        // masking and 0xff after the shift.
        generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);

    }
}

// The last tone's track; it is released when the next tone plays or the service is destroyed.
private AudioTrack audioTrack;

/**
 * In static mode the buffer is exactly the size of generatedSnd, and the whole tone is written
 * before play starts, at half volume on both channels.
 */
void playSound(){

    if (audioTrack != null) audioTrack.release();
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
            sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
            AudioTrack.MODE_STATIC);
    audioTrack.write(generatedSnd, 0, generatedSnd.length);
    audioTrack.setStereoVolume(0.5f, 0.5f);
    audioTrack.play();
}


	@Override
	public void onDestroy() {
		// Cancels any notification with NOTIFY_ID, stops the location updates and frees the tone
		// track and the wake lock.
		mNotifyMgr.cancel(NOTIFY_ID);
		Toast.makeText(this, getString(R.string.stopgolserr), Toast.LENGTH_LONG).show();
		
		Log.d(TAG, "onDestroy");
		 lm3.removeUpdates(this);
		 if (audioTrack != null) audioTrack.release();
		 if (wl != null) wl.release();
	}
	
	/**
	 * Service's default onStartCommand calls onStart. Here the GPS check runs again and the home
	 * point is reloaded, falling back to 0,0 when nothing is stored.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		if (!lm3.isProviderEnabled( LocationManager.GPS_PROVIDER )){
			createGpsDisabledAlert();
			}
        
        SharedPreferences sPref; 

	     sPref = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	     domlat = sPref.getFloat(LATITUDEIN, 0);
	     domlon = sPref.getFloat(LONGITUDEIN, 0);
        
   } 
	
	    /**
	     * The dialog cannot be dismissed by tapping outside it. Only the positive button leads to
	     * the location settings.
	     */
	    private void createGpsDisabledAlert() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	         builder
	           .setMessage("Сервис GPS отключен! Для функционрирования прогрмммы необходимы данные GPS сервиса.  Включить сейчас?")
	           .setCancelable(false)
	           .setPositiveButton("Включить GPS",
	              new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               showGpsOptions();
	            }
	           });
	         builder.setNegativeButton("Нет",
	           new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	           }
	       });
	        AlertDialog alert = builder.create();
	        // A service has no window of its own: the dialog shows above other apps where they may
	        // be drawn over, and otherwise the location settings open at once.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
	            // Android O and later need the overlay window type for such windows; older
	            // releases use the system alert type.
	            alert.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
	                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	            alert.show();
	        } else {
	            showGpsOptions();
	        }
	       }
	        private void showGpsOptions() {
	         // The new-task flag is needed because the activity starts from a service context.
	         startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        }
	        

	        
	/**
	 * Computes all three distances and both bearings from old_lat/old_lon before the current fix
	 * replaces them. The threshold checks then run on the results in metres.
	 */
	public void onLocationChanged(Location loc) {
		lat = (float) loc.getLatitude();
		lon = (float) loc.getLongitude();
		
		// haversine: previous point -> home
		double earthRadius = 6367; // earth's mean radius in km
		double dLat   = (old_lat-domlat)*(Math.PI/180);
		double dLong = (old_lon-domlon)*(Math.PI/180);
		// A is the haversine term and C the central angle; radius times C gives the arc length.
		double A =Math.pow(Math.sin(dLat/2),2.0) + Math.cos(domlat* (Math.PI/180)) * Math.cos(old_lat* (Math.PI/180))	* Math.pow(Math.sin(dLong/2),2.0);
		double C  = 2 * Math.atan2(Math.sqrt(A), Math.sqrt(1-A)); 
		fastdistance = earthRadius*C;
		
		// previous point -> current point
	     dLat   = (old_lat-lat)*(Math.PI/180);
	     dLong = (old_lon-lon)*(Math.PI/180);
		 A =Math.pow(Math.sin(dLat/2),2.0) + Math.cos(lat* (Math.PI/180)) * Math.cos(old_lat* (Math.PI/180))	* Math.pow(Math.sin(dLong/2),2.0);
		 C  = 2 * Math.atan2(Math.sqrt(A), Math.sqrt(1-A)); 
		stepdistance = earthRadius*C;
		
		// current point -> home
	     dLat   = (domlat-lat)*(Math.PI/180);
	     dLong = (domlon-lon)*(Math.PI/180);
		 A =Math.pow(Math.sin(dLat/2),2.0) + Math.cos(lat* (Math.PI/180)) * Math.cos(domlat* (Math.PI/180))	* Math.pow(Math.sin(dLong/2),2.0);
		 C  = 2 * Math.atan2(Math.sqrt(A), Math.sqrt(1-A)); 
		distance = earthRadius*C;
		
		lefrait = 26; 

		// bearing of the last step, in degrees
		double lat2 = (Math.PI * old_lat/180);
		double lon2 = (Math.PI * old_lon/180);
		double lat1 = (Math.PI * lat/180);
		double lon1 = (Math.PI * lon/180);
		double aC=Math.cos( lat2 );
		double bC=Math.cos( lat1 );
		double aSin=Math.sin( lat2 );
		double bSin=Math.sin( lat1 );
		double lonD=Math.cos( ( lon1-lon2 ) );
		double lonDsin=Math.sin( ( lon1-lon2 ) );

		double courseY = bC*lonDsin;
		double courseX = aC*bSin - aSin*bC*lonD;
		// atan only returns values between -90 and 90 degrees, so 180 is added when courseX is
		// negative to reach the other half of the circle.
		double courses = Math.toDegrees(Math.atan(-courseY / courseX));
		if (courseX < 0) { courses = courses + 180; }
		// The bearing is wrapped into (-180, 180], negated and turned into radians, and course2
		// then folds it into [0, 2π). For example, 270 gives -90, then +π/2, which is 90 degrees
		// after the conversion below.
		double course1 = -Math.toRadians((courses + 180) % 360 - 180);
		double course2 = course1 - Math.floor(course1/(2*Math.PI))*2*Math.PI;
				
		// bearing from the previous point to home, in degrees
		lat2 = (Math.PI * old_lat/180);
		lon2 = (Math.PI * old_lon/180);
		lat1 = (Math.PI * domlat/180);
		lon1 = (Math.PI * domlon/180);
		aC=Math.cos( lat2 );
		bC=Math.cos( lat1 );
		aSin=Math.sin( lat2 );
		bSin=Math.sin( lat1 );
		lonD=Math.cos( ( lon1-lon2 ) );
		lonDsin=Math.sin( ( lon1-lon2 ) );
		courseY = bC*lonDsin;
		courseX = aC*bSin - aSin*bC*lonD;
		courses = Math.toDegrees(Math.atan(-courseY / courseX));
		if (courseX < 0) { courses = courses + 180; }
		double course3 = -Math.toRadians((courses + 180) % 360 - 180);
		double course4 = course3 - Math.floor(course3/(2*Math.PI))*2*Math.PI;

		
		course2 = 180 * course2 / Math.PI;
		course4 = 180 * course4 / Math.PI;
		
		// The difference of the home bearing and the step bearing lies between -360 and 360. For
		// example, 100 minus 30 gives 70 and lefrait becomes 1. A difference of exactly 0, 180 or
		// -180 matches no branch, so lefrait stays 26 and takes the second string.
		double verny = course4-course2;
		if (verny > 0 && verny < 180 ){lefrait = 1;} 
		if (verny > 0 && verny > 180 ){lefrait = 0;}
		if (verny < 0 && verny > -180 ){lefrait = 0;}
		if (verny < 0 && verny < -180 ){lefrait = 1;}
			
		if (lefrait == 0) { 
			levopravo=" налево ";
		} else {
			levopravo=" направо ";
		}

		// From here on, the next fix measures against this one.
		old_lon = lon;
		old_lat = lat;		
		
		// Truncated to whole metres; for example, 0.0427 km becomes 42.
		int metrdistance = (int) (distance*1000);
		beepdistance = metrdistance;
		// angles of the triangle (law of cosines)
		double teta, mbeta, meta;	
        // When stepdistance or a side is zero, the division is not finite and acos returns NaN.
        teta = Math.acos((distance*distance + stepdistance*stepdistance- fastdistance*fastdistance)  
        		   / (2* distance *stepdistance)); 
        mbeta = Math.acos((fastdistance*fastdistance + stepdistance*stepdistance - distance*distance) 
     		   	 / (2* fastdistance *stepdistance));
        meta = Math.acos((fastdistance*fastdistance + distance*distance - stepdistance*stepdistance)  
     		   	 / (2* fastdistance *distance)); 
        
		int mfastdist=(int) (fastdistance*1000);

			// The checks run only while the previous fix lies within 1000 km of home. On the first
			// fix old_lat/old_lon are still 0, so the distance is measured from 0,0.
			if(mfastdist<1000000){
				metrskazat = R.raw.sil;
				kilometrskazat = R.raw.sil;

            // Arrival happens below the threshold, 20 m by default. The beep checks further down
            // still run in this same call.
            if (metrdistance < fMetrDoDomu){
 				 // With sd_card_sound set, a WAV file in the dir folder on external storage is
 				 // played if it exists; otherwise the bundled clip plays.
 				 if(sd_card_sound){ 
					     File file = new File (Environment.getExternalStorageDirectory().toString()+dir, "tsel0000.wav"); 
					 	    if (file.exists())  
					 	      playRecord("tsel0000.wav"); 
						   else {
							MediaPlayer tsel = MediaPlayer.create(FineTarget.this, R.raw.tsel0000);
							tsel.setOnCompletionListener(releaseOnCompletion);
							tsel.start();
						   }
					 	} 
	 			 if(!sd_card_sound){  
	 				MediaPlayer tsel = MediaPlayer.create(FineTarget.this, R.raw.tsel0000);
	 				tsel.setOnCompletionListener(releaseOnCompletion);
	 				tsel.start();
	 			   }
	 			 
	 			 // Location updates are removed before the pause and the stops, so no further fix
	 			 // can trigger the arrival sound again. The stops come a second later, posted so that
	 			 // the main thread does not wait for them.
	 			 lm3.removeUpdates(this); 
	 			 handler.postDelayed(new Runnable() {
	 				 public void run() {
	 			stopService(new Intent(FineTarget.this,ServisGoHome.class));
	 			stopService(new Intent(FineTarget.this,FineTarget.class));
	 				 }
	 			 }, 1*1000);
            } 

			   // Inside 50 m, beeperonoff picks the sound, and the default "not" matches none of
			   // them. The tone falls 78 Hz per metre: 0 m gives 4000 Hz, 10 m gives 3220 Hz and
			   // 49 m gives 178 Hz.
			   if(metrdistance<50){  
				   if(beeperonoff.equals("tone")){
					   freqOfTone = 4000-metrdistance*78; 
					   beeper();
			          }
			   
				   if(beeperonoff.equals("pulsed")){
					   impulsbeeper();
				   }
				   if(beeperonoff.equals("sapper")){ 
					   saperbeep();
				   }
			   } 
			 
		}
 				
    }

	
	/**
	 * Sends the user to the location settings whenever a provider is turned off.
	 */
	public void onProviderDisabled(String provider) {
		Log.v("Main", "Disabled");

		// A service has no task of its own, so the settings open in a new one.
		Intent intent1 = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent1);
	}

	public void onProviderEnabled(String provider) {
		Log.v("Main", "Enabled");		
	}

	/**
	 * Logs each provider status and shows it as a short toast; other status values are ignored.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			Log.v("Main", "Status Changed: Out of Service");
			Toast.makeText(this, "Status Changed: Out of Service",
					Toast.LENGTH_SHORT).show();
			break;
 		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.v("Main", "Status Changed: Temporarily Unavailable");
			Toast.makeText(this, "Status Changed: Temporarily Unavailable",
					Toast.LENGTH_SHORT).show();
			break;
		case LocationProvider.AVAILABLE:
			Log.v("Main", "Status Changed: Available");
			Toast.makeText(this, "Status Changed: Available",
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

      
	  
	  /**
	   * Reads the WAV file as big-endian shorts. The first 23 shorts (46 bytes) go into audioData
	   * as the header, and the rest are the samples. For example, a 1046-byte file gives 523
	   * shorts and 500 samples.
	   */
	  void  playRecord(String fname) {
	  
	  File sampleList = new File (Environment.getExternalStorageDirectory()+dir+fname);
	   
	  // количество 16-битных отсчётов в звуковом файле
	  int bufferSizeInBytes = (int)(sampleList.length()/2);
	   
	  // заголовочная информация WAV-файла
	  short[] audioData = new short[24];
	   
	  // содержимое сэмпла
	  short[] audioInfo = new short[bufferSizeInBytes];
	   
	  InputStream inputStream = null;
	  try {
	   inputStream = new FileInputStream(sampleList);
	   BufferedInputStream bufferdInputStream = new BufferedInputStream(inputStream);
	   DataInputStream dataInputStream = new DataInputStream(bufferdInputStream);
	   
	   int i = 0, k = 0;
	    while(dataInputStream.available() > 0){
	  
	     short value = dataInputStream.readShort();
	     if(i>=23){
	       // DataInputStream reads big-endian while WAV stores little-endian, so the bytes are
	       // swapped. For example, bytes 34 12 are read as 0x3412 and become 0x1234.
	       audioInfo[k] = (short)((value<<8)&0x0000ff00 | (value>>8)&0x000000ff);
	       k++;
	     } else {
	      audioData[i] = value;
	     }
	     i++;
	    }
	    
	    dataInputStream.close();
	    
	  if ((k & 1) != 0)
	    //обрезание последнего знакоместа
		    k = k-1;
	    
	    // Mono 16-bit at 16000 Hz in stream mode, with a buffer of k bytes.
	    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
	     16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
	     AudioFormat.ENCODING_PCM_16BIT, k,
	     AudioTrack.MODE_STREAM);
	    // The track releases itself once its last sample (marker k) has played.
	    track.setNotificationMarkerPosition(k);
	    track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
	     public void onMarkerReached(AudioTrack played) { played.release(); }
	     public void onPeriodicNotification(AudioTrack played) {}
	    });
	    track.play();
	    // In stream mode, play comes first and write then feeds all k samples on the calling
	    // thread.
	    track.write(audioInfo, 0, k);
	    
	  } catch (FileNotFoundException e) {
	   e.printStackTrace();
	  } catch (IOException e) {
	   e.printStackTrace();
	  } finally {
	   // Closed here too, so a read error does not leave the file open.
	   if (inputStream != null) {
	    try {
	     inputStream.close();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	   }
	  }

	  } 

	    /**
	     * Returning null means the service can only be started, not bound.
	     */
	    @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }

		 /**
		  * Assigned in onCreate and used by onStart, onDestroy and the arrival path.
		  */
		 LocationManager lm3;
		 static final String tag = "Main";
		
	    /* Get Preference Values */
	   private void getPrefs() {
	      // Reads the default preferences, falling back to: checkbox on, listPref "50", MetrDoDomu
	      // "20", beeperselect "not" and SD card voice off.
	      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	      CheckboxPreference = prefs.getBoolean("checkboxPref", true);

	      ListPreference = prefs.getString("listPref", "50");
	      MetrDoDomu = prefs.getString("MetrDoDomu", "20");

	      editTextPreference = prefs.getString("editTextPref", "Nothing has been entered");
	      beeperonoff = prefs.getString("beeperselect", "not");

	      sd_card_sound = prefs.getBoolean("sd_card_voice_use", false); 
	   
	   }
	

}

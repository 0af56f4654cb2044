/*
 * A started foreground service that guides the user toward a stored target point by sound.
 * onCreate reads the preferences, posts the foreground notification, requests GPS updates on a
 * background HandlerThread and holds a partial wake lock. onStart plays a start-up instruction and
 * loads the target's coordinates and name. Each update reaches onLocationChanged, which measures
 * distances and the turn away from the target, refreshes the widget and, unless a quiet period is
 * running, plays a heading clip, then kilometre and metre clips, from .wav files on external
 * storage or from raw resources. A call listener mutes and restores the music stream, and
 * onDestroy undoes the registrations.
 */
package com.brinetec.i_m_going_home.lite;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the LocationListener for its own GPS request, so onLocationChanged and the provider
 * callbacks run on gpsThread, while the lifecycle methods run on the main thread. The fields below
 * carry state between those paths: onStart writes the target, each location update reads it and
 * saves itself as the previous position, and the static stop_all_sound flag opens a ten-second
 * quiet period after each announcement.
 */
public class ServisGoHome extends Service implements LocationListener {

	private static final String	TAG = "GPS_Service";
	/**
	 * Private store holding the target. onStart reads LATITUDEIN and LONGITUDEIN as floats,
	 * defaulting to 0.0, and NAMEDOM as the name, defaulting to "no target"; this class only reads
	 * these entries.
	 */
	public static final String	SHARED_PREFERENCES_NAME = "com.brinetec.settings";
	public static final String	LATITUDEIN = "latitudeIN";
	public static final String	LONGITUDEIN = "longitudeIN";
	public static final String	NAMEDOM = "namedomIN";
	public static final String	CMDNAME = "command";
	public static final String	CMDTOGGLEPAUSE = "togglepause";
	public static final String	SERVICECMD = "com.android.music.musicservicecommand";
	public static final String	TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";

	/**
	 * Created and registered for call-state changes in onCreate; onDestroy passes it again with
	 * LISTEN_NONE to end the callbacks.
	 */
	MyPhoneStateListener		m_cPhoneStateListener;
	TelephonyManager			m_cTelManager;

	/**
	 * Target name from the private store, written into the widget's target text by onStart, by
	 * each widget refresh in onLocationChanged and by onDestroy.
	 */
	public String nemedom;
	/**
	 * Target coordinates in degrees, loaded by onStart; they stay 0 until onStart has run.
	 */
	public float domlat;
	public float domlon;
	/**
	 * Latest position in degrees, narrowed to float at the start of onLocationChanged.
	 */
	public float lat;
	public float lon;
	public int VolumeLevelTest;
	/**
	 * Music-stream volume to restore after a call. onCreate reads it first; nullsound overwrites
	 * it with the current level just before muting, and reverssound writes it back.
	 */
	public int VolumeLevel; //регулировка звука на телефоне
	/**
	 * Previous position in degrees. Both start at 0, so the first update measures its step and
	 * fastdistance from latitude 0, longitude 0.
	 */
	public float old_lat;
	public float old_lon;
	public Location LastLocation;

	String MetrDoDomu;
	/**
	 * Parsed from MetrDoDomu in onCreate; onLocationChanged plays clips only while the distance in
	 * whole metres exceeds this value plus 1, so 22 m and more with the default "20".
	 */
	Float fMetrDoDomu;

	String ListPreference;
    String editTextPreference ;
    String secondEditTextPreference;
    String ringtonePreference;
    String levopravo;
    String podsrazka;

	LocationManager lm;
	/**
	 * Looper thread that receives the location updates; started in onCreate and quit in onDestroy.
	 */
	HandlerThread gpsThread;
	/**
	 * Volatile because onDestroy sets it on the main thread while onLocationChanged reads it on
	 * gpsThread.
	 */
	volatile boolean service_stopped;
	WakeLock wakeLock;
	/**
	 * Side of the target relative to the last step: 1 for right, 0 for left, chosen from the
	 * bearing difference in onLocationChanged.
	 */
	int lefrait;
	/**
	 * Great-circle distances in kilometres: stepdistance from the previous position to the current
	 * one, fastdistance from the previous position to the target, distance from the current
	 * position to the target.
	 */
	double stepdistance;
	double fastdistance;
	double distance;
	/**
	 * Minimum movement in metres passed to requestLocationUpdates, parsed from the listPref
	 * preference (default "50").
	 */
	Float metersgolos;
	/**
	 * Raw resource ids chosen per update for the heading, kilometre and metre clips. gradusskazat
	 * is not reset per update, so an angle that matches no range keeps the heading clip chosen
	 * earlier; the other two are set to the silent clip first on each announcing update.
	 */
	private int gradusskazat;

	private int kilometrskazat;

	private int metrskazat;

	boolean CheckboxPreference ;
	boolean gong_ring;
	String  customPref;
	private String	lang;
	/**
	 * Chooses which start-up clip instructionvoisgo plays: starting0001 when true, starting0000
	 * when false.
	 */
	boolean instruction_off;

	/**
	 * When true, onLocationChanged plays only the heading clip and skips the kilometre and metre
	 * clips and their pauses.
	 */
	boolean distance_voice_use_boolean;

	AudioManager audioManager; // управление звуком телефона
	/**
	 * Static announcement gate: true from stop_sound_in_time until the STOPSPLASH message clears
	 * it SPLASHTIME (10000 ms) later. While true, onLocationChanged skips the widget refresh, the
	 * clips and the FineTarget start.
	 */
	private static boolean stop_all_sound;


	private static final long SPLASHTIME = 10000;
	private static final int STOPSPLASH = 0;
	private static boolean splash_runned;

	
	/**
	 * Created in a field initializer with the no-argument Handler constructor, so it is bound to
	 * the looper of the thread that constructs the service, the main thread; the STOPSPLASH
	 * message that ends the quiet period is handled there, not on gpsThread.
	 */
	private Handler splashHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				Log.d(TAG, "1 stop_all_sound = " + stop_all_sound);
				stop_all_sound = false;
				Log.d(TAG, "2 stop_all_sound = " + stop_all_sound);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Folder under the external storage root where playRecord and the existence checks look for
	 * .wav files; the slashes on both sides let it sit between the root path and a file name.
	 */
	public String dir = "/raus_wav/";
	/**
	 * Per-update flags telling onLocationChanged to play the heading, kilometre or metre clip from
	 * external storage through playRecord instead of from raw resources; the playRecordString
	 * fields below hold the matching file names.
	 */
	public boolean ready_from_card_sound  = false;
	public boolean ready_from_card_kilometr = false;
	public boolean ready_from_card_metr = false;
	public String playRecordString;
	public String playRecordStringKilometr;
	public String playRecordStringMetr ;

	/**
	 * Returns null, so the service cannot be bound and works only as a started service.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
	/**
	 * Mutes the music stream while a call is off-hook and restores it when the phone goes idle;
	 * ringing is only logged, so the stream stays audible until the call is answered.
	 */
	private class MyPhoneStateListener extends PhoneStateListener
	{
		public void onCallStateChanged(int state,String incomingNumber)
		{
			if(state == TelephonyManager.CALL_STATE_RINGING)
			{
				
				Log.d("DEBUG", "CALL_STATE_RINGING");
			}
			if(state==TelephonyManager.CALL_STATE_IDLE)
			{
				Log.d("DEBUG", "IDLE");
				reverssound();
			}
			if(state==TelephonyManager.CALL_STATE_OFFHOOK){
				Log.d("DEBUG", "CALL_STATE_OFFHOOK");
				nullsound();
			}	
		}
	};
	/**
	 * Raw resource ids played in order by instructionvoisgo and playPlaylist; cleared and refilled
	 * with the silent clip as entry 0 by instructionvoisgo and by each announcing update.
	 */
	ArrayList<Integer> playlist;

	/**
	 * The order matters: the locale is set before strings are read, the foreground notification is
	 * posted before the location setup, and the volume and call listener are set up before the
	 * permission check, which can end onCreate early.
	 */
	@Override
	public void onCreate() {
		getPrefs();
		playlist = new ArrayList<Integer>();
		// With the "default" setting lang becomes the device's country code and the locale is left
		// as is; any other value becomes the default Locale and the configuration of the base
		// context, so later getString calls use that language.
		if(lang.equals("default"))lang = getResources().getConfiguration().locale.getCountry();

		else {
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, 
					getBaseContext().getResources().getDisplayMetrics());
		}

		getString(R.string.sercreatt);
		Log.d(TAG, "onCreate");
		runAsForeground();
		// Reads the preferences a second time; this also puts the stored value back into lang,
		// which the branch above may have replaced with a country code.
		getPrefs();
		// Both preferences are stored as strings; new Float throws NumberFormatException for text
		// that is not a number, which ends onCreate with an exception. With the defaults
		// metersgolos is 50 and fMetrDoDomu 20.
		metersgolos = new Float(ListPreference);
		fMetrDoDomu  = new Float(MetrDoDomu);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); // управление звуком телефона
		audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Saved before the call listener is registered, so an IDLE callback arriving before any
		// call restores the level the stream already had.
		VolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //получение уровня звука
		mNotifyMgr = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );	

		m_cPhoneStateListener = new MyPhoneStateListener();
		m_cTelManager  		  = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		m_cTelManager.listen(m_cPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);

		this.lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Without either location permission onCreate returns here: no updates are requested,
		// gpsThread stays null and no wake lock is taken. onDestroy makes the same check and
		// returns before touching lm and gpsThread.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		} else {
			return;
		}
		{
			
			// At most one fix per 1000 ms, and only after moving at least metersgolos metres. Fixes
			// arrive on gpsThread, so the pauses between clips do not block the main thread.
			gpsThread = new HandlerThread(TAG);
			gpsThread.start();
			lm.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					1000,
					metersgolos,
					this,
					gpsThread.getLooper());

			// stopSelf only asks for the service to stop; onCreate carries on and takes the wake
			// lock, which onDestroy then releases.
			if(!this.lm.
				isProviderEnabled(LocationManager.GPS_PROVIDER))
			{

				getString(R.string.noserr);
				stopSelf();
			}

			{
				PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
				wakeLock = 
						mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag2");

				// Partial wake lock keeps the CPU running with the screen off so fixes and
				// announcements go on. onDestroy releases it.
				wakeLock.acquire();

			}

		}
	}

	
	/**
	 * Needed from Android O on, where a foreground notification must name a channel. The channel
	 * is created with IMPORTANCE_NONE; creating it again with the same id on a later start is
	 * accepted by NotificationManager.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void addNotificationOreo() {
        Context context = getApplicationContext();
        Resources res = context.getResources();

        Intent notificationIntent = new Intent(this, stop_GPS_go_home_point_service.class);
        // Tapping the notification starts the stop_GPS_go_home_point_service service. Request code
        // 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        String channelId = "com.brinetec.i_m_going_home.lite";

        NotificationChannel channel = new NotificationChannel(channelId, "My Background Service", NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
				.setContentIntent(pendingIntent)
				.setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.anry_go_blue))
				.setContentText(getString(R.string.setContentText))
				.setContentTitle(getString(R.string.set_go_point))
				.setTicker(getString(R.string.set_go_point_Ticker))
				.setPriority(Notification.PRIORITY_HIGH)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();

        // NOTIFY_ID is shared with onDestroy, which cancels the same notification.
        startForeground(NOTIFY_ID, notification);
	}

    /**
     * Puts the service in the foreground. Before O a notification without a channel is built; any
     * exception there is printed and onCreate continues, the service then running without
     * foreground status.
     */
    private void runAsForeground() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			addNotificationOreo();
		}else {
			try {
				Intent notificationIntent = new Intent(this, stop_GPS_go_home_point_service.class);
				PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.anry_go_blue);


				android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.super_mario_logo)
						.setLargeIcon(icon)
						.setContentText(getString(R.string.setContentText))
						.setContentTitle(getString(R.string.set_go_point))
						.setTicker(getString(R.string.set_go_point_Ticker))
						.setContentIntent(pendingIntent);
				Notification notification = builder.build();
				startForeground(NOTIFY_ID, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static final int NOTIFY_ID = 101;	 
	private NotificationManager mNotifyMgr;	


/**
 * Plays a raw 16-bit mono file from dir at 16000 Hz and blocks the caller until most of it has
 * played. The file is read as shorts, high byte first; the first 23 shorts go to audioData and are
 * not played, and the rest are byte-swapped into audioDataINT. A missing file is printed and
 * nothing plays; any other failure is logged with the file name.
 */
void playRecord(String filename )
{   
	try {                                        
				File myFile = new File (Environment.getExternalStorageDirectory()+dir+filename);	        	
		        // Sizes are in 16-bit samples: a 1046-byte file gives flen 1046 and fsize 523; the
		        // first 23 shorts are skipped, so dataLen ends at 500, about 31 ms of sound at
		        // 16000 Hz.
		        int flen=(int)myFile.length();
		        int fsize =flen/2;
		        short audioData[] = new short  [24];  
		        short audioDataINT[] = new short  [fsize];
				FileInputStream fin = new FileInputStream(myFile); 
				BufferedInputStream bis = new BufferedInputStream(fin); 
				DataInputStream dis = new DataInputStream(bis); 
				int i=0;
				int dataLen=0;
				try {
					// available() counts bytes, so a file of odd length leaves one byte at the
					// end; readShort then throws EOFException, the finally block closes the
					// stream, the outer catch prints it and nothing is played.
					while (dis.available() > 0) { 
						short one= dis.readShort();				
						if (i<23)	{audioData[i] = one;}
						else
						{				
							// sample bytes are swapped to the other byte order
							one= (short) ((one<<8&0xff00)+(one>>8&255)); 
							audioDataINT[dataLen] = one; dataLen=dataLen+1; 
						}
						i=i+1;
					}	
				} finally {
					dis.close();  
				}
				// dataLen is kept even; it serves as the buffer size, the write length and the
				// marker position of the track.
				if ((dataLen&1)!=0) dataLen=dataLen-1;	
				// MODE_STREAM with play() before write(): write blocks until the data is queued,
				// so playRecord returns only near the end of the clip. The track is released when
				// its last sample has played.
				AudioTrack	AudioTrackPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, dataLen, AudioTrack.MODE_STREAM);
				AudioTrackPlayer.setNotificationMarkerPosition(dataLen);
				AudioTrackPlayer.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
					public void onMarkerReached(AudioTrack track) {track.release();}
					public void onPeriodicNotification(AudioTrack track) {}
				});
				AudioTrackPlayer.play();
				AudioTrackPlayer.write(audioDataINT, 0, dataLen);
} catch (FileNotFoundException e) {e.printStackTrace();}
  catch (IOException e1) {e1.printStackTrace();
				}catch (Exception e1) {
					Log.e("Exception", "Error  ServiceGoHome playRecord file =  "+ filename );}
}
/**
 * Plays the start-up instruction on onStart's worker thread. The instruction is added to the
 * playlist as a raw clip unless sd_card_sound is on and the file exists, in which case playRecord
 * plays it at once, blocking, and the playlist keeps only the silent clip. mp then plays entry 0
 * and playPlaylist chains any entries after it.
 */
void instructionvoisgo()
{
	playlistIndex = 0;
	playlist.clear();
	playlist.add(R.raw.sil);
	// Starts the ten-second quiet period, so updates arriving during the instruction do not
	// announce over it.
	stop_sound_in_time();
	if (sd_card_sound){
	if (!instruction_off)
	{
		if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "starting0000.wav").exists())
		{playRecord("starting0000.wav");}
		else playlist_add_starting0000();
	}
	if (instruction_off)
	{
		if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "starting0001.wav").exists())
		{playRecord("starting0001.wav");
		}
		else playlist_add_starting0001();
	}
	}
	if (!sd_card_sound){
		if (!instruction_off)
		{
			playlist_add_starting0000();
		}
		if (instruction_off)
		{
			playlist_add_starting0001();
		}
	}

	// Frees a player left from an earlier start before mp is replaced.
	if (mp != null) mp.release();
	mp = MediaPlayer.create(this, playlist.get(0));
	mp.start();
	if(playlist.size()>1)playPlaylist();
}
	/**
	 * Player for the current playlist entry, shared by instructionvoisgo, the playPlaylist timer
	 * thread and onDestroy.
	 */
	MediaPlayer mp;

	Timer timerPlayList;
	/**
	 * Chains playlist entries with a java.util.Timer: after the current clip's duration plus 100
	 * ms, the timer thread releases mp, creates the next entry and calls itself while entries
	 * remain. With a 600 ms silent clip the instruction starts about 700 ms in. Each call cancels
	 * the previous Timer and makes a new one; playlistIndex must be 0 before the first clip.
	 */
	private void playPlaylist(){
		if(timerPlayList != null)timerPlayList.cancel();
		timerPlayList = new Timer();
		timerPlayList.schedule(new TimerTask() {
			@Override
			public void run() {
				mp.release();
				mp = MediaPlayer.create(ServisGoHome.this, playlist.get(++playlistIndex));
				mp.start();
				if(playlist.size()>playlistIndex+1)playPlaylist();
			}
		}, mp.getDuration()+100);
	}

	private void playlist_add_starting0000()
	{
		playlist.add(R.raw.starting0000);
	}

	private void playlist_add_starting0001()
	{
		playlist.add(R.raw.starting0001);
	}
	private void stop_sound_in_time()
	{
		stop_all_sound = true;
			Message msg = new Message();
			msg.what = STOPSPLASH;
			splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}



	/**
	 * Index of the playlist entry mp is playing; reset to 0 by instructionvoisgo and by each
	 * announcing update.
	 */
	int playlistIndex = 0;
	/**
	 * Beep parameters: one second at 8000 Hz gives 8000 samples, stored as 16000 low-byte-first
	 * bytes in generatedSnd.
	 */
	private final int duration = 1; // seconds
	private final int sampleRate = 8000;
	private final int numSamples = duration * sampleRate;
	private final double sample[] = new double[numSamples];
	private double freqOfTone = 2000; // hz
	
	private final byte generatedSnd[] = new byte[2 * numSamples];

	Handler handler = new Handler();

	/**
	 * Builds the tone on a new thread, then posts playSound to handler, which was created on the
	 * main thread, so playback starts there.
	 */
	void beeper() {
		new Thread(new Runnable() {
			public void run() {
				genTone();
				handler.post(new Runnable() {

					public void run() {
						playSound();
					}
				});
			}
		}).start();
	}

	/**
	 * At 2000 Hz and 8000 samples per second one period spans 4 samples, so sample i is
	 * sin(π·i/2): 0, 1, 0, -1 repeating. Each is scaled by 32767 and stored low byte first; i = 1
	 * gives 32767, bytes 0xFF then 0x7F, and i = 3 gives -32767, bytes 0x01 then 0x80.
	 */
	void genTone(){
			
			for (int i = 0; i < numSamples; ++i) {
				sample[i] = Math.sin(2 * Math.PI * i / (sampleRate/freqOfTone));
			}

			int idx = 0;
			for (final double dVal : sample) {
				final short val = (short) ((dVal * 32767));
				generatedSnd[idx++] = (byte) (val & 0x00ff);
				generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
			}

		}

	/**
	 * Creates a static-mode track for generatedSnd and starts it; in MODE_STATIC the data has to
	 * be written before play().
	 */
	void playSound(){
			final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, numSamples,
					AudioTrack.MODE_STATIC);
			audioTrack.write(generatedSnd, 0, generatedSnd.length);
			audioTrack.play();
		}
	@Override
	public void onDestroy() {
		// Cancels the playlist timer, then stops and frees the playlist player before releasing
		// the reference.
		if(timerPlayList != null)timerPlayList.cancel();
		if (mp != null && mp.isPlaying()) mp.stop();
		if (mp != null) {
			mp.release();
			mp = null;
		}

		// Replaces the widget's distance with "not calculated" and keeps the target name, so the
		// widget stops showing a live distance once the service ends.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews remoteViews_widget = new RemoteViews(getPackageName(), R.layout.widget_initial_layout);
		ComponentName theWidget = new ComponentName(this, widdget_raus.class);
		remoteViews_widget.setTextViewText(R.id.textDomWidget,"not calculated" );
		remoteViews_widget.setTextViewText(R.id.textTargetWidget,nemedom);
		appWidgetManager.updateAppWidget(theWidget, remoteViews_widget);


		// Cancels the foreground notification and releases the wake lock; wakeLock is null when
		// onCreate returned at the permission check.
		mNotifyMgr.cancel(NOTIFY_ID);
		if (wakeLock != null) wakeLock.release();
		m_cTelManager.listen(m_cPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		getString(R.string.stopgolserr);
		Log.d(TAG, "onDestroy");
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			} else {
			return;
		}
		lm.removeUpdates(this);
		// Order: stop the updates, then flag the stop for any update still running on gpsThread,
		// then quit its looper, which drops messages not yet handled.
		service_stopped = true;
		gpsThread.quit();
	}
	/**
	 * Runs on each startService call, after onCreate on the first. It plays the start-up
	 * instruction on its own thread, stops the service if GPS is off, and loads the target into
	 * domlat, domlon and nemedom before refreshing the widget.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		getPrefs();
		String napom = getString(R.string.stwetgolserr);
		Log.d(TAG, "onStart");

		// Plays the instruction off the main thread, since instructionvoisgo may block inside
		// playRecord for the length of a stored file.
		Thread instructionThread = new Thread(new Runnable() {
			public void run() {
				instructionvoisgo();
			}
		});
		instructionThread.setPriority(Thread.MAX_PRIORITY);
		instructionThread.start();

		long when = System.currentTimeMillis();
		@SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.super_mario_logo, napom, when);
		String contentTitle = getString(R.string.napomm);
		String contentText = getString(R.string.runserr);
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN).setClass(
				getApplicationContext(), DrawerActivity.class);

		// Same check as in onCreate; stopSelf lets onStart finish, so the target is still loaded
		// and the widget refreshed.
		if(!this.lm.
				isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			getString(R.string.noserr);
			stopSelf();
		}

		// The target is read again on every start, so a new target stored before startService
		// reaches the running instance.
		SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

		domlat = preferences.getFloat(LATITUDEIN, 0.0f);
		domlon = preferences.getFloat(LONGITUDEIN, 0.0f);
		nemedom = preferences.getString(NAMEDOM, "no target");

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews remoteViews_widget = new RemoteViews(
				getPackageName(), R.layout.widget_initial_layout);

		ComponentName theWidget = new ComponentName(this, widdget_raus.class);

		remoteViews_widget.setTextViewText(R.id.textTargetWidget,nemedom);
		appWidgetManager.updateAppWidget(theWidget, remoteViews_widget);
	}
	
	
    /**
     * Builds a non-cancelable dialog asking, in Russian, whether to turn GPS on; the positive
     * button opens the location settings through showGpsOptions and the negative one closes the
     * dialog.
     */
    private void createGpsDisabledAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Сервис GPS отключен! Для функционирования прогрммы необходимы данные GPS сервиса.  Включить сейчас?")
        .setCancelable(false)
        .setPositiveButton("Включить GPS",
                new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                showGpsOptions();
            }
        });
        builder.setNegativeButton("Нет",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
            }
        });
		AlertDialog alert = builder.create();
        alert.show();
    }
   /**
    * Opens the system screen for location-source settings.
    */
   private void showGpsOptions(){
       startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
   }

	/**
	 * Handles one location update on gpsThread. It computes three haversine distances and two
	 * bearings, decides which side the target is on and how far the last step turned away from it,
	 * stores the position as the previous one, and, unless a quiet period is running or the
	 * previous position was 1000 km or more from the target, refreshes the widget, picks clips,
	 * plays them with pauses and starts FineTarget within 150 m.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Cleared per update so a stored file found earlier is not replayed when this update picks
		// a raw clip.
		ready_from_card_sound  = false;
		ready_from_card_kilometr = false;
		ready_from_card_metr  = false;

		lat = (float) location.getLatitude();
		lon = (float) location.getLongitude();

		// Haversine with an earth radius of 6367 km, written as 2R·atan2(√h, √(1−h)), result in
		// kilometres. Two points 0.001° of latitude apart give h ≈ 7.6e-11, an angle of about
		// 1.75e-5 rad and 0.111 km, which becomes dis = 111 m below.
		fastdistance = 2 * 6367 * Math.atan2(
				Math.sqrt(Math.pow(Math.sin((old_lat - domlat) * Math.PI / 180 / 2), 2) + Math.cos(
						domlat * Math.PI / 180) * Math.cos(old_lat * Math.PI / 180)
						* Math.pow(Math.sin((old_lon - domlon) * Math.PI / 180 / 2), 2)),
				Math.sqrt(1 - Math.pow(Math.sin((old_lat - domlat) * Math.PI / 180 / 2), 2) - Math.cos(domlat * Math.PI / 180) * Math.cos(old_lat * Math.PI / 180)
				* Math.pow(Math.sin((old_lon - domlon) * Math.PI / 180 / 2), 2)));

		stepdistance = 2 * 6367 * Math.atan2(
				Math.sqrt(Math.pow(Math.sin((old_lat - lat) * Math.PI / 180 / 2), 2) + Math.cos(
						lat * Math.PI / 180) * Math.cos(old_lat * Math.PI / 180)
						* Math.pow(Math.sin((old_lon - lon) * Math.PI / 180 / 2), 2)),
				Math.sqrt(1 - Math.pow(Math.sin((old_lat - lat) * Math.PI / 180 / 2), 2) - Math.cos(lat * Math.PI / 180) * Math.cos(old_lat * Math.PI / 180)
				* Math.pow(Math.sin((old_lon - lon) * Math.PI / 180 / 2), 2)));

		distance = 2 * 6367 * Math.atan2(
				Math.sqrt(Math.pow(Math.sin((domlat - lat) * Math.PI / 180 / 2), 2) + Math.cos(
						lat * Math.PI / 180) * Math.cos(domlat * Math.PI / 180)
						* Math.pow(Math.sin((domlon - lon) * Math.PI / 180 / 2), 2)),
				Math.sqrt(1 - Math.pow(Math.sin((domlat - lat) * Math.PI / 180 / 2), 2) - Math.cos(lat * Math.PI / 180) * Math.cos(domlat * Math.PI / 180)
				* Math.pow(Math.sin((domlon - lon) * Math.PI / 180 / 2), 2)));

		// Starts at 26 so that a bearing difference of exactly 0 or ±180 sets neither side, and
		// then neither side's clip table matches.
		lefrait = 26;
		double brng;
		double phi1 = old_lat * Math.PI / 180;
		double phi2 = lat * Math.PI / 180;
		double lam1 = old_lon * Math.PI / 180;
		double lam2 = lon * Math.PI / 180;

		// Bearing of the step from the previous position to the current one. The next statement
		// replaces the atan2 value with atan of the negated ratio, adding 180 when the denominator
		// is negative; the lines after turn that into degrees clockwise from north.
		brng = Math.atan2(Math.sin(lam2 - lam1) * Math.cos(phi2),
				Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1)
				* Math.cos(phi2) * Math.cos(lam2 - lam1));

		brng = Math.atan(-(Math.cos(phi2) * Math.sin(lam2 - lam1)) / (Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1)
				* Math.cos(phi2) * Math.cos(lam2 - lam1))) * 180 / Math.PI;

		if (Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1)
				* Math.cos(phi2) * Math.cos(lam2 - lam1) < 0) {
			brng = brng + 180;
		}
		// Normalises to a compass bearing in [0, 360): wrap into about −180..180, negate, take the
		// value modulo 2π in radians and convert back. A step due east gives atan ≈ −90, negated
		// to 90; due west gives +90, negated to −90 and lifted to 270; due north gives 0 and due
		// south 180.
		brng = (brng + 180) % 360 - 180;
		brng = -brng * Math.PI / 180;
		brng = brng - Math.floor(brng / (2 * Math.PI)) * 2 * Math.PI;
		brng = brng * 180 / Math.PI;

		// bearing of the last step, compared below with the bearing to the target
		double brngStep = brng;

		// Same computation, this time for the bearing from the previous position to the target.
		phi1 = old_lat * Math.PI / 180;
		phi2 = domlat * Math.PI / 180;

		lam1 = old_lon * Math.PI / 180;
		lam2 = domlon * Math.PI / 180;

		brng = Math.atan2(Math.sin(lam2 - lam1) * Math.cos(phi2),
				Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1)
				* Math.cos(phi2) * Math.cos(lam2 - lam1));

		brng = Math.atan(-(Math.cos(phi2) * Math.sin(lam2 - lam1)) / (Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1)
				* Math.cos(phi2) * Math.cos(lam2 - lam1))) * 180 / Math.PI;

		if (Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1)
				* Math.cos(phi2) * Math.cos(lam2 - lam1) < 0) {
			brng = brng + 180;
		}
		brng = (brng + 180) % 360 - 180;
		brng = -brng * Math.PI / 180;
		brng = brng - Math.floor(brng / (2 * Math.PI)) * 2 * Math.PI;
		brng = brng * 180 / Math.PI;

		// Target bearing minus step bearing picks the side. Heading east (90) with the target due
		// north (0) gives −90, inside (−180, 0), so lefrait is 0 and levopravo gets the Russian
		// word for left; values in (0, 180) or below −180, such as −270 when heading west, mean
		// right.
		double neyasnost = brng - brngStep;

		if (neyasnost > 0 && neyasnost < 180) {
			lefrait = 1;
		}
		if (neyasnost > 0 && neyasnost > 180) {
			lefrait = 0;
		}
		if (neyasnost < 0 && neyasnost > -180) {
			lefrait = 0;
		}
		if (neyasnost < 0 && neyasnost < -180) {
			lefrait = 1;
		}

		if (lefrait == 0) {
			levopravo = " налево ";
		} else {
			levopravo = " направо ";
		}

		// The previous position moves here, before the announcement gate, so an update skipped by
		// the gate still becomes the start of the next step.
		old_lon = lon;
		old_lat = lat;
		// Distances truncated to whole metres; dis drives the clip choice, the widget text and the
		// 150 m check, fast only the 1000 km check.
		int dis = (int) (distance * 1000);

		int fast = (int) (fastdistance * 1000);
		// Law of cosines in the triangle previous position, current position, target: a is the
		// angle at the current position and a1ab = 180 − a how far the last step points away from
		// the target. Previous position 100 m south and target 300 m north give cos = −1, a = 180,
		// a1ab = 0; target 300 m east instead gives cos = 0, a1ab = 90. A zero step or distance
		// makes acos return NaN, the int cast gives 0 and a1ab is 180.
		int a = (int) (180 / Math.PI * (Math.acos((stepdistance * stepdistance + distance * distance - fastdistance * fastdistance) / (2 * stepdistance * distance))));

		int a1ab = 180 - a;	


	// When no quiet period is running, stop_sound_in_time starts one at once, so later updates
	// skip this block until the STOPSPLASH message clears the flag.
	if(!stop_all_sound)
	{

	stop_sound_in_time();

	// Local copy that the kilometre ranges reduce to the remainder below 1000 m; dis keeps the
	// full value for the later checks.
	int distance = dis;


		// Checks the previous position, not the current one. With both old values at 0 on the
		// first update, a target at 55° N, 37° E lies about 6970 km from latitude 0, longitude 0,
		// so that first update changes nothing but the previous position.
		if (fast < 1000000) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			RemoteViews remoteViews_widget = new RemoteViews(
					getPackageName(), R.layout.widget_initial_layout);

			ComponentName theWidget = new ComponentName(this, widdget_raus.class);

			remoteViews_widget.setTextViewText(R.id.textDomWidget,dis+" m.");
			remoteViews_widget.setTextViewText(R.id.textTargetWidget,nemedom);
			appWidgetManager.updateAppWidget(theWidget, remoteViews_widget);


			// The metre and kilometre clips start as the silent clip, so distances that match no
			// range below play silence.
			int silentClip = CheckboxPreference?R.raw.sil:R.raw.sil;
			metrskazat = silentClip;
			playlistIndex = 0;
			playlist.clear();
			playlist.add(silentClip);
			if(sd_card_sound) if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "sil.wav").exists()) {playRecordStringMetr = "sil.wav";}
			
			
			kilometrskazat = R.raw.sil;
			// Kilometre part: each range sets kilometrskazat and subtracts its whole kilometres
			// from distance. For dis = 2350 the range (2001, 3000) picks k2 and leaves 350, which
			// the metre ranges map to m3. When sd_card_sound is on and the matching file exists,
			// ready_from_card_kilometr and playRecordStringKilometr point at it instead.
			if (distance < 1000 && distance > 1)
			{kilometrskazat = CheckboxPreference?R.raw.sil:R.raw.sil;
			if(sd_card_sound) if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "sil.wav").exists()) {ready_from_card_kilometr = true; playRecordStringKilometr = "sil.wav"; kilometrskazat = CheckboxPreference?R.raw.sil:R.raw.sil;}	else {ready_from_card_kilometr = false;}
			}
			if (distance < 2000 && distance > 1001)
			{kilometrskazat = CheckboxPreference?R.raw.k1:R.raw.k1;
			distance =  distance - 1000;

			if(sd_card_sound) if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "k1.wav").exists()) {ready_from_card_kilometr = true; playRecordStringKilometr = "k1.wav"; kilometrskazat = CheckboxPreference?R.raw.k1:R.raw.k1;}	else {ready_from_card_kilometr = false;}
			}
			if (distance < 3000 && distance > 2001)
			{kilometrskazat = CheckboxPreference?R.raw.k2:R.raw.k2;
			distance =  distance - 2000;

			if(sd_card_sound) if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "k2.wav").exists()) {ready_from_card_kilometr = true; playRecordStringKilometr = "k2.wav"; kilometrskazat = CheckboxPreference?R.raw.k2:R.raw.k2;}	else {ready_from_card_kilometr = false;}
			}
			if (distance < 4000 && distance > 3001)
			{kilometrskazat = CheckboxPreference?R.raw.k3:R.raw.k3;
			distance =  distance - 3000;

			if(sd_card_sound) if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "k3.wav").exists()) {ready_from_card_kilometr = true; playRecordStringKilometr = "k3.wav"; kilometrskazat = CheckboxPreference?R.raw.k3:R.raw.k3;}	else {ready_from_card_kilometr = false;}
			}
			if (distance < 5000 && distance > 4001)
			{kilometrskazat = CheckboxPreference?R.raw.k4:R.raw.k4;
			distance =  distance - 4000;

			if(sd_card_sound) if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "k4.wav").exists()) {ready_from_card_kilometr = true; playRecordStringKilometr = "k4.wav"; kilometrskazat = CheckboxPreference?R.raw.k4:R.raw.k4;}	else {ready_from_card_kilometr = false;}
			}
			// Beyond 5000 m only k5 and a silent metre clip are used; distance is not reduced, so
			// none of the metre ranges below match.
			if (distance > 5000) {
				kilometrskazat = CheckboxPreference?R.raw.k5:R.raw.k5;

				if(sd_card_sound) if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "k5.wav").exists()) {ready_from_card_kilometr = true; playRecordStringKilometr = "k5.wav";kilometrskazat = CheckboxPreference?R.raw.k5:R.raw.k5;}
				else {ready_from_card_kilometr = false;}

				metrskazat = CheckboxPreference?R.raw.sil:R.raw.sil;
				if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "sil.wav").exists())  {ready_from_card_metr = true; playRecordStringMetr = "sil.wav";metrskazat = CheckboxPreference?R.raw.sil:R.raw.sil;}
				else {ready_from_card_metr = false;}
			}
			// Metre part in hundreds, from m9 for 900 to 999 down to m1 for 100 to 199, each with
			// the same stored-file lookup as the kilometre ranges.
			if (distance < 1000 && distance > 899)
			{metrskazat = CheckboxPreference?R.raw.m9:R.raw.m9;
			if (sd_card_sound)	{
				if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m9.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "m9.wav"; metrskazat = CheckboxPreference?R.raw.m9:R.raw.m9;}
				else {ready_from_card_metr = false;}
			}
			}
			if (distance < 900 && distance > 799)
			{metrskazat = CheckboxPreference?R.raw.m8:R.raw.m8;
			if(sd_card_sound)	{
				if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m8.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "m8.wav"; metrskazat = CheckboxPreference?R.raw.m8:R.raw.m8;}
				else {ready_from_card_metr = false;}	
			}
			}
			if (distance < 800 && distance > 699)
			{metrskazat = CheckboxPreference?R.raw.m7:R.raw.m7;
			if(sd_card_sound)	{
				if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m7.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "m7.wav"; metrskazat = CheckboxPreference?R.raw.m7:R.raw.m7;}
				else{ready_from_card_metr = false;}

			}}
			if (distance < 700 && distance > 599)
			{metrskazat = CheckboxPreference?R.raw.m6:R.raw.m6;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m6.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "m6.wav"; metrskazat = CheckboxPreference?R.raw.m6:R.raw.m6;}
			else {ready_from_card_metr = false;}}
			}
			if (distance < 600 && distance > 499)
			{metrskazat = CheckboxPreference?R.raw.m5:R.raw.m5;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m5.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "m5.wav"; metrskazat = CheckboxPreference?R.raw.m5:R.raw.m5;}
			else {ready_from_card_metr = false;}}
			}
			if (distance < 500 && distance > 399)
			{metrskazat = CheckboxPreference?R.raw.m4:R.raw.m4;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m4.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "m4.wav"; metrskazat = CheckboxPreference?R.raw.m4:R.raw.m4;}
			else {ready_from_card_metr = false;}}
			}
			if (distance < 400 && distance > 299)
			{metrskazat = CheckboxPreference?R.raw.m3:R.raw.m3;
			if (sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m3.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "m3.wav";metrskazat = CheckboxPreference?R.raw.m3:R.raw.m3;}
			else {ready_from_card_metr = false;}}
			}
			if (distance < 300 && distance > 199)
			{metrskazat = CheckboxPreference?R.raw.m2:R.raw.m2;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m2.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "m2.wav";metrskazat = CheckboxPreference?R.raw.m2:R.raw.m2;}
			else {ready_from_card_metr = false;}}
			}
			if (distance < 200 && distance > 99)
			{metrskazat = CheckboxPreference?R.raw.m1:R.raw.m1;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "m1.wav").exists()){ready_from_card_metr = true; playRecordStringMetr = "m1.wav"; metrskazat = CheckboxPreference?R.raw.m1:R.raw.m1;}
			else {ready_from_card_metr = false;}
			}
			}
			// Tens below 100 m apply only when dis itself is under 1000, so a remainder such as
			// 1050 − 1000 = 50 stays silent while dis = 45 picks lastm40. Values from 2 to 9 reuse
			// lastm10.
			if (distance < 100 && distance > 89&& dis < 1000 )
			{metrskazat = CheckboxPreference?R.raw.lastm90:R.raw.lastm90;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm90.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm90.wav";metrskazat = CheckboxPreference?R.raw.lastm90:R.raw.lastm90;}
			else {ready_from_card_metr = false;}
			}
			}
			if (distance < 90 && distance > 79&& dis < 1000) 
			{metrskazat = CheckboxPreference?R.raw.lastm80:R.raw.lastm80;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm80.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm80.wav";metrskazat = CheckboxPreference?R.raw.lastm80:R.raw.lastm80;}else {ready_from_card_metr = false;}}
			}

			if (distance < 80 && distance > 69 && dis < 1000)
			{metrskazat = CheckboxPreference?R.raw.lastm70:R.raw.lastm70;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm70.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm70.wav"; metrskazat = CheckboxPreference?R.raw.lastm70:R.raw.lastm70;}
			else {ready_from_card_metr = false;}
			}}
			if (distance < 70 && distance > 59 && dis < 1000)
			{metrskazat = CheckboxPreference?R.raw.lastm60:R.raw.lastm60;
			if (sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm60.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm60.wav"; metrskazat = CheckboxPreference?R.raw.lastm60:R.raw.lastm60;}
			else {ready_from_card_metr = false;}
			}}
			if (distance < 60 && distance > 49 && dis < 1000) 
			{metrskazat = CheckboxPreference?R.raw.lastm50:R.raw.lastm50;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm50.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm50.wav"; metrskazat = CheckboxPreference?R.raw.lastm50:R.raw.lastm50;}
			else {ready_from_card_metr = false;}
			}}
			if (distance < 50 && distance > 39 && dis < 1000) 
			{metrskazat = CheckboxPreference?R.raw.lastm40:R.raw.lastm40;
			if (sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm40.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm40.wav"; metrskazat = CheckboxPreference?R.raw.lastm40:R.raw.lastm40;}
			else {ready_from_card_metr = false;}
			}}
			if (distance < 40 && distance > 29 && dis < 1000) 
			{metrskazat = CheckboxPreference?R.raw.lastm30:R.raw.lastm30;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm30.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm30.wav"; metrskazat = CheckboxPreference?R.raw.lastm30:R.raw.lastm30;}
			else {ready_from_card_metr = false;}
			}}
			if (distance < 30 && distance > 19 && dis < 1000) 
			{metrskazat = CheckboxPreference?R.raw.lastm20:R.raw.lastm20;
			if (sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm20.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm20.wav"; metrskazat = CheckboxPreference?R.raw.lastm20:R.raw.lastm20;}
			else {ready_from_card_metr = false;}
			}}
			if (distance < 20 && distance > 9 && dis < 1000) 
			{metrskazat = CheckboxPreference?R.raw.lastm10:R.raw.lastm10;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm10.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm10.wav"; metrskazat = CheckboxPreference?R.raw.lastm10:R.raw.lastm10;}
			else {ready_from_card_metr = false;}
			}}
			if (distance < 10 && distance > 1 && dis < 1000) 
			{metrskazat = CheckboxPreference?R.raw.lastm10:R.raw.lastm10;
			if(sd_card_sound)	{if(new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm10.wav").exists()) {ready_from_card_metr = true; playRecordStringMetr = "lastm10.wav"; metrskazat = CheckboxPreference?R.raw.lastm10:R.raw.lastm10;}
			else {ready_from_card_metr = false;}
			}}
			if (dis > 5000) {
				metrskazat = CheckboxPreference?R.raw.sil:R.raw.sil;
				if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "sil.wav").exists())  {ready_from_card_metr = true; playRecordStringMetr = "sil.wav";metrskazat = CheckboxPreference?R.raw.sil:R.raw.sil;}
				else {ready_from_card_metr = false;}
			}

			// Clips are picked and played only while dis exceeds fMetrDoDomu + 1; closer than
			// that, the update only refreshes the widget and may start FineTarget.
			if (dis > (fMetrDoDomu + 1)) {
			
				// Degree table for the left side (lefrait 0) with l-prefixed clips; lefrait 1 uses
				// the n-prefixed table below. Bounds are exclusive: below 4 is good0000, then 5–6,
				// 7–10, 11–15, 16–20, tens up to 161–169, and above 171 nazad. A value of 4, 170
				// or 171 matches none and keeps the previous gradusskazat.
				if (lefrait==0) { 
					if (a1ab < 4) {
						gradusskazat = CheckboxPreference?R.raw.good0000:R.raw.good0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "good0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "good0000.wav";}
					}
					if (a1ab > 4 && a1ab < 7) {
						gradusskazat = CheckboxPreference?R.raw.l5g0000:R.raw.l5g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l5g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l5g0000.wav";}
					} 
					if (a1ab > 6 && a1ab < 11) {	
						gradusskazat = CheckboxPreference?R.raw.l10g0000:R.raw.l10g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l10g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l10g0000.wav";}
					}
					if (a1ab > 10 && a1ab < 16) {
						gradusskazat = CheckboxPreference?R.raw.l15g0000:R.raw.l15g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l15g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l15g0000.wav";}
					} 
					if (a1ab > 15 && a1ab < 21) {
						gradusskazat = CheckboxPreference?R.raw.l20g0000:R.raw.l20g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l20g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l20g0000.wav";}
					} 
					if (a1ab > 20 && a1ab < 31) {
						gradusskazat = CheckboxPreference?R.raw.l30g0000:R.raw.l30g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l30g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l30g0000.wav";}
					} 
					if (a1ab > 30 && a1ab < 41) {
						gradusskazat = CheckboxPreference?R.raw.l40g0000:R.raw.l40g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l40g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l40g0000.wav";}
					} 
					if (a1ab > 40 && a1ab < 51) {
						gradusskazat = CheckboxPreference?R.raw.l50g0000:R.raw.l50g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l50g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l50g0000.wav";}
					}
					if (a1ab > 50 && a1ab < 61) {
						gradusskazat = CheckboxPreference?R.raw.l60g0000:R.raw.l60g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l60g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l60g0000.wav";}
					}
					if (a1ab > 60 && a1ab < 71) {
						gradusskazat = CheckboxPreference?R.raw.l70g0000:R.raw.l70g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l70g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l70g0000.wav";}
					}
					if (a1ab > 70 && a1ab < 81) {
						gradusskazat = CheckboxPreference?R.raw.l80g0000:R.raw.l80g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l80g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l80g0000.wav";}
					}
					if (a1ab > 80 && a1ab < 91) {
						gradusskazat = CheckboxPreference?R.raw.l90g0000:R.raw.l90g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l90g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l90g0000.wav";}
					}
					if (a1ab > 90 && a1ab < 101) {
						gradusskazat = CheckboxPreference?R.raw.l100g0000:R.raw.l100g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l100g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l100g0000.wav";}
					}
					if (a1ab > 100 && a1ab < 111) {
						gradusskazat = CheckboxPreference?R.raw.l110g0000:R.raw.l110g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l110g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l110g0000.wav";}
					}
					if (a1ab > 110 && a1ab < 121) {
						gradusskazat = CheckboxPreference?R.raw.l120g0000:R.raw.l120g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l120g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l120g0000.wav";}
					}
					if (a1ab > 120 && a1ab < 131) {
						gradusskazat = CheckboxPreference?R.raw.l130g0000:R.raw.l130g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l130g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l130g0000.wav";}
					}
					if (a1ab > 130 && a1ab < 141) {
						gradusskazat = CheckboxPreference?R.raw.l140g0000:R.raw.l140g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l140g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l140g0000.wav";}
					}
					if (a1ab > 140 && a1ab < 151) {
						gradusskazat = CheckboxPreference?R.raw.l150g0000:R.raw.l150g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l150g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l150g0000.wav";}
					}
					if (a1ab > 150 && a1ab < 161) {
						gradusskazat = CheckboxPreference?R.raw.l160g0000:R.raw.l160g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l160g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l160g0000.wav";}
					}	
					if (a1ab > 160 && a1ab < 170) {
						gradusskazat = CheckboxPreference?R.raw.l170g0000:R.raw.l170g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "l170g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "l170g0000.wav";}
					}

					if (a1ab>  171) {
						gradusskazat = CheckboxPreference?R.raw.nazad:R.raw.nazad;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "nazad.wav").exists())  {ready_from_card_sound = true;playRecordString = "nazad.wav";}
					}
				}
				if (lefrait == 1) {
					if (a1ab < 4) {
						gradusskazat = CheckboxPreference?R.raw.good0000:R.raw.good0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "good0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "good0000.wav";}
					}
					if (a1ab > 4 && a1ab < 7) {
						gradusskazat = CheckboxPreference?R.raw.n5g0000:R.raw.n5g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n5g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n5g0000.wav";}
					}
					if (a1ab > 6 && a1ab < 11) {
						gradusskazat = CheckboxPreference?R.raw.n10g0000:R.raw.n10g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n10g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n10g0000.wav";}
					}
					if (a1ab > 10 && a1ab < 16) {
						gradusskazat = CheckboxPreference?R.raw.n15g0000:R.raw.n15g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n15g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n15g0000.wav";}
					}
					if (a1ab > 15  && a1ab < 21) {
						gradusskazat = CheckboxPreference?R.raw.n20g0000:R.raw.n20g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n20g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n20g0000.wav";}
					}
					if (a1ab > 20 && a1ab < 31) {
						gradusskazat = CheckboxPreference?R.raw.n30g0000:R.raw.n30g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n30g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n30g0000.wav";}
					}
					if (a1ab > 30 && a1ab < 41) {
						gradusskazat = CheckboxPreference?R.raw.n40g0000:R.raw.n40g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n40g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n40g0000.wav";}
					}
					if (a1ab > 40 && a1ab < 51) {
						gradusskazat = CheckboxPreference?R.raw.n50g0000:R.raw.n50g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n50g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n50g0000.wav";}
					}	
					if (a1ab > 50 && a1ab < 61) {
						gradusskazat = CheckboxPreference?R.raw.n60g0000:R.raw.n60g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n60g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n60g0000.wav";}
					}	
					if (a1ab > 60 && a1ab < 71) {
						gradusskazat = CheckboxPreference?R.raw.n70g0000:R.raw.n70g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n70g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n70g0000.wav";}
					}
					if (a1ab > 70 && a1ab < 81) {
						gradusskazat = CheckboxPreference?R.raw.n80g0000:R.raw.n80g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n80g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n80g0000.wav";}
					}
					if (a1ab > 80 && a1ab < 91) {
						gradusskazat = CheckboxPreference?R.raw.n90g0000:R.raw.n90g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n90g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n90g0000.wav";}
					}
					if (a1ab > 90 && a1ab < 101) {
						gradusskazat = CheckboxPreference?R.raw.n100g0000:R.raw.n100g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n100g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n100g0000.wav";}
					}
					if (a1ab > 100 && a1ab < 111) {
						gradusskazat = CheckboxPreference?R.raw.n110g0000:R.raw.n110g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n110g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n110g0000.wav";}
					}	
					if (a1ab > 110 && a1ab < 121) {
						gradusskazat = CheckboxPreference?R.raw.n120g0000:R.raw.n120g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n120g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n120g0000.wav";}
					}
					if (a1ab > 120 && a1ab < 131) {
						gradusskazat = CheckboxPreference?R.raw.n130g0000:R.raw.n130g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n130g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n130g0000.wav";}
					}
					if (a1ab > 130 && a1ab < 141) {
						gradusskazat = CheckboxPreference?R.raw.n140g0000:R.raw.n140g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n140g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n140g0000.wav";}
					}	
					if (a1ab > 140 && a1ab < 151) {
						gradusskazat = CheckboxPreference?R.raw.n150g0000:R.raw.n150g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n150g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n150g0000.wav";}
					}
					if (a1ab > 150 && a1ab < 161) {
						gradusskazat = CheckboxPreference?R.raw.n160g0000:R.raw.n160g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n160g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n160g0000.wav";}
					}	
					if (a1ab > 160 && a1ab < 170) {
						gradusskazat = CheckboxPreference?R.raw.n170g0000:R.raw.n170g0000;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "n170g0000.wav").exists())  {ready_from_card_sound = true;playRecordString = "n170g0000.wav";}
					}
					if (a1ab > 171) {
						gradusskazat = CheckboxPreference?R.raw.nazad:R.raw.nazad;
						if(sd_card_sound) if (new File(Environment.getExternalStorageDirectory().toString()+dir, "nazad.wav").exists()) {ready_from_card_sound = true;playRecordString = "nazad.wav";}
					}
				}
			

		// The clock and animal modes run after the degree table and overwrite gradusskazat. Here a
		// missing stored file also clears ready_from_card_sound, so the raw clip chosen here plays
		// instead of a stored degree clip. Right side: good0000 below 11, then chas1 to chas5 as
		// the angle grows; left side chas11 down to chas7; both use chas6 above 160.
		if (podsrazka.equals("clock")) {
			if (lefrait == 1) {
				if (a1ab < 11) {
					gradusskazat = CheckboxPreference?R.raw.good0000:R.raw.good0000;
					if(sd_card_sound){ if (new File(Environment.getExternalStorageDirectory().toString()+dir, "good0000.wav").exists()) {ready_from_card_sound = true;playRecordString = "good0000.wav";}else {ready_from_card_sound = false;}
					}
				}
				if (a1ab > 10 && a1ab < 50)  {
					gradusskazat = CheckboxPreference?R.raw.chas1:R.raw.chas1;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas1.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas1.wav";}else {ready_from_card_sound = false;}}
				} 
				if (a1ab > 49 && a1ab < 80)  {

					gradusskazat = CheckboxPreference?R.raw.chas2:R.raw.chas2;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas2.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas2.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 79 && a1ab < 110)  {
					gradusskazat = CheckboxPreference?R.raw.chas3:R.raw.chas3;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas3.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas3.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 109 && a1ab < 130) {
					gradusskazat = CheckboxPreference?R.raw.chas4:R.raw.chas4;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas4.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas4.wav";}else {ready_from_card_sound = false;}}
				} 
				if (a1ab > 129 && a1ab < 160) {
					gradusskazat = CheckboxPreference?R.raw.chas5:R.raw.chas5;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas5.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas5.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 160) {
					gradusskazat = CheckboxPreference?R.raw.chas6:R.raw.chas6;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas6.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas6.wav";}else {ready_from_card_sound = false;}}
				}
			}
			if (lefrait == 0) {
				if (a1ab < 11) {
					gradusskazat = CheckboxPreference?R.raw.good0000:R.raw.good0000;
					if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "good0000.wav").exists()) {ready_from_card_sound = true;playRecordString = "good0000.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 10 && a1ab < 50)  {

					gradusskazat = CheckboxPreference?R.raw.chas11:R.raw.chas11;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas11.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas11.wav";}else {ready_from_card_sound = false;}}
				} 
				if (a1ab > 49 && a1ab < 80)  {
					gradusskazat = CheckboxPreference?R.raw.chas10:R.raw.chas10;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas10.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas10.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 79 && a1ab < 110)  {
					gradusskazat = CheckboxPreference?R.raw.chas9:R.raw.chas9;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas9.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas9.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 109 && a1ab < 130) {
					gradusskazat = CheckboxPreference?R.raw.chas8:R.raw.chas8;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas8.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas8.wav";}else {ready_from_card_sound = false;}}
				} 
				if (a1ab > 129 && a1ab < 160) {
					gradusskazat = CheckboxPreference?R.raw.chas7:R.raw.chas7;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas7.wav").exists()) {ready_from_card_sound = true;playRecordString = "chas7.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 160)   {
					gradusskazat = CheckboxPreference?R.raw.chas6:R.raw.chas6;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "chas6.wav").exists())  {ready_from_card_sound = true;playRecordString = "chas6.wav";}else {ready_from_card_sound = false;}}
				}
			}
		}

		// Same ranges with animal clips: bird below 11 on both sides, dog1 to dog5 on the right,
		// cat1 to cat5 on the left, cow above 160.
		if (podsrazka.equals("animal")) {
            if (lefrait == 1) {
                if (a1ab < 11) { 
					gradusskazat = CheckboxPreference?R.raw.bird:R.raw.bird;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "bird.wav").exists()) {ready_from_card_sound = true;playRecordString = "bird.wav";}else {ready_from_card_sound = false;}}
				}                      
                if (a1ab > 10 && a1ab < 50)  {                             
					gradusskazat = CheckboxPreference?R.raw.dog1:R.raw.dog1;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "dog1.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "dog1.wav";}else {ready_from_card_sound = false;}}
				}				
				if (a1ab > 49 && a1ab < 80)  {                             
					gradusskazat = CheckboxPreference?R.raw.dog2:R.raw.dog2;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "dog2.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "dog2.wav";}else {ready_from_card_sound = false;}}
				}				
				if (a1ab > 79 && a1ab < 110)  {                             
					gradusskazat = CheckboxPreference?R.raw.dog3:R.raw.dog3;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "dog3.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "dog3.wav";}else {ready_from_card_sound = false;}}
				}				
				if (a1ab > 109 && a1ab < 130)  {                             
					gradusskazat = CheckboxPreference?R.raw.dog4:R.raw.dog4;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "dog4.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "dog4.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 129 && a1ab < 160) {                              
					gradusskazat = CheckboxPreference?R.raw.dog5:R.raw.dog5;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "dog5.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "dog5.wav";}else {ready_from_card_sound = false;}}
				}
                if (a1ab > 160) {                                                                                           
					gradusskazat = CheckboxPreference?R.raw.cow:R.raw.cow;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "cow.wav").exists()) {ready_from_card_sound = true;playRecordString = "cow.wav";}else {ready_from_card_sound = false;}}
				}
			}					   
			if (lefrait == 0) {
				if (a1ab < 11)  { 
					gradusskazat = CheckboxPreference?R.raw.bird:R.raw.bird;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "bird.wav").exists()) {ready_from_card_sound = true;playRecordString = "bird.wav";}else {ready_from_card_sound = false;}}
				}                      
				if (a1ab > 10 && a1ab < 50) {  
					gradusskazat = CheckboxPreference?R.raw.cat1:R.raw.cat1;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "cat1.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "cat1.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 49 && a1ab < 80)  {                                                                                                                  
					gradusskazat = CheckboxPreference?R.raw.cat2:R.raw.cat2;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "cat2.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "cat2.wav";}else {ready_from_card_sound = false;}}
				}         
				if (a1ab > 79 && a1ab < 110) {                                                                                                                  
					gradusskazat = CheckboxPreference?R.raw.cat3:R.raw.cat3;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "cat3.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "cat3.wav";}else {ready_from_card_sound = false;}}
				}          
				if (a1ab > 109 && a1ab < 130) {                                                                                                                 
					gradusskazat = CheckboxPreference?R.raw.cat4:R.raw.cat4;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "cat4.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "cat4.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 129 && a1ab < 160) {                                                                                                                 
					gradusskazat = CheckboxPreference?R.raw.cat5:R.raw.cat5;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "cat5.wav").exists()) 	  {ready_from_card_sound = true;playRecordString = "cat5.wav";}else {ready_from_card_sound = false;}}
				}
				if (a1ab > 160) {                                                                                                                                    
					gradusskazat = CheckboxPreference?R.raw.cow:R.raw.cow;if(sd_card_sound){ if	(new File(Environment.getExternalStorageDirectory().toString()+dir, "cow.wav").exists()) {ready_from_card_sound = true;playRecordString = "cow.wav";}else {ready_from_card_sound = false;}}
				}
			}
		}

			 // The gong plays on gpsThread before the heading clip. From external storage,
			 // playRecord blocks while it plays and a further 1800 ms pause follows, even when
			 // gong.wav is missing; from raw resources the player runs on its own and gpsThread
			 // waits 1800 ms.
			 if (gong_ring)		   {

					 if(sd_card_sound){ if (new File(Environment.getExternalStorageDirectory().toString()+dir, "gong.wav").exists()) {playRecord("gong.wav");} 
					
								try {
									Thread.sleep(1800);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

					 
					 if(!sd_card_sound){
					 try{               
						 MediaPlayer mMediaPlayer = MediaPlayer.create(this, R.raw.gong);
						 mMediaPlayer.setLooping(false);
						 mMediaPlayer.start();

						 mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
							 @Override
							 public void onCompletion(MediaPlayer mediaPlayer) {
								 mMediaPlayer.stop();
								 mMediaPlayer.release();
							 }
						 });

					 }
					 catch (Exception e) {
						 Log.e("beep", "error: " + e.getMessage(), e);
					 }      
					 try {
						 Thread.sleep(1800);
					 } catch (InterruptedException e) {
						 e.printStackTrace();
					 }
				 }
			 
			 }
			 // The heading clip plays on a new thread, so gpsThread moves on at once. That thread
			 // has no Looper, so MediaPlayer delivers onCompletion on the main looper, where the
			 // player is stopped and released.
			 if(ready_from_card_sound)  {
					 new Thread(new Runnable() {
						 public void run() {
							 playRecord(playRecordString);
						 }
					 }).start();

				 }
					 else{		  
			
			 new Thread(new Runnable() {
	             public void run() {
	                 try{               
	                     MediaPlayer mMediaPlayer4 = MediaPlayer.create(getBaseContext(), gradusskazat);
	                     mMediaPlayer4.setLooping(false);
	                     mMediaPlayer4.start();


	                     mMediaPlayer4.setOnCompletionListener(new OnCompletionListener() {
	                         @Override
	                         public void onCompletion(MediaPlayer mediaPlayer) {
	                             mMediaPlayer4.stop();
	                             mMediaPlayer4.release();}});}
	                     catch (Exception e){Log.e("beep", "error: " + e.getMessage(), e);
	                 }}}).start();}

					 // Distance clips follow only when distance_voice_use_boolean is false: about
					 // 3400 ms after the heading starts comes the kilometre clip, then 1300 ms
					 // later the metre clip, each on its own thread. gpsThread sleeps through
					 // these pauses, so the next location update is handled only afterwards.
					 if(!distance_voice_use_boolean)		   {		   
				    	 try {
								Thread.sleep(3400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				    	 
			 if(ready_from_card_kilometr)   {
				 new Thread(new Runnable() {
	                 public void run() {
	                	 playRecord(playRecordStringKilometr);
	                	 }
	             }).start();

				 }
			 else{		  		 
		 new Thread(new Runnable() {
             public void run() {
                 try{               
                     MediaPlayer mMediaPlayer2 = MediaPlayer.create(getBaseContext(), kilometrskazat);
                     mMediaPlayer2.setLooping(false);
                     mMediaPlayer2.start();


                     mMediaPlayer2.setOnCompletionListener(new OnCompletionListener() {
                         @Override
                         public void onCompletion(MediaPlayer mediaPlayer) {
                             mMediaPlayer2.stop();
                             mMediaPlayer2.release();
							 }		
						});		 
			    	   }		
                     catch (Exception e){Log.e("beep", "error: " + e.getMessage(), e);
                 }}
					 }).start();}

		   	 try {
					Thread.sleep(1300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

		   	 
		 // The stored metre file plays only when the metre ranges set ready_from_card_metr;
		 // otherwise metrskazat, silent by default, plays from raw resources.
		 if(ready_from_card_metr)  {
			 new Thread(new Runnable() {
                 public void run() {
                	 playRecord(playRecordStringMetr);
                	 }
             }).start();}
			 else{	
		 new Thread(new Runnable() {
             public void run() {
                 try{               
                     MediaPlayer mMediaPlayer3 = MediaPlayer.create(getBaseContext(), metrskazat);
                     mMediaPlayer3.setLooping(false);
                     mMediaPlayer3.start();

                     mMediaPlayer3.setOnCompletionListener(new OnCompletionListener() {
                         @Override
                         public void onCompletion(MediaPlayer mediaPlayer) {
                             mMediaPlayer3.stop();
                             mMediaPlayer3.release();}});
                     }
                     catch (Exception e) {Log.e("beep", "error: " + e.getMessage(), e);
                 }
              }
        }).start();}}
		
 }
		// Within 150 m, FineTarget is started on every fix that passes the checks above, unless
		// this service was stopped while the fix was on gpsThread. Repeated startService calls
		// reach the same running instance.
		if (dis < 150 && !service_stopped) {
			startService(new Intent(this, FineTarget.class));}
 }}}
	
	@Override
	public void onProviderDisabled(String provider) {
		// упс, отключили...
		Log.v("Main", "Disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		// пришло время GPS...
		Log.v("Main", "Enabled");
	}

	/**
	 * Only logs the status; nothing in the service reacts to it.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Если нужно отслеживать режим
		// работы подключения. Например,
		// то найден спутник, то потеряно
		// соединение, то есть
		// статус в этом поле
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			Log.v("Main", "Status Changed: Out of Service");

			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.v("Main", "Status Changed: Temporarily Unavailable");
			break;
		case LocationProvider.AVAILABLE:
			Log.v("Main", "Status Changed: Available");
			break;
		}
	}
	/**
	 * When true, each clip is first looked for as a .wav file under dir on external storage and
	 * played with playRecord; when false, only raw resources are used.
	 */
	boolean sd_card_sound;
	/**
	 * Reads the default shared preferences into fields; called twice from onCreate and from each
	 * onStart, so changed settings apply from the next start. Defaults: listPref "50", MetrDoDomu
	 * "20", podskazkikey "gradus" (neither clock nor animal, so the degree table stays in use),
	 * lang "default", stored clips off.
	 */
	private void getPrefs() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		CheckboxPreference = prefs.getBoolean("checkboxPref", true);
		instruction_off = prefs.getBoolean("instruction_use", false);
		ListPreference = prefs.getString("listPref", "50");
		MetrDoDomu = prefs.getString("MetrDoDomu", "20");
		podsrazka = prefs.getString("podskazkikey", "gradus");
		editTextPreference = prefs.getString("editTextPref", "Nothing has been entered");
		gong_ring = prefs.getBoolean("gong_use", false);
		distance_voice_use_boolean = prefs.getBoolean("distance_voice_use", false);
		lang = prefs.getString("lang", "default");
		sd_card_sound = prefs.getBoolean("sd_card_voice_use", false);
	}

	/**
	 * Called on OFFHOOK: saves the current music volume into VolumeLevel, then sets the stream to
	 * 0; FLAG_PLAY_SOUND asks the system to play its volume-change sound.
	 */
	private void nullsound() {
		VolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //получение уровня звука
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,AudioManager.FLAG_PLAY_SOUND);
	}

	/**
	 * Called on IDLE: sets the music stream to VolumeLevel, the level nullsound saved last or,
	 * before any answered call, the level read in onCreate.
	 */
	private void reverssound() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, VolumeLevel,AudioManager.FLAG_PLAY_SOUND);

	}
	private void addNotification() {
	}
	}

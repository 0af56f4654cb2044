/*
 * Runs as a background service that follows GPS fixes toward a stored home point and gives sound
 * cues as it nears. onCreate loads preferences, subscribes to GPS updates and holds a wake lock,
 * and onStart reloads the home coordinates from shared preferences. Each onLocationChanged call
 * measures distances and bearings between the previous fix, the current fix and home. Inside the
 * arrival radius it plays an arrival sound and stops both itself and ServisGoHome; within 50 m it
 * plays one of three beep styles chosen in preferences. The previous fix (old_lat/old_lon) and the
 * last beep distance are kept in fields between calls, and onDestroy undoes what onCreate set up.
 */
package com.brinetec.i_m_going_home;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.brinetec.i_m_going_home.lite.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FineTarget extends Service implements LocationListener {

	/**
	 * Beep mode from the beeperselect preference; onLocationChanged acts only on "tone", "pulsed"
	 * or "sapper", so the default "not" plays no beep.
	 */
	String beeperonoff;
	static final String tag = "Main";
	private static final String TAG = "GPS_Service";
	private static final int NOTIFY_ID = 101;
	private NotificationManager mNotifyMgr;
	LocationManager lm3;
	PowerManager.WakeLock wakeLock;

	boolean CheckboxPreference;
	String ListPreference;
	String MetrDoDomu;
	String editTextPreference;
	String ringtonePreference;
	String secondEditTextPreference;
	String customPref;
	public String dir = "/raus_wav/";
	double fastdistance;

	double stepdistance;
	/**
	 * Latest fix narrowed to float; old_lat/old_lon hold the previous fix and stay 0 until the
	 * first call copies the current one in.
	 */
	public float lat;
	public float lon;
	public float old_lat;
	public float old_lon;
	public Location LastLocation;
	/**
	 * Home point, read in onStart from the com.brinetec.settings preferences; 0 when never stored.
	 */
	public float domlat;
	public float domlon;
	double distance;
	/**
	 * Turn side from the last fix: 1 or 0 from the bearing comparison, 26 when no comparison
	 * matched.
	 */
	int lefrait;
	String levopravo;
	/**
	 * Arrival radius in meters, parsed from the MetrDoDomu preference in onCreate (default "20").
	 */
	Float fMetrDoDomu;
	private int rty;
	private int metrskazat;
	private int kilometrskazat;
	/**
	 * Raw resource id played by saperbeep and impulsbeeper; it persists between calls, so a case
	 * that sets nothing replays the previous clip.
	 */
	private int beepusskazat;
	Float metersgolos;
	boolean sd_card_sound;

	public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
	public static final String LATITUDEIN = "latitudeIN";
	public static final String LONGITUDEIN = "longitudeIN";
	/**
	 * Distance in meters at the previous pulsed beep; starting at 50 matches the 50 m beep zone,
	 * so the first pulsed beep inside it counts as getting closer.
	 */
	int oldbeepdistance = 50;
	int beepdistance;

	// For beeper
	private final int duration = 1; // seconds
	private final int sampleRate = 8000;
	/**
	 * 8000 samples at 8000 Hz give one second of tone; generatedSnd holds two bytes per sample,
	 * 16000 in all.
	 */
	private final int numSamples = duration * sampleRate;
	private final double sample[] = new double[numSamples];
	private double freqOfTone; // hz

	private final byte generatedSnd[] = new byte[2 * numSamples];

	/**
	 * Created along with the service, so playSound posted through it runs on the service's thread
	 * rather than on the tone thread.
	 */
	Handler handler = new Handler();


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		String sercreatt = getString(R.string.sercreatt);
		Log.d(TAG, "onCreate");
		// Preferences must load first because the two Float parses below read the strings getPrefs
		// sets; a non-numeric value throws NumberFormatException here.
		getPrefs();
		metersgolos = new Float(ListPreference);
		fMetrDoDomu = new Float(MetrDoDomu);
		mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		lm3 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Fixes arrive at most every 3500 ms and only after 1.5 m of movement.
		lm3.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				3500, 1.5f, this);
		boolean gpsEnabled = lm3
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {

			createGpsDisabledAlert();
		}

		// Для обработки отключения экрана
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Held until onDestroy releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SCREEN_DIM_WAKE_LOCK");
		wakeLock.acquire();


	}

	/**
	 * Picks a clip by distance band, with each later test overriding the earlier one: 27 m passes
	 * >25 but not >30 and plays im030. At 5 m or less no test passes and the previous clip id is
	 * reused. The player releases itself on completion, and any failure is only logged.
	 */
	void saperbeep() {
		if (beepdistance > 5) {
			beepusskazat = R.raw.im05;}
		if (beepdistance > 8) {
			beepusskazat = R.raw.im010;}
		if (beepdistance > 10) {
			beepusskazat = R.raw.im015;}
		if (beepdistance > 15) {
			beepusskazat = R.raw.im020;}
		if (beepdistance > 20) {
			beepusskazat = R.raw.im025;}
		if (beepdistance > 25) {
			beepusskazat = R.raw.im030;}
		if (beepdistance > 30) {
			beepusskazat = R.raw.im035;}
		if (beepdistance > 35) {
			beepusskazat = R.raw.im040;}
		if (beepdistance > 40) {
			beepusskazat = R.raw.im045;}
		if (beepdistance > 45) {
			beepusskazat = R.raw.im050;}
		try {
			//Create a new MediaPlayer object and load it with a sound
			final MediaPlayer mMediaPlayer = MediaPlayer
					.create(this, beepusskazat);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					//Stop current media player
					mMediaPlayer.stop();
					mMediaPlayer.release();
				}
			});
		} catch (Exception e) {
			//If an error occurs then log it
			Log.e("beep", "error: " + e.getMessage(), e);
		}
	}

	/**
	 * Plays the forward clip when closer than at the last pulsed beep and the back clip when
	 * farther; an equal distance keeps the previous clip. The distance is saved last so the next
	 * call compares against this one.
	 */
	void impulsbeeper() {
		if (beepdistance < oldbeepdistance) {
			beepusskazat = R.raw.beepforward;
		}
		if (beepdistance > oldbeepdistance) {
			beepusskazat = R.raw.beepback;
		}

		try {
			//Create a new MediaPlayer object and load it with a sound
			final MediaPlayer mMediaPlayer = MediaPlayer
					.create(this, beepusskazat);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					//Stop current media player
					mMediaPlayer.stop();
					mMediaPlayer.release();
				}
			});
		} catch (Exception e) {
			//If an error occurs then log it
			Log.e("beep", "error: " + e.getMessage(), e);
		}

		oldbeepdistance = beepdistance;
	}

	/**
	 * Builds the tone off the main thread, then hands playback to handler; freqOfTone must be set
	 * before the call because genTone reads it.
	 */
	void beeper() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				genTone();
				handler.post(new Runnable() {
					public void run() {
						playSound();
					}
				});
			}
		});
		thread.start();
	}

	void genTone() {
		// fill out the array
		for (int i = 0; i < numSamples; ++i) {
			// Samples per cycle is sampleRate / freqOfTone: at 4000 Hz a cycle spans 2 samples, at
			// 200 Hz it spans 40.
			sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
		}

		// convert to 16 bit pcm sound array
		// assumes the sample buffer is normalised.
		int idx = 0;
		for (final double dVal : sample) {
			// scale to maximum amplitude
			final short val = (short) ((dVal * 32767));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);

		}
	}

	void playSound() {
		// Static mode takes the whole 16000-byte buffer in one write before play.
		final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, AudioTrack.MODE_STATIC);
		audioTrack.write(generatedSnd, 0, generatedSnd.length);
		audioTrack.setStereoVolume(0.5f, 0.5f);
		// The track releases itself once its last sample has played.
		audioTrack.setNotificationMarkerPosition(numSamples);
		audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			public void onMarkerReached(AudioTrack track) {
				track.release();
			}
			public void onPeriodicNotification(AudioTrack track) {
			}
		});
		audioTrack.play();
	}

	@Override
	public void onDestroy() {

		// Mirrors onCreate: the GPS subscription and wake lock taken there are released here, and
		// the notification id is cleared.
		mNotifyMgr.cancel(NOTIFY_ID);
		String stopgolser = getString(R.string.stopgolserr);
		Toast.makeText(this, stopgolser, Toast.LENGTH_LONG).show();
		Log.d(TAG, "onDestroy");
		lm3.removeUpdates(FineTarget.this);
		wakeLock.release();
	}

	/**
	 * Runs on every start request, so a changed home point is picked up without recreating the
	 * service.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		boolean gpsEnabledOnStart = lm3
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabledOnStart) {
			//Предложить включить
			createGpsDisabledAlert();
		}

		// Координаты дома
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		domlat = settings.getFloat(LATITUDEIN, 0);
		domlon = settings.getFloat(LONGITUDEIN, 0);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.v(tag, "Disabled");
		// Предложим включить GPS ...
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Required because the activity is started from a service context, which has no task of
		// its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/**
	 * Offers to open location settings; with setCancelable(false) the dialog closes only through
	 * its two buttons.
	 */
	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Сервис GPS отключен! Для функционрирования прогрмммы необходимы данные GPS сервиса.  Включить сейчас?")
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
		// A service has no window of its own, so the dialog is shown as an overlay where that is
		// allowed, and the location settings open directly otherwise.
		alert.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
			alert.show();
		} else {
			showGpsOptions();
		}
	}
	/**
	 * Shared by the dialog's positive button, the no-overlay path and nothing else in this class.
	 */
	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(gpsOptionsIntent);
	}

	/**
	 * The three distances below form a triangle of previous fix, current fix and home, all
	 * computed with haversine on a 6367 km sphere and giving kilometers.
	 */
	@Override
	public void onLocationChanged(Location location) {
		//---Возьмем позицию----
		lat = (float) location.getLatitude();
		lon = (float) location.getLongitude();

		double d2r = Math.PI / 180;
		// Расстояние от прошлой точки до дома, в километрах
		fastdistance = 0;
		double fast_dlong = (old_lon - domlon) * d2r;
		double fast_dlat = (old_lat - domlat) * d2r;
		double fast_a = Math.pow(Math.sin(fast_dlat / 2), 2)
		+ Math.cos(domlat * d2r)
		* Math.cos(old_lat * d2r)
		* Math.pow(Math.sin(fast_dlong / 2), 2);
		double fast_c = 2 * Math.atan2(Math.sqrt(fast_a), Math.sqrt(1 - fast_a));
		//Радиус земли 6367
		fastdistance = 6367 * fast_c;

		// Длина шага: от прошлой точки до текущей, в километрах
		stepdistance = 0;
		double dlong = (old_lon - lon) * d2r;
		double dlat = (old_lat - lat) * d2r;
		double a = Math.pow(Math.sin(dlat / 2), 2)
		+ Math.cos(lat * d2r)
		* Math.cos(old_lat * d2r)
		* Math.pow(Math.sin(dlong / 2), 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		//Радиус земли 6367
		stepdistance = 6367 * c;

		// Расстояние от текущей точки до дома, в километрах
		distance = 0;
		double fdlong = (domlon - lon) * d2r;
		double fdlat = (domlat - lat) * d2r;
		double fa = Math.pow(Math.sin(fdlat / 2), 2)
		+ Math.cos(lat * d2r)
		* Math.cos(domlat * d2r)
		* Math.pow(Math.sin(fdlong / 2), 2);
		double fc = 2 * Math.atan2(Math.sqrt(fa), Math.sqrt(1 - fa));
		//Радиус земли 6367
		distance = 6367 * fc;

		// Пока поворот не определен
		lefrait = 26;

		//Азимут и расстояние по сферической поверхности
		int Radius = 6372795;

		// Азимут шага: от прошлой точки к текущей
		double lat1_DV = old_lat * Math.PI / 180;
		double lat2_DV = lat * Math.PI / 180;
		double long1_DV = old_lon * Math.PI / 180;
		double long2_DV = lon * Math.PI / 180;
		double Cl1_DV = Math.cos(lat1_DV);
		double Cl2_DV = Math.cos(lat2_DV);
		double Sl1_DV = Math.sin(lat1_DV);
		double Sl2_DV = Math.sin(lat2_DV);
		double delta_DV = long2_DV - long1_DV;
		double Cdelta_DV = Math.cos(delta_DV);
		double Sdelta_DV = Math.sin(delta_DV);
		// расчитываем расстояние
		double y_DV = Math.sqrt(Math.pow(Cl2_DV * Sdelta_DV, 2) + Math.pow(Cl1_DV * Sl2_DV - Sl1_DV * Cl2_DV * Cdelta_DV, 2));
		double x_DV = Sl1_DV * Sl2_DV + Cl1_DV * Cl2_DV * Cdelta_DV;
		double ad_DV = Math.atan2(y_DV, x_DV);
		double distance_DV = ad_DV * Radius;
		// и рассчитаем азимут…
		x_DV = Cl1_DV * Sl2_DV - Sl1_DV * Cl2_DV * Cdelta_DV;
		y_DV = Sdelta_DV * Cl2_DV;
		double z_DV = Math.toDegrees(Math.atan(-y_DV / x_DV));
		if (x_DV < 0) {
			z_DV = z_DV + 180;
		}
		double z2_DV = (z_DV + 180) % 360 - 180;
		z2_DV = -Math.toRadians(z2_DV);
		double anglerad2_DV = z2_DV - 2 * Math.PI * Math.floor(z2_DV / (2 * Math.PI));
		double angledeg_DV = (180 * anglerad2_DV) / Math.PI;

		// Азимут направления на дом от прошлой точки
		double lat1 = old_lat * Math.PI / 180;
		double lat2 = domlat * Math.PI / 180;
		double long1 = old_lon * Math.PI / 180;
		double long2 = domlon * Math.PI / 180;
		double Cl1 = Math.cos(lat1);
		double Cl2 = Math.cos(lat2);
		double Sl1 = Math.sin(lat1);
		double Sl2 = Math.sin(lat2);
		double delta = long2 - long1;
		double Cdelta = Math.cos(delta);
		double Sdelta = Math.sin(delta);
		// расчитываем расстояние
		double y = Math.sqrt(Math.pow(Cl2 * Sdelta, 2) + Math.pow(Cl1 * Sl2 - Sl1 * Cl2 * Cdelta, 2));
		double x = Sl1 * Sl2 + Cl1 * Cl2 * Cdelta;
		double ad = Math.atan2(y, x);
		double distance_dom = ad * Radius;
		// и рассчитаем азимут…
		x = Cl1 * Sl2 - Sl1 * Cl2 * Cdelta;
		y = Sdelta * Cl2;
		double z = Math.toDegrees(Math.atan(-y / x));

		if (x < 0) {
			z = z + 180;
		}

		double z2 = (z + 180) % 360 - 180;
		z2 = -Math.toRadians(z2);
		double anglerad2 = z2 - 2 * Math.PI * Math.floor(z2 / (2 * Math.PI));
		double angledeg = (180 * anglerad2) / Math.PI;

		//Угол разности
		//0-180 направо
		//180-360 налево
		//minus 0-минус180 налево
		//minus 180-минус360  направо
		double azimutrazn = 0;
		// Home bearing minus travel bearing. Heading 0 with home at 90 gives 90 and lefrait 1;
		// home at 270 gives 270 and lefrait 0. Exactly 0, 180 or -180 matches no test and leaves
		// 26, which the choice below treats like 1.
		azimutrazn = angledeg - angledeg_DV;
		if (azimutrazn > 0 && azimutrazn < 180)
		{ lefrait = 1; }
		if (azimutrazn > 0 && azimutrazn > 180)
		{ lefrait = 0; }
		if (azimutrazn < 0 && azimutrazn > -180)
		{ lefrait = 0; }
		if (azimutrazn < 0 && azimutrazn < -180)
		{ lefrait = 1; } 
		if (lefrait == 0)
		{ levopravo = " налево "; }
		else
		{ levopravo = " направо ";}
		// Saved only after every calculation that needs the previous point, so the next fix
		// measures its step from here.
		old_lon = lon;
		old_lat = lat;

		// Kilometers become whole meters by truncation: 0.0479 km becomes 47.
		int intdistance = (int) (distance * 1000);
		int intstepdistance = (int) (stepdistance * 1000);
		int intfastdistance = (int) (fastdistance * 1000);

		beepdistance = intdistance;
		// Angles of the triangle by the law of cosines, in degrees. With no movement stepdistance
		// is 0, the quotient is NaN, and the int casts give 0.
		double alpha = Math.acos((distance * distance + stepdistance * stepdistance - fastdistance * fastdistance)
				/ (2 * distance * stepdistance)) * (180 / Math.PI);
		int intalpha = (int) (alpha);
		double beta = Math.acos((fastdistance * fastdistance + stepdistance * stepdistance - distance * distance)
				/ (2 * fastdistance * stepdistance)) * (180 / Math.PI);
		int intbeta = (int) (beta);
		double gamma = Math.acos((fastdistance * fastdistance + distance * distance - stepdistance * stepdistance)
				/ (2 * fastdistance * distance)) * (180 / Math.PI);
		int intgamma = (int) (gamma);
		//сумма 180
		int floughgrad = intalpha + intbeta + intgamma;
		int floughangle = 180 - intalpha; 

		// Пропускаем первую точку, когда прошлых координат еще нет
		if (intfastdistance < 1000000)
		{
			// This block is reached only when intfastdistance is under 1,000,000 m. On the first
			// fix old_lat and old_lon are still 0, so fastdistance is measured from latitude 0,
			// longitude 0.
			metrskazat = R.raw.sil;
			kilometrskazat = R.raw.sil;

			//fMetrDoDomu - метров до дома, при которых считаем, что дошли
			if (intdistance < fMetrDoDomu)
			{ 
				// On arrival, the recording in the external-storage folder replaces the bundled
				// clip only when sd_card_sound is set and tsel0000.wav exists there. Otherwise the
				// raw resource plays and releases itself on completion.
				int putout =R.raw.tsel0000;
				if (sd_card_sound==true) {  
				  File soundFile = new File(Environment.getExternalStorageDirectory().toString()+dir, "tsel0000.wav");
		          if (soundFile.exists()){
		         
		          playRecord("tsel0000.wav");
				 	
				  } else {
				 	MediaPlayer mps3 = MediaPlayer.create(FineTarget.this, putout);
				 
						mps3.start();
						mps3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
					
						} }
				if (sd_card_sound==false) { 
			          MediaPlayer mps3 = MediaPlayer.create(FineTarget.this, putout);
						 
					mps3.start();
					mps3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
				
					}
				// Stops further fixes before the one-second wait and the two stopService calls.
				// There is no return, so the beep block below still runs for this fix.
				lm3.removeUpdates(this);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stopService(new Intent(FineTarget.this,
						ServisGoHome.class));
				stopService(new Intent(FineTarget.this,
						FineTarget.class));
			}

			if ((intdistance < 50))

			{
				if (beeperonoff.equals("tone")) {
					// Pitch rises as home nears: 0 m gives 4000 Hz, 10 m gives 3220 Hz, and 49 m
					// gives 178 Hz.
					freqOfTone = 4000-intdistance * 78;
					beeper();
				} 
				if (beeperonoff.equals("pulsed")) {
					impulsbeeper();

				}
				if (beeperonoff.equals("sapper")) {
					saperbeep();
				}
			}
		}
	}
	@Override
	public void onProviderEnabled(String provider) {
		Log.v("Main", "Enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only the three LocationProvider constants produce a log line and a toast; any other
		// status does nothing.
		switch (status) {
		case LocationProvider.AVAILABLE:
			Log.v(tag, "Status Changed: Available");
			Toast.makeText(this, "Status Changed: Available",
					Toast.LENGTH_SHORT).show();
			break;
		case LocationProvider.OUT_OF_SERVICE:
			Log.v(tag, "Status Changed: Out of Service");
			Toast.makeText(this, "Status Changed: Out of Service",
					Toast.LENGTH_SHORT).show();
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.v(tag, "Status Changed: Temporarily Unavailable");
			Toast.makeText(this, "Status Changed: Temporarily Unavailable",
					Toast.LENGTH_SHORT).show();
			break; 
		}
	}
	/**
	 * Plays a 16-bit mono WAV from the external-storage folder at 16000 Hz with its header
	 * skipped. audioData is sized to the whole file in shorts, so it has room for every word after
	 * the header.
	 */
	void playRecord(String fname) {
		  
	    File file = new File(Environment.getExternalStorageDirectory()+dir+fname );
	    
	  
	    int shortSizeInBytes = Short.SIZE/Byte.SIZE;
	    int bufferSizeInBytes=(int) (file.length()/shortSizeInBytes);
	    	short[]wavHeader = new short[24];
	    	short[]audioData = new short[bufferSizeInBytes];
	    	
	    	InputStream inputStream = null;
	    	try {
	    	inputStream = new FileInputStream(file);
	    	BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
	    	 DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
	    	 
	    	 int k=0;
	    	 int dvab;
	    	 // Первые 23 слова - заголовок wav, остальное - данные с переставленными байтами
	    	 for(int i=0; dataInputStream.available()>0; i++){
	    	    // readShort reads big-endian while WAV samples are little-endian, hence the byte
	    	    // swap on each data word; shorts 0 to 22, the first 46 bytes, are kept as the
	    	    // header.
	    	    dvab=dataInputStream.readShort();
	    	     if(i>=23){
	    	
	    	    	 audioData[k++] = (short)(((dvab << 8) & 0xff00) + ((dvab >> 8) & 0xff));
	    	           
	    	     } else { wavHeader[i]=(short)dvab; }
	    } dataInputStream.close();
	        
	        // k counts data shorts and serves as both the buffer size and the marker frame. A
	        // 46-byte header plus 32000 data bytes gives 16023 shorts and k = 16000, one second at
	        // 16000 Hz.
	        if((k&1) != 0) k--;
	        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, 
            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, k, 
            AudioTrack.MODE_STREAM);
	
	        // The track releases itself once its last sample has played.
	        audioTrack.setNotificationMarkerPosition(k);
	        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
	        	public void onMarkerReached(AudioTrack track) {
	        		track.release();
	        	}
	        	public void onPeriodicNotification(AudioTrack track) {
	        	}
	        });
	        audioTrack.play();
	                
	        	// In stream mode, this write after play feeds the samples, and the marker at frame
	        	// k then releases the track.
	        	audioTrack.write(audioData,0,k); 
	      }
	    	catch (FileNotFoundException e) {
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
	 * Defaults when a key is unset: listPref "50", MetrDoDomu "20", beeperselect "not",
	 * sd_card_voice_use false.
	 */
	private void getPrefs() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		CheckboxPreference = prefs.getBoolean("checkboxPref", true);
		ListPreference = prefs.getString("listPref", "50");
		MetrDoDomu = prefs.getString("MetrDoDomu", "20");
		editTextPreference = prefs.getString("editTextPref",
		"Nothing has been entered");
		beeperonoff = prefs.getString("beeperselect", "not");
		sd_card_sound = prefs.getBoolean("sd_card_voice_use", false);
	}
}

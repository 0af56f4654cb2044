/*
 * Runs a foreground Android service that guides a walker toward a stored target by sound. GPS
 * fixes arrive on a background HandlerThread, where onLocationChanged works out three things from
 * the previous fix, the current fix and the target: the distance left, how far to turn and to
 * which side. It then picks raw resources or WAV files on external storage for a direction prompt
 * and for kilometre and metre distance prompts, and starts them with sleeps between them. A static
 * flag, cleared by a delayed main-thread message, spaces announcements about 10 seconds apart.
 * onStart loads the target and plays a start prompt, and a phone state listener mutes and restores
 * the music stream around calls.
 */
package com.brinetec.i_m_going_home;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.brinetec.i_m_going_home.lite.DrawerActivity;
import com.brinetec.i_m_going_home.lite.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Implements LocationListener itself, so the four listener callbacks below receive GPS events
 * directly; onCreate registers this object with the LocationManager and onDestroy removes it. The
 * fields carry state from one fix to the next, such as the previous position and the sound choices
 * of the last announcement.
 */
public class ServisGoHome extends Service implements LocationListener{

    private static final String TAG = "GPS_Service";
    /**
     * Posts and later cancels the status-bar notification with NOTIFY_ID; it is set in onCreate,
     * so onStart and onDestroy rely on onCreate having run first.
     */
    private NotificationManager mNotifyMgr;
    /**
     * Registered in onCreate for call-state events and unregistered in onDestroy with LISTEN_NONE;
     * both calls must pass this same listener instance.
     */
    TelephonyManager m_cTelManager;
    MyPhoneStateListener m_cPhoneStateListener;

    /**
     * Previous fix in degrees, copied from lat and lon near the end of each onLocationChanged.
     * Both start at 0.0f, so the first fix is measured against latitude 0, longitude 0 as its
     * previous point.
     */
    public float old_lon;
    public float old_lat;
    /**
     * Latest fix, narrowed to float from the double values that Location returns.
     */
    public float lon;
    public float lat;
    /**
     * Target coordinates in degrees, read in onStart from the com.brinetec.settings preferences
     * file.
     */
    public float domlat;
    public float domlon;
    /**
     * Target name shown on the widget; it is "no target" when no name is stored.
     */
    public String nemedom;
    /**
     * Minimum distance in metres between fixes, parsed from listPref in onCreate (default "50")
     * and passed to requestLocationUpdates. A stored string that is not a number makes the Float
     * constructor throw NumberFormatException.
     */
    Float metersgolos;
    /**
     * Announcement cut-off in metres, parsed from MetrDoDomu (default "20"). Prompts play only
     * while intdistance is above this value plus 1, so with the default the last prompt comes at
     * 22 m or more.
     */
    Float fMetrDoDomu;
    /**
     * Music stream volume saved by nullsound and put back by reverssound. onCreate seeds it with
     * the current volume, so a restore that comes before any mute leaves the level unchanged.
     */
    public int VolumeLevel;
    public int VolumeLevelTest;
    /**
     * Obtained in onCreate; nullsound and reverssound use it from the phone listener, so it must
     * be set before call-state callbacks can arrive.
     */
    AudioManager audioManager;

    // LocationManager
    LocationManager lm;
    /**
     * Looper thread on which location callbacks run. It is started in onCreate before
     * requestLocationUpdates takes its looper, and quit in onDestroy after the updates are
     * removed.
     */
    HandlerThread locationThread;

    // SharedPreferences
    boolean CheckboxPreference;
    /**
     * When false the start prompt is starting0000; when true it is starting0001.
     */
    boolean instruction_off;
    /**
     * Raw string from listPref, turned into metersgolos in onCreate.
     */
    String ListPreference;
    String editTextPreference;
    String secondEditTextPreference;
    /**
     * Raw string from MetrDoDomu, turned into fMetrDoDomu in onCreate.
     */
    String MetrDoDomu;
    /**
     * When true, gong.wav from dir precedes each direction prompt, but only if sd_card_sound is
     * also set and the file exists.
     */
    boolean gong_ring;
    String customPref;
    /**
     * Distance prompts (kilometre part, then metre part) play only when this is false, which is
     * its default.
     */
    boolean distance_voice_use_boolean;

    /**
     * Id of the notification posted in onStart and cancelled in onDestroy. It differs from id 2,
     * which onCreate passes to startForeground, so the two are separate notification entries.
     */
    private static final int NOTIFY_ID = 101;

    /**
     * Great-circle lengths in kilometres, recomputed on each fix on a 6367 km sphere: previous fix
     * to target, previous fix to current fix, and current fix to target.
     */
    double fastdistance;
    double stepdistance;
    double distance;
    /**
     * Text appended to the toast, chosen from lefrait.
     */
    String levopravo;
    /**
     * Side flag set on each fix. It is 1 when the target bearing lies clockwise of the step
     * bearing by less than 180 degrees (or counter-clockwise by more than 180), and 0 in the
     * mirrored cases. It stays 26 when the difference is exactly 0 or plus or minus 180, and then
     * no direction range runs.
     */
    int lefrait;

    /**
     * Prompt style from podskazkikey (default "gradus"); "clock" and "animal" overwrite the degree
     * prompt chosen first with their own sound sets.
     */
    String podsrazka;
    String ringtonePreference;

    /**
     * When true, prompts first look for a same-named WAV in dir on external storage, and use the
     * raw resource only when that file is missing.
     */
    boolean sd_card_sound;

    /**
     * Raw resource ids chosen for the metre, kilometre and direction prompts. metrskazat and
     * kilometrskazat are reset to R.raw.sil at the start of each announcement. gradusskazat is not
     * reset, so when no direction range matches it keeps the id from an earlier fix.
     */
    private int metrskazat;
    private int kilometrskazat;
    private int gradusskazat;

    public static final String CMDNAME = "command";
    public static final String CMDTOGGLEPAUSE = "togglepause";

    //Intent
    public static final String SERVICECMD = "com.android.music.musicservicecommand";
    public static final String TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";

    //splash 
    private static final long SPLASHTIME = 10000;
    private ImageView splash;
    /**
     * Message code that splashHandler treats as reopening the announcement gate.
     */
    private static final int STOPSPLASH = 0;
    /**
     * Static gate shared by all instances: while true, fixes announce nothing. stop_sound_in_time
     * sets it, and its delayed message clears it SPLASHTIME (10000 ms) later on the main thread.
     */
    private static boolean stop_all_sound=false;
    private static boolean splash_runned=false;


    /**
     * Name of the private SharedPreferences file that holds the target; it is a different store
     * from the default preferences that getPrefs reads.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
    //	  Tag for Log file
    static final String tag = "Main";

    //language
    private String lang;
    private Locale locale;

    //service widget
    public static final String LATITUDEIN = "latitudeIN";
    /**
     * Keys read in onStart from SHARED_PREFERENCES_NAME for the target latitude, longitude and
     * name.
     */
    public static final String LONGITUDEIN = "longitudeIN";
    public static final String NAMEDOM = "namedomIN";


    /**
     * Folder, relative to the external storage root, where replacement WAV files are looked up. It
     * starts and ends with a slash so it can be joined directly to the root path and a file name.
     */
    public String dir = "/raus_wav/";
    /**
     * File names chosen on each fix for the direction, metre and kilometre prompts when the card
     * copy exists; the playback threads started later in onLocationChanged read them.
     */
    public String playRecordString;
    public String playRecordStringMetr;
    public String playRecordStringKilometr;


    /**
     * Flags reset to false at the top of onLocationChanged on every fix. Each one decides whether
     * its prompt plays the card file named above or the raw resource id.
     */
    public boolean ready_from_card_sound = false;
    public boolean ready_from_card_kilometr = false;
    public boolean ready_from_card_metr = false;

    private int rty;
    /**
     * Tone settings for genTone: 8000 samples per second for 1 second at 2000 Hz. numSamples is
     * therefore 8000, and generatedSnd holds 16000 bytes, two for each 16-bit sample.
     */
    private final int sampleRate = 8000;
    private double freqOfTone = 2000;
    private final int duration = 1;
    private final byte[] generatedSnd = new byte[2 * sampleRate * duration];
    private final double[] sample = new double[sampleRate * duration];
    private final int numSamples = duration * sampleRate;
    /**
     * Created while the service object is constructed on the main thread, so it posts to the main
     * looper. playRecord gives it to AudioTrack for the end-of-playback callback, and beeper posts
     * playSound to it.
     */
    Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only through startService
        // and stopSelf.
        return null;
    }

    /**
     * Application initialization
     */
    @Override
    public void onCreate() {
        // Preferences are loaded first because lang is needed for the locale switch just below.
        getPrefs();
        //language
        if(lang.equals("default")){
            // With "default" the device locale stays in force, and lang is only overwritten with
            // the country code.
            lang = this.getResources().getConfiguration().locale.getCountry();
        }
        else{
            // Any other value becomes the default Locale and is pushed into the base context's
            // resource configuration, so the getString calls that follow return text in that
            // language.
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Only this service's base resources are updated; the device-wide setting is not
            // changed.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        String sercreat = getString(R.string.sercreatt);
        Toast.makeText(this, sercreat, Toast.LENGTH_LONG).show();
        Log.d(TAG, "onCreate");

        // run in the foreground
        Notification notification = new Notification(R.drawable.anry_go_blue, getText(R.string.app_name), System.currentTimeMillis());
        // Tapping the foreground notification opens DrawerActivity.
        Intent notificationIntent = new Intent(this, DrawerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, "GO!!! ", "run!!!", pendingIntent);
        int SERVICE_THING=2;
        // Foreground status with id 2 makes the system treat the service as foreground work while
        // it guides. This notification is separate from the NOTIFY_ID one posted in onStart.
        startForeground(SERVICE_THING, notification);

        // ======================================================= START VOLUME CONTROL
        getPrefs();
        // Preferences are read again before the numbers are parsed. Both strings default to digits
        // ("50" and "20"); a stored value that is not a number throws here and ends onCreate
        // early.
        metersgolos = new Float(ListPreference);
        fMetrDoDomu = new Float(MetrDoDomu);

        // get the AudioManager
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Seeds VolumeLevel before the phone listener is registered, so an IDLE report that
        // arrives before any OFFHOOK restores the current volume rather than 0.
        VolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        m_cPhoneStateListener = new MyPhoneStateListener();
        m_cTelManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // From here on, call-state changes reach MyPhoneStateListener; onDestroy undoes this with
        // LISTEN_NONE.
        m_cTelManager.listen(m_cPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Fixes arrive at most once per 1000 ms, and only after moving metersgolos metres. The
        // callbacks run on locationThread, so the pauses between prompts do not hold up the main
        // thread.
        locationThread = new HandlerThread("ServisGoHome");
        // getLooper returns null for a thread that has not been started, so start must come before
        // the request below.
        locationThread.start();
        // Example: with listPref at "50", a fix is delivered only after a move of about 50 m, so
        // stepdistance is normally around 0.05 km or more.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, metersgolos, this, locationThread.getLooper());

        // Checked after registering, so that onDestroy, which stopSelf leads to, finds lm and
        // locationThread set and can remove the updates and quit the thread. onCreate itself still
        // runs to its end after stopSelf.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String stopserv = getString(R.string.noserr);

            Toast.makeText(this, stopserv, Toast.LENGTH_LONG).show();

            stopSelf();
        }
        // briefly wake the device
        PowerManager pm;
        PowerManager.WakeLock wl;
        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The FULL_WAKE_LOCK is acquired and released at once; the tag string is only a label for
        // the lock.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SCREEN_DIM_WAKE_LOCK");
        wl.acquire();
        wl.release();
    }



    /**
     * Plays a WAV from dir on external storage through an AudioTrack, blocking the calling thread
     * while it reads the whole file and writes it to the track; every call in this class runs off
     * the main thread. The file is read as 16-bit words. The first 23 words (46 bytes) are set
     * aside as header, and each later word has its two bytes swapped, because DataInputStream
     * reads big-endian while WAV samples are little-endian. Playback always uses 16000 Hz mono
     * 16-bit, whatever the header says.
     */
    void playRecord(String filename){


        // Path is the storage root plus dir plus the name, e.g. root + "/raus_wav/" + "k2.wav".
        File file = new File(Environment.getExternalStorageDirectory()+dir+filename);
        int SizeInBytes=2;
        // One short for every two bytes of file: a 20000-byte file gives a 10000-entry array,
        // which is more than enough because the header words are not stored in it. A missing file
        // has length 0, and the open below then throws FileNotFoundException, which is logged, so
        // nothing plays.
        int bufferSizeInBytes = (int) (file.length()/SizeInBytes);
        short[] audiodata_header = new short[24]; /* the first 23 header words of the file */
        short[] audiodata = new short[bufferSizeInBytes];  /*  content other than the header data */

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream( file );
            BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream );
            DataInputStream dataInputStream = new DataInputStream( bufferedInputStream );

            int i=0,j=0;
            // available() reports the bytes left without blocking, so for a local file the loop
            // runs until every 2-byte word has been read.
            while( dataInputStream.available()>0 ){
                int dvab = dataInputStream.readShort();
                // Words 0 to 22 go to audiodata_header and are never played; j counts only sample
                // words.
                if( i < 23 ){
                    audiodata_header[i] = (short) dvab;
                }else{
                    // Example: the bytes 0x34 0x12 on disk read as 0x3412 and become 0x1234, the
                    // little-endian sample value. The masks also drop the sign extension that
                    // readShort adds to negative words.
                    audiodata[j++] = (short)(((dvab<<8)&0xff00)+((dvab>>8)&0xff));  // swap byte order of the 16-bit sample
                }
                i++;
            }

            // Closing the DataInputStream also closes the buffered and file streams it wraps.
            dataInputStream.close();

            // j is made even, and then serves three roles: the track's buffer size, the marker
            // position in frames and the count of samples written.
            if((j&1)!=0)j--;
            AudioTrack audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,  // 16000 frequency
                    AudioFormat.ENCODING_PCM_16BIT, j, AudioTrack.MODE_STREAM);
            // The track releases itself, through the main-thread handler, once its last sample
            // has played.
            audioTrack.setNotificationMarkerPosition(j);
            // The track is released from the marker callback rather than right after write, so it
            // is not freed while queued samples are still playing. The callback is delivered on
            // handler, the main-thread Handler.
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                public void onMarkerReached(AudioTrack track) {
                    track.release();
                }
                public void onPeriodicNotification(AudioTrack track) {
                }
            }, handler);

            // play comes before write; in streaming mode the track starts as data arrives, and
            // write returns once all j samples are queued.
            audioTrack.play();
            audioTrack.write(audiodata, 0, j);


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
     * Plays the start prompt: starting0000 when instruction_off is false, starting0001 when true.
     * stop_sound_in_time first closes the gate, so fixes arriving shortly after the start announce
     * nothing until the delayed message reopens it. With sd_card_sound set, the card copy in dir
     * is used if present. Otherwise, and always when sd_card_sound is false, the raw resource
     * plays through a MediaPlayer that releases itself on completion. It runs on the thread
     * started in onStart.
     */
    void instructionvoisgo(){


        stop_sound_in_time();
        if (sd_card_sound==true){
            if (instruction_off == false) {//START INSTRUCTION
                File file = new File(Environment.getExternalStorageDirectory().toString()+dir,"starting0000.wav"); //GO
                boolean exists = file.exists() ;
                // playRecord blocks this worker thread until the file has been queued to the
                // track.
                if (exists) { // play from sd card
                    playRecord("starting0000.wav");
                } else { // play from resources
                    // MediaPlayer.create returns an already prepared player, so start can follow
                    // at once.
                    MediaPlayer playerGo = MediaPlayer.create(
                            this.getBaseContext(), R.raw.starting0000);
                    playerGo.start();
                    // Set after start; the listener releases the player when playback finishes, so
                    // each prompt's player is freed.
                    playerGo.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });

                }
            }
            if (instruction_off == true){
                File file = new File(Environment.getExternalStorageDirectory().toString()+dir,"starting0001.wav"); //GO
                boolean exists = file.exists() ;
                if (exists) { // play from sd card
                    playRecord("starting0001.wav");
                } else { // play from resources
                    MediaPlayer playerGo = MediaPlayer.create(
                            this.getBaseContext(), R.raw.starting0001);
                    playerGo.start();
                    playerGo.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });

                }
            }
        }

        // Without card sounds only the raw resources are used.
        if (sd_card_sound==false){
            if (instruction_off == false){//START INSTRUCTION
                MediaPlayer playerGo = MediaPlayer.create(this.getBaseContext(), R.raw.starting0000);
                playerGo.start();
                playerGo.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            if (instruction_off == true){
                MediaPlayer playerGo = MediaPlayer.create(this.getBaseContext(), R.raw.starting0001);
                playerGo.start();
                playerGo.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }

        }
    } //END INSTRUCTION

    //timer 
    private Handler splashHandler = new Handler()
    {
        // Runs on the main thread; STOPSPLASH reopens the gate so the next fix may announce, and
        // other message codes only reach the superclass.
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                case STOPSPLASH:
                    Log.d(TAG, "1 stop_all_sound = "+stop_all_sound);
                    stop_all_sound=false;
                    Log.d(TAG, "2 stop_all_sound = "+stop_all_sound);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Closes the announcement gate and schedules its reopening SPLASHTIME (10000 ms) later. Each
     * call queues its own message without removing earlier ones, so the gate opens 10 s after the
     * oldest call still pending. Example: the start prompt at t=0 closes the gate, a fix at t=4 s
     * is skipped, and a fix at t=12 s announces and closes it again until t=22 s.
     */
    private void stop_sound_in_time(){

        stop_all_sound=true;
        Message msg = new Message();  //  create new Message
        msg.what = STOPSPLASH;  //   set the message type
        // sendMessageDelayed counts the delay in uptime, so time the device spends in deep sleep
        // does not count toward the 10 seconds.
        splashHandler.sendMessageDelayed(msg,SPLASHTIME); //  after a delay SPLASHTIME milliseconds sending message msg

    }

        /**
         * Generates the tone on a new thread, then posts playSound to handler, so the samples are
         * complete before the main thread builds the track.
         */
        void beeper() {

            final Thread thread = new Thread(new Runnable() {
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
                // Example: sampleRate / freqOfTone is 8000 / 2000 = 4 samples per cycle, so the
                // values repeat 0, 1, 0, -1 to rounding.
                sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
            }

            // convert to 16 bit pcm sound array
            // assumes the sample buffer is normalised.
            int idx = 0;
            // Each sample becomes two bytes, low byte first; a value of 1.0 gives 32767, stored as
            // 0xFF then 0x7F.
            for (final double dVal : sample) {
                // scale to maximum amplitude
                final short val = (short) ((dVal * 32767));
                // in 16 bit wav PCM, first byte is the low order byte
                generatedSnd[idx++] = (byte) (val & 0x00ff);
                generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
            }
        }

        /**
         * Builds a static-mode track, writes the whole tone and then starts it; in static mode the
         * data has to be written before play.
         */
        void playSound() {

            final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, numSamples, AudioTrack.MODE_STATIC );
            audioTrack.write(generatedSnd, 0, generatedSnd.length);
            audioTrack.play();

        }

    /**
     * Resets the widget distance text, cancels the NOTIFY_ID notification, stops GPS updates,
     * quits the location thread and stops call-state listening. Updates are removed before the
     * thread quits, so fixes stop being sent to its looper before it shuts down.
     */
    @Override
    public void onDestroy()
    {
        // The widget is addressed by its provider class widdget_raus; the text "not calculated"
        // replaces the last distance shown.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_initial_layout);
        ComponentName thisWidget = new ComponentName(this, widdget_raus.class);
        // Instruct the widget manager to update the widget
        remoteViews.setTextViewText(R.id.textDomWidget, "not calculated");
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);

        // Removes the notification posted in onStart; the foreground notification from onCreate
        // goes away as the service is destroyed.
        mNotifyMgr.cancel(NOTIFY_ID);// delete from status bar

        String stopgolser = getString(R.string.stopgolserr);

        Toast.makeText(this, stopgolser, Toast.LENGTH_LONG).show();
        Log.d(TAG, "onDestroy");
        // After this, no further fixes are delivered to this listener.
        lm.removeUpdates(this);
        locationThread.quit();
        // LISTEN_NONE ends call-state callbacks to this listener.
        m_cTelManager.listen(m_cPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Runs on each startService call, after onCreate the first time. It reloads preferences, so
     * settings changed since the last start apply to the start prompt and to later fixes. It also
     * plays the start prompt on its own thread, posts the status notification, re-checks GPS and
     * loads the target. Because the target is read here, each startService call picks up a newly
     * stored target without recreating the service.
     */
    @Override
    public void onStart(Intent intent, int startid) {

        getPrefs();

        String stwetgolser = getString(R.string.stwetgolserr);

        Toast.makeText(this, stwetgolser, Toast.LENGTH_LONG).show();

        Log.d(TAG, "onStart");

        // A separate thread keeps playRecord's file read and blocking write off the main thread.
        Thread myThread = new Thread(new Runnable() {
            public void run() {
                instructionvoisgo();
            }
        });

        myThread.setPriority(Thread.MAX_PRIORITY);
        myThread.start();

        int icon = R.drawable.super_mario_logo;        // icon from resources

        CharSequence tickerText = stwetgolser;              // ticker-text
        long when = System.currentTimeMillis();         // notification time
        Context context = getApplicationContext();      // application Context
        String napom =getString(R.string.napomm);
        String runser =getString(R.string.runserr);


        CharSequence contentTitle = napom;  // message title
        CharSequence contentText = runser;      // message text

        // An explicit MAIN intent to DrawerActivity. With request code 0 and flags 0, a later call
        // with an equal intent gets the same PendingIntent back.
        Intent notificationIntent = new Intent("android.intent.action.MAIN");
        notificationIntent.setClass(getApplicationContext(), DrawerActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // declare notification
        Notification notification = new Notification(icon, tickerText, when);

        // update information
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // Posting again with the same NOTIFY_ID replaces the earlier entry instead of adding one
        // per start.
        mNotifyMgr.notify(NOTIFY_ID, notification);// place in the notification

        // Same check as in onCreate: if GPS was switched off since, the service stops itself, but
        // the rest of onStart still runs.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String stopserv = getString(R.string.noserr);

            Toast.makeText(this, stopserv, Toast.LENGTH_LONG).show();

            stopSelf();
        }

        // coordinates of the target
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
        // The target comes from the "com.brinetec.settings" file. If nothing has been stored, both
        // coordinates default to 0.0, and distances are then measured to latitude 0, longitude 0.
        domlat = settings.getFloat(LATITUDEIN,0);
        domlon = settings.getFloat(LONGITUDEIN,0);
        // The name defaults to "no target" when none has been stored.
        nemedom = settings.getString(NAMEDOM,"no target");

        // Writes the target name to the widget's target text view at start, before any fix
        // arrives.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_initial_layout);
        ComponentName thisWidget = new ComponentName(this, widdget_raus.class);
        // Instruct the widget manager to update the widget
        remoteViews.setTextViewText(R.id.textTargetWidget, nemedom);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);

    }

    /**
     * Builds a non-cancelable dialog whose Russian text asks the user to turn GPS on. The positive
     * button opens the location settings through showGpsOptions, and the negative one only
     * dismisses the dialog.
     */
    private void createGpsDisabledAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Сервис GPS отключен!" +
                " Для функционрирования прогрмммы необходимы данные GPS сервиса. " +
                " Включить сейчас?")
                .setCancelable(false)
                .setPositiveButton("Включить GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,int id) {
                                showGpsOptions();
                            }
                        });
        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no activity task to launch
     * into.
     */
    private void showGpsOptions() {
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(gpsOptionsIntent);

    }

    /**
     * Called on locationThread for each fix. It computes three great-circle legs, finds the side
     * of the turn from two compass bearings and the turn angle from the triangle of those legs,
     * and stores the fix as the new previous point. If the gate is open it closes it. Then, when
     * the previous fix lies under 1000 km from the target, it updates the widget, picks sounds and
     * starts them with sleeps between them; the sleeps block this thread, not the main one.
     */
    public void onLocationChanged(Location location) {
        // The card flags are cleared on every fix, so a file found on an earlier fix is not reused
        // when this fix's file is missing.
        ready_from_card_sound = false;
        ready_from_card_kilometr = false;
        ready_from_card_metr = false;
        double a;
        double c;
        double dlong;
        double dlat;
        lat = (float) location.getLatitude();
        lon = (float) location.getLongitude();
        // Degrees-to-radians factor, equal to PI / 180.
        double d2r = 0.017453292519943295;

        // Haversine formula: great-circle distance in kilometres between two points

        // 1 previous point -> target
        fastdistance = 0;
        // Haversine: a = sin²(dlat/2) + cos(lat1)cos(lat2)sin²(dlong/2), c = 2·atan2(√a, √(1−a)),
        // distance = R·c. Example: two points 0.01 degrees of latitude apart give c ≈ 0.0001745
        // rad, about 1.11 km on the 6367 km sphere.
        double fast_dlong = (old_lon - domlon) * d2r;
        double fast_dlat =  (old_lat - domlat) * d2r;
        double fast_a = Math.pow(Math.sin(fast_dlat /2), 2)
                + Math.cos(domlat*d2r) * Math.cos(old_lat*d2r)
                * Math.pow(Math.sin(fast_dlong /2), 2);
        double fast_c = 2 * Math.atan2(Math.sqrt(fast_a), Math.sqrt(1-fast_a));
        // 6367 km is the radius used for all three legs, so the results are in kilometres; they
        // are multiplied by 1000 later.
        fastdistance = 6367 * fast_c;

        // 2 previous point -> current point
        stepdistance = 0;
        double step_dlong = (old_lon - lon) * d2r;
        double step_dlat =  (old_lat - lat) * d2r;
        double step_a = Math.pow(Math.sin(step_dlat /2), 2)
                + Math.cos(lat*d2r) * Math.cos(old_lat*d2r)
                * Math.pow(Math.sin(step_dlong /2), 2);
        double step_c = 2 * Math.atan2(Math.sqrt(step_a), Math.sqrt(1-step_a));
        stepdistance = 6367 * step_c;

        // 3 current point -> target
        distance = 0;
        dlong = (domlon-lon)*d2r;
        dlat = (domlat-lat)*d2r;
        a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(lat*d2r) * Math.cos(domlat*d2r) * Math.pow(Math.sin(dlong / 2), 2);
        c = 2*Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
        // distance is what the widget and toast show once it is converted to whole metres.
        distance = 6367 * c;

        // Great-circle bearings to decide whether to turn left or right
        lefrait=26;

        // Bearing of the last step, from the previous fix to the current one, in degrees clockwise
        // from north (0 to 360).
        double side1_DV;

        double angledeg_DV;


        // Radius in metres for the arc length d computed below.
        side1_DV = 6372795;
        double lat1_DV = old_lat*Math.PI/180;// previous point, radians
        double lat2_DV = lat*Math.PI/180;// current point, radians
        double long1_DV = old_lon*Math.PI/180;
        double long2_DV = lon*Math.PI/180;

        double cl1_DV = Math.cos(lat1_DV);
        double cl2_DV = Math.cos(lat2_DV);
        double sl1_DV = Math.sin(lat1_DV);
        double sl2_DV = Math.sin(lat2_DV);
        double delta_DV = long2_DV - long1_DV;
        double cdelta_DV = Math.cos(delta_DV);
        double sdelta_DV = Math.sin(delta_DV);

        // y and x are the sine and cosine parts of the central angle between the two points, so
        // atan2 gives that angle for any separation up to 180 degrees.
        double y_DV = Math.sqrt(Math.pow(cl2_DV * sdelta_DV, 2) + Math.pow(cl1_DV * sl2_DV - sl1_DV * cl2_DV * cdelta_DV, 2));
        double x_DV = sl1_DV * sl2_DV + cl1_DV * cl2_DV * cdelta_DV;
        double ad_DV = Math.atan2(y_DV, x_DV);
        double d = ad_DV*side1_DV;

        // x and y are reused for the initial bearing: y = sin(dlong)·cos(lat2) and x =
        // cos(lat1)·sin(lat2) − sin(lat1)·cos(lat2)·cos(dlong).
        x_DV = (cl1_DV * sl2_DV) - (sl1_DV * cl2_DV * cdelta_DV);
        y_DV = sdelta_DV * cl2_DV;
        // atan of −y/x gives the negated bearing folded into −90..90 degrees, and the x < 0
        // correction moves it into the right half-plane.
        double z_DV = Math.toDegrees(Math.atan(-y_DV / x_DV));

        if (x_DV < 0) {
            z_DV = z_DV+180;
        }

        // These lines wrap z into −180..180, flip the sign back and normalise the result into
        // 0..2π. Example: x > 0, y > 0 with y/x = 1 gives z = −45, z2 = −45, negated to 45, a
        // bearing of 45 (north-east). With x < 0 and y/|x| = 1, z = 45 + 180 = 225, z2 = 45 − 180
        // = −135, negated to 135 (south-east).
        double z2_DV = (z_DV+180) % 360 - 180;
        z2_DV = - Math.toRadians(z2_DV);
        double anglerad2_DV = z2_DV - ((2*Math.PI) * Math.floor((z2_DV/(2*Math.PI))));
        angledeg_DV = (anglerad2_DV*180)/Math.PI;
        // bearing of the last step


        double dist = 0;
        // Same calculation as above, but from the previous fix to the target, giving angledeg.
        double side1;
        double angledeg;
        double lat1 = old_lat*Math.PI/180;// previous point, radians
        double lat2 = domlat*Math.PI/180;// target, radians
        double long1 = old_lon*Math.PI/180;
        double long2 = domlon*Math.PI/180;

        side1 = 6372795;

        double cl1 = Math.cos(lat1);
        double cl2 = Math.cos(lat2);
        double sl1 = Math.sin(lat1);
        double sl2 = Math.sin(lat2);
        double delta = long2 - long1;
        double cdelta = Math.cos(delta);
        double sdelta = Math.sin(delta);

        double y = Math.sqrt(Math.pow(cl2 * sdelta, 2) + Math.pow(cl1 * sl2 - sl1 * cl2 * cdelta, 2));
        double x = sl1 * sl2 + cl1 * cl2 * cdelta;
        double ad = Math.atan2(y, x);
        dist = ad*side1;

        x = (cl1 * sl2) - (sl1 * cl2 * cdelta);
        y = sdelta * cl2;
        double z = Math.toDegrees(Math.atan(-y / x));

        if (x < 0) {
            z = z+180;
        }
        double z2 = (z+180) % 360 - 180;
        z2 = - Math.toRadians(z2);
        double anglerad2 = z2 - ((2*Math.PI) * Math.floor((z2/(2*Math.PI))));
        angledeg = (anglerad2*180)/Math.PI;
        // bearing to the target

        double azimutrazn = angledeg - angledeg_DV;
        // azimutrazn is the target bearing minus the step bearing. Example: a heading of 350 and a
        // target at 10 give −340, below −180, so lefrait is 1 because the target is 20 degrees
        // clockwise. A heading of 10 and a target at 350 give 340, above 180, so lefrait is 0.
        if (azimutrazn>0 && azimutrazn<180){lefrait = 1;}
        if (azimutrazn>0 && azimutrazn>180){lefrait = 0;}

        if (azimutrazn<0 && azimutrazn>-180){lefrait = 0;}
        if (azimutrazn<0 && azimutrazn<-180){lefrait = 1;}

        // Any value other than 0, including 26, selects the second word.
        if (lefrait == 0){ levopravo = " налево ";} else {levopravo = " направо ";}

        // The current fix becomes the previous point before the announcement logic runs, so it is
        // updated even when the gate is closed and nothing plays; the next step is always measured
        // from the last fix received.
        old_lon = lon;
        old_lat = lat;

        // Truncation to whole metres: 1.2349 km becomes 1234 m.
        int intdistance = (int)(distance * 1000);
        int intstepdistance = (int)(stepdistance * 1000);
        int intfastdistance = (int)(fastdistance * 1000);

        // Law of cosines: cos A = (b*b + c*c - a*a) / (2bc)
        // angles of the triangle previous point / current point / target
        double alpha = Math.acos(
                (
                        (distance*distance)
                                +(stepdistance*stepdistance)
                                -(fastdistance*fastdistance)
                )
                        /
                        (
                                (
                                        2.0	*
                                                (
                                                        distance * stepdistance
                                                )
                                )
                        )
        ) * (180.0/Math.PI);

        // alpha is the angle at the current fix between the leg back to the previous fix and the
        // leg to the target, and turnugol = 180 − alpha is the turn needed. Example: walking
        // straight at the target (1.00 km before, a 0.05 km step, 0.95 km now) gives cos alpha =
        // (0.9025 + 0.0025 − 1) / 0.095 = −1, so alpha is 180 and turnugol 0. Walking straight
        // away gives alpha 0 and turnugol 180.
        int intalpha = (int)(alpha);
        // beta is the angle at the previous fix and gamma the angle at the target, both by the
        // same law of cosines.
        double beta = Math.acos((fastdistance*fastdistance + stepdistance*stepdistance - distance*distance) / (2*fastdistance*stepdistance))* (180.0/Math.PI);
        int intbeta = (int)(beta);

        double gamma = Math.acos((fastdistance*fastdistance + distance*distance - stepdistance*stepdistance) / (2*fastdistance*distance))* (180.0/Math.PI);
        int intgamma = (int)(gamma);

        int sum = intalpha + intbeta + intgamma;
        int turnugol = 180 - intalpha;

        // While the gate set by stop_sound_in_time is closed, a fix only updates old_lat and
        // old_lon.
        if (stop_all_sound==false){		 

            // Closed before any sound is chosen, so fixes handled in the next 10 seconds are
            // skipped, including those queued behind the sleeps below.
            stop_sound_in_time();


            // 1000000 m is 1000 km, measured from the previous fix. On the first fix the previous
            // point is 0, 0, so a target farther than 1000 km from there skips the first
            // announcement, although the gate is already closed.
            if (intfastdistance < 1000000){

                // Shows the remaining distance in whole metres, e.g. "950 m.", on the widget.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_initial_layout);
                ComponentName thisWidget = new ComponentName(this, widdget_raus.class);
                // Instruct the widget manager to update the widget
                remoteViews.setTextViewText(R.id.textDomWidget, intdistance + " m.");
                appWidgetManager.updateAppWidget(thisWidget, remoteViews);

                AppWidgetManager appWidgetManagerTarget = AppWidgetManager.getInstance(this);
                RemoteViews remoteViewsTarget = new RemoteViews(getPackageName(), R.layout.widget_initial_layout);
                ComponentName thisWidgetTarget = new ComponentName(this, widdget_raus.class);
                // Instruct the widget manager to update the widget
                remoteViewsTarget.setTextViewText(R.id.textTargetWidget, nemedom);
                appWidgetManagerTarget.updateAppWidget(thisWidgetTarget, remoteViewsTarget);


                // checkboxPref (default true) adds a toast with the distance, turnugol and
                // levopravo to each announcement.
                if (CheckboxPreference == true){


                    Toast.makeText(this,
                            "Расстояние до дома   " + intdistance + " Угол " + turnugol + " "+ levopravo,
                            Toast.LENGTH_LONG).show();

                }
                //1 metres
                metrskazat=R.raw.sil;
                boolean exists_empty = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "sil.wav")).exists() ;
                if (sd_card_sound && exists_empty ) {
                    playRecordStringMetr="sil.wav";
                }

                //2 kilometres
                kilometrskazat=R.raw.sil;
                // Kilometre step: each range picks k1 to k5 and subtracts the whole kilometres,
                // leaving golosdist as the metre remainder for the ranges below. Example: 2350 m
                // falls in 2002..2999, picks k2 and leaves 350, which later picks m3. The ranges
                // exclude both ends, so 1000, 1001, 2000, 2001, 3000, 3001, 4000, 4001 and 5000
                // pick no kilometre word and stay unchanged.
                int golosdist = intdistance;

                // Under 1000 m the kilometre slot holds the silence sound.
                if( golosdist < 1000 && golosdist > 1){
                    kilometrskazat=R.raw.sil;

                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "sil.wav")).exists() ;
                        if (exists) {
                            ready_from_card_kilometr=true;
                            playRecordStringKilometr="sil.wav";
                        } else {
                            ready_from_card_kilometr=false;
                        }
                    }
                }

                // The subtraction happens inside each block, so the later kilometre ranges see the
                // remainder, which is below 1000, and at most one kilometre range fires.
                if( golosdist < 2000 && golosdist > 1001){


                    // Example: 1500 m gives k1 and a remainder of 500, which selects m5.
                    kilometrskazat=R.raw.k1; golosdist = golosdist - 1000;

                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "k1.wav")).exists() ;
                        if (exists) {
                            ready_from_card_kilometr=true;
                            playRecordStringKilometr="k1.wav";
                        } else {
                            ready_from_card_kilometr=false;
                        }
                    }

                }
                if( golosdist < 3000 && golosdist > 2001){

                    kilometrskazat=R.raw.k2; golosdist = golosdist - 2000;

                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "k2.wav")).exists() ;
                        if (exists) {
                            ready_from_card_kilometr=true;
                            playRecordStringKilometr="k2.wav";
                        } else {
                            ready_from_card_kilometr=false;
                        }
                    }

                }
                if( golosdist < 4000 && golosdist > 3001){

                    kilometrskazat=R.raw.k3; golosdist = golosdist - 3000;

                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "k3.wav")).exists() ;
                        if (exists) {
                            ready_from_card_kilometr=true;
                            playRecordStringKilometr="k3.wav";
                        } else {
                            ready_from_card_kilometr=false;
                        }
                    }

                }
                if( golosdist < 5000 && golosdist > 4001){
                    // Example: 4100 m gives k4 and a remainder of 100, which selects m1.
                    kilometrskazat=R.raw.k4; golosdist = golosdist - 4000;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "k4.wav")).exists() ;
                        if (exists) {
                            ready_from_card_kilometr=true;
                            playRecordStringKilometr="k4.wav";
                        } else {
                            ready_from_card_kilometr=false;
                        }
                    }
                }

                // Above 5000 m golosdist is not reduced and the metre slot is forced to silence,
                // so only k5 is spoken for the distance.
                if (golosdist > 5000){
                    kilometrskazat=R.raw.k5;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "k5.wav")).exists() ;
                        if (exists) { ready_from_card_kilometr=true;
                            playRecordStringKilometr="k5.wav";
                        } else {
                            ready_from_card_kilometr=false;
                        }
                    }
                    metrskazat=R.raw.sil;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "sil.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="sil.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                //3 metres
                if( golosdist < 1000 && golosdist > 899){metrskazat=R.raw.m9 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m9.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m9.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 900 && golosdist > 799){metrskazat=R.raw.m8 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m8.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m8.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 800 && golosdist > 699){metrskazat=R.raw.m7 ;


                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m7.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m7.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }

                if( golosdist < 700 && golosdist > 599){metrskazat=R.raw.m6 ;

                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m6.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m6.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 600 && golosdist > 499){metrskazat=R.raw.m5 ;

                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m5.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m5.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 500 && golosdist > 399){metrskazat=R.raw.m4 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m4.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m4.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 400 && golosdist > 299){metrskazat=R.raw.m3 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m3.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m3.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 300 && golosdist > 199){metrskazat=R.raw.m2 ;

                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m2.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m2.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 200 && golosdist > 99){metrskazat=R.raw.m1 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "m1.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="m1.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                // Tens below 100 m use the lastm sounds, but only when the whole distance is under
                // 1000 m. For 1050 m the remainder 50 matches no range, and metrskazat stays the
                // silence set at the start.
                if( golosdist < 100 && golosdist > 89 && intdistance < 1000){metrskazat=R.raw.lastm90 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm90.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm90.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }

                if( golosdist < 90 && golosdist > 79 && intdistance < 1000){metrskazat=R.raw.lastm80 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm80.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm80.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }

                if( golosdist < 80 && golosdist > 69 && intdistance < 1000){metrskazat=R.raw.lastm70 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm70.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm70.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 70 && golosdist > 59 && intdistance < 1000){metrskazat=R.raw.lastm60 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm60.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm60.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 60 && golosdist > 49 && intdistance < 1000){metrskazat=R.raw.lastm50 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm50.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm50.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 50 && golosdist > 39 && intdistance < 1000){metrskazat=R.raw.lastm40 ;

                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm40.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm40.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 40 && golosdist > 29 && intdistance < 1000){metrskazat=R.raw.lastm30 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm30.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm30.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                if( golosdist < 30 && golosdist > 19 && intdistance < 1000){metrskazat=R.raw.lastm20 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm20.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm20.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }

                // 10 to 19 m, with the whole distance under 1000 m, play lastm10.
                if( golosdist < 20 && golosdist > 9 && intdistance < 1000){metrskazat=R.raw.lastm10 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm10.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm10.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                // 2 to 9 m also play lastm10; a remainder of 0 or 1 matches nothing.
                if( golosdist < 10 && golosdist > 1 && intdistance < 1000){metrskazat=R.raw.lastm10 ;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "lastm10.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="lastm10.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                // Above 5000 m, tested on the full distance, the metre slot is silence again.
                if (intdistance > 5000){metrskazat=R.raw.sil;
                    if (sd_card_sound) {
                        boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "sil.wav")).exists() ;
                        if (exists) {
                            ready_from_card_metr=true;
                            playRecordStringMetr="sil.wav";
                        } else {
                            ready_from_card_metr=false;
                        }
                    }
                }
                //End 3 metres

                if( intdistance > fMetrDoDomu+1)
                {
                    // Direction prompts stop once intdistance is no more than fMetrDoDomu + 1, so
                    // with the default 20 the last one plays at 22 m. The distance prompts further
                    // down sit inside this block as well.
                    if(lefrait == 0){
                        // Degree set, left side (lefrait 0): good0000 under 4 degrees, then
                        // l5g0000 to l170g0000 in ranges of about 10 degrees, and nazad above 171.
                        // turnugol values of 4, 170 and 171 match no range here and leave
                        // gradusskazat as it was. In this set the card flag is only ever set to
                        // true; the reset at the top of the method supplies the false case.
                        if(turnugol < 4){
                            // turnugol under 4 means the step points within about 3 degrees of the
                            // target, so good0000 is chosen on either side.
                            gradusskazat=R.raw.good0000;
                            boolean exists_good0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "good0000.wav")).exists() ;
                            if (sd_card_sound && exists_good0000) {
                                ready_from_card_sound=true;
                                playRecordString="good0000.wav";
                            }
                        }

                        if(turnugol  > 4 && turnugol < 7){
                            gradusskazat=R.raw.l5g0000;
                            boolean exists_l5g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l5g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l5g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l5g0000.wav";
                            }
                        }

                        if(turnugol  > 6 && turnugol < 11){
                            gradusskazat=R.raw.l10g0000;
                            boolean exists_l10g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l10g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l10g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l10g0000.wav";
                            }
                        }

                        if(turnugol  > 10 && turnugol < 16){
                            gradusskazat=R.raw.l15g0000;
                            boolean exists_l15g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l15g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l15g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l15g0000.wav";
                            }
                        }

                        if(turnugol  > 15 && turnugol < 21){
                            gradusskazat=R.raw.l20g0000;
                            boolean exists_l20g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l20g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l20g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l20g0000.wav";
                            }
                        }

                        if(turnugol  > 20 && turnugol < 31){
                            gradusskazat=R.raw.l30g0000;
                            boolean exists_l30g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l30g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l30g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l30g0000.wav";
                            }
                        }
                        if(turnugol  > 30 && turnugol < 41){
                            gradusskazat=R.raw.l40g0000;
                            boolean exists_l40g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l40g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l40g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l40g0000.wav";
                            }
                        }
                        if(turnugol  > 40 && turnugol < 51){
                            gradusskazat=R.raw.l50g0000;
                            boolean exists_l50g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l50g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l50g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l50g0000.wav";
                            }
                        }
                        if(turnugol  > 50 && turnugol < 61){
                            gradusskazat=R.raw.l60g0000;
                            boolean exists_l60g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l60g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l60g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l60g0000.wav";
                            }
                        }
                        if(turnugol  > 60 && turnugol < 71){
                            gradusskazat=R.raw.l70g0000;
                            boolean exists_l70g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l70g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l70g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l70g0000.wav";
                            }
                        }
                        if(turnugol  > 70 && turnugol < 81){
                            gradusskazat=R.raw.l80g0000;
                            boolean exists_l80g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l80g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l80g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l80g0000.wav";
                            }
                        }
                        if(turnugol  > 80 && turnugol < 91){
                            gradusskazat=R.raw.l90g0000;
                            boolean exists_l90g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l90g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l90g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l90g0000.wav";
                            }
                        }
                        if(turnugol  > 90 && turnugol < 101){
                            gradusskazat=R.raw.l100g0000;
                            boolean exists_l100g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l100g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l100g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l100g0000.wav";
                            }
                        }
                        if(turnugol  > 100 && turnugol < 111){
                            gradusskazat=R.raw.l110g0000;
                            boolean exists_l110g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l110g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l110g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l110g0000.wav";
                            }
                        }
                        if(turnugol  > 110 && turnugol < 121){
                            gradusskazat=R.raw.l120g0000;
                            boolean exists_l120g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l120g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l120g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l120g0000.wav";
                            }
                        }
                        if(turnugol  > 120 && turnugol < 131){
                            gradusskazat=R.raw.l130g0000;
                            boolean exists_l130g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l130g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l130g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l130g0000.wav";
                            }
                        }
                        if(turnugol  > 130 && turnugol < 141){
                            gradusskazat=R.raw.l140g0000;
                            boolean exists_l140g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l140g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l140g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l140g0000.wav";
                            }
                        }
                        if(turnugol  > 140 && turnugol < 151){
                            gradusskazat=R.raw.l150g0000;
                            boolean exists_l150g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l150g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l150g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l150g0000.wav";
                            }
                        }
                        if(turnugol  > 150 && turnugol < 161){
                            gradusskazat=R.raw.l160g0000;
                            boolean exists_l160g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l160g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l160g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l160g0000.wav";
                            }
                        }
                        if(turnugol  > 160 && turnugol < 170){
                            gradusskazat=R.raw.l170g0000;
                            boolean exists_l170g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "l170g0000.wav")).exists() ;
                            if (sd_card_sound && exists_l170g0000) {
                                ready_from_card_sound=true;
                                playRecordString="l170g0000.wav";
                            }
                        }
                        // turnugol above 171 means the walker is moving almost directly away from
                        // the target; nazad is chosen for it.
                        if(turnugol  > 171){
                            gradusskazat=R.raw.nazad;
                            boolean exists_nazad = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "nazad.wav")).exists() ;
                            if (sd_card_sound && exists_nazad) {
                                ready_from_card_sound=true;
                                playRecordString="nazad.wav";
                            }
                        }
                    }
                    // The right side (lefrait 1) mirrors the left with the n-prefixed sounds, and
                    // shares good0000 and nazad at the two ends.
                    if(lefrait == 1){
                        if(turnugol < 4){
                            gradusskazat=R.raw.good0000;
                            boolean exists_good0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "good0000.wav")).exists() ;
                            if (sd_card_sound && exists_good0000) {
                                ready_from_card_sound=true;
                                playRecordString="good0000.wav";
                            }
                        }

                        if(turnugol  > 4 && turnugol < 7){
                            gradusskazat=R.raw.n5g0000;
                            boolean exists_n5g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n5g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n5g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n5g0000.wav";
                            }
                        }

                        if(turnugol  > 6 && turnugol < 11){
                            gradusskazat=R.raw.n10g0000;
                            boolean exists_n10g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n10g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n10g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n10g0000.wav";
                            }
                        }

                        if(turnugol  > 10 && turnugol < 16){
                            gradusskazat=R.raw.n15g0000;
                            boolean exists_n15g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n15g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n15g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n15g0000.wav";
                            }
                        }

                        if(turnugol  > 15 && turnugol < 21){
                            gradusskazat=R.raw.n20g0000;
                            boolean exists_n20g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n20g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n20g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n20g0000.wav";
                            }
                        }

                        if(turnugol  > 20 && turnugol < 31){
                            gradusskazat=R.raw.n30g0000;
                            boolean exists_n30g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n30g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n30g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n30g0000.wav";
                            }
                        }
                        if(turnugol  > 30 && turnugol < 41){
                            gradusskazat=R.raw.n40g0000;
                            boolean exists_n40g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n40g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n40g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n40g0000.wav";
                            }
                        }
                        if(turnugol  > 40 && turnugol < 51){
                            gradusskazat=R.raw.n50g0000;
                            boolean exists_n50g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n50g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n50g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n50g0000.wav";
                            }
                        }
                        if(turnugol  > 50 && turnugol < 61){
                            gradusskazat=R.raw.n60g0000;
                            boolean exists_n60g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n60g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n60g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n60g0000.wav";
                            }
                        }
                        if(turnugol  > 60 && turnugol < 71){
                            gradusskazat=R.raw.n70g0000;
                            boolean exists_n70g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n70g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n70g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n70g0000.wav";
                            }
                        }
                        if(turnugol  > 70 && turnugol < 81){
                            gradusskazat=R.raw.n80g0000;
                            boolean exists_n80g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n80g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n80g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n80g0000.wav";
                            }
                        }
                        if(turnugol  > 80 && turnugol < 91){
                            gradusskazat=R.raw.n90g0000;
                            boolean exists_n90g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n90g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n90g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n90g0000.wav";
                            }
                        }
                        if(turnugol  > 90 && turnugol < 101){
                            gradusskazat=R.raw.n100g0000;
                            boolean exists_n100g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n100g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n100g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n100g0000.wav";
                            }
                        }
                        if(turnugol  > 100 && turnugol < 111){
                            gradusskazat=R.raw.n110g0000;
                            boolean exists_n110g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n110g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n110g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n110g0000.wav";
                            }
                        }
                        if(turnugol  > 110 && turnugol < 121){
                            gradusskazat=R.raw.n120g0000;
                            boolean exists_n120g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n120g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n120g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n120g0000.wav";
                            }
                        }
                        if(turnugol  > 120 && turnugol < 131){
                            gradusskazat=R.raw.n130g0000;
                            boolean exists_n130g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n130g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n130g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n130g0000.wav";
                            }
                        }
                        if(turnugol  > 130 && turnugol < 141){
                            gradusskazat=R.raw.n140g0000;
                            boolean exists_n140g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n140g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n140g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n140g0000.wav";
                            }
                        }
                        if(turnugol  > 140 && turnugol < 151){
                            gradusskazat=R.raw.n150g0000;
                            boolean exists_n150g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n150g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n150g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n150g0000.wav";
                            }
                        }
                        if(turnugol  > 150 && turnugol < 161){
                            gradusskazat=R.raw.n160g0000;
                            boolean exists_n160g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n160g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n160g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n160g0000.wav";
                            }
                        }
                        if(turnugol  > 160 && turnugol < 170){
                            gradusskazat=R.raw.n170g0000;
                            boolean exists_n170g0000 = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "n170g0000.wav")).exists() ;
                            if (sd_card_sound && exists_n170g0000) {
                                ready_from_card_sound=true;
                                playRecordString="n170g0000.wav";
                            }
                        }
                        if(turnugol  > 171){
                            gradusskazat=R.raw.nazad;
                            boolean exists_nazad = sd_card_sound && (new File(Environment.getExternalStorageDirectory().toString()+dir, "nazad.wav")).exists() ;
                            if (sd_card_sound && exists_nazad) {
                                ready_from_card_sound=true;
                                playRecordString="nazad.wav";
                            }
                        }
                    }

                    // Clock mode runs after the degree set and overwrites its choice. Under 11
                    // degrees it picks good0000; then it uses the ranges 11..49, 50..79, 80..109,
                    // 110..129 and 130..159. The right side maps them to chas1 to chas5, and the
                    // left side to chas11 down to chas7. Example: turnugol 95 on the right gives
                    // chas3. Unlike the degree set, each branch here also clears the card flag
                    // when its file is missing.
                    if (podsrazka.equals("clock")) {

                        if(lefrait == 1){
                            if(turnugol < 11){
                                gradusskazat=R.raw.good0000;

                                if (sd_card_sound) {
                                    boolean exists_good0000 = (new File(Environment.getExternalStorageDirectory().toString()+dir, "good0000.wav")).exists() ;
                                    if (exists_good0000) {
                                        ready_from_card_sound=true;
                                        playRecordString="good0000.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }

                            if(turnugol  > 10 && turnugol < 50){
                                gradusskazat=R.raw.chas1;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas1.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas1.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 49 && turnugol < 80){
                                gradusskazat=R.raw.chas2;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas2.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas2.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 79 && turnugol < 110){
                                gradusskazat=R.raw.chas3;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas3.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas3.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 109 && turnugol < 130){
                                gradusskazat=R.raw.chas4;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas4.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas4.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 129 && turnugol < 160){
                                gradusskazat=R.raw.chas5;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas5.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas5.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            // Above 160 degrees both sides share chas6. Exactly 160 matches
                            // neither this range nor the one before it, so the degree choice stays
                            // in place.
                            if(turnugol  > 160){gradusskazat=R.raw.chas6;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas6.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas6.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                        }

                        // On the left side the names descend, so a larger turn picks a lower
                        // number: chas11 for 11..49 down to chas7 for 130..159.
                        if(lefrait == 0){

                            if(turnugol < 11){
                                gradusskazat=R.raw.good0000;
                                if (sd_card_sound) {
                                    boolean exists_good0000 = (new File(Environment.getExternalStorageDirectory().toString()+dir, "good0000.wav")).exists() ;
                                    if (exists_good0000) {
                                        ready_from_card_sound=true;
                                        playRecordString="good0000.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }
                            }

                            if(turnugol  > 10 && turnugol < 50){
                                gradusskazat=R.raw.chas11;
                                if (sd_card_sound) {
                                    boolean exists_chas11 = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas11.wav")).exists() ;
                                    if (exists_chas11) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas11.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 49 && turnugol < 80){
                                gradusskazat=R.raw.chas10;
                                if (sd_card_sound) {
                                    boolean exists_chas10 = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas10.wav")).exists() ;
                                    if (exists_chas10) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas10.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 79 && turnugol < 110){
                                gradusskazat=R.raw.chas9;
                                if (sd_card_sound) {
                                    boolean exists_chas9 = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas9.wav")).exists() ;
                                    if (exists_chas9) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas9.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 109 && turnugol < 130){
                                gradusskazat=R.raw.chas8;
                                if (sd_card_sound) {
                                    boolean exists_chas8 = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas8.wav")).exists() ;
                                    if (exists_chas8) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas8.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 129 && turnugol < 160){
                                gradusskazat=R.raw.chas7;
                                if (sd_card_sound) {
                                    boolean exists_chas7 = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas7.wav")).exists() ;
                                    if (exists_chas7) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas7.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 160){
                                gradusskazat=R.raw.chas6;
                                if (sd_card_sound) {
                                    boolean exists_chas6 = (new File(Environment.getExternalStorageDirectory().toString()+dir, "chas6.wav")).exists() ;
                                    if (exists_chas6) {
                                        ready_from_card_sound=true;
                                        playRecordString="chas6.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }

                        }
                    }

                    // Animal mode uses the same ranges as clock mode: bird when nearly on course,
                    // dog1 to dog5 on the right, cat1 to cat5 on the left, and cow above 160 on
                    // either side.
                    if (podsrazka.equals("animal")) {
                        if(lefrait == 1){

                            if(turnugol < 11){
                                gradusskazat=R.raw.bird;
                                if (sd_card_sound) {
                                    boolean exists_bird = (new File(Environment.getExternalStorageDirectory().toString()+dir, "bird.wav")).exists() ;
                                    if (exists_bird) {
                                        ready_from_card_sound=true;
                                        playRecordString="bird.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }
                            }

                            if(turnugol  > 10 && turnugol < 50){
                                gradusskazat=R.raw.dog1;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "dog1.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="dog1.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 49 && turnugol < 80){
                                gradusskazat=R.raw.dog2;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "dog2.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="dog2.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 79 && turnugol < 110){
                                gradusskazat=R.raw.dog3;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "dog3.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="dog3.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 109 && turnugol < 130){
                                gradusskazat=R.raw.dog4;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "dog4.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="dog4.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 129 && turnugol < 160){
                                gradusskazat=R.raw.dog5;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "dog5.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="dog5.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }

                            if(turnugol  > 160){gradusskazat=R.raw.cow;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "cow.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="cow.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }

                        }

                        // Left side of the animal set, with the same ranges as the right.
                        if(lefrait == 0){

                            if(turnugol < 11){
                                gradusskazat=R.raw.bird;
                                if (sd_card_sound) {
                                    boolean exists_bird = (new File(Environment.getExternalStorageDirectory().toString()+dir, "bird.wav")).exists() ;
                                    if (exists_bird) {
                                        ready_from_card_sound=true;
                                        playRecordString="bird.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }
                            }
                            if(turnugol  > 10 && turnugol < 50){
                                gradusskazat=R.raw.cat1;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "cat1.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="cat1.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }


                            }
                            if(turnugol  > 49 && turnugol < 80){
                                gradusskazat=R.raw.cat2;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "cat2.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="cat2.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 79 && turnugol < 110){
                                gradusskazat=R.raw.cat3;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "cat3.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="cat3.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 109 && turnugol < 130){
                                gradusskazat=R.raw.cat4;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "cat4.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="cat4.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }
                            if(turnugol  > 129 && turnugol < 160){
                                gradusskazat=R.raw.cat5;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "cat5.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="cat5.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }

                            }

                            if(turnugol  > 160){gradusskazat=R.raw.cow;
                                if (sd_card_sound) {
                                    boolean exists = (new File(Environment.getExternalStorageDirectory().toString()+dir, "cow.wav")).exists() ;
                                    if (exists) {
                                        ready_from_card_sound=true;
                                        playRecordString="cow.wav";
                                    } else {
                                        ready_from_card_sound=false;
                                    }
                                }
                            }

                        }
                    }

                    // With the gong and card sounds both on, gong.wav plays if present, and the
                    // thread then waits 1800 ms so the direction prompt starts after it.
                    if (gong_ring){


                        if (sd_card_sound) {
                            boolean exists_gong = (new File(Environment.getExternalStorageDirectory().toString()+dir, "gong.wav")).exists() ;
                            if (exists_gong) {
                                playRecord("gong.wav");
                            }
                            // Thread.sleep blocks locationThread, which only delays later fixes;
                            // an interrupt is logged and the sequence goes on at once.
                            try{
                                Thread.sleep(1800);
                            }catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        if (gong_ring == false){

                            MediaPlayer mMediaPlayer;
                            try {
                                mMediaPlayer = MediaPlayer.create(this, R.raw.gong);
                                mMediaPlayer.setLooping(false);
                                mMediaPlayer.start();
                                mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        mMediaPlayer.stop();
                                        mMediaPlayer.release();
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("beep", "error: "+e.getMessage(), e);
                            }

                            try{
                                Thread.sleep(1800);
                            }catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }



                    }


                    // Each prompt starts on its own short-lived thread, so this thread can move on
                    // to the timed sleeps while playback runs. When the flag is set, the card file
                    // is played instead of the resource id.
                    if (ready_from_card_sound){

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                    playRecord(playRecordString);

                            }
                        }).start();


                    }else{
                        // Resource fallback: a MediaPlayer created on this worker thread plays
                        // gradusskazat, then stops and releases itself in its completion listener.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // MediaPlayer.create returns null when the resource cannot be
                                // played; the exception that follows is caught and logged, and no
                                // sound plays.
                                MediaPlayer gradusPlayer;
                                try {
                                    gradusPlayer = MediaPlayer.create(getBaseContext(),gradusskazat);
                                    gradusPlayer.setLooping(false);
                                    gradusPlayer.start();
                                    gradusPlayer.setOnCompletionListener(new OnCompletionListener() {
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                            gradusPlayer.stop();
                                            gradusPlayer.release();
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("beep", "error: "+e.getMessage(), e);
                                }
                            }

                        }).start();

                    }

                    // The distance starts 2300 ms after the direction prompt: first the kilometre
                    // part, then a 1200 ms pause, then the metre part. The pauses only space the
                    // starts, since each sound plays on its own thread.
                    if (distance_voice_use_boolean == false){
                        try{
                            Thread.sleep(2300);
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                        // Under 1000 m this slot plays the silence sound chosen above.
                        if (ready_from_card_kilometr){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    playRecord(playRecordStringKilometr);

                                }
                            }).start();


                        }else{
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    MediaPlayer kilometrPlayer;
                                    try {
                                        kilometrPlayer = MediaPlayer.create(getBaseContext(),kilometrskazat);
                                        kilometrPlayer.setLooping(false);
                                        kilometrPlayer.start();
                                        kilometrPlayer.setOnCompletionListener(new OnCompletionListener() {
                                            public void onCompletion(MediaPlayer mediaPlayer) {
                                                kilometrPlayer.stop();
                                                kilometrPlayer.release();
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("beep", "error: "+e.getMessage(), e);
                                    }
                                }

                            }).start();

                        }



                        // 1200 ms separates the start of the kilometre part from the start of the
                        // metre part.
                        try{
                            Thread.sleep(1200);
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        //4 Metr + ready_from_card_metr
                        if (ready_from_card_metr){
                            // The metre part plays the card file named by playRecordStringMetr
                            // when ready_from_card_metr is set, and metrskazat otherwise.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    playRecord(playRecordStringMetr);

                                }
                            }).start();
                        }else{
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    MediaPlayer metrPlayer;
                                    try {
                                        metrPlayer = MediaPlayer.create(getBaseContext(),metrskazat);
                                        metrPlayer.setLooping(false);
                                        metrPlayer.start();
                                        metrPlayer.setOnCompletionListener(new OnCompletionListener() {
                                            public void onCompletion(MediaPlayer mediaPlayer) {
                                                metrPlayer.stop();
                                                metrPlayer.release();
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("beep", "error: "+e.getMessage(), e);
                                    }
                                }

                            }).start();

                        }
                    }

                }


                // Outside the announcement cut-off: within 150 m of the target, each announcing
                // fix starts the FineTarget service. Repeated startService calls reach a running
                // service's onStart again rather than creating a new instance.
                if( intdistance < 150){
                    final Intent fineTargetIntent = new Intent(this, FineTarget.class);
                    startService(fineTargetIntent);
                }


            }
        }

    }


    /**
     * Disabling GPS is only logged; the service keeps running and its registration stays in place.
     */
    public void onProviderDisabled(String provider) {
        Log.v("Main", "Disabled");
    }

    /**
     * Re-enabling shows a short toast; the registration made in onCreate is still in place, so
     * nothing is registered again here.
     */
    public void onProviderEnabled(String provider) {
        Log.v("Main", "Enabled");
        Toast.makeText(this, "GPS Enabled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each provider status change is logged and shown as a short toast; codes other than the three
     * constants are ignored.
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

                Toast.makeText(this,
                        "Status Changed: Temporarily Unavailable",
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
     * Load preferences
     */
    private void getPrefs() {
        // Reads the default SharedPreferences into fields, each key with a fallback used when
        // nothing is stored, e.g. listPref "50" and MetrDoDomu "20". Called twice from onCreate
        // and again from onStart, so the fields reflect the settings as of the latest start.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        CheckboxPreference = prefs.getBoolean("checkboxPref", true);
        instruction_off = prefs.getBoolean("instruction_use", false);
        // The list and text preferences are stored as strings, so the numeric settings are parsed
        // in onCreate.
        ListPreference = prefs.getString("listPref", "50");
        MetrDoDomu = prefs.getString("MetrDoDomu", "20");
        podsrazka = prefs.getString("podskazkikey", "gradus");
        editTextPreference = prefs.getString("editTextPref", "Nothing has been entered");
        gong_ring = prefs.getBoolean("gong_use", false);
        distance_voice_use_boolean = prefs.getBoolean("distance_voice_use", false);
        // lang "default" keeps the device locale; any other value is used as a language code in
        // onCreate.
        lang = prefs.getString("lang", "default");

        sd_card_sound = prefs.getBoolean("sd_card_voice_use", false);

    }

    /**
     * Saves the current music volume, then sets it to 0.
     */
    private void nullsound() {
        // Called on OFFHOOK: the level is saved before muting so that reverssound can restore it.
        // FLAG_PLAY_SOUND asks the system to play its volume-change sound.
        VolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);

    }

    /**
     * Puts back VolumeLevel without checking whether a mute happened, so on IDLE it reapplies the
     * last saved level.
     */
    private void reverssound() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                VolumeLevel, AudioManager.FLAG_PLAY_SOUND);

    }


    // mutes music during a call and restores it afterwards
    private class MyPhoneStateListener extends PhoneStateListener {
        /**
         * Runs on the main thread, where the listener was created. RINGING is only logged, so
         * music keeps playing until the call is answered. Example: ring, answer, hang up: OFFHOOK
         * saves a level of 9 and sets 0, then IDLE sets 9 again.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Log.d("DEBUG", "CALL_STATE_RINGING");
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.d("DEBUG", "IDLE");
                ServisGoHome.this.reverssound();

            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.d("DEBUG", "CALL_STATE_OFFHOOK");
                ServisGoHome.this.nullsound();

            }

        }

    }

}

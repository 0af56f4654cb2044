/*
 * Keeps one activity-wide NotesDbAdapter open from onCreate to onDestroy, and every list refresh
 * goes through fillData, which asks it for a fresh cursor in the order picked by chek_alphabet.
 * Choosing a point, by tap or long press, writes its title and float coordinates under the three
 * keys below, then stops FineTarget and restarts ServisGoHome. Changes to the table, whether from
 * NoteEdit, deletes, restore or GPX import, are followed by fillData so the list matches the
 * stored rows. GPX import is two-step: loadFileList fills mFileList and shows the picker, and the
 * picker's click stores mChosenFile before the line reader runs.
 */
package com.brinetec.i_m_going_home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brinetec.i_m_going_home.lite.R;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List of saved points from NotesDbAdapter; a tap or long press hands the chosen point to
 * ServisGoHome through the "com.brinetec.settings" preferences, and the menu covers backup, restore
 * and GPX import.
 */
public class Notepadv3 extends ListActivity {
	
	/**
	 * When true, fillData orders the list alphabetically; it is set by the radio group and read on
	 * every refresh, so the chosen order stays in effect after deletes, edits and imports.
	 */
	boolean chek_alphabet = false;
	
	/**
	 * Preference file written just before ServisGoHome is restarted; the three keys below hold the
	 * target latitude and longitude as floats and its name as a string.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
	public final static String LATITUDEIN = "latitudeIN";
	public final static String LONGITUDEIN = "longitudeIN";
	public final static String NAMEDOM = "namedomIN";

	private static final String TAG = "TAG";

	private NotesDbAdapter mDbHelper;
	private Long mRowId;
	String mTitleText; // Название выбранной точки
	/**
	 * Longitude and latitude text as read from the keylon and keylat columns, parsed to float
	 * before being stored in the preferences.
	 */
	String mLonText;
	String mLatText;

	/**
	 * Id under which showDialog caches the GPX picker built in onCreateDialog.
	 */
	private static final int DIALOG_LOAD_FILE = 1000;
	/**
	 * Bare entry name from mFileList, not a path; it is joined to dir_for_gpx with a slash when
	 * the file is opened.
	 */
	private String mChosenFile;
	private File mPath;
	/**
	 * Names found by loadFileList; the picker shows them and maps the tapped position back into
	 * this array.
	 */
	private String[] mFileList;

	/**
	 * Menu ids offset from Menu.FIRST so each is distinct; QUICK_START and DELETE_ID go in the
	 * long-press menu, the others in the options menu.
	 */
	private static final int INSERT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;

	private static final int BACK_UP = Menu.FIRST + 2;
	private static final int RESTOR = Menu.FIRST + 3;

	private static final int PROGRESS = 2;

	private static final int FROM_gpx = Menu.FIRST + 4;
	private static final int QUICK_START = Menu.FIRST + 5;

	/**
	 * Folder searched for GPX files, refreshed by getPrefs from the "iHomePath" preference.
	 */
	private String dir_for_gpx;
	private File mPathStandart = new File(
			Environment.getExternalStorageDirectory() + "//" + "raus_gpx"
					+ "//"); // Пути сохранения файлов
	private String DefoltPath = Environment.getExternalStorageDirectory()
			+ "/raus_gpx/";
	/**
	 * Matched anywhere in a name, not only at the end, so "a.gpx.bak" passes the picker's filter
	 * as well as "a.gpx".
	 */
	private static final String FTYPE = ".gpx";

	/**
	 * Request codes for NoteEdit; onActivityResult does not tell them apart and refreshes the list
	 * for both.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;

	private InterstitialAd interstitial; // Межстраничная реклама

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Notepadv3MainActivity: onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "Notepadv3MainActivity: onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "Notepadv3MainActivity: onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this no NotesDbAdapter call may run, since the adapter opened in onCreate is
		// closed.
		mDbHelper.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_list);
		// The database must be open before fillData queries it, and the list must be filled before
		// it is registered for the long-press menu.
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		fillData();
		registerForContextMenu(getListView()); // Длинный тап. Boolean
												// onContextItemSelected(MenuItem
												// item) его обрабатывает

		getPrefs(); // Считываем настройки

		// Конфигурируем рекламу
		interstitial = new InterstitialAd(this);
		// Insert the Ad Unit ID
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// Create ad request
		AdRequest adRequest = new AdRequest.Builder().build();
		// Begin loading your interstitial
		interstitial.loadAd(adRequest);

		// Each switch sets chek_alphabet and rebuilds the adapter from a new cursor; a check
		// change to any other id leaves the order as it was.
		RadioGroup rgViews = (RadioGroup) findViewById(R.id.rg_views);
		rgViews.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_alphabet) {
					Log.w(TAG, "rb_alphabet");
					chek_alphabet = true;
					fillData();
				} else if (checkedId == R.id.rb_normally) {
					Log.w(TAG, "rb_normally");
					chek_alphabet = false;
					fillData();
				}
			}
		});

	}

	@SuppressWarnings("deprecation")
	private void fillData() {
		// Both branches map the "title" column to R.id.text1 in notes_row and differ only in the
		// query; startManagingCursor ties each new cursor to the activity lifecycle, and each call
		// replaces the adapter.
		if (!chek_alphabet) {
			Cursor notesCursor = mDbHelper.fetchAllNotes();
			startManagingCursor(notesCursor);
			String[] from = new String[] { "title" };
			int[] to = new int[] { R.id.text1 };
			SimpleCursorAdapter notes = new SimpleCursorAdapter(this,
					R.layout.notes_row, notesCursor, from, to);
			setListAdapter(notes);

		} else {
			Cursor notesCursor = mDbHelper.fetchAllNotesAlphabet();
			startManagingCursor(notesCursor);
			String[] from = new String[] { "title" };
			int[] to = new int[] { R.id.text1 };
			SimpleCursorAdapter notes = new SimpleCursorAdapter(this,
					R.layout.notes_row, notesCursor, from, to);
			setListAdapter(notes);
		}
	}
	
	// Показываем рекламу, если она уже загружена
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Ids here must match the cases in onMenuItemSelected; the add order sets the order shown.
		menu.add(0, INSERT_ID, 0, R.string.menu_insert);
		menu.add(0, BACK_UP, 0, R.string.bkbd);
		menu.add(0, RESTOR, 0, R.string.rstr);
		menu.add(0, FROM_gpx, 0, R.string.text_FROM_gpx);
		return true;

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case INSERT_ID:
			createNote();
			return true;
		case BACK_UP:
			backUpBD();
			return true;
		case RESTOR:
			RestorBD();
			return true;
		case FROM_gpx:
			// Only lists the files; the import itself runs after a name is tapped in the picker
			// dialog.
			loadFileList();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both items act on the long-pressed row, found through AdapterContextMenuInfo in
		// onContextItemSelected.
		menu.add(0, QUICK_START, 0, R.string.QUICK_STARTS);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) { // Обработка пунктов
															// контекстного меню

		switch (item.getItemId()) {
		case QUICK_START: {
			
			// For a cursor adapter info.id is the row's _id value, which is what fetchNote takes.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			mRowId = info.id;
			Cursor note = mDbHelper.fetchNote(mRowId);
			startManagingCursor(note);
			mTitleText = note.getString(note
					.getColumnIndexOrThrow("title"));
			mLonText = note.getString(note
					.getColumnIndexOrThrow("keylon"));
			mLatText = note.getString(note
					.getColumnIndexOrThrow("keylat"));

			final float keylonf;
			// Float.valueOf throws NumberFormatException on non-numeric text such as an empty
			// string; "55.75" becomes 55.75f.
			keylonf = Float.valueOf(mLonText.toString()) ; // Парсим в флоат
			final float keylatf;
			keylatf = Float.valueOf(mLatText.toString()) ; // Парсим в флоат

			SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(LATITUDEIN, keylatf);
			editor.putFloat(LONGITUDEIN, keylonf);
			editor.putString(NAMEDOM, mTitleText);
			// commit writes synchronously, so the new target is stored before the service is
			// started below.
			editor.commit();
			// Stopping before starting replaces a running ServisGoHome with a fresh start;
			// FineTarget is stopped too and not restarted here.
			stopService(new Intent(Notepadv3.this, ServisGoHome.class));
			stopService(new Intent(Notepadv3.this, FineTarget.class));
			startService(new Intent(Notepadv3.this, ServisGoHome.class));		
			// This case returns true, while DELETE_ID breaks out and returns the superclass
			// result.
			return true;
		}
		case DELETE_ID: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Deletes by the pressed row id, then rebuilds the list so the row disappears.
			mDbHelper.deleteNote(info.id);
			fillData();
			break;
		}
		default:
		}
		return super.onContextItemSelected(item);
	}
	
	private void qwik_startyng() {
		
	}

	private void createNote() {
		Intent i = new Intent(this, NoteEdit.class);
		// The result arrives in onActivityResult, which refreshes the list whatever NoteEdit
		// returns.
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	// ----------------------------- GPX->BD---------------------------------------------------
	private void loadFileList() {

		getPrefs(); // Каждый раз обновляем путь, на случай если он поменялся
		// This local hides the mPath field; the later read uses dir_for_gpx plus the chosen name,
		// so both point at the same folder.
		File mPath = new File(dir_for_gpx);
	    
	    try {
	        mPath.mkdirs(); //Создаем папку, если ее все еще НЕТ
	        // Shown on each listing, whether or not mkdirs had to create the folder.
	        Toast.makeText(Notepadv3.this, "Create a folder " + dir_for_gpx +" Put it in the files in gpx" , Toast.LENGTH_SHORT).show();
	    }
	    catch(SecurityException e) {
	        Log.e(TAG, "unable to write on the sd card " + e.toString());
	        Toast.makeText(Notepadv3.this, "unable to write on the sd card "  + e.toString(), Toast.LENGTH_SHORT).show();
	    } 
	     
		if (mPath.exists()) {  // Поиск gpx файлов в заданной папке на сд карте
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Folders pass too, so a subfolder can be listed next to the files.
					return filename.contains(FTYPE) || sel.isDirectory();
				}
			};
			// list returns null if the path cannot be read, which is treated like an empty folder.
			mFileList = mPath.list(filter);
			// With no entries no dialog opens, and mFileList keeps the empty or null result.
			if(mFileList != null && mFileList.length>0)
			{
				// showDialog caches the dialog by id, so the old one is dropped and the dialog is
				// built again from the current mFileList.
				removeDialog(DIALOG_LOAD_FILE);
				showDialog(DIALOG_LOAD_FILE);
			}
		}
		else 
		{
			// Reached when the folder still does not exist after mkdirs, for example when it could
			// not be created.
			mFileList= new String[0];
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_LOAD_FILE:
			builder.setTitle("Choose your file");
			// A null list gets a titled dialog with no items, returned early without the show call
			// at the end.
			if (mFileList == null) {
				Log.e(TAG, "Showing file picker before loading the file list");
				dialog = builder.create();
				return dialog;
			}
			builder.setItems(mFileList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the position in the shown list, so it indexes the same mFileList
					// the dialog was built from; removeDialog in loadFileList keeps the two in
					// step.
					mChosenFile = mFileList[which];
					try {
						FROM_gpx_to_BD_New();
					} catch (IOException e) {
						Toast.makeText(Notepadv3.this, "Import Unsuccesfull!",
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			});
			break;
		}

		// show() both creates and displays the dialog; showDialog caches what is returned here
		// under the id.
		dialog = builder.show();
		return dialog;
	}

	private void StartAsincRead() {
		new AsyncClass(this).execute();
	}

	/**
	 * The wait dialog from AsyncClass closes after its fixed two-second sleep, whatever time the
	 * read below takes.
	 */
	private void FROM_gpx_to_BD_New() throws IOException {// Построчное чтение
															// точек из gpx файла
		new AsyncClass(this).execute(); // Асинхронно показываем диалог ожидания

		String tmp;
		// These fields carry one waypoint across lines; an empty Lat means no waypoint is open,
		// and it gates both the name step and the store step.
		String Lat = "";
		String Lon = "";
		String Name = "";
		// noname numbers waypoints whose name tag is empty, starting at 1; kolvo counts stored
		// rows for the final toast.
		int noname = 1;
		int kolvo = 0;

		// A missing file throws FileNotFoundException, which the picker's onClick reports as a
		// failed import.
		InputStream instream = new FileInputStream(dir_for_gpx + "/"
				+ mChosenFile);
		BufferedReader input = new BufferedReader(new InputStreamReader(
				instream));

		while ((tmp = input.readLine()) != null) {
			// Expects the opening tag on one line with lat before lon; for <wpt lat="55.7"
			// lon="37.6"> Lat is cut after the 5 characters of lat=" to give 55.7, and Lon after
			// the 7 characters of " lon=" to give 37.6.
			if (tmp.contains("<wpt lat=\"") && tmp.contains("\" lon=\"")
					&& tmp.contains("\">")) { // Строка вида <wpt lat="..." lon="...">
				// Выделяем Lat
				Lat = tmp.substring(tmp.indexOf("lat=\"") + 5); // 1.Отрезаем
																// начало строки
				Lat = Lat.substring(0, Lat.indexOf("\" lon=\"")); // 2.Отрезаем
																	// хвост,
																	// по сути
																	// нашли Lat
				// Выделяем Lon
				Lon = tmp.substring(tmp.indexOf("\" lon=\"") + 7); // 1.Отрезаем
																	// начало строки
				Lon = Lon.substring(0, Lon.indexOf("\">")); // 2.Отрезаем
																// хвост, по
																// сути нашли Lon
			}
			// For <name>Home</name> the 6 characters of <name> are skipped and the text up to
			// </name> gives Home; a name line seen before any lat is ignored.
			if (tmp.contains("<name>") && tmp.contains("</name>")
					&& !Lat.isEmpty()) { // Если есть и тэг с названием
				// Выделяем Name
				Name = tmp.substring(tmp.indexOf("<name>") + 6); // 1.Отрезаем
																// начало строки
				Name = Name.substring(0, Name.indexOf("</name>")); // 2.Отрезаем
																	// хвост,
																	// по сути
																	// нашли Name
				if (Name.isEmpty()) {
					// Post-increment uses the current number and then advances it, so the first
					// two unnamed points become "1" and "2".
					Name = String.valueOf(noname++);
				}

			}
			// createNote takes name, lon, lat in that order; a waypoint with no name line is
			// stored with an empty title, and clearing the fields closes it.
			if (tmp.contains("</wpt>") && !Lat.isEmpty()) {

				mDbHelper.createNote(Name, Lon, Lat);
				kolvo // Следим за кол-вом, чтобы в конце отчитаться об этом
				++;
				// и обнуляем всё для следующей точки
				Lat = "";
				Lon = "";
				Name = "";

			}
		}
		input.close();

		Toast.makeText(Notepadv3.this,
				"A successful import of " + kolvo + "  points",
				Toast.LENGTH_LONG).show();
		// Rebuilds the list so the imported rows appear.
		fillData();
	}

	private void FROM_gpx_to_BD() {
		new AsyncClass(this).execute();

		Document MyDoc = null;
		NodeList list;
		Location[] MyTrackPoints;
		try {
			DocumentBuilder MyDocBuilder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
			MyDoc = MyDocBuilder.parse(new FileInputStream(mPath + "/"
					+ mChosenFile));
		} catch (Exception e) {
		}
		list = MyDoc.getElementsByTagName("wpt");
		int count = list.getLength();
		MyTrackPoints = new Location[count];// массив для скидывания координат

		for (int i = 0; i < count; i++) {
			Node n = list.item(i);
			NamedNodeMap nm = n.getAttributes();
			MyTrackPoints[i] = new Location("MyTrackPoints");
			MyTrackPoints[i].setLatitude(Double.parseDouble(nm.item(0)
					.getNodeValue()));
			MyTrackPoints[i].setLongitude(Double.parseDouble(nm.item(1)
					.getNodeValue()));

			// Готовим значения для записи в базу
			Double lat_gps;
			lat_gps = Double.parseDouble(nm.item(0).getNodeValue());
			String s_lat_gps = lat_gps.toString();

			Double lon_gps;
			lon_gps = Double.parseDouble(nm.item(1).getNodeValue());
			String s_lon_gps = lon_gps.toString();

			String s_dom = Integer.toString(i);

			s_dom = mChosenFile + " " + s_dom;

			nm.item(1).getNodeValue();

			// Добавляем точку в БД
			mDbHelper.createNote(s_dom, s_lon_gps, s_lat_gps);

		}
		Toast.makeText(Notepadv3.this,
				"A successful import of " + count + "  points",
				Toast.LENGTH_LONG).show();
		fillData();

	}

	// ---------------------BackUp Restor BD------------------------------------------

	private void backUpBD() { // Копирует базу на SD карту
		// Copies the raw file behind the "data" database into a fixed folder; FileOutputStream
		// truncates, so each backup replaces the previous one.
		InputStream myInput;
		try {
			myInput = new FileInputStream(getDatabasePath("data"));
			// Folder and file name must match the ones RestorBD reads.
			File directory = new File("/sdcard/raus_backup");

			if (!directory.exists()) {
				directory.mkdirs();
			}
			// Path to the backup file
			String outFileName = directory.getPath()
					+ "/database_raus.backup";
			// Open the backup file as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
			// transfer bytes from the inputfile to the outputstream
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file and the loop also stops on a zero-length read; each
			// pass writes only the bytes actually read.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
			Toast.makeText(Notepadv3.this, "Backup Done Succesfully!",
					Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {
			// Both failure kinds show the same toast and print the stack trace.
			Toast.makeText(Notepadv3.this, "Backup Unsuccesfull!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(Notepadv3.this, "Backup Unsuccesfull!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the live database file while mDbHelper still has it open. The backup is opened
	 * first, so a missing backup leaves the database as it was.
	 */
	private void RestorBD() { // восстанавливает базу из последней резервной копии
		OutputStream myOutput;
		try {
			// Same folder and file name that backUpBD writes.
			File directory = new File("/sdcard/raus_backup");
			// my input
			InputStream myInputs = new FileInputStream(directory.getPath()
					+ "/database_raus.backup");

			// my output
			myOutput = new FileOutputStream(getDatabasePath("data"));
			// transfer bytes from the inputfile to the outputstream
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInputs.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInputs.close();
			Toast.makeText(Notepadv3.this, "Import Done Succesfully!",
					Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {
			Toast.makeText(Notepadv3.this, "Import Unsuccesfull!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(Notepadv3.this, "Import Unsuccesfull!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		fillData(); // чтобы обновить и отобразить список
	}

	protected Dialog onCreateDialog2(int id) { // Не используется: вместо него
												// в FROM_gpx вызывается
												// AsyncClass
		super.onCreateDialog(id);

		ProgressDialog dialogPr = null;

		switch (id) {
		case PROGRESS:
			Dialog dialog = null;
			dialog = new Dialog(this);

			dialogPr = new ProgressDialog(this);
			dialogPr.setTitle("Please, wait...");
			dialogPr.setMessage("Copying points...");
			dialogPr.setIndeterminate(true);
		}
		return dialogPr;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Copied into a final local so the anonymous listener can pass it on.
		final long IdForAlert_KEY_ROWID = id;

		// The item order in R.array.choice_action_target must match the indexes 0 to 3 handled in
		// showSelect.
		new AlertDialog.Builder(this)
				.setTitle(R.string.choose_title)
				.setItems(R.array.choice_action_target,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialoginterface,
									int i) {
								showSelect(i, IdForAlert_KEY_ROWID);
							}
						}).show();
	}

	/**
	 * Index 0 starts guidance, 1 opens NoteEdit, 2 deletes, 3 shares; any other index does
	 * nothing.
	 */
	protected void showSelect(int i, long IdForAlert_KEY_ROWID) {

		mRowId = IdForAlert_KEY_ROWID; // ид выбранного элемента
		if (i == 0) {

			LocationManager mlocManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			// Guidance is refused while the GPS provider is off, leaving the stored target and
			// both services unchanged.
			if (!mlocManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // GPS
																		// выключен
				Toast.makeText(
						Notepadv3.this,
						"No power to the GPS module in your device. Quickstart is not possible!",
						Toast.LENGTH_LONG).show();
			} else {

				// Same steps as the long-press QUICK_START path, which runs without this GPS
				// check.
				Cursor note = mDbHelper.fetchNote(mRowId);
				startManagingCursor(note);
				mTitleText = note.getString(note
						.getColumnIndexOrThrow("title"));
				mLonText = note.getString(note
						.getColumnIndexOrThrow("keylon"));
				mLatText = note.getString(note
						.getColumnIndexOrThrow("keylat"));

				final float keylonf;
				keylonf = Float.valueOf(mLonText.toString()) ; // Парсим в флоат
				final float keylatf;
				keylatf = Float.valueOf(mLatText.toString()) ; // Парсим в флоат

				SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putFloat(LATITUDEIN, keylatf);
				editor.putFloat(LONGITUDEIN, keylonf);
				editor.putString(NAMEDOM, mTitleText);
				editor.commit();

				stopService(new Intent(Notepadv3.this, ServisGoHome.class));		
				stopService(new Intent(this, FineTarget.class)); // Останавливаем и сервис точного таргета
				
				startService(new Intent(Notepadv3.this, ServisGoHome.class));

				note.close();
			}
		}

		if (i == 1) {
			Intent editIntent = new Intent(this, NoteEdit.class);
			// NoteEdit gets the row id under "_id" here; createNote starts it without one.
			editIntent.putExtra("_id", IdForAlert_KEY_ROWID);
			startActivityForResult(editIntent, ACTIVITY_EDIT);
		}

		if (i == 2) {
			mDbHelper.deleteNote(IdForAlert_KEY_ROWID);
			fillData();
		}

		if (i == 3) {
			Cursor note = mDbHelper.fetchNote(mRowId);
			startManagingCursor(note);
			mTitleText = note.getString(note
					.getColumnIndexOrThrow("title"));
			mLonText = note.getString(note
					.getColumnIndexOrThrow("keylon"));
			mLatText = note.getString(note
					.getColumnIndexOrThrow("keylat"));

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			String shareBody;
			sharingIntent.setType("text/plain");
			// The map link puts latitude before longitude joined by a comma, for example 55.7,37.6
			// for a point stored with keylat 55.7 and keylon 37.6.
			shareBody = this.getString(R.string.waypoint) + ": " + mTitleText+ " https://www.google.ru/maps/place/" + mLatText+"," + mLonText 
				 + " " +this.getString(R.string.sent_from) + ": " + this.getString(R.string.app_name) + "!";
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mTitleText);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			// createChooser lets the user pick the receiving app each time.
			startActivity(Intent.createChooser(sharingIntent,"Share via"));

			note.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Runs for any return from NoteEdit, including a cancel, since neither code is checked.
		fillData();
	}

	private void getPrefs() {
		// Читаем путь к папке с gpx файлами из настроек
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Read from the default preferences, not from "com.brinetec.settings"; DefoltPath is used
		// until "iHomePath" is set.
		dir_for_gpx = prefs.getString("iHomePath", DefoltPath);
	}

	// Внутренний класс только для показа диалога ожидания
	public class AsyncClass extends AsyncTask<Void, String, Void> {

		private Context context;
		ProgressDialog dialog;

		public AsyncClass(Context cxt) {
			context = cxt;
			dialog = new ProgressDialog(context);

		}

		@Override
		protected void onPreExecute() {
			dialog.setTitle("Please wait");
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// The only background work is a fixed two-second sleep, so the dialog does not track
			// any real task.
			SystemClock.sleep(2000);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// Closes the dialog shown in onPreExecute once the sleep ends.
			dialog.dismiss();
		}

	}

}

/*
 * Runs a screen where each button downloads one zipped voice or language pack and unpacks it into
 * the raus_wav folder on external storage. A click makes sure the folder exists, then starts a new
 * DownloadFileAsync task with that button's fixed URL. The task raises a horizontal progress
 * dialog on the UI thread and saves the zip as langpak.zip in that folder on a background thread.
 * It then calls unpackZip to extract the zip in place. It returns null on success or an error
 * text, which onPostExecute turns into a failure toast after dismissing the dialog.
 */
package com.brinetec.i_m_going_home.lite;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloaderLangPak extends AppCompatActivity {

    private Button startBtn;
    private Button startBtnRu;
    private Button startBtnFr;
    private Button startBtnAr;
    private Button startBtnSp;
    private Button startBtnHin;
    private Button startBtnDeRudolf;
    private Button startBtnEnMonro;
    private Button startBtnPortugal;

    private Button startBtnUkrain;
    private Button startBtnRusLive;
    private Button startBtnRusNatasha;

    /**
     * Concatenated straight between the storage root and "langpak.zip", so both slashes are
     * needed, giving e.g. <root>/raus_wav/langpak.zip; it must name the same folder that
     * startDownload creates.
     */
    public String dir = "/raus_wav/";
    // Progress Dialog
    private ProgressDialog mProgressDialog;

    // Progress dialog type (0 - for Horizontal progress bar)
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_language_packs);

        // The up arrow shown here is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every button below is wired the same way; they differ only in the URL handed to
        // startDownload.
        startBtnEnMonro = (Button) findViewById(R.id.startBtnEnMonro);
        startBtnEnMonro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/en_live_voice2.zip?dl=1");
            }
        });

        startBtnDeRudolf = (Button) findViewById(R.id.startBtnDeRudolf);
        startBtnDeRudolf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/german_voice.zip?dl=1");
            }
        });

        startBtn = (Button) findViewById(R.id.startBtn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/english.zip?dl=1");
            }
        });

        startBtnRu = (Button) findViewById(R.id.startBtnRus);
        startBtnRu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/russian.zip?dl=1");
            }
        });

        startBtnFr = (Button) findViewById(R.id.startBtnFra);
        startBtnFr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/french.zip?dl=1");
            }
        });

        startBtnAr = (Button) findViewById(R.id.startBtnArab);
        startBtnAr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/arabic.zip?dl=1");
            }
        });

        startBtnSp = (Button) findViewById(R.id.startBtnSpa);
        startBtnSp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/spanish.zip?dl=1");
            }
        });

        startBtnHin = (Button) findViewById(R.id.startBtnHin);
        startBtnHin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/hindi.zip?dl=1");
            }
        });

        startBtnPortugal = (Button) findViewById(R.id.startBtnPortugal);
        startBtnPortugal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/portugal.zip?dl=1");
            }
        });

        startBtnUkrain = (Button) findViewById(R.id.startBtnUkrain);
        startBtnUkrain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/ukrainian.zip?dl=1");
            }
        });

        startBtnRusLive = (Button) findViewById(R.id.startBtnRusLive);
        startBtnRusLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/russian_live.zip?dl=1");
            }
        });

        startBtnRusNatasha = (Button) findViewById(R.id.startBtnRusNatasha);
        startBtnRusNatasha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload("https://langpacks.example/ru_voice2.zip?dl=1");
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up arrow behaves like the back key and consumes the event.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Extracts every entry of path + zipname into path; path must end with a separator because
     * names are appended to it directly. Returns true when all entries were written and false on
     * any IOException.
     */
    private boolean unpackZip(String path, String zipname)
    {
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try
        {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator stops the prefix test below from matching a sibling folder
            // such as raus_wav2. Example: with target /sdcard/raus_wav/, an entry named "../x.wav"
            // canonicalises to /sdcard/x.wav, fails startsWith and is skipped.
            String targetDir = new File(path).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();
                File outFile = new File(path + filename);

                // skip entries that would be written outside the target directory
                if (!outFile.getCanonicalPath().startsWith(targetDir))
                {
                    zis.closeEntry();
                    continue;
                }

                // Replaces any existing file of the same name.
                fout = new FileOutputStream(outFile);

                // reading and writing
                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }

                // Closing each entry's output before the next entry is opened keeps one file
                // handle open at a time. After an exception the finally below closes it.
                fout.close();
                zis.closeEntry();
            }

            // On success the streams are closed here; the finally block closes them again, and a
            // second close of these streams has no effect.
            zis.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Close errors are ignored so they cannot change the result already decided above.
            try
            {
                if (fout != null) fout.close();
                if (zis != null) zis.close();
            }
            catch(IOException e) {}
        }

        return true;
    }

    /**
     * The folder is created before the task runs because FileOutputStream in doInBackground does
     * not create missing directories.
     */
    private void startDownload(String file_url){
        File raus_dir = new File(Environment.getExternalStorageDirectory().toString() + "/raus_wav");

        if(!raus_dir.exists()){
            raus_dir.mkdirs();
        }
        // A fresh task per click is required, since an AsyncTask instance can be executed only
        // once.
        new DownloadFileAsync().execute(file_url);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading file..");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * An inner, non-static class, so it can reach the activity's showDialog, unpackZip and
     * mProgressDialog. The result string is null for success, otherwise a description of the
     * failure.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so the dialog is visible for the
            // whole download.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {

                // Only the first URL passed to execute is used.
                URL url = new URL(aurl[0]);
                // This connection serves only to read the length; url.openStream below opens a
                // second connection for the data.
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() +dir+ "langpak.zip");

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // the length is unknown (-1) or zero when the server sends no Content-Length
                    if (lenghtOfFile > 0) {
                        // total is a long, so total*100 cannot overflow for large files. Example:
                        // 512000 of 1024000 bytes gives 51200000/1024000 = 50.
                        publishProgress(""+(int)((total*100)/lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }

                // The zip must be flushed and closed before unpackZip reopens the same file for
                // reading.
                output.flush();
                output.close();
                input.close();

                // A pack that does not unpack counts as failed, like a failed download.
                if (!unpackZip(Environment.getExternalStorageDirectory().toString() +dir, "langpak.zip")) {
                    return "unpack failed";
                }

            } catch (Exception e) {
                // Any exception, including a bad URL or a network error, becomes the error text;
                // onPostExecute only checks it for null.
                return e.toString();
            } finally {
                // Closes the streams a failure in the middle of the download left open.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {}
            }
            // null signals that both the download and the unpacking succeeded.
            return null;

        }

        /**
         * Runs on the UI thread. Every value comes from formatting an int, so parseInt cannot fail
         * here.
         */
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC",progress[0]);
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /** error is null when the pack was downloaded and unpacked. */
        @Override
        protected void onPostExecute(String error) {
            // The dialog is dismissed on success and failure alike.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            if (error != null) {
                Toast.makeText(DownloaderLangPak.this, R.string.download_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}

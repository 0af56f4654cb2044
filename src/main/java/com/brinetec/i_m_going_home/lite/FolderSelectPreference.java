/*
 * A dialog preference for choosing a folder by browsing the file system. When the dialog opens,
 * browsing starts at the stored path if it is still a directory, and otherwise at external
 * storage. Each tap on an entry goes through GoTo, which rebuilds the list and the path label only
 * when the target is a directory. On OK the folder currently shown is persisted and listeners are
 * notified; Cancel discards the browsing.
 */
package com.brinetec.i_m_going_home.lite;

import android.content.Context;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderSelectPreference extends DialogPreference implements AdapterView.OnItemClickListener {

    /**
     * Used to read android:defaultValue as a raw string from the XML attributes. The constructor
     * gets null when the attribute is absent.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String ATTR_DEFAULT_VALUE = "defaultValue";

    /**
     * Holds the data behind the list's adapter and is rebuilt by each GoTo. It starts with "..",
     * unless the folder has no parent, and folders ending in "/", all sorted together as plain
     * strings. Files follow, sorted separately.
     */
    private List<String>        mEntries      = new ArrayList<>();

    private TextView            mValueText;
    /**
     * The absolute path of the folder on screen, which is the value saved on OK.
     */
    private String              mCurrentValue;
    private String              mDefaultValue;

    private ListView            mFSSelect;

    public FolderSelectPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mDefaultValue   = attrs.getAttributeValue(ANDROID_NS, ATTR_DEFAULT_VALUE);
    }

    @Override
    protected View onCreateDialogView()
    {
        mCurrentValue = "";
        // Returns the stored string, or the current default when nothing is stored. Because the
        // result replaces mDefaultValue, later openings fall back to the last stored path.
        mDefaultValue = getPersistedString(mDefaultValue);
        if ((mDefaultValue != null) && (mDefaultValue.length() > 0))
        {
            File path = new File(mDefaultValue);
            if (path.isDirectory())
            {
                mCurrentValue = mDefaultValue;
            }
            else
            {
                // A path that is no longer a folder starts the browser at external storage, as
                // with no value.
                mCurrentValue = Environment.getExternalStorageDirectory().getPath();
            }
        }
        // Covers a default that is null or empty, as well as a stored path that no longer exists.
        if (mCurrentValue.length() == 0)
        {
            mCurrentValue = Environment.getExternalStorageDirectory().getPath();
        }
        // Inflate layout
        LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.dlg_select_file, null);

        mValueText = (TextView)layout.findViewById(R.id.current_value);

        mFSSelect  = (ListView)layout.findViewById(R.id.fs_select);
        mFSSelect.setOnItemClickListener(this);

    GoTo(new File(mCurrentValue));

    return layout;
}

    /**
     * Only a positive result persists the value. notifyChanged then lets the preference screen
     * refresh.
     */
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // If action is cancelled then nothing to do
        if(!positiveResult)
        {
            return;
        }

        if (shouldPersist())
        {
            persistString(mCurrentValue);
        }

        notifyChanged();
    }

    /**
     * Ignores any path that is not a directory, so tapping a file entry leaves the list unchanged.
     * If listFiles returns null, for an unreadable folder, only ".." is shown.
     */
    private void GoTo(File path)
    {
        if (path.isDirectory())
        {
            mEntries.clear();

            String parent = path.getParent();
            if (parent!=null)
                mEntries.add("..");

            File[] files = path.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    if (file.isDirectory())
                        mEntries.add(file.getName() + "/");
                }

                Collections.sort(mEntries);

                List<String> fileEntry = new ArrayList<>();
                for (File file : files)
                {
                   if (file.isFile())
                   {
                       fileEntry.add(file.getName());
                   }
                }
                Collections.sort(fileEntry);
                mEntries.addAll(fileEntry);
            }

            // A new adapter is created over the same list on each navigation, so the ListView
            // shows the rebuilt entries.
            ArrayAdapter<String> mFSAdapter = new ArrayAdapter<>(mFSSelect.getContext(), R.layout.item_file, mEntries);
            mFSSelect.setAdapter(mFSAdapter);

            mCurrentValue = path.getAbsolutePath();
            mValueText.setText(mCurrentValue);
        }
    }

    /**
     * ".." moves to the parent of the current path; at the root getParentFile is null and nothing
     * happens. Any other entry is appended to the path, so "DCIM/" under "/sdcard" gives
     * "/sdcard/DCIM/", which File normalizes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String item = mEntries.get(position);
        File selected;

        if (item.equals("..")) {
            selected = new File(mCurrentValue).getParentFile();
        }
        else {
            selected = new File(mCurrentValue + "/" + item);
        }

        if (selected != null)
            GoTo(selected);

    }

}

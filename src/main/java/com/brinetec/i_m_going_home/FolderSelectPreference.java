/*
 * Provides a preference whose dialog is a small folder browser that stores the chosen folder's
 * absolute path as a string. onCreateDialogView picks the starting folder and inflates the list.
 * GoTo fills the list with "..", sorted subfolders and then sorted files, and onItemClick moves up
 * or down a level. mCurrentValue tracks the folder on screen and is persisted only when the dialog
 * closes with the positive button.
 */
package com.brinetec.i_m_going_home;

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

import com.brinetec.i_m_going_home.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderSelectPreference extends DialogPreference implements AdapterView.OnItemClickListener 
{
    private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";
    private static final String ATTR_DEFAULT_VALUE="defaultValue";
    
    private TextView mValueText;
    private ListView mFSSelect;
    private List<String> mEntries = new ArrayList<String>();
    
    private String mCurrentValue;
    private String mDefaultValue;

    
    public FolderSelectPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        // Read from the android:defaultValue XML attribute; null when absent.
        mDefaultValue = attrs.getAttributeValue(ANDROID_NS,ATTR_DEFAULT_VALUE);
    }
 
    @Override 
    protected View onCreateDialogView() 
    {
    	mCurrentValue = "";
    	
        // A stored value wins over the XML default; a path that is no longer a directory starts
        // the browser at external storage, as with no value.
        mDefaultValue = getPersistedString(mDefaultValue);
        if( mDefaultValue != null && mDefaultValue.length() > 0 )
        {
        	File f = new File(mDefaultValue);
        	
        	if( f != null )
        	{
        		if( f.isDirectory() )
        		{
        			mCurrentValue = mDefaultValue;
        		}
        		else
        		{
        			mCurrentValue = Environment.getExternalStorageDirectory().getPath();
        		}
        	}
        }
        
        if( mCurrentValue.length() == 0 )
        {
        	mCurrentValue = Environment.getExternalStorageDirectory().getPath();
        }
        
        //Setup dialog view
    	LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
    	View view = li.inflate(R.layout.dlg_select_file,null);

        mValueText = (TextView)view.findViewById(R.id.current_value);
        mFSSelect = (ListView)view.findViewById(R.id.fs_select);
        
        mFSSelect.setOnItemClickListener(this);
        
        GoTo( new File(mCurrentValue) );
        
        return view;
    }
    
    @Override 
    protected void onDialogClosed(boolean positiveResult) 
    {
        super.onDialogClosed(positiveResult); 
        
        // Cancelling leaves the stored value untouched, even if the user browsed elsewhere.
        if( positiveResult )
    	{
	        if(shouldPersist()) 
	        {
	            persistString(mCurrentValue);           
	        }
	        notifyChanged();
    	}
    }
    
    /**
     * Does nothing for a plain file, so tapping a file entry leaves the list and mCurrentValue
     * unchanged. ".." is sorted together with the folder names, and a folder whose listing is null
     * shows only "..".
     */
    private void GoTo(File f)
    {
    	if( f.isDirectory() )
    	{
    		mEntries.clear();

    		//Set parent directory string if any
			if( f.getParent() != null )
			{
				mEntries.add("..");
			}
    		
    		File[] files = f.listFiles();
    		
    		if( files != null )
    		{
	    		//Directories first
	    		for(File currentFile : files)
	    		{
	    			if( currentFile.isDirectory() )
	    			{
	    				mEntries.add(currentFile.getName() + "/");
	    			}
	    		}
	    		Collections.sort(mEntries);
	    		
	    		//And files next
	    		List<String> mEntriesFile = new ArrayList<String>();    		
				for(File currentFile : files)
				{
					if( currentFile.isFile() )
					{
						mEntriesFile.add(currentFile.getName());
					}
				}
				Collections.sort(mEntriesFile);
				mEntries.addAll(mEntriesFile);
    		}
			
    		ArrayAdapter<String> list = new ArrayAdapter<String>(mFSSelect.getContext(), R.layout.item_file, mEntries);
            mFSSelect.setAdapter(list);
            
            mCurrentValue = f.getAbsolutePath();
            mValueText.setText(mCurrentValue);
    	}
    }
    
	@Override	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		String selFile = mEntries.get(position);
		File f;
		
		//If its parent directory
		if( selFile.equals("..") )
		{
			f = new File(mCurrentValue);
			if( f != null )
			{
				f = f.getParentFile();
			}
		}
		else
		{
			// Folder entries carry a trailing slash, which File drops when it normalizes the path.
			f = new File(mCurrentValue + "/" + selFile);
		}
		
		if( f != null )
		{
			GoTo(f);
		}
	}
}

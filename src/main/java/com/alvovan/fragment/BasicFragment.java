package com.alvovan.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.alvovan.aiogestures.ProgressHUD;
import com.home.taskarou.common.Common;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.service.TaskarouService.TasKarouServiceBinder;

import de.mrapp.android.preference.activity.PreferenceFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class BasicFragment extends PreferenceFragment {

	protected TasKarouServiceBinder mBinder;
    private AtomicBoolean mBound = new AtomicBoolean(false);
    // Set from bindService until unbindService, while the connection is registered.
    private boolean mBindRequested;
    
    protected SharedPreferences prefs;
    protected Editor editor;
    
    protected ProgressHUD mProgressHUD;
    
    private final ServiceConnection mConnection = new TaskarouServiceConnection();
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The editor is created once and shared by subclasses; changes apply only when they commit
		// or apply it.
		prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor=prefs.edit();
		
		//launching service, if it is set as enabled
	    if(Common.serviceEnabled(getActivity()))
	    {
	    	launchService();
	    }
	    else 
	    {
	    	stopService();
	    }
	    
	}
	
	/**
	 * Launches the TaskarouService, then attempts to bind to it.
	 */
	protected void launchService() {
		Intent i= new Intent(getActivity(), TaskarouService.class);    
		
		// Started as well as bound, so the service keeps running after this fragment unbinds.
		getActivity().startService(i); //starts the service       
		bindKM(i); 
	}
	
	protected void stopService() { 		
		Intent i = new Intent(getActivity(), TaskarouService.class);
		
		getActivity().stopService(i);
		unbindKM();
	}
	
	/**
	 * Bind to the service if not already bound. 
	 * <p> 
	 * @param 		i
	 * 				Intent used for binding
	 */
	private void bindKM(Intent i) {
		// Skips binding while a bind is requested, so repeated launches register only one
		// connection.
		if (!mBindRequested) {
			mBindRequested = getActivity().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		} 
	}

	/**
	 * Unbind the service if a bind was requested, connected or not yet.
	 */
	protected void unbindKM() {
    	if (mBindRequested) {
    		mBindRequested = false;
    		mBinder = null;
    		getActivity().unbindService(mConnection);    	
            // The flag is cleared here because onServiceDisconnected is not called for an explicit
            // unbind, only when the service process is lost.
            mBound.compareAndSet(true, false); 
        }
	}
	
	class TaskarouServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, 
        		IBinder service) {
			// compareAndSet keeps the binder from being replaced if a connect callback arrives
			// while already bound.
			if (mBound.compareAndSet(false, true)) {
				mBinder = (TasKarouServiceBinder) service; 
			}
        }

        public void onServiceDisconnected(ComponentName className) {
        	if (mBound.compareAndSet(true, false)) { 
        		// Clear binder.
        		mBinder = null;	
        	}
        }
    }
}

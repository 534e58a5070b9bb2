/*
 * Dialog fragment that lists edge settings and sends their changes to a running TaskarouService.
 * onStart binds to the service when it is enabled (otherwise it stops the service) and registers
 * for preference changes; onStop undoes both. Each change to an edge key calls a method on the
 * service binder. Colour updates go through a handler runnable, which size changes also delay and
 * restart.
 */
package com.alvovan.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.codepath.example.customadapterdemo.EdgeSeekbarAdapter;
import com.codepath.example.customadapterdemo.Item;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.service.TaskarouService;

import java.util.concurrent.atomic.AtomicBoolean;

public class SeekbarDialog extends DialogFragment 
	implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListView listView;
    private SharedPreferences prefs;

    /**
     * A single runnable instance lets removeCallbacks cancel a pending colour refresh before
     * another is posted.
     */
    private Runnable colorRunnable = new EdgesColorRunnable();
    private AdapterView.OnItemClickListener itemClickListener = new TransparencyItemClickListener();
    /**
     * mBound is set only by the connection callbacks, so a bind that is still pending counts as
     * not bound; mBindRequested covers it from bindService until unbindService.
     */
    private AtomicBoolean mBound = new AtomicBoolean(false);
    private boolean mBindRequested;
    /**
     * Null whenever no connection is live, so each call made on it is guarded.
     */
    private TaskarouService.TasKarouServiceBinder mBinder;
    /**
     * Created in onCreateDialog, which runs before onStart registers the preference listener, so
     * it is set by the time changes arrive.
     */
    private Handler mHandler;

	public static SeekbarDialog newInstance(Bundle dialogArgs){
		SeekbarDialog dialogPref = new SeekbarDialog();
		// The arguments are kept through setArguments, so the fragment framework restores them
		// when it recreates the dialog.
		dialogPref.setArguments(dialogArgs);
		return dialogPref;
	}
    
    private void populateItemList(View view) {
        // Construct the data source
        EdgeSeekbarAdapter adapter = new EdgeSeekbarAdapter(getActivity(), Item.getItem());
        // Attach the adapter to a ListView
        listView = (ListView) view.findViewById(R.id.lvUsers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

    }
    
    class TransparencyItemClickListener implements AdapterView.OnItemClickListener {
    	@Override
    	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Clicking a row turns on the transparency seekbar inside that row's view.
			SeekBar sb = (SeekBar) view.findViewById(R.id.transparency_bar);
			sb.setFocusable(true);
			sb.setEnabled(true);
    	}
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept in a field because onStart and onStop register and unregister on this same
		// instance.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		View view = getActivity().getLayoutInflater().inflate(R.layout.seekbar_dialog, null);
		populateItemList(view);
		mHandler = new Handler();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(getString(R.string.edge_preference))
		.setView(view)
		.setPositiveButton(R.string.close, null);

		return dialogBuilder.create();
	}

    private void launchService() {
        Intent serviceIntent = new Intent(getActivity(), TaskarouService.class);
        bindKM(serviceIntent);
    }
    
    private void stopService() {
		// Unbinding comes first: a service still bound with BIND_AUTO_CREATE keeps running after
		// stopService.
		unbindKM();
        getActivity().stopService(new Intent(getActivity(), TaskarouService.class));
    }

    private void bindKM(Intent serviceIntent) {
    	if (!mBindRequested) {
			// Holds bindService's result, so a failed bind leaves the flag false and the next
			// onStart tries again. The guard stops a second bind while one is pending or live.
			mBindRequested = getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    	}
    }

    private void unbindKM() {
    	if (mBindRequested) {
    		// The state is cleared here, because an explicit unbind does not deliver
    		// onServiceDisconnected.
    		mBindRequested = false;
    		mBinder = null;
    		getActivity().unbindService(mConnection);
    		mBound.compareAndSet(true, false);
    	}
    }
    
    private final ServiceConnection mConnection = new TaskarouServiceConnection();

    class TaskarouServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// compareAndSet keeps the first binder if the connection reports more than once.
        	if (mBound.compareAndSet(false, true)) {
        		mBinder = (TaskarouService.TasKarouServiceBinder) service;
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	if (mBound.compareAndSet(true, false)) {
        		mBinder = null;
        	}
        }
    }

    @Override
    public void onStop() {
    	super.onStop();

    	unbindKM();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
    	super.onStart();

    	// Each start decides again, so turning the service off elsewhere stops it the next time
    	// the dialog appears.
    	if (Common.serviceEnabled(getActivity())) {
			launchService();
    	} else {
			stopService();
    	}

		prefs.registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		boolean isColorKey = key.equals("myColor");
		boolean isCornerKey = key.equals("myCorner");
		boolean isThicknessKey = key.equals("myThickness");
		boolean isHeightKey = key.equals("myHeight");
		boolean isHorizontalOffsetKey = key.equals("myHorizontalOffset");
		boolean isVerticalOffsetKey = key.equals("myVerticalOffset");
		boolean isMinSwipeDistanceKey = key.equals("swipe_distance");

		if (isColorKey) {
			mHandler.post(colorRunnable);
		} else if (isCornerKey) {
			if (mBinder != null) {
				// Integer settings fall back to 50 when the key is absent.
				mBinder.updateCornerSize(sharedPreferences.getInt(key, 50));
			}
		} else if (isThicknessKey) {
			if (mBinder != null) {
				mBinder.updateEdgesThickness(sharedPreferences.getInt(key, 50));
			}
			// Thickness and height changes restart a 500 ms delay before the colour refresh. For
			// example, changes at 0, 200 and 400 ms give one refresh at about 900 ms.
			mHandler.removeCallbacks(colorRunnable);
			mHandler.postDelayed(colorRunnable, 500);
		} else if (isHeightKey) {
			if (mBinder != null) {
				mBinder.updateEdgesHeight(sharedPreferences.getInt(key, 50));
			}
			mHandler.removeCallbacks(colorRunnable);
			mHandler.postDelayed(colorRunnable, 500);
		} else if (isHorizontalOffsetKey) {
			if (mBinder != null) {
				// Either offset change refreshes all edges through one call, without passing the
				// new value.
				mBinder.updateAllEdges();
			}
		} else if (isVerticalOffsetKey) {
			if (mBinder != null) {
				mBinder.updateAllEdges();
			}
		} else if (isMinSwipeDistanceKey) {
			// Do nothing.
		}
	}

	class EdgesColorRunnable implements Runnable {
		@Override
		public void run() {
			if(mBinder != null) {
				// Reads the colour when the runnable runs, not when it was posted, so a delayed
				// run uses the latest value; 0 is used when unset.
				mBinder.updateEdgesColor(prefs.getInt("myColor", 0));
			}
		}
	}
}

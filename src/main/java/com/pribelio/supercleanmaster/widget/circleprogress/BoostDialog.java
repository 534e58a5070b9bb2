/*
 * Shows a system-alert dialog whose arc shows the share of memory still free. When its boost
 * button is pressed, it kills the background processes of packages not on a reserved list. The
 * constructor builds and shows the dialog, then fillData reads memory figures and starts a Timer.
 * The Timer's task posts messages to ProgressHandler, which raises the arc one point per message
 * until it reaches the free-memory percent, then cancels the timer. BoostAsyncTask does the
 * killing behind a progress dialog and calls fillData again afterwards. Dismissing the dialog
 * cancels the timer and sends a broadcast.
 */
package com.pribelio.supercleanmaster.widget.circleprogress;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import com.github.lzyzsd.circleprogress.ArcProgress;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.jaredrummler.android.processes.ProcessManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class BoostDialog {
    private static final String TAG = "";
    private AlertDialog boostDialog;
    private ArcProgress arcStore;
    private TextView empty;
    private TextView capacity;
    private Context context;
    /**
     * Replaced on each fillData call and cancelled either by ProgressHandler once the arc is full
     * or by DismissListener.
     */
    private Timer timer;
    /**
     * Free memory as a percent of total, written by fillData and read by ProgressHandler as the
     * arc's stopping point.
     */
    private double memoryPercent;
    /**
     * Created on the thread that builds the dialog, so it is bound to that thread's Looper; timer
     * messages from the Timer thread are handled there, where the views may be changed.
     */
    private Handler mHandler = new ProgressHandler();

    public BoostDialog(Context context) {
        this.context = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.boost_dialog, null);
        arcStore = view.findViewById(R.id.arc_store);
        Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        arcStore.startAnimation(fadeIn);
        capacity = view.findViewById(R.id.capacity);

        empty = view.findViewById(R.id.empty);
        // The view lookups must come first because fillData writes to arcStore and capacity, and
        // showDialog must precede presentShowcaseView, which shows its hint over boostDialog.
        showDialog(view);
        fillData();
        // The hint needs an Activity; opened from the service, the dialog shows without it.
        try {
            presentShowcaseView(context, empty, 1000);
        } catch (NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list on each call: this app's package, the enabled keyboards and the launcher
     * name from the Common helpers, then fixed system and vendor names. BoostAsyncTask leaves any
     * process whose package is in it running. Only contains is used on the list, so duplicates do
     * no harm.
     */
    private static List<String> getReservedList(Context context) {
        List<String> reservedPackages = new ArrayList<>();
        reservedPackages.add(context.getPackageName());
        reservedPackages.addAll(CommonAction.getEnabledKeyboard(context));
        reservedPackages.add(Common.getLauncherName(context));
        reservedPackages.add("system");
        reservedPackages.add("android");
        reservedPackages.add("com.android.wallpaper");
        reservedPackages.add("com.google.process.gapps");
        reservedPackages.add("android.process.acore");
        reservedPackages.add("android.process.media");
        reservedPackages.add("com.android.phone");
        reservedPackages.add("com.android.providers.telephony");
        reservedPackages.add("com.android.bluetooth");
        reservedPackages.add("com.android.certinstaller");
        reservedPackages.add("com.android.contacts");
        reservedPackages.add("com.android.defcontainer");
        reservedPackages.add("com.android.deskclock");
        reservedPackages.add("com.android.development");
        reservedPackages.add("com.android.emailpolicy");
        reservedPackages.add("com.android.htcsettings");
        reservedPackages.add("com.android.htmlviewer");
        reservedPackages.add("com.android.inputmethod.latin");
        reservedPackages.add("com.android.launcher");
        reservedPackages.add("com.android.magicsmoke");
        reservedPackages.add("com.android.packageinstaller");
        reservedPackages.add("com.android.protips");
        reservedPackages.add("com.android.quicksearchbox");
        reservedPackages.add("com.android.server.vpn");
        reservedPackages.add("com.android.settings");
        reservedPackages.add("com.android.spare_parts");
        reservedPackages.add("com.android.stk");
        reservedPackages.add("com.android.providers.subscribedfeeds");
        reservedPackages.add("com.google.android.backup");
        reservedPackages.add("com.google.android.feedback");
        reservedPackages.add("com.google.android.googlequicksearchbox");
        reservedPackages.add("com.android.providers.contacts");
        reservedPackages.add("com.android.providers.downloads");
        reservedPackages.add("com.android.providers.drm");
        reservedPackages.add("com.android.providers.media");
        reservedPackages.add("com.google.android.location");
        reservedPackages.add("android.tts");
        reservedPackages.add("com.google.android.syncadapters.calendar");
        reservedPackages.add("com.google.android.syncadapters.contacts");
        reservedPackages.add("com.htc.copyright");
        reservedPackages.add("com.noshufou.android.su");
        reservedPackages.add("com.sec.android.app.lbstestmode");
        reservedPackages.add("net.samdroid.samdroidtools");
        reservedPackages.add("org.openintents.filemanager");
        reservedPackages.add("com.android.server.vpn.enterprise");
        reservedPackages.add("com.android.smspush");
        reservedPackages.add("com.android.hiddenmenu");
        reservedPackages.add("com.samsung.syncmlservice");
        reservedPackages.add("com.sec.android.app.bluetoothtest");
        reservedPackages.add("com.android.providers.assisteddialing");
        reservedPackages.add("com.samsung.sec.android.application.csc");
        reservedPackages.add("com.sec.android.inputmethod");
        reservedPackages.add("com.google.android.gsf");
        reservedPackages.add("com.android.server.device.enterprise");
        reservedPackages.add("com.android.providers.security");
        reservedPackages.add("com.sec.android.sCloudRelayData");
        reservedPackages.add("com.android.vending");
        reservedPackages.add("com.samsung.vmmhux");
        reservedPackages.add("com.sec.android.provider.logsprovider");
        reservedPackages.add("com.android.providers.applications");
        reservedPackages.add("com.android.providers.userdictionary");
        reservedPackages.add("com.android.alarmclock");
        reservedPackages.add("com.android.dialer");
        reservedPackages.add("com.android.nfc");
        reservedPackages.add("com.android.MtpApplication");
        reservedPackages.add("com.android.calendar");
        reservedPackages.add("com.android.mms");
        reservedPackages.add("com.android.keychain");
        reservedPackages.add("com.android.inputmethod.pinyin");
        reservedPackages.add("com.android.clock");
        reservedPackages.add("com.android.music");
        reservedPackages.add("com.android.phasebeam");
        reservedPackages.add("com.google.android.gms");
        reservedPackages.add("com.google.android.gsf.login");
        reservedPackages.add("com.google.android.inputmethod.pinyin");
        reservedPackages.add("com.google.android.providers.gmail");
        reservedPackages.add("com.google.android.apps.gtalkservice");
        reservedPackages.add("com.google.android.googleapps");
        reservedPackages.add("com.google.android.talk");
        reservedPackages.add("com.google.android.gm");
        reservedPackages.add("com.google.android.apps.uploader");
        reservedPackages.add("com.google.android.apps.maps:FriendService");
        reservedPackages.add("com.google.android.partnersetup");
        reservedPackages.add("com.android.voicedialer");
        reservedPackages.add("com.android.providers.calendar");
        reservedPackages.add("com.tmobile.myfaves");
        reservedPackages.add("com.svox.pico");
        reservedPackages.add("com.osp.app.signin");
        reservedPackages.add("com.android.activate");
        reservedPackages.add("com.zxly.assist");
        reservedPackages.add("com.samsung.android.providers.context");
        reservedPackages.add("com.motorola.usb");
        reservedPackages.add("com.android.systemui");
        reservedPackages.add("com.android.providers.settings");
        reservedPackages.add("com.motorola.mmsp.motohome");
        reservedPackages.add("com.motorola.hiddenmenu");
        reservedPackages.add("com.motorola.thumbnailservice");
        reservedPackages.add("com.sec.android.widgetapp.favoriteswidget");
        reservedPackages.add("com.motorola.blur.home.synccontrol");
        reservedPackages.add("com.motorola.blur.friendfeed");
        reservedPackages.add("com.sec.android.app.keyguard");
        reservedPackages.add("com.meizu.mzsyncservice");
        return reservedPackages;
    }

    public static long getAvailMemory(Context context) {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Like getAvailMemory, reads ActivityManager.MemoryInfo, which reports bytes; fillData divides
     * the free figure by this one.
     */
    public static long getTotalMemory(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    /**
     * The builder needs an Activity, so a context of any other kind throws ClassCastException,
     * which the constructor catches. The hint points at the given view after withDelay
     * milliseconds.
     */
    private void presentShowcaseView(Context context, View tv, int withDelay) {
        new MaterialShowcaseView.Builder((Activity) context).setTarget(tv)
                .setDismissText(context.getString(R.string.got_it))
                .setContentText(context.getString(R.string.this_feature_is_provided_by))
                .setDelay(withDelay)
                .singleUse("10") // provide a unique ID used to ensure it is only shown once
                .show(boostDialog);
    }

    private void showDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(view);
        // Both buttons get null listeners here. The positive one is wired after show(), so a click
        // starts boosting without AlertDialog's automatic dismiss.
        builder.setPositiveButton(R.string.boost, null);
        builder.setNegativeButton(R.string.close, null);
        boostDialog = builder.create();
        // With cancel off, back presses and outside touches don't close it; KeyDismissListener
        // closes it on any key instead.
        boostDialog.setCancelable(false);
        boostDialog.setOnKeyListener(new KeyDismissListener());
        // A system-alert window type lets the dialog appear from a context that is not an
        // Activity, such as a service.
        boostDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        );
        boostDialog.setOnDismissListener(new DismissListener());
        if (Common.isTablet(context)) {
            boostDialog.setOnShowListener(new ButtonTextSizeListener());
        }

        boostDialog.show();
        // getButton returns the button only once the dialog has been shown, so this lookup must
        // follow show().
        final Button button = boostDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new CustomListener(boostDialog, context));
    }

    public void dismissDialog() {
        if (boostDialog != null) {
            boostDialog.dismiss();
        }
    }

    public boolean isShowing() {
        if (boostDialog != null) {
            return boostDialog.isShowing();
        }
        return false;
    }

    /**
     * Resets the arc to 0 and animates it up to the free-memory percent. Example: 1.5 GB free of 4
     * GB gives 37.5, and the int cast in ProgressHandler makes the arc stop at 37.
     */
    private void fillData() {
        timer = null;
        timer = new Timer();
        long availMem = getAvailMemory(context);
        long totalMem = getTotalMemory(context);
        memoryPercent = (double) availMem / totalMem * 100;
        arcStore.setProgress(0);
        if (Common.isTablet(context)) {
            arcStore.setSuffixText(" %");
        } else {
            arcStore.setSuffixText("%");
        }

        // Shows free/total memory, each value formatted by StorageUtil.convertStorage.
        capacity.setText(StorageUtil.convertStorage(availMem) + "/" + StorageUtil.convertStorage(totalMem));
        // This first message moves the arc to 1 at once. The timer then sends one every 10 ms
        // after a 100 ms delay, so in the 37 example the arc reaches 37 at about 450 ms and the
        // next tick cancels the timer.
        mHandler.obtainMessage(1).sendToTarget();
        timer.schedule(new RefreshTimerTask(), 100, 10);
    }

    private class CustomListener implements View.OnClickListener {
        private Context context;

        /**
         * Each click starts a new BoostAsyncTask with the dialog's context.
         */
        private CustomListener(AlertDialog dialog, Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            new BoostAsyncTask(context).execute();
        }

    }

    /**
     * doInBackground runs on a worker thread, while onPreExecute, onProgressUpdate and
     * onPostExecute run on the UI thread. The progress dialog is created, advanced and dismissed
     * there.
     */
    class BoostAsyncTask extends AsyncTask<URL, Integer, String> {

        private ProgressDialog mDialog;
        private Context mContext;

        public BoostAsyncTask(Context mContext) {

            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {

            mDialog = new ProgressDialog(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            mDialog.setMessage(mContext.getString(R.string.cleaning_));
            mDialog.setCancelable(true);
            // Uses a system window type, like the boost dialog, so it can appear without an
            // Activity.
            mDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR

            );
            mDialog.show();
        }

        @Override
        protected String doInBackground(URL... params) {
            // step counts processes handled and is published as progress. sleepMillis is passed
            // to Common.sleepThread, starting at 30 and dropping by one per process.
            int step = 1;
            int sleepMillis = 30;
            final ActivityManager am = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // From Android 5.1 the list comes from the ProcessManager library, as
            // getRunningAppProcesses no longer lists other apps' processes there. Both branches
            // then run the same loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                List<ActivityManager.RunningAppProcessInfo> listProcesses =
                        ProcessManager.getRunningAppProcessInfo(context);
                // Max is the process count minus two and is set only with at least three
                // processes. For example, 10 processes give a max of 8 while step counts from 1 to
                // 10.
                if (listProcesses.size() >= 3) {
                    mDialog.setMax(listProcesses.size() - 2);
                }

                for (ActivityManager.RunningAppProcessInfo process : listProcesses) {
                    // Drops any ":suffix", so a process named com.example:remote is checked as
                    // com.example against the reserved list.
                    final String packageName = process.processName.split(":")[0];
                    if (!getReservedList(context).contains(packageName)) {
                        // The system kills only that package's background processes; its
                        // foreground ones keep running.
                        am.killBackgroundProcesses(packageName);
                    }
                    Common.sleepThread(sleepMillis--);
                    publishProgress(step++);
                }

            } else {
                List<ActivityManager.RunningAppProcessInfo> listProcesses = am.getRunningAppProcesses();
                if (listProcesses.size() >= 3) {
                    mDialog.setMax(listProcesses.size() - 2);
                }

                for (ActivityManager.RunningAppProcessInfo process : listProcesses) {
                    final String packageName = process.processName.split(":")[0];
                    if (!getReservedList(context).contains(packageName)) {
                        am.killBackgroundProcesses(packageName);
                    }
                    Common.sleepThread(sleepMillis--);
                    publishProgress(step++);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the single step count passed to publishProgress.
            mDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mDialog.dismiss();
            // Re-reads memory and restarts the arc from 0, so the dialog shows the figures after
            // killing.
            fillData();
        }
    }

    class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // At or past the truncated percent this message cancels the timer instead of moving
            // the arc.
            if (arcStore.getProgress() >= (int) memoryPercent) {
                timer.cancel();
            } else {
                arcStore.setProgress(arcStore.getProgress() + 1);
            }
        }
    }

    class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's own thread, so it only posts a message and leaves the view
            // change to mHandler.
            mHandler.obtainMessage(1).sendToTarget();
        }
    }

    class ButtonTextSizeListener implements DialogInterface.OnShowListener {

        @Override
        public void onShow(DialogInterface dialog) {
            // Installed only on tablets. setTextSize with a plain number uses sp, so both buttons
            // get 20sp text once the dialog shows.
            boostDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
            boostDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);
        }
    }

    class DismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Stops any arc animation still running, then announces the dismissal with a broadcast
            // of this action.
            if (timer != null) {
                timer.cancel();
            }
            context.sendBroadcast(new Intent("com.home.taskarou.powermenu.dismissdialog"));
        }
    }

    class KeyDismissListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Dismisses on every key event, down or up. Returning false leaves the event
            // unconsumed, so normal handling still sees it.
            dialog.dismiss();
            return false;
        }
    }
}

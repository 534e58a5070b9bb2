/*
 * Builds the app's settings screen from an XML preference resource and adapts it to the device and
 * the stored state. onCreate loads the resource and gets the shared editor. findPreferenceKey then
 * looks up preferences and attaches the two shared listeners, and initialize removes entries that
 * do not apply. That order matters because initialize reads the categories and fields that
 * findPreferenceKey fills. Clicks open number-picker dialogs; the field pickerValue carries the
 * chosen number from a picker's change listener to the dialog button that commits it. Theme
 * changes and root status are handled through runnables posted to a Handler, so they run after the
 * current callback returns.
 */
package com.alvovan.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.alvovan.aiogestures.MainMenu;
import com.alvovan.aiogestures.ProgressHUD;
import com.alvovan.aiogestures.R;
import com.alvovan.aiogestures.SplashScreen;
import com.alvovan.preference.ImmersiveSettings;
import com.alvovan.preference.SeekbarDialog;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.stericson.RootTools.RootTools;

import de.mrapp.android.preference.activity.PreferenceFragment;

import java.util.Arrays;

public class SettingsFragment extends PreferenceFragment {

    private static int OP_SYSTEM_ALERT_WINDOW = 24;
    private static int OP_PROJECT_MEDIA = 46;

    /**
     * One listener instance of each kind serves every preference it is attached to and tells them
     * apart by preference key.
     */
    private Preference.OnPreferenceChangeListener mChangeListener = new PreferenceChangeHandler();
    private Preference.OnPreferenceClickListener mClickListener = new PreferenceClickHandler();

    /**
     * Shared by both picker dialogs; each dialog reloads it from preferences when opened, so a
     * value left over from a cancelled dialog is overwritten before it can be saved.
     */
    private int pickerValue;
    private PreferenceCategory edge_category, touch_feedback_category, general_category;
    private Preference edge_preference, vibration_duration, long_press_duration, advanced_full_screen, root_status;

    /**
     * Created once in onCreate and reused by every listener; each write is followed by commit(),
     * which saves synchronously.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private Handler mHandler;
    private Runnable recreateRunnable = new RecreateRunnable(),
                     removeRunnable = new RemoveRootStatusRunnable(),
                     rootCheckRunnable = new RootCheckRunnable();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, otherwise every lookup in findPreferenceKey
        // returns null.
        addPreferencesFromResource(R.xml.settings_personalization);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();

        // Fills touch_feedback_category, edge_category and vibration_duration, which initialize
        // then reads.
        findPreferenceKey();
        initialize();
    }


    private void initialize(){

        // A device has either the vibration options or the sound option. With a vibrator,
        // play_sound is removed and forced off. Without one, vibrate_feedback is forced off and
        // the duration entry is removed.
        if(Common.hasVibrator(getActivity())) {
            touch_feedback_category.removePreference(findPreference("play_sound"));
            editor.putBoolean("play_sound", false).commit();
        }else{
            editor.putBoolean("vibrate_feedback", false).commit();
            if(vibration_duration != null)
                touch_feedback_category.removePreference(vibration_duration);
        }

        //If Gestures Preferences was turned off, dismiss edge preferences.
        // If the root shell is running or long press is disabled, remove long press to hide from preferences.
        if(!prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("stylus_startPref", false)){
            if(edge_category != null)
                getPreferenceScreen().removePreference(edge_category);
        }else if(RootContext.isRootShellRunning() || prefs.getBoolean("disable_long_press", false)){
            // The helper tolerates a null category or a missing key, so this is a no-op if either
            // is absent.
            removePreference(edge_category, "long_press_to_hide");
        }

        //Set a listener for Keyboard Detection
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            ((SwitchPreference)findPreference("keyboard_detection")).setOnPreferenceChangeListener(mChangeListener);
        }else{
            ((CheckBoxPreference)findPreference("keyboard_detection")).setOnPreferenceChangeListener(mChangeListener);
        }

        //Tablets always auto-rotate, so the option is hidden.
        if(Common.isTablet(getActivity())) {
            // The switch is removed from the screen, so the stored value is pinned to true to
            // match tablet behaviour.
            removePreference(edge_category, "auto_rotation");
            editor.putBoolean("auto_rotation", true).commit();
        }
    }

    /**
     * Picks the preference class by API level because the screen uses SwitchPreference from
     * Lollipop on and CheckBoxPreference before it. A null preference or category makes the call
     * do nothing.
     */
    private void removePreference(PreferenceCategory category, String key){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            SwitchPreference switchPreference = (SwitchPreference)findPreference(key);
            if(switchPreference != null && category != null) category.removePreference(switchPreference);
        }else{
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(key);
            if(checkBoxPreference != null && category != null) category.removePreference(checkBoxPreference);
        }

    }

 // Find and initialize preference key.
 private void findPreferenceKey(){
     // Created on the thread running onCreate, so posted runnables run later on that same thread.
     mHandler = new Handler();

     touch_feedback_category = (PreferenceCategory) findPreference("touch_feedback_category");
     edge_category = (PreferenceCategory) findPreference("edge_category");
     edge_preference = findPreference("edge_preference");
     edge_preference.setOnPreferenceClickListener(mClickListener);

     vibration_duration = findPreference("vibration_duration");
     vibration_duration.setOnPreferenceClickListener(mClickListener);
     long_press_duration = findPreference("long_press_duration");
     long_press_duration.setOnPreferenceClickListener(mClickListener);

     general_category = (PreferenceCategory) findPreference("general_category");
     root_status = findPreference("root_status");
     // Only one of two runnables is posted. RootCheckRunnable updates the root_status summary when
     // root is available; otherwise RemoveRootStatusRunnable drops the entry from the general
     // category.
     mHandler.post(RootTools.isRootAvailable() ? rootCheckRunnable : removeRunnable);

     // The theme listener is attached on phones only; on tablets a light_theme change triggers no
     // recreate.
     if(!Common.isTablet(getActivity())) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             ((SwitchPreference) findPreference("light_theme")).setOnPreferenceChangeListener(mChangeListener);
         } else {
             ((CheckBoxPreference) findPreference("light_theme")).setOnPreferenceChangeListener(mChangeListener);
         }
     }

     // Looked up only on tablets, so advanced_full_screen stays null on phones.
     if(Common.isTablet(getActivity())){
         advanced_full_screen = findPreference("advanced_full_screen");
         advanced_full_screen.setOnPreferenceClickListener(mClickListener);

     }

     // Called unconditionally, so stylus_button_pressed is hidden on every device.
     removePreference(edge_category, "stylus_button_pressed");
 }

    /*
    Show Picker dialog for vibration_feedback.
     */
    private void vibrationPicker(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        final NumberPicker numberPicker;

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.number_picker, new LinearLayout(context));
        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker1);

        // Stops the picker's text field from taking focus, so values can be changed only by
        // scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The minimum stays at the default 0, giving ten steps from 0 to 9.
        numberPicker.setMaxValue(9);
        pickerValue = prefs.getInt("vibrate_strength", 20);

        int displayedValue;
        // Converts stored milliseconds to a picker step: 10 ms per step on tablets and 5 ms on
        // phones. Integer division truncates, so a stored 20 shows as 4 on a phone and 2 on a
        // tablet, and 23 on a phone also shows as 4.
        if(Common.isTablet(context))
            displayedValue = (pickerValue)/10;
        else
            displayedValue = (pickerValue)/5;

        numberPicker.setValue(displayedValue);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // The inverse mapping: step 7 becomes 35 ms on a phone or 70 ms on a tablet. That
                // duration is vibrated at once as a preview.
                if(Common.isTablet(context))
                    pickerValue = newVal * 10;
                else
                    pickerValue = newVal * 5;

                vibrator.vibrate(pickerValue);

            }
        });


        builder.setTitle(R.string.vibration);
        builder.setView(view);
        // OK stores pickerValue, the neutral button restores the device default, and Cancel writes
        // nothing.
        builder.setPositiveButton(android.R.string.ok, new VibrationSaveClickListener());
        builder.setNeutralButton(R.string.default_action, new DefaultVibrationClickListener());
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();

        // Only a tap outside is blocked; the dialog can still close without saving.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }


    /**
     * Maps a picker index to milliseconds in the same order as displayedValues in longPressPicker.
     * With the picker limited to 0–4, every reachable index has a case.
     */
    class LongPressValueChangeListener implements NumberPicker.OnValueChangeListener{
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            switch(newVal){
                case 0: pickerValue = 300; break;
                case 1: pickerValue = 400; break;
                case 2: pickerValue = 500; break;
                case 3: pickerValue = 1000; break;
                case 4: pickerValue = 1500; break;
            }
        }
    }

    /*
    long press duration picker.
     */
    private void longPressPicker(Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final NumberPicker numberPicker;
        // Stored values are matched against these strings exactly, so each entry must be the
        // decimal form of a value the listener can produce.
        final String[] displayedValues = new String[] { "300", "400", "500", "1000", "1500" };

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.number_picker, new LinearLayout(context));
        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker1);

        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(4);
        numberPicker.setDisplayedValues(displayedValues);

        pickerValue = prefs.getInt("long_press_for_button", 400);

        // Converts the stored milliseconds to their index, for example 400 to 1. If OK is pressed
        // without scrolling, pickerValue still holds the loaded value and is saved unchanged.
        numberPicker.setValue(Arrays.asList(displayedValues).indexOf(Integer.toString(pickerValue)));

        numberPicker.setOnValueChangedListener(new LongPressValueChangeListener());

        builder.setTitle(R.string.milliseconds);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putInt("long_press_for_button", pickerValue).commit();
            }
        });
        builder.setNeutralButton(R.string.default_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 400 is the same fallback used when the value is read above, so Default and a
                // fresh install agree.
                editor.putInt("long_press_for_button", 400).commit();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    //Handle on Preference Change.
    class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            if (key.equals("light_theme")) {
                // Shows a loading indicator and waits 500 ms before RecreateRunnable restarts the
                // UI.
                ProgressHUD.show(preference.getContext(), getString(R.string.loading_), true, true);
                mHandler.postDelayed(recreateRunnable, 500);
            }else if(key.equals("keyboard_detection")){
                // Sends the app's CREATE_VIEWS broadcast so that any receiver registered for it
                // can react to the keyboard-detection change.
                getActivity().sendBroadcast(new Intent("com.alvovan.aiogestures.CREATE_VIEWS"));
            }

            // Returning true accepts the change, so the preference stores newValue.
            return true;
        }
    }

    /*
    Handles onPreference Click.
     */
    class PreferenceClickHandler implements Preference.OnPreferenceClickListener{
        @Override
        public boolean onPreferenceClick(Preference preference) {

            if(preference.getKey().equals("edge_preference")) {
                // The bundle is created with room for one entry but is passed to the dialog empty.
                Bundle args = new Bundle(1);
                SeekbarDialog.newInstance(args).show(getFragmentManager(), "Edge Preference");

            }else if(preference.getKey().equals("blur_effect")){
                vibrationPicker(getActivity());

            }else if(preference.getKey().equals("vibration_duration")){
                vibrationPicker(getActivity());

            }else if(preference.getKey().equals("long_press_duration")){
                longPressPicker(getActivity());

            }else if(preference.getKey().equals("advanced_full_screen")){
                // The immersive settings screen opens only while the accessibility service is
                // enabled. Otherwise the user gets a toast, the system accessibility settings and
                // a hint message.
                if(Common.isAccessibilityServiceEnabled()) {
                    startActivity(new Intent(getActivity(), ImmersiveSettings.class));
                }else{
                    Toast.makeText(getActivity(), "Please 'ON' All In One Gestures Service. ", Toast.LENGTH_LONG).show();
                    SwipeFragment.gotoAccessibilitySettings(getContext());
                    Common.displayMessage(getActivity(), R.string.hint_you_need_to_enable);
                }
            }

            // Returning false reports the click as unhandled, so the preference's default click
            // handling still runs.
            return false;
        }
    }

    // Default Vibration Middle Button click listener.
    class DefaultVibrationClickListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which){
            int newValue;

            // Both defaults land on picker step 4: 40/10 on tablets and 20/5 on phones.
            if(Common.isTablet(getActivity()))
                newValue = 40;
            else
                newValue = 20;

            editor.putInt("vibrate_strength", newValue).commit();
            editor.putBoolean("vibrate_feedback", true).commit();
        }

    }

    // Vibration Save.
    class VibrationSaveClickListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which){
            editor.putInt("vibrate_strength", pickerValue).commit();
            // Choosing step 0 saves 0 ms and also switches vibration feedback off; any other step
            // switches it on.
            if(pickerValue == 0){
                editor.putBoolean("vibrate_feedback", false).commit();
            }else{
                editor.putBoolean("vibrate_feedback", true).commit();
            }

        }
    }

    class RecreateRunnable implements Runnable {
        @Override
        public void run() {
            // Sets do_not_reload before the activity is finished.
            editor.putBoolean("do_not_reload", true).commit();
            getActivity().finish();
            // Tablets restart through SplashScreen; phones only set a flag in MainMenu.
            if(Common.isTablet(getActivity()))
                startActivity(new Intent(getActivity(), SplashScreen.class));
            else
                MainMenu.setShouldRecreate(true);
        }
    }

    class RootCheckRunnable implements Runnable {
        @Override
        public void run(){
           // The summary reflects whether the root shell is running when the runnable executes,
           // not when it was posted.
           if(RootContext.isRootShellRunning())
            root_status.setSummary(R.string.root_access_granted);
            else
            root_status.setSummary(R.string.unable_to_acquire_root);
        }
    }

    class RemoveRootStatusRunnable implements Runnable {
        @Override
        public void run(){
            if(root_status != null)
                general_category.removePreference(root_status);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // The preference list uses the framework's standard list id; its padding is cleared on
            // phones only, leaving tablets with the default padding.
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            if(!Common.isTablet(getActivity())) {
            lv.setPadding(0, 0, 0, 0);
            }
        }
        return v;
    }
}

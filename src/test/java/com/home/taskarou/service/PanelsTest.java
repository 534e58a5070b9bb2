package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvovan.aiogestures.R;
import com.home.taskarou.powermenu.GlobalScreenshot;
import com.home.taskarou.powermenu.NotificationActivity;
import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.pribelio.supercleanmaster.widget.circleprogress.BoostDialog;
import com.pribelio.supercleanmaster.widget.circleprogress.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    private Application app;
    /**
     * This is kept so tearDown can destroy the panel service the test started.
     */
    private org.robolectric.android.controller.ServiceController<QuickSettingsService> panelService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Stops the panel's one-second refresh timer, so that it does not outlive the test. */
    @org.junit.After
    public void tearDown() {
        if (panelService != null) panelService.destroy();
    }

    /** Lets the panel's one-second refresh run. */
    private static void refresh() throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickTogglesChangeTheirSettingsAndShowTheNewState() throws InterruptedException {
        // This is a sticky battery broadcast at level 57, so a battery read gets an intent rather
        // than null.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts on, so the first click must turn it off.
        wifi.setWifiEnabled(true);
        panelService = Robolectric.buildService(QuickSettingsService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        Button wifiButton = panel.findViewById(R.id.btn_togle_wifi);
        // Labels hold the toggle's name and its state on two lines.
        assertEquals("Wi-Fi\non", wifiButton.getText().toString());

        wifiButton.performClick();
        // Labels are read only after the one-second refresh has run.
        refresh();
        assertFalse(wifi.isWifiEnabled());
        assertEquals("Wi-Fi\noff", wifiButton.getText().toString());
        wifiButton.performClick();
        refresh();
        assertTrue(wifi.isWifiEnabled());

        Button bluetooth = panel.findViewById(R.id.btn_togle_bluetooth);
        // The starting Bluetooth state is read, not assumed, and the click must flip it.
        boolean bluetoothWasOn = BluetoothAdapter.getDefaultAdapter().isEnabled();
        bluetooth.performClick();
        refresh();
        assertEquals(!bluetoothWasOn, BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Bluetooth\n" + (bluetoothWasOn ? "off" : "on"), bluetooth.getText().toString());

        Button rotation = panel.findViewById(R.id.btn_togle_phone_rotation);
        // Auto-rotation starts off, so the click must turn it on.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        rotation.performClick();
        refresh();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        assertEquals("Rotation\non", rotation.getText().toString());

        // Location mode is a secure setting, which the toggle writes only with this permission.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Button location = panel.findViewById(R.id.btn_togle_gps_settings);
        // Starting from off, clicks cycle high accuracy, battery saving and high accuracy again.
        // The label reads "on" only for high accuracy.
        int[] modes = {Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, Settings.Secure.LOCATION_MODE_BATTERY_SAVING,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY};
        for (int mode : modes) {
            location.performClick();
            refresh();
            assertEquals(mode, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
            assertEquals("Location\n" + (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ? "on" : "off"), location.getText().toString());
        }

        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // The queue is emptied so the next activity comes from the brightness button.
        shadowOf(app).clearNextStartedActivities();
        panel.findViewById(R.id.btn_togle_brightness).performClick();
        // Brightness goes from 100 to 255, the top of the 0–255 range. The extra is 255/255 = 1.0.
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(1.0f, shadowOf(app).getNextStartedActivity().getFloatExtra("brightnessValue", -1), 0.001f);
    }

    @Test
    public void inLandscapeEveryPanelButtonShowsAnIcon() throws InterruptedException {
        // A 90-degree rotation puts the panel in landscape.
        shadowOf(((android.view.WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(android.view.Surface.ROTATION_90);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        panelService = Robolectric.buildService(QuickSettingsService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        refresh();

        for (int id : new int[]{R.id.btn_togle_wifi, R.id.btn_togle_bluetooth, R.id.btn_togle_phone_rotation, R.id.btn_togle_keyboard,
                R.id.btn_togle_mobile_data, R.id.btn_togle_flashlight, R.id.btn_togle_brightness, R.id.btn_togle_gps_settings,
                R.id.btn_togle_airplane}) {
            Button button = panel.findViewById(id);
            // In landscape the label is empty. The icon sits in the top slot, index 1 of left,
            // top, right, bottom.
            assertEquals("", button.getText().toString());
            assertNotNull(button.getCompoundDrawables()[1]);
        }
    }

    @Test
    public void brightnessSliderWritesTheSystemBrightness() {
        TaskarouService service = TaskarouServiceTest.startService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        service.onStartCommand(new Intent(app, TaskarouService.class).setAction("brightnessSlider"), 0, 2);
        AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();

        ((SeekBar) slider.findViewById(R.id.brightness_slider)).setProgress(6);

        // Slider progress 6 is stored as brightness 150.
        assertEquals(150, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void powerMenuShowsItsItemsAndEachRunsItsAction() {
        TaskarouService service = TaskarouServiceTest.startService();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts normal, so the sound row reads "on" and a tap turns it to vibrate.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        ListView items = openPowerMenu(service);
        // Rows: 0 is Power, 1 is Screenshot, 3 is the sound toggle.
        assertEquals("Power", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.text1)).getText().toString());
        assertEquals("Screenshot", ((TextView) items.getAdapter().getView(1, null, items).findViewById(R.id.text1)).getText().toString());
        assertEquals("Sound is on", ((TextView) items.getAdapter().getView(3, null, items).findViewById(R.id.text2)).getText().toString());

        items.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        items = openPowerMenu(service);
        items.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The capture screen is started after real-time work, so it is polled for.
        Intent capture = awaitStarted();
        assertEquals(ScreenCaptureImageActivity.class.getName(), capture.getComponent().getClassName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.home.taskarou.powermenu.screenshot".equals(intent.getAction())));

        // Services are cleared so only those started by the Power row are counted.
        shadowOf(app).clearStartedServices();
        items = openPowerMenu(service);
        items.performItemClick(null, 0, 0);
        boolean systemMenu = false;
        // This polls up to 50 × 20 ms, about one second, and stops at the first power-menu
        // request.
        for (int i = 0; i < 50 && !systemMenu; i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                systemMenu |= com.home.taskarou.common.ConstantValues.ACTION_POWER_MENU.equals(started.getAction());
            }
        }
        assertTrue(systemMenu);
    }

    private ListView openPowerMenu(TaskarouService service) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        service.onStartCommand(new Intent(app, TaskarouService.class).setAction("showDialog"), 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu.getListView();
    }

    private Intent awaitStarted() {
        Intent started = null;
        // This polls up to 50 × 20 ms, about one second, and fails if nothing is started.
        for (int i = 0; i < 50 && started == null; i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        return started;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is turned into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void screenshotIsSavedAndItsNotificationDeleteRemovesIt() throws Exception {
        Bitmap shot = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        boolean[] finished = {false};

        new GlobalScreenshot(app).takeScreenshot(shot, () -> finished[0] = true, true, false);

        // The callback has already run when takeScreenshot returns.
        assertTrue(finished[0]);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(789);
        assertNotNull(notification);
        // The notification's second action deletes the image, and its intent carries the image URI
        // as its action.
        Intent delete = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        Uri image = Uri.parse(delete.getAction());
        assertTrue(image.toString().startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        byte[] header = new byte[4];
        try (java.io.InputStream in = app.getContentResolver().openInputStream(image)) {
            assertEquals(4, in.read(header));
        }
        // A PNG starts with one non-ASCII byte followed by "PNG".
        assertEquals("PNG", new String(header, 1, 3, "US-ASCII"));
        // Opening this activity with the delete intent removes the image, possibly off the main
        // thread, hence the poll.
        Robolectric.buildActivity(NotificationActivity.class, delete).setup();
        for (int i = 0; i < 50 && shadowOf(app.getContentResolver()).getDeletedUris().isEmpty(); i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(image, shadowOf(app.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void boostDialogShowsTheMemoryFigureAndBoostRefreshesIt() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1536 MiB / 1024 = 1.5 GB free, and 4096 MiB / 1024 = 4.0 GB total.
        memory.availMem = 1536L * 1024 * 1024;
        memory.totalMem = 4096L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(memory);
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        BoostDialog boost = new BoostDialog(host);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.5 GB/4.0 GB", ((TextView) dialog.findViewById(R.id.capacity)).getText().toString());
        assertEquals("1.5 GB", StorageUtil.convertStorage(memory.availMem));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        android.app.Dialog cleaning = ShadowDialog.getLatestDialog();
        // Boost shows a progress dialog that must close by itself within about two seconds (100 ×
        // 20 ms).
        assertTrue(cleaning instanceof android.app.ProgressDialog);
        for (int i = 0; i < 100 && cleaning.isShowing(); i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(cleaning.isShowing());
        // The boost dialog stays open after cleaning.
        assertTrue(boost.isShowing());
    }
}

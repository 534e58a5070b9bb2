package com.home.taskarou.common;

import android.content.Intent;
import android.graphics.PixelFormat;

import com.alvovan.aiogestures.AppContext;

/**
 * Constants shared across the app; some are read from the application context when the class
 * loads.
 */
public class ConstantValues {
    // ==============================================================================================
    // Features
    // ==============================================================================================

    /**
     * Debugging
     */
    public final static boolean DEBUG = false;

    /**
     * Display ads
     */
    public final static boolean DISPLAY_ADS = true;

    /**
     * In-app purchase id for removing ads
     */
    public final static String PURCHASE_ID = "ad_removal";

    /**
     * Base64-encoded Google Play public key
     */
    public final static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // ==============================================================================================
    // General
    // ==============================================================================================

    /**
     * Package name of this class
     */
    private static final String PACKAGE_NAME = ConstantValues.class.getPackage().getName();

    /**
     * Intent action to update the app cache
     */
    public final static String ACTION_APP_CACHE_UPDATE = PACKAGE_NAME + ".app_cache_update";

    /**
     * Intent action to perform the back button press
     */
    public final static String ACTION_BACK = PACKAGE_NAME + ".exec_back";

    /**
     * Intent action to perform the home button press
     */
    public final static String ACTION_HOME = PACKAGE_NAME + ".exec_home";

    /**
     * Intent action to perform a notification card expand
     */
    public final static String ACTION_OPEN_NOTIFICATIONS = PACKAGE_NAME + ".exec_open_notifications";

    /**
     * Intent action to perform a power menu opening
     */
    public final static String ACTION_POWER_MENU = PACKAGE_NAME + ".exec_power_menu";

    /**
     * Intent action to perform a quick settings expand
     */
    public final static String ACTION_QUICK_SETTINGS = PACKAGE_NAME + ".exec_quick_settings";

    /**
     * Intent action to perform the recents button press
     */
    public final static String ACTION_RECENTS = PACKAGE_NAME + ".exec_recents";

    /**
     * Intent action to perform the split screen
     */
    public final static String ACTION_SPLIT_SCREEN = PACKAGE_NAME + ".exec_split_screen";

    /**
     * Changelog version key
     */
    public final static String CHANGELOG_VERSION = "changelog_586";

    /**
     * Double tap timeout
     */
    public final static int DOUBLE_TAP_TIMEOUT = 350;

    /**
     * Saved state key for the drawer's active position
     */
    public final static String STATE_ACTIVE_POSITION = "net.simonvt.menudrawer.samples.LeftDrawerSample.activePosition";

    /**
     * No disable flags
     */
    public static final int DISABLE_NONE = 0;

    /**
     * Disable flags for the navigation bar
     */
    public static final int DISABLE_NAVBAR = -43974657;

    /**
     * Status bar flag that disables the search button
     */
    public static final int STATUS_BAR_DISABLE_SEARCH = 0x2000000;

    /**
     * Pixel format for the margin overlay windows, so they can be translucent.
     */
    public static final int MARGIN_FORMAT = PixelFormat.TRANSLUCENT;

    /**
     * Default thickness of the edges
     */
    public static final int DEFAULT_EDGES_THICKNESS = AppContext.getAppContext().getResources().getDisplayMetrics().densityDpi / 8;

    /**
     * Default height of the edges
     */
    public static final int DEFAULT_EDGES_HEIGHT_RATIO = 25;

    /**
     * Default thickness of the corners
     */
    public static final int DEFAULT_CORNER_THICKNESS = AppContext.getAppContext().getResources().getDisplayMetrics().densityDpi / 6;

    /**
     * Intent to close system dialog
     */
    public final static Intent closeSystemDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**
     * Raw window flag bits for the margin overlay windows, passed to the window manager unchanged.
     */
    public static final int MARGIN_FLAG = 8388904;

    /**
     * Raw window type value for the margin windows.
     */
    public static final int MARGIN_TYPE = 2007;

    /**
     * Raw window type value for the navigation bar window.
     */
    public static final int TYPE_NAVBAR = 2032;

    /**
     * These keys are not final, so any code can reassign them at runtime.
     */
    public static String RIGHT_SECTION_1 = "right_section_1";
    public static String RIGHT_SECTION_2 = "right_section_2";
    public static String RIGHT_SECTION_3 = "right_section_3";
    public static String LEFT_SECTION_1 = "left_section_1";
    public static String LEFT_SECTION_2 = "left_section_2";
    public static String LEFT_SECTION_3 = "left_section_3";
    public static String TOP_SECTION_1 = "top_section_1";
    public static String TOP_SECTION_2 = "top_section_2";
    public static String TOP_SECTION_3 = "top_section_3";
    public static String BOTTOM_SECTION_1 = "bottom_section_1";
    public static String BOTTOM_SECTION_2 = "bottom_section_2";
    public static String BOTTOM_SECTION_3 = "bottom_section_3";

    /**
     * These lowercase keys differ from the uppercase names that CommonForPreference writes, such
     * as MOUSE_FIRST_LEFT.
     */
    public static String MOUSE_FIRST_LEFT = "mouse_first_left";
    public static String MOUSE_FIRST_RIGHT = "mouse_first_right";
    public static String MOUSE_FIRST_TOPLEFT = "mouse_first_topleft";
    public static String MOUSE_FIRST_TOPRIGHT = "mouse_first_topright";
    public static String MOUSE_FIRST_BOTTOMLEFT = "mouse_first_bottomleft";
    public static String MOUSE_FIRST_BOTTOMRIGHT = "mouse_first_bottomright";
    public static String MOUSE_FIRST_TOP = "mouse_first_top";
    public static String MOUSE_FIRST_BOTTOM = "mouse_first_bottom";


}

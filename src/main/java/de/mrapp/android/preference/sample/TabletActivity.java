package de.mrapp.android.preference.sample;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.Toast;

import com.alvovan.aiogestures.MainActivity;
import com.alvovan.aiogestures.R;
import com.alvovan.fragment.AboutFragment;
import com.alvovan.fragment.HardKeyFragment;
import com.alvovan.fragment.SettingsFragment;
import com.alvovan.fragment.StatusBarFragment;
import com.alvovan.fragment.SwipeFragment;
import com.alvovan.fragment.TabletSwipeFragment;
import com.android.vending.billing.BillingService;
import com.home.taskarou.common.ConstantValues;

/**
 * The tablet's main screen: swipe, status bar, hard keys, settings and about pages.
 */
public class TabletActivity extends MainActivity {

    /**
     * True when the billing service could not be set up; About then hides "remove ads".
     */
    public static boolean gotProblem;

    /**
     * This is static so getCurrentPage can answer without an instance. It also receives the first
     * page, from MainActivity.onCreate.
     */
    private static int currentPage;

    /**
     * The page shown now; 2 is the hard keys page.
     */
    public static int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected FragmentPagerAdapter createAdapter() {
        return new TabletPagerAdapter(getSupportFragmentManager(), this);
    }

    @Override
    protected void pageSelected(int position) {
        // This replaces the phone behaviour. The tablet keeps the page here only and does not
        // write "pageNumber" to preferences.
        currentPage = position;
    }

    /**
     * Buys the ad removal; only a paid purchase makes the user premium.
     */
    public void doPurchase(View view) {
        boolean paid = BillingService.purchase(this, ConstantValues.PURCHASE_ID, ConstantValues.base64EncodedPublicKey);
        // The flag is stored on every attempt, so a purchase that did not complete also clears an
        // earlier premium flag.
        prefs.edit().putBoolean("is_premium", paid).commit();
        if (!paid) {
            Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_SHORT).show();
        }
    }

    static class TabletPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles;
        private final SharedPreferences prefs;

        TabletPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The order must match getItem: 0 swipe, 1 status bar, 2 hard keys, 3 settings, 4
            // about. getCount is this array's length.
            titles = new String[]{context.getString(R.string.swipe), context.getString(R.string.status_bar),
                    context.getString(R.string.hardware_keys), context.getString(R.string.settings),
                    context.getString(R.string.about)};
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // As on phones, "basic_ui" (on by default) picks the simple edges page.
                    return prefs.getBoolean("basic_ui", true) ? new SwipeFragment() : new TabletSwipeFragment();
                case 1:
                    return new StatusBarFragment();
                case 2:
                    return new HardKeyFragment();
                case 3:
                    return new SettingsFragment();
                default:
                    // Any other position, which is 4, gives the about page.
                    return new AboutFragment();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0–4 throw.
            return titles[position];
        }
    }
}

/*
 * Stand-in for the preference fragment of the de.mrapp preference library, which no package
 * registry serves: a support Fragment that inflates framework preference XML into the default
 * SharedPreferences and shows it in a ListView with the id android.R.id.list.
 */
package de.mrapp.android.preference.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

public class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, getPreferenceScreen());
        if ((Boolean) callManager("setPreferences", screen)) {
            bindPreferences();
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen");
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        callManager("dispatchActivityStop");
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callManager("dispatchActivityDestroy");
    }

    /**
     * Calls one of PreferenceManager's package-private members, which the framework's own
     * preference fragment uses.
     */
    private Object callManager(String name, PreferenceScreen... screen) {
        try {
            Method method = screen.length == 0 ? PreferenceManager.class.getDeclaredMethod(name)
                    : PreferenceManager.class.getDeclaredMethod(name, PreferenceScreen.class);
            method.setAccessible(true);
            return method.invoke(mPreferenceManager, (Object[]) screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && mList != null) {
            screen.bind(mList);
        }
    }
}

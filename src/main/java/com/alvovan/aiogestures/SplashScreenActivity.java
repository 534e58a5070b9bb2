/*
 * Shows a splash layout and decides which screen comes next. When needed, it first downloads a
 * JSON list of promoted apps into the static lists in AdData. DownloadAdTask resets those lists on
 * the main thread, fetches the body in the background, then parses it and opens MainMenu on the
 * main thread. The backPressed flag, the handler and its runnable link the branches to
 * onBackPressed.
 */
package com.alvovan.aiogestures;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
    Handler handler;
    Runnable delayedLaunchRunnable;
    boolean backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_play_screnn);

        // Three outcomes: online with empty ad data downloads it and then opens MainMenu;
        // online with data already loaded opens MainActivity at once; offline waits 3000 ms and
        // opens MainMenu.
        if (isNetworkConnected()) {
            // The link list alone stands for all three, since onPostExecute fills the link, name
            // and icon lists together.
            if (AdData.data_more_app_link.size() <= 0) {
                DownloadAdTask downloadAdTask = new DownloadAdTask();
                downloadAdTask.execute("http://moreapps.example/index.php");
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } else {
            handler = new Handler();
            // Kept in fields so that onBackPressed can remove exactly this runnable from the
            // handler.
            delayedLaunchRunnable = new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashScreenActivity.this, MainMenu.class));
                    finish();
                }
            };
            handler.postDelayed(delayedLaunchRunnable, 3000);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A non-null active network counts as online, but reachability of the server is not
        // tested, so a failed download is handled later in onPostExecute.
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public void onBackPressed() {
        // On the online paths handler is never assigned, so this call throws and the empty catch
        // absorbs it.
        try {
            handler.removeCallbacks(delayedLaunchRunnable);
        } catch (Exception ignored) {

        }
        // On the online path the download goes on, and onPostExecute then starts no screen.
        backPressed = true;
        super.onBackPressed();
    }

    private class DownloadAdTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download and replaces the lists with empty ones,
            // so entries from an earlier run are not kept.
            AdData.data_more_app_link = new ArrayList<>();
            AdData.data_more_app_name = new ArrayList<>();
            AdData.data_more_app_icon = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... args) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(args[0]);
                Log.w("msg", "" + url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each line is terminated again with a
                    // newline, which the JSON parser treats as whitespace.
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }
                return buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // reader is still null when the failure came before the stream was opened, for
                // example from connect.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after a caught exception, so onPostExecute gets null and its parsing
            // ends in one of its catch blocks.
            return null;
        }

        @Override
        protected void onPostExecute(String wholeData) {
            super.onPostExecute(wholeData);
            try {
                JSONArray jsonArray = new JSONArray(wholeData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // This call sits outside the inner try, so a non-object element ends the whole
                    // loop in the outer catch. For example, with a valid first object and a string
                    // second, only the first entry is stored.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The three lists are filled in step per entry; an entry missing a key adds
                    // to none of them.
                    try {

                        // Link and name are read before anything is added, and the icon is read
                        // inside the first add, so a missing key throws before any list changes.
                        String link = jsonObject.get("pkg_name").toString();
                        String name = jsonObject.get("app_name").toString();
                        AdData.data_more_app_icon.add(jsonObject.get("icon_url").toString());
                        AdData.data_more_app_link.add(link);
                        AdData.data_more_app_name.add(name);

                    } catch (Exception ignored) {

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ignored) {

            }
            // Runs whether parsing succeeded, failed or returned no entries, so the app always
            // moves on, unless the user left with back.
            if (backPressed) return;
            startActivity(new Intent(SplashScreenActivity.this, MainMenu.class));
            finish();
        }
    }
}

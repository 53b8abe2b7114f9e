/*
 * Lifecycle callback contract: a class implementing it is registered with the activity and
 * receives that activity's lifecycle, intent, configuration and activity-result events.
 */
package com.sybeto.tts;

import android.content.Intent;
import android.content.res.Configuration;

public interface ActivityInterface {

    void onNewIntent(Intent intent);

    void onBackPressed();

    void onWindowFocusChanged(boolean hasFocus);

    void onConfigurationChanged(Configuration newConfig);

    void onCreate();

    void onResume();

    void onStart();

    void onStop();

    void onDestroy();

    void onRestart();

    void onPause();

    void onActivityResult(int requestCode, int resultCode, Intent intent);

}

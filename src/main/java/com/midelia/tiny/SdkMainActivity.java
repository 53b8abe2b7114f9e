/*
 * Runs the Unity player in a fixed landscape, screen-on window and relays each lifecycle and
 * system callback to the ActivityInterface listeners registered through addListener and
 * rmvListener. On creation it also requests storage and APN-setting permissions and hands the
 * contents of thirdpart.json to PluginImpl. On the way up (start, resume, restart, new intent,
 * result, focus, configuration), super runs before the listeners. On the way down (pause, stop,
 * destroy), the listeners run first, while the activity is still in its earlier state.
 */
package com.midelia.tiny;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;

import com.sybeto.tts.ActivityInterface;
import com.sybeto.tts.Helper;
import com.sybeto.tts.IActivityListener;
import com.sybeto.tts.PluginImpl;
import com.sybeto.tts.RuntimePermissions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkMainActivity extends UnityPlayerActivity implements IActivityListener,
    ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Created when the class first loads and shared by every instance; the no-argument Handler
     * constructor binds it to the looper of the thread doing that load.
     */
    public static Handler hd = new Handler();
    /**
     * Listeners are called in the order they were added. Each callback walks a snapshot of the
     * list, so a listener may add or remove one, itself included, from inside a callback.
     */
    List<ActivityInterface> listeners = new CopyOnWriteArrayList<ActivityInterface>();

    @Override
    public void addListener(ActivityInterface listener) {
        // The list accepts duplicates, so a listener added twice gets every callback twice, and
        // one rmvListener call removes only its first occurrence.
        listeners.add(listener);
    }

    @Override
    public void rmvListener(ActivityInterface listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //强制横屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //读取相关配置文件
        parseManifests();
        // Keeping the screen on lasts only while this window is showing, because the flag is set
        // on the activity's own window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //获取SDCARD读写权限和写APN设置权限
        RuntimePermissions.Request(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.WRITE_APN_SETTINGS});
        //读取第三方插件配置
        byte[] bytes = Helper.readFile(this, "thirdpart.json");
        // A null read skips plugin setup entirely. Decoding and parsing failures that throw
        // IOException are only logged, and onCreate goes on.
        if(bytes != null){
            try {
                String str = new String(bytes,"UTF-8");
                PluginImpl.parseThirdPart(str);
            } catch (IOException e) {
                Log.e("OnCreate",e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are told before super tears the activity down, so they can still release
        // anything tied to it.
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onResume();
        }
    }

    @Override
    protected void onStop() {
        // As with onPause and onDestroy, listeners act before the framework changes state.
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onPause();
        }

        super.onPause();
    }

    protected void onRestart() {
        super.onRestart();
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onRestart();
        }
    }

    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onNewIntent(newIntent);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onWindowFocusChanged(hasFocus);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes the activity by default;
        // with no listeners registered, pressing back does nothing.
        for (ActivityInterface activitylistener : listeners) {
            activitylistener.onBackPressed();
        }
    }

    private void parseManifests() {
        String packageName = this.getApplicationContext().getPackageName();
        Bundle bundle = null;
        try {
            bundle = getPackageManager()
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // RuntimePermissions sees the result before the framework's own handling, matching the
        // request made in onCreate.
        RuntimePermissions.OnRequestResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

/*
 * Builds the game activity under Robolectric and checks its start: landscape orientation,
 * keep-screen-on, the permission request, the config text read from assets and the Unity player as
 * content view. The second test adds recorder proxies as lifecycle listeners and fires every
 * callback once. It checks that the names arrive in order, that a listener removed before any
 * callback hears nothing, and that the speech plugin is gone from the list after destroy.
 */
package com.midelia.tiny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sybeto.tts.ActivityInterface;
import com.sybeto.tts.PluginImpl;
import com.sybeto.tts.RuntimePermissions;
import com.sybeto.tts.TtsSpeak;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkMainActivityTest {

    @Test
    public void startShowsUnityInLandscapeAsksPermissionsAndReadsThirdPart() throws Exception {
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_APN_SETTINGS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The asset text must match byte for byte after UTF-8 decoding; the path is relative to
        // the module directory the tests run from.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/thirdpart.json")), "UTF-8"), PluginImpl.thirdPart());
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
    }

    /**
     * Every call other than equals appends its method name to heard and returns null; equals
     * answers by identity and records nothing, so a list lookup matches only this same proxy.
     */
    private static ActivityInterface recorder(List<String> heard) {
        return (ActivityInterface) Proxy.newProxyInstance(ActivityInterface.class.getClassLoader(),
            new Class<?>[]{ActivityInterface.class}, (proxy, method, args) -> {
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                heard.add(method.getName());
                return null;
            });
    }

    @Test
    public void lifecycleReachesListenersUntilRemoved() {
        ActivityController<SdkMainActivity> controller = Robolectric.buildActivity(SdkMainActivity.class).setup();
        SdkMainActivity activity = controller.get();
        List<String> heard = new ArrayList<String>();
        List<String> removed = new ArrayList<String>();
        ActivityInterface gone = recorder(removed);
        activity.addListener(gone);
        new RuntimePermissions(activity, "GameRoot", "OnJavaMessage", "{}");
        TtsSpeak tts = new TtsSpeak(activity, "GameRoot", "OnJavaMessage", "{}");
        activity.addListener(recorder(heard));
        // gone was added before the plugins and the recorder, so removing it must drop that one
        // entry and keep the later ones.
        activity.rmvListener(gone);

        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The expected list below shows the portrait change reaches listeners as
        // onConfigurationChanged rather than recreating the activity.
        controller.pause().stop().restart().resume().newIntent(new Intent()).windowFocusChanged(false)
            .configurationChange(portrait);
        activity.onBackPressed();
        shadowOf(activity).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 0, null);
        controller.pause().stop().destroy();

        // The second onPause and onStop come from the closing pause-stop-destroy chain; onCreate,
        // onStart and onResume from setup are missing because the recorder joined afterwards.
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent",
            "onWindowFocusChanged", "onConfigurationChanged", "onBackPressed", "onActivityResult",
            "onPause", "onStop", "onDestroy"), heard);
        assertTrue(removed.isEmpty());
        assertFalse(activity.listeners.contains(tts));
    }
}

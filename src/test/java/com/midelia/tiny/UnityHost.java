/*
 * Builds the game activity and creates the permission and speech plugins with a mapping that
 * renames RequestCallback to OnPermissions. It then plays the device's part: voice data present,
 * engine ready, one line spoken and the permission dialog answered. Results are printed, never
 * asserted.
 */
package com.midelia.tiny;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import com.sybeto.tts.RuntimePermissions;
import com.sybeto.tts.TtsSpeak;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start, run by hand: mvn -q test -Dtest=UnityHost -Dsay="Hello there"
 * Android launches the game activity; then this does what the game's C# scripts and a device with
 * US English voice data would do, and prints what reached Unity and what was spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() {
        String mapping = "{\"RequestCallback\":\"OnPermissions\"}";
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();
        ShadowActivity device = shadowOf(activity);
        // The first activity launched for result at start is taken as the permission dialog; its
        // intent routes the answer back later.
        Intent dialog = device.getNextStartedActivityForResult().intent;

        RuntimePermissions permissions = new RuntimePermissions(activity, "GameRoot", "OnJavaMessage", mapping);
        TtsSpeak tts = new TtsSpeak(activity, "GameRoot", "OnJavaMessage", mapping);

        // Marking US English available before the voice-data check passes lets the engine take
        // that language; onInit is then fired by hand through its shadow.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        device.receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 1, null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.speak(System.getProperty("say", "Hello there"), 1);

        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_APN_SETTINGS};
        System.out.println("permissions checked: " + permissions.CheckPermissions(asked));
        // Results 0 and -1 mean granted and denied, matched by position to the names, so the first
        // permission is granted and the second denied.
        device.receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0, -1}));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("reached Unity: " + item.msg);
        }
        System.out.println("spoken: " + shadowOf(engine).getSpokenTextList());
    }
}

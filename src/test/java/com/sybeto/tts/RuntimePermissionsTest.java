/*
 * Checks the permission plugin against the game activity: the status string from a check, which
 * status strings lead to a system request, and the message Unity gets under the mapped callback
 * name. It also checks that both the instance and static settings calls open this app's details
 * page.
 */
package com.sybeto.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.midelia.tiny.SdkMainActivity;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsTest {

    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Test
    public void permissionsAreCheckedRequestedAndAnsweredToUnity() {
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();
        ShadowActivity device = shadowOf(activity);
        // Only CAMERA is granted, so checking CAMERA then RECORD_AUDIO gives [1,0], one digit per
        // name in order.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuntimePermissions permissions = new RuntimePermissions(activity, "GameRoot", "OnJavaMessage",
            "{\"RequestCallback\":\"OnPermissions\"}");
        assertEquals("[1,0]", permissions.CheckPermissions(BOTH));

        // Answering the dialog started at launch adds no Unity message; the single entry checked
        // at the end comes from the later result.
        Intent dialog = device.getNextStartedActivityForResult().intent;
        device.receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, BOTH)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0, -1}));

        ShadowActivity.PermissionsRequest atStart = device.getLastRequestedPermission();
        // The status string [2,0] leads to no new request, so the last request is still the same
        // object; [0,2] requests both names.
        permissions.RequestPermissions(BOTH, "[2,0]");
        assertSame(atStart, device.getLastRequestedPermission());
        permissions.RequestPermissions(BOTH, "[0,2]");
        ShadowActivity.PermissionsRequest asked = device.getLastRequestedPermission();
        assertArrayEquals(BOTH, asked.requestedPermissions);
        // The result comes under the request code plus one with both granted, and Unity still
        // receives [1,0], the same as the earlier check, named OnPermissions.
        activity.onRequestPermissionsResult(asked.requestCode + 1, BOTH, new int[]{0, 0});
        assertEquals(Arrays.asList("GameRoot OnJavaMessage {\"value\":\"[1,0]\",\"key\":\"OnPermissions\"}"),
            ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList()));
    }

    @Test
    public void settingsOpenOnTheAppsDetails() {
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();
        new RuntimePermissions(activity, "GameRoot", "OnJavaMessage", "{}").OpenSettings();
        RuntimePermissions.Open(activity);
        // Each of the two calls starts one settings activity, so two intents are read back in
        // order.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
            assertEquals("package:com.midelia.tiny", intent.getDataString());
        }
    }
}

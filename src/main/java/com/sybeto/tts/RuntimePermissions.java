/*
 * Bridges Android runtime permissions to Unity. The constructor registers the object with the
 * activity's listener, which requires the activity to implement IActivityListener, and stores the
 * instance and the activity in static fields. The static OnRequestResult can then answer through
 * that instance. Check and CheckPermissions answer synchronously with GRANTED/DENIED arrays.
 * RequestPermissions asks the system asynchronously, and the outcome arrives through
 * OnRequestResult, which sends it as a JSON array via UnitySendMessage under the "RequestCallback"
 * method name. The lifecycle hooks do nothing.
 */
package com.sybeto.tts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;

public class RuntimePermissions extends PluginImpl implements ActivityInterface {

    /**
     * Check never yields WAITASK; it appears only in the caller-supplied state given to
     * RequestPermissions.
     */
    public static final int DENIED = 0;
    public static final int GRANTED = 1;
    public static final int WAITASK = 2;

    /**
     * Tags this class's requests so OnRequestResult ignores results of other permission requests.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0x1DF1F;
    /**
     * Looked up in the method mapping, so the mapping needs a "RequestCallback" entry for results
     * to reach Unity.
     */
    private static final String m_requestCallback = "RequestCallback";

    /**
     * Static fields are overwritten by each construction, so the last instance receives all
     * request results.
     */
    static Activity m_activity;
    static RuntimePermissions m_instance;

    public RuntimePermissions(Activity activity, String msgReceiver, String msgCallback, String methodMapping) {
        super(msgReceiver, msgCallback, methodMapping);
        ((IActivityListener) activity).addListener(this);
        m_instance = this;
        m_activity = activity;
    }

    /**
     * Result i corresponds to permissions[i]; both API branches reduce the platform code to
     * GRANTED or DENIED.
     */
    public static int[] Check(Activity activity, String[] permissions) {
        int[] results = new int[permissions.length];
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Granted by default
            for (int i = 0; i < permissions.length; i++) {
                results[i] = (ContextCompat.checkSelfPermission(activity, permissions[i]) == PackageManager.PERMISSION_GRANTED) ? GRANTED : DENIED;
            }
        } else {
            for (int i = 0; i < permissions.length; i++) {
                results[i] = (activity.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED) ? GRANTED : DENIED;
            }
        }
        return results;
    }

    /**
     * Opens the system details page for this app's package; same as OpenSettings but for an
     * explicit activity.
     */
    public static void Open(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * For example, {1,0} becomes "[1,0]".
     */
    public static String JsonPermission(int[] permissions) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < permissions.length; i++) {
            arr.put(permissions[i]);
        }
        return arr.toString();
    }

    /**
     * Reverse of the overload above: "[2,0]" becomes {2,0}. Invalid JSON returns null.
     */
    public static int[] JsonPermission(String permissions) {
        try {
            JSONArray arr = new JSONArray(permissions);
            int[] per = new int[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                per[i] = (int) arr.get(i);
            }
            return per;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns immediately; the answer comes later through OnRequestResult with this request code.
     */
    public static void Request(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, RuntimePermissions.PERMISSIONS_REQUEST_CODE);
    }

    /**
     * grantResults carry PackageManager codes (0 granted, -1 denied); they are sent as this class's
     * GRANTED and DENIED values. Nothing is sent before an instance exists.
     */
    public static void OnRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (m_instance != null) {
                int[] results = new int[grantResults.length];
                for (int i = 0; i < grantResults.length; i++) {
                    results[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? GRANTED : DENIED;
                }
                m_instance.UnitySendMessage(m_requestCallback, JsonPermission(results));
            }
        }
    }

    public int[] Check(String[] permissions) {
        return Check(m_activity, permissions);
    }

    public void OpenSettings() {
        Uri uri = Uri.fromParts("package", m_activity.getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        m_activity.startActivity(intent);
    }

    public String CheckPermissions(String[] permissions) {
        return RuntimePermissions.JsonPermission(Check(permissions));
    }

    /**
     * permissionsState is a JSON array parallel to permissions. A request is made only if some
     * permission is DENIED now while its state entry is not DENIED. For example, check {0,0} with
     * state "[0,2]" skips index 0, but index 1 (WAITASK) triggers a request. The whole array is
     * then requested, granted entries included. If no request is made, no callback is sent.
     */
    public void RequestPermissions(String[] permissions, String permissionsState) {
        int[] state = RuntimePermissions.JsonPermission(permissionsState);
        int[] check = Check(permissions);

        boolean grantAll = true;
        for (int i = 0; i < permissions.length; i ++) {
            if (check[i] == DENIED && state[i] != DENIED) { // 被拒绝，且 WAITASK 或者 GRANTED 都符合要求
                grantAll = false;
                break;
            }
        }
        if (!grantAll) {
            Request(m_activity, permissions);
        }
    }


    /**
     * The lifecycle hooks below are empty; the instance is registered only to satisfy the listener
     * contract.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}

package com.tendcloud.tenddata;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the TalkingData analytics SDK, which no registry serves: writes each event to the log.
 */
public class TalkingDataGA {

    public static void onEvent(String id) {
        Log.i("TalkingData", id);
    }

    public static void onEvent(String id, Map<String, Object> params) {
        Log.i("TalkingData", id + " " + params);
    }
}

package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Stand-in for the TalkingData analytics SDK, which no registry serves: writes each reward to the log.
 */
public class TDGAVirtualCurrency {

    public static void onReward(double amount, String reason) {
        Log.i("TalkingData", "reward " + amount + " " + reason);
    }
}

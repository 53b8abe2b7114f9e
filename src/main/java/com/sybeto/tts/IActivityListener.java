package com.sybeto.tts;

/**
 * Implemented by the activity that hosts the plugins: each listener added here gets the activity's
 * lifecycle callbacks until it is removed.
 */
public interface IActivityListener {

    void addListener(ActivityInterface listener);

    void rmvListener(ActivityInterface listener);

}

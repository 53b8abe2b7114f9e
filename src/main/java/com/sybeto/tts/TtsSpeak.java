/*
 * Text-to-speech plugin for Unity. The constructor registers with the activity listener and starts
 * the system TTS-data check. Its result, delivered to onActivityResult, either launches the data
 * installer or creates the TextToSpeech engine. The engine then calls onInit, which selects US
 * English and discards the engine if that language is unusable. speak does nothing until an engine
 * exists. onStop and onPause stop the current speech; onDestroy releases the engine and
 * unregisters.
 */
package com.sybeto.tts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class TtsSpeak extends PluginImpl implements
        TextToSpeech.OnInitListener, ActivityInterface {

    /**
     * Matched in onActivityResult to recognize the TTS data check.
     */
    private final int REQ_TTS_STATUS_CHECK = 1000;
    private Activity m_activity;

    private TextToSpeech m_tts;

    public TtsSpeak(Activity activity, String msgReceiver, String msgCallback, String methodMapping) {
        super(msgReceiver, msgCallback, methodMapping);
        ((IActivityListener) activity).addListener(this);
        m_activity = activity;

        // If no activity handles the check intent, the exception is swallowed; m_tts is then never
        // created and speak stays a no-op.
        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            m_activity.startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);
        } catch (Exception e) {
        }
    }

    /**
     * A status other than SUCCESS leaves m_tts as created; only an unusable language discards it.
     */
    public void onInit(int status) {
        // check for successful instantiation
        if (status == TextToSpeech.SUCCESS) {
            if (m_tts != null) {
                int result = m_tts.setLanguage(Locale.US);
                // After this the engine is gone for good, since nothing creates it again, and
                // speak is ignored.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    m_tts.shutdown();
                    m_tts = null;
                    Log.d("TTS", "TTS language is not supported");
                }
            }
        }
    }

    /**
     * type 1 flushes the queue and interrupts the current speech; any other value appends. The
     * volume parameter is at its maximum in each API branch: a Bundle from Lollipop on, a string
     * map from HONEYCOMB_MR2, and no parameters before that.
     */
    public void speak(String text, int type){
        if(m_tts != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
                m_tts.speak(text, (type == 1) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, bundle, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
                m_tts.speak(text, (type == 1) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, map);
            }
            else {
                m_tts.speak(text, (type == 1) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    // Destroy TTS on unity quit
    @Override
    public void onDestroy() {
        // Stops speech, then releases the engine; m_tts is not cleared afterwards.
        if (m_tts != null) {
            m_tts.stop();
            m_tts.shutdown();
        }

        // Unregisters from the activity's listener; any exception, such as a failed cast, is
        // ignored.
        try {
            ((IActivityListener) m_activity).rmvListener(this);
        } catch (Exception e) {
        }
    }


    @Override
    public void onStop() {
        // Stopping also discards queued utterances, so speech does not resume after the activity
        // returns.
        if (m_tts != null) {
            m_tts.stop();
        }
    }

    @Override
    public void onPause() {
        if (m_tts != null) {
            m_tts.stop();
        }
    }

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
    public void onRestart() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // CHECK_VOICE_DATA_FAIL is ignored. PASS creates the engine. Any other result launches the
        // data installer without creating an engine.
        if (requestCode == REQ_TTS_STATUS_CHECK && resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL) {
            if(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS){
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                m_activity.startActivity(installIntent);
            }
            else {
                // The application context keeps the engine independent of this activity instance;
                // onInit is then called back with the initialization status.
                m_tts = new TextToSpeech(m_activity.getApplicationContext(), this);
            }
        }
    }

}

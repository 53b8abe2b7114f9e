/*
 * Checks the speech plugin through the voice-data check result given to the game activity. A pass
 * with US English available starts an engine set to that language, speak maps its mode to flush or
 * add, and pausing and destroying stop and shut it down. Fail and missing-data results start other
 * activities and create no engine.
 */
package com.sybeto.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.midelia.tiny.SdkMainActivity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsSpeakTest {

    private static final Intent CHECK = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

    /**
     * Fires onInit with SUCCESS by hand on the newest engine; call it only after a pass result has
     * created one.
     */
    private static ShadowTextToSpeech startedEngine() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    @Test
    public void voiceDataPresentSpeaksUntilPausedAndShutsDownOnDestroy() {
        ActivityController<SdkMainActivity> controller = Robolectric.buildActivity(SdkMainActivity.class).setup();
        TtsSpeak tts = new TtsSpeak(controller.get(), "GameRoot", "OnJavaMessage", "{}");
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(controller.get()).receiveResult(CHECK, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech engine = startedEngine();
        assertEquals(Locale.US, engine.getCurrentLanguage());

        // Mode 1 flushes the queue and mode 2 adds to it; both texts are recorded in order.
        tts.speak("one", 1);
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        tts.speak("two", 2);
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        assertEquals(Arrays.asList("one", "two"), engine.getSpokenTextList());

        // Pausing stops the engine; shutdown is checked only after destroy.
        controller.pause();
        assertTrue(engine.isStopped());
        controller.stop().destroy();
        assertTrue(engine.isShutdown());
    }

    @Test
    public void otherVoiceDataAnswers() {
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();
        ShadowActivity device = shadowOf(activity);
        TtsSpeak tts = new TtsSpeak(activity, "GameRoot", "OnJavaMessage", "{}");

        // A failed check starts the check action again, and missing data starts the installer.
        device.receiveResult(CHECK, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(CHECK.getAction(), device.getNextStartedActivity().getAction());
        device.receiveResult(CHECK, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, device.getNextStartedActivity().getAction());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // No language is marked available in this test, and the engine then speaks nothing.
        device.receiveResult(CHECK, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech engine = startedEngine();
        tts.speak("unheard", 1);
        assertNull(engine.getLastSpokenText());
    }
}

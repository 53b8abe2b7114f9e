/*
 * Checks the shared plugin base: lookups in the static third-party config, which survives a later
 * bad parse, and UnitySendMessage, which forwards only names found in the instance's method
 * mapping.
 */
package com.sybeto.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.midelia.tiny.SdkMainActivity;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginImplTest {

    @Test
    public void findThirdPartReadsTheParsedConfig() {
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();
        PluginImpl plugin = new RuntimePermissions(activity, "GameRoot", "OnJavaMessage", "{}");
        assertNull(plugin.findThirdPart("wechat", "appid"));

        // The lookup passes over the entry with no name and the named entry with no appid, and
        // returns wx1 from the one having both.
        PluginImpl.parseThirdPart("{\"thirdpart\":[{\"appid\":\"none\"},{\"name\":\"wechat\"},"
            + "{\"name\":\"wechat\",\"appid\":\"wx1\"}]}");
        assertEquals("wx1", plugin.findThirdPart("wechat", "appid"));
        assertNull(plugin.findThirdPart("qq", "appid"));

        // A truncated config replaces the raw text but leaves the parsed entries, so the lookup
        // still returns wx1.
        PluginImpl.parseThirdPart("{\"thirdpart\":");
        assertEquals("{\"thirdpart\":", PluginImpl.thirdPart());
        assertEquals("wx1", plugin.findThirdPart("wechat", "appid"));
    }

    @Test
    public void unitySendMessageSendsOnlyMappedMethods() {
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();
        PluginImpl plugin = new TtsSpeak(activity, "GameRoot", "OnJavaMessage", "{\"Done\":\"OnDone\"}");
        plugin.UnitySendMessage("Done", "ok");
        plugin.UnitySendMessage("Other", "ok");
        new PluginImpl("GameRoot", "OnJavaMessage", "{\"Done\":").UnitySendMessage("Done", "ok");

        // Only the mapped call is logged, with the key swapped for its mapped name and the message
        // wrapped as JSON with value and key; an unparseable mapping sends nothing.
        assertEquals(Arrays.asList("GameRoot OnJavaMessage {\"value\":\"ok\",\"key\":\"OnDone\"}"),
            ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList()));
    }
}

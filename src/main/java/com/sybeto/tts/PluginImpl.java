/*
 * Base for plugins that answer Unity. It stores the receiver object name and the callback method
 * name, and parses a JSON map from Java method names to C# method names. UnitySendMessage
 * translates a name through that map and sends one JSON string to the callback. Separately, static
 * state keeps a third-party configuration string: parseThirdPart must run before findThirdPart
 * reads its "thirdpart" array.
 */
package com.sybeto.tts;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginImpl {

    private String m_msgReceiver;
    private String m_msgCallback;
    private JSONObject m_methodMapping;

    private static String jsStr;
    private static JSONArray array;

    public PluginImpl(String msgReceiver, String msgCallback, String methodMapping) {
        m_msgReceiver = msgReceiver;
        m_msgCallback = msgCallback;
        // Null when methodMapping is not valid JSON; UnitySendMessage then sends nothing.
        m_methodMapping = Helper.MethodMapping(methodMapping);  // java method to C# method mapping
    }


    public void UnitySendMessage(String methodName, String param) {
        if (m_methodMapping != null) {
            try {
                // An unmapped name throws here and is only logged. With mapping
                // {"RequestCallback":"OnPerm"}, param "[1,0]" is sent as
                // {"key":"OnPerm","value":"[1,0]"}.
                String csMethod = m_methodMapping.getString(methodName);
                Map<String, String> map = new HashMap<String, String>();
                map.put("key", csMethod);
                map.put("value", param);
                JSONObject obj = new JSONObject(map);
                UnityPlayer.UnitySendMessage(m_msgReceiver, m_msgCallback, obj.toString());
            } catch (Exception e) {
                Log.i(TAG, "No c# method for java method " + methodName);
            }
        }
    }

    private static final String TAG = "Method Reflective";

    /**
     * The raw string is kept even if parsing fails. On failure, or when "thirdpart" is missing,
     * array keeps its previous value, which is null before any successful parse.
     */
    public static void parseThirdPart(String _jsStr)
    {
        try {
            jsStr = _jsStr;
            JSONObject jsonObj = new JSONObject(jsStr);
            array = jsonObj.getJSONArray("thirdpart");
        } catch (Exception e) {

        }
    }

    public static String thirdPart()
    {
        return jsStr;
    }

    /**
     * Returns the field of the first element whose "name" equals name, or null. An element lacking
     * "name" or the field is skipped, so a later element with the same name can still match.
     */
    public String findThirdPart(String name, String field) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject elem = array.getJSONObject(i);
                String n = elem.getString("name");
                if (name.equals(n))
                {
                    return elem.getString(field);
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

}

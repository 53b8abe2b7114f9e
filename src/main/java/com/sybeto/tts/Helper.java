/*
 * Static utilities for the plugins: reading an asset into bytes, parsing JSON, searching a string
 * array, background GET requests whose results come back to a Handler as Messages, and forwarding
 * analytics events. sendWxAPI and getImage both start an HttpsThread. The thread picks its fetch
 * path from msgTag alone, and posts on success only. With GET_IMG it reads raw bytes and posts
 * them under "imgdata". With any other tag it reads the HTTPS body as text and posts it under
 * "result". Message.what always carries the tag, so one handler can dispatch both kinds.
 */
package com.sybeto.tts;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    private static String TAG = "MicroMsg.Helper";

    /**
     * A string made only of spaces counts as non-empty; only null and zero length return true.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        } else {
            return str.isEmpty();
        }
    }


    /**
     * Loads the whole asset into memory in 1024-byte chunks. An IOException, such as a missing
     * asset, is logged and returns null.
     */
    public static byte[] readFile(Activity activity, String filename) {
        try {
            InputStream in = activity.getAssets().open(filename);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int cnt = 0;
            while ((cnt = in.read(buffer)) != -1) {
                bos.write(buffer, 0, cnt);
            }
            in.close();
            return bos.toByteArray();
        } catch (IOException e) {
            Log.e("OnCreate", e.getMessage());
        }
        return null;
    }


    /**
     * Any parse exception is logged and turned into null, so callers must null-check the result
     * (PluginImpl relies on this).
     */
    public static JSONObject MethodMapping(String str) {
        try {
            return new JSONObject(str);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }


    /**
     * Returns the first matching index, or -1 if none. A null match looks for the first null
     * element. For example, with {"a", null, "b"}, "b" gives 2 and null gives 1.
     */
    public static int FindStringArray(String[] strArr, String match) {
        if (match == null) {
            for (int i = 0; i < strArr.length; i++) {
                if (strArr[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < strArr.length; i++) {
                if (match.equals(strArr[i])) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Tag values copied into Message.what. Only GET_IMG changes how HttpsThread fetches.
     */
    public final static int GET_TOKEN = 1;
    public final static int CHECK_TOKEN = 2;
    public final static int REFRESH_TOKEN = 3;
    public final static int GET_INFO = 4;
    public final static int GET_IMG = 5;


    /**
     * One-shot GET on its own thread. A non-200 response or an exception sends no Message, so the
     * handler must not wait for a reply.
     */
    static class HttpsThread extends Thread {

        private Handler handler;
        private String httpsUrl;
        private int msgTag;

        public HttpsThread(Handler handler, String httpsUrl, int msgTag) {
            this.handler = handler;
            this.httpsUrl = httpsUrl;
            this.msgTag = msgTag;
        }

        @Override
        public void run() {
            if (msgTag == GET_IMG) {
                try {
                    byte[] data = httpURLConnectionGet(httpsUrl);

                    // Message.obtain takes a pooled Message instead of allocating one.
                    Message msg = Message.obtain();
                    msg.what = msgTag;
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("imgdata", data);
                    msg.setData(bundle);
                    // data is null when the image server answered with a status of 300 or more, so
                    // the handler must accept a null "imgdata".
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            } else {
                try {
                    URL url = new URL(httpsUrl);
                    // The cast only works for https URLs; an http URL throws ClassCastException,
                    // which is caught below, and no Message is sent.
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    conn.setAllowUserInteraction(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    // Any status other than 200 ends the thread silently: no log and no Message.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        // ISO-8859-1 maps each byte to one char, so multi-byte UTF-8 text arrives
                        // as separate chars rather than decoded characters.
                        BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = bf.readLine()) != null) {
                            // readLine drops line terminators, and each line gets "\n" back, so
                            // the result always ends with a newline.
                            result.append(line).append("\n");
                        }
                        inputStream.close();
                        String response_string = result.toString();
                        // The response may carry access tokens, so only its size is logged
                        Log.i(TAG, "response length " + response_string.length());
                        Message msg = Message.obtain();
                        msg.what = msgTag;
                        Bundle bundle = new Bundle();
                        bundle.putString("result", response_string);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }


        /**
         * Returns the body bytes for statuses below 300 and null for 300 or above. getResponseCode
         * opens the connection implicitly.
         */
        private static byte[] httpURLConnectionGet(String strUrl) throws Exception {
            byte[] buf = null;
            HttpURLConnection urlConnection = null;

            URL url = new URL(strUrl);
            if (url != null) {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            if (urlConnection == null) {

                Log.i(TAG, "open connection failed.");
            }

            if (urlConnection.getResponseCode() >= 300) {
                urlConnection.disconnect();
                Log.w(TAG, "dz[httpURLConnectionGet 300]");
                return null;
            }


            InputStream is = urlConnection.getInputStream();
            buf = readStream(is);
            urlConnection.disconnect();
            return buf;
        }


        /**
         * Drains the stream in 1024-byte chunks, then closes it.
         */
        private static byte[] readStream(InputStream is) throws IOException {

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            int ch = 0;
            while ((ch = is.read(buffer)) != -1) {
                bytestream.write(buffer, 0, ch);
            }
            byte[] data = bytestream.toByteArray();
            bytestream.close();
            is.close();

            return data;
        }


    }

    /**
     * Send GET request to wxapi
     *
     * @param handler   wx message recv handler
     * @param httpsUrl  https url
     * @param msgTag    message tag to distribute
     */
    public static void sendWxAPI(Handler handler, String httpsUrl, int msgTag) {
        // getImage below does the same; the branch taken depends only on msgTag.
        new HttpsThread(handler, httpsUrl, msgTag).start();
    }


    public static void getImage(Handler handler, String httpsUrl, int msgTag) {
        new HttpsThread(handler, httpsUrl, msgTag).start();
    }


    /** TalkingData */

    public void onTakingDataRewardBug(double amount, String reason) {
        TDGAVirtualCurrency.onReward(amount, reason);
    }

    /**
     * param must be a JSON array of objects holding "key" and a numeric "value". The first
     * occurrence of a key wins, so [{"key":"lv","value":3},{"key":"lv","value":5}] sends {lv=3}. A
     * null or empty param sends the bare event. Malformed JSON or a missing field is logged, and
     * no event is sent.
     */
    public void onTakingDataEventBug(String id, String param) {
        if (param == null || param.isEmpty()) {
            TalkingDataGA.onEvent(id);
        } else {
            try {
                HashMap<String, Object> paramHashMap = new HashMap<String, Object>();

                JSONArray jsonArray = new JSONArray(param);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String key = object.getString("key");
                    long value = object.getLong("value");

                    if (!paramHashMap.containsKey(key)) {
                        paramHashMap.put(key, value);
                    }
                }

                TalkingDataGA.onEvent(id, paramHashMap);
            } catch (JSONException jsonException) {
                Log.d("event", jsonException.getMessage());
            }
        }
    }
}

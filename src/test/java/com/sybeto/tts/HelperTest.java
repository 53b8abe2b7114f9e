/*
 * Tests the Helper utilities under Robolectric. The HTTPS test serves replies from an in-process
 * JDK server with a certificate made on the spot. It checks that text and byte replies are posted
 * as messages to a handler on its own looper thread, while a 404 posts nothing. The other tests
 * check the analytics log lines, including dropped malformed events, and the small lookup, JSON
 * and asset helpers on null, empty, bad and missing input.
 */
package com.sybeto.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.midelia.tiny.SdkMainActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    /** A self-signed certificate for 127.0.0.1, made now by the JDK's keytool and trusted by this test alone. */
    private static SSLContext localTls() throws Exception {
        // Only the unique name is wanted; the empty file is deleted so keytool creates the
        // keystore itself rather than find an empty one.
        File store = File.createTempFile("local", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", store.getPath(), "-storepass", "secret", "-alias", "local", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore is the trust store, so clients using this context accept the server's
        // own certificate and no default roots.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    @Test
    public void httpsRepliesReachTheCallersHandler() throws Exception {
        SSLContext tls = localTls();
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The body contains CRLF, so the text reply shows how lines are rebuilt: a\r\nb arrives as
        // a\nb\n.
        byte[] body = "a\r\nb".getBytes("ISO-8859-1");
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/token");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Changes the default for every HttpsURLConnection opened later in this JVM, so they trust
        // the local certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HandlerThread game = new HandlerThread("game");
        game.start();
        BlockingQueue<Message> posted = new LinkedBlockingQueue<Message>();
        // Message.obtain copies each message, because the looper recycles the original once the
        // handler returns.
        Handler handler = new Handler(game.getLooper(), msg -> posted.add(Message.obtain(msg)));
        String site = "https://127.0.0.1:" + server.getAddress().getPort();
        try {
            Helper.sendWxAPI(handler, site + "/missing", Helper.CHECK_TOKEN);
            Helper.sendWxAPI(handler, site + "/token", Helper.GET_TOKEN);
            Message text = posted.poll(20, TimeUnit.SECONDS);
            assertEquals(Helper.GET_TOKEN, text.what);
            assertEquals("a\nb\n", text.getData().getString("result"));

            Helper.getImage(handler, site + "/token", Helper.GET_IMG);
            Message image = posted.poll(20, TimeUnit.SECONDS);
            assertEquals(Helper.GET_IMG, image.what);
            assertArrayEquals(body, image.getData().getByteArray("imgdata"));
            // A quiet second after two replies shows the 404 from /missing posted nothing; had it
            // posted, this poll or the first one would have caught it.
            assertNull(posted.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
            game.quit();
        }
    }

    @Test
    public void analyticsReachTalkingData() {
        Helper helper = new Helper();
        helper.onTakingDataRewardBug(5.0, "level");
        // Duplicate keys keep the first value: a=3 then a=4 logs {a=3}.
        helper.onTakingDataEventBug("win", "[{\"key\":\"a\",\"value\":3},{\"key\":\"a\",\"value\":4}]");
        helper.onTakingDataEventBug("start", "");
        // Truncated JSON logs nothing, not even the event id.
        helper.onTakingDataEventBug("broken", "[{\"key\"");

        assertEquals(Arrays.asList("reward 5.0 level", "win {a=3}", "start"),
            ShadowLog.getLogsForTag("TalkingData").stream().map(item -> item.msg).collect(Collectors.toList()));
    }

    @Test
    public void helpersForCallers() throws Exception {
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();
        String[] names = {"a", null, "b"};
        // Null entries match a null name, so null is found at index 1; an absent name gives -1.
        assertEquals(1, Helper.FindStringArray(names, null));
        assertEquals(2, Helper.FindStringArray(names, "b"));
        assertEquals(-1, Helper.FindStringArray(names, "c"));
        assertTrue(Helper.isNullOrEmpty(null));
        assertTrue(Helper.isNullOrEmpty(""));
        // A single space counts as non-empty: no trimming.
        assertFalse(Helper.isNullOrEmpty(" "));
        assertEquals("OnDone", Helper.MethodMapping("{\"Done\":\"OnDone\"}").getString("Done"));
        assertNull(Helper.MethodMapping("{\"Done\":"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/thirdpart.json")),
            Helper.readFile(activity, "thirdpart.json"));
        assertNull(Helper.readFile(activity, "missing.json"));
    }
}

/*
 * Checks which request bodies the app's HTTP client sends DES-encrypted, using a local HTTP server
 * on a loopback port that records each body and always answers with a success result. The test
 * points the client at that server through the eid.base_url system property before building it,
 * and clears the property in finally. ok subscribes to each call the way screens do and pumps the
 * Robolectric main looper until a reply lands, so the recorded bodies stay in call order.
 */
package com.veltefen.eft.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.veltefen.eft.entity.BaseEntity;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.utils.Des;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;

/** The app's network code on a path no screen test takes: which bodies go out DES-encrypted. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {

    /** Subscribes as the screens do and waits for the reply, which must be a success. */
    static void ok(Observable<JsonObject> request) {
        // A one-slot array lets the anonymous subscriber store a result, since it can only capture
        // effectively final locals; the slot ends up holding either the success JsonObject or the
        // error entity.
        final Object[] out = new Object[1];
        request.compose(RxHelper.<JsonObject>io_main()).subscribe(new EidSubscriber() {
            @Override
            public void onSuccess(JsonObject o) {
                out[0] = o;
            }

            @Override
            public void onError(BaseInfoEntity e) {
                out[0] = e;
            }
        });
        // Polls at most 1000 rounds of 20 ms, about 20 seconds; each idle runs callbacks posted to
        // the main looper, and the loop stops as soon as either callback has filled the slot.
        for (int i = 0; i < 1000 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The message prints whatever arrived, so an error entity, or null after a timeout, shows
        // up in the failure.
        assertTrue(String.valueOf(out[0]), out[0] instanceof JsonObject);
    }

    @Test
    public void onlyEncryptionMethodsGoEncrypted() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer wire = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler runs on the server's threads while the test reads the list on its own
        // thread.
        final List<String> bodies = new CopyOnWriteArrayList<>();
        wire.createContext("/", exchange -> {
            // Each record is the Content-Type, a space, then the raw body, so a single string
            // comparison checks both.
            bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"result\":\"Y\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        wire.start();
        System.setProperty("eid.base_url", "http://127.0.0.1:" + wire.getAddress().getPort() + "/");
        try {
            EidApi client = RetrofitUtils.createApi(EidApi.class);
            JsonObject body = new JsonObject();
            body.addProperty("phone_num", "13800000001");
            body.addProperty("pin_code", "123456");
            // The call order fixes the indices in bodies: activeVerifyPin is index 0 and login is
            // index 1.
            ok(client.activeVerifyPin(body.toString()));
            ok(client.login(body.toString()));
            BaseEntity entity = new BaseEntity(); // a reply's entity can travel as a Serializable extra
            entity.parseJson(body);
            // If BaseEntity cannot be serialized, writeObject throws and the test fails through
            // its IOException.
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(entity);
            // The expected text is computed with the same Des class and keys, so it holds only if
            // the client encrypted with those keys and sent the result as plain text.
            assertEquals("text/plain; charset=UTF-8 " + new Des().strEnc(body.toString(), "1", "2", "3"), bodies.get(0));
            assertEquals("application/json; charset=UTF-8 " + body, bodies.get(1));
        } finally {
            wire.stop(0);
            System.clearProperty("eid.base_url");
        }
    }
}

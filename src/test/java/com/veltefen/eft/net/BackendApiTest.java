package com.veltefen.eft.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.nfc.tech.IsoDep;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.entity.GrantedListEntity;
import com.veltefen.eft.entity.UpdateInfoEntity;
import com.veltefen.eft.utils.Des;
import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import cn.telvotec.mobile.opensdk.openapi.TeIDSignEngine;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import rx.Observable;
import standin.backend.BackendStandIn;
import standin.card.StandInEidCard;
import standin.card.StandInNfc;

/** Every EidApi endpoint group as the app calls it (RetrofitUtils, RxHelper, EidSubscriber) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    private static final String P = "13800000001", P2 = "13800000002", P3 = "13800000003", T = "T1", PIN = "123456";
    private static String img;
    private EidApi api;

    @Before
    public void setUp() throws IOException {
        BackendStandIn.start();
        BackendStandIn.reset();
        api = RetrofitUtils.createApi(EidApi.class);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        img = Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Subscribes as the screens do and waits for the reply: a JsonObject from onSuccess, else what onError got. */
    static Object run(Observable<JsonObject> request, Dialog dialog) {
        final Object[] out = new Object[1];
        request.compose(dialog == null ? RxHelper.<JsonObject>io_main() : RxHelper.<JsonObject>io_main(dialog))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject o) {
                        out[0] = o;
                    }

                    @Override
                    public void onError(BaseInfoEntity e) {
                        out[0] = e;
                    }

                    @Override
                    public void onError(Throwable e) {
                        out[0] = e;
                    }
                });
        for (int i = 0; i < 1000 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    static JsonObject ok(Observable<JsonObject> request) {
        Object o = run(request, null);
        assertTrue(new Gson().toJson(o), o instanceof JsonObject);
        return (JsonObject) o;
    }

    static BaseInfoEntity err(Observable<JsonObject> request) {
        Object o = run(request, null);
        assertTrue(String.valueOf(o), o instanceof BaseInfoEntity);
        assertEquals("N", ((BaseInfoEntity) o).getResult());
        return (BaseInfoEntity) o;
    }

    static String json(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o.toString();
    }

    static String biz(JsonObject reply) {
        return reply.get("biz_seqid").getAsString();
    }

    @Test
    public void smsStagesAndLoginStatus() {
        JsonObject sms = ok(api.getSmsCodeByPhone(json("username", P, "stage", "1")));
        assertEquals(BackendStandIn.smsCode(P, 1), sms.get("idCode").getAsString());
        err(api.getSmsCodeByPhone(json("username", P, "stage", "4")));

        String login = json("phone_num", P, "terminal_id", T);
        assertEquals("02", ok(api.login(login)).get("id_status").getAsString());
        BackendStandIn.registerUser(P, PIN, "张三", "110101199001011234", T);
        assertEquals("00", ok(api.login(login)).get("id_status").getAsString());
        JsonObject other = ok(api.login(json("phone_num", P, "terminal_id", "T2")));
        assertEquals("01", other.get("id_status").getAsString());
        assertEquals("", other.get("eid_grade").getAsString());
    }

    @Test
    public void pinCountsDownToLockAndActivationMovesTerminal() {
        BackendStandIn.registerUser(P, PIN, "", "", T);
        assertEquals("1", ok(api.serviceWangge(json("phone_num", P, "terminal_id", T, "pin_code", PIN))).get("live_time").getAsString());
        for (int left = BackendStandIn.PIN_TRIES - 1; left >= 0; left--) {
            assertEquals(left, err(api.serviceWangge(json("phone_num", P, "terminal_id", T, "pin_code", "000000"))).getPin_remain_cnt());
        }
        assertEquals(0, err(api.serviceWangge(json("phone_num", P, "terminal_id", T, "pin_code", PIN))).getPin_remain_cnt());

        BackendStandIn.registerUser(P2, PIN, "", "", "OLD");
        String biz = biz(ok(api.activeVerifyPin(json("phone_num", P2, "pin_code", PIN))));
        ok(api.doActive(json("phone_num", P2, "terminal_id", T, "portrait", img, "biz_seqid", biz)));
        assertEquals("00", BackendStandIn.idStatus(P2, T));
    }

    @Test
    public void registrationByPhotosAndFromPc() {
        err(api.submitIdCardInfo(json("card_front", img, "card_back", "bm90IGFuIGltYWdl")));
        String b1 = biz(ok(api.submitIdCardInfo(json("card_front", img, "card_back", img))));
        String b2 = biz(ok(api.registerPortraitCmp(json("portrait", img, "biz_seqid", b1))));
        err(api.registerPortraitCmp(json("portrait", img, "biz_seqid", b1))); // stale biz_seqid
        ok(api.registerSetPin(json("phone_num", P, "terminal_id", T, "pin_code", PIN, "biz_seqid", b2)));
        assertEquals(PIN, BackendStandIn.pin(P));

        err(api.registerScan("unknown", P2));
        String t1 = biz(ok(api.registerScan(BackendStandIn.issuePcToken(), P2)));
        String t2 = biz(ok(api.registerPortraitPC(json("portrait", img, "biz_seqid", t1))));
        ok(api.registerSetPinPC(json("terminal_id", T, "pin_code", "654321", "biz_seqid", t2)));
        assertEquals("00", BackendStandIn.idStatus(P2, T));
    }

    @Test
    public void changePhoneAndForgotPin() {
        BackendStandIn.registerUser(P, PIN, "", "", T);
        BackendStandIn.registerUser(P2, PIN, "", "", "T2");
        String b = biz(ok(api.changePhoneVerifyPin(json("phone_num", P, "terminal_id", T, "pin_code", PIN))));
        b = biz(ok(api.changePhonePortraitCmp(json("portrait", img, "biz_seqid", b))));
        assertEquals("thePhoneHadBeenRegistered", err(api.doChangePhone(json("biz_seqid", b, "new_phonenum", P2))).getResult_desc());
        err(api.doChangePhone(json("biz_seqid", b, "new_phonenum", P3))); // no code sent to the new phone
        ok(api.getSmsCodeByPhone(json("username", P3, "stage", "2")));
        ok(api.doChangePhone(json("biz_seqid", b, "new_phonenum", P3)));
        assertTrue(BackendStandIn.isRegistered(P3) && !BackendStandIn.isRegistered(P));

        String cmp = json("phone_num", P3, "terminal_id", T, "portrait", img);
        err(api.forgotPinCmp(cmp)); // no stage 3 code
        ok(api.getSmsCodeByPhone(json("username", P3, "stage", "3")));
        ok(api.forgotResetPin(json("pin_code", "654321", "biz_seqid", biz(ok(api.forgotPinCmp(cmp))))));
        assertEquals("654321", BackendStandIn.pin(P3));
    }

    @Test
    public void qrPushAuthenticateAndPagedGrants() {
        BackendStandIn.registerUser(P, PIN, "", "", T);
        String show = json("phone_num", P, "terminal_id", T, "terminal_flag", "reg1");
        String old = ok(api.qrShow(show)).get("seqid").getAsString();
        String seqid = ok(api.qrShow(show)).get("seqid").getAsString();
        err(api.pushVerifyPin(json("phone_num", P, "terminal_id", T, "sequenceid", old, "pin_code", PIN)));
        ok(api.pushVerifyPin(json("phone_num", P, "terminal_id", T, "sequenceid", seqid, "pin_code", PIN)));

        String auth = json("phone_num", P, "terminal_id", T, "auth_type", "2", "app_id", "同城服务", "pin_code", new Des().strEnc(PIN, "1", "2", "3"));
        assertNotNull(biz(ok(api.authenticate(auth))));
        ok(api.authenticate(json("phone_num", P, "terminal_id", T, "auth_type", "5", "app_id", "人脸服务", "pin_code", img)));

        String page = json("phone_num", P, "terminal_id", T, "pagenum", "2", "pagesize", "2");
        List<GrantedListEntity.GrantedItem> items = new GrantedListEntity(ok(api.grantedRecordList(page))).getGrantedItemList();
        assertEquals(1, items.size());
        assertEquals(BackendStandIn.grants(P).get(2)[0], items.get(0).getAppName());
    }

    @Test
    public void upgradeByEidCardAndSignEngineExchange() throws Exception {
        BackendStandIn.registerUser(P, PIN, "", "", T);
        StandInEidCard card = StandInEidCard.eidCard("111111", 3, new byte[]{0x10, 0x20, 0x30, 0x40}, new byte[]{0x01, 0x02}, null);
        EidCard eid = EidCardFactory.getEidCardInstanceForNfc(IsoDep.get(StandInNfc.tagFor(card)));
        JsonObject cert = JsonParser.parseString(eid.getEidCertId()).getAsJsonObject();
        byte[] data = "20261217:1234567890123456:a-uuid".getBytes(StandardCharsets.UTF_8);
        JsonObject req = new JsonObject();
        req.addProperty("phone_num", P);
        req.addProperty("terminal_id", T);
        req.addProperty("data_to_sign", Base64.getEncoder().encodeToString(data));
        req.addProperty("eid_sign", Base64.getEncoder().encodeToString(eid.sign("111111", data, 20)));
        for (String key : new String[]{"eid_issuer", "eid_issuer_sn", "eid_sn"}) req.add(key, cert.get(key));
        err(api.upgradeByeid(req.toString())); // certificate not known
        BackendStandIn.knowCardCertificate(card.certificate());
        assertEquals("C", ok(api.upgradeByeid(req.toString())).get("eid_grade").getAsString());
        err(api.upgradeByeid(req.toString())); // the same signed data again

        TeIDSignEngine engine = TeIDSignEngine.eID_GetInstance(RuntimeEnvironment.getApplication());
        ReqParams params = new ReqParams();
        params.setServiceId("YOUR_SERVICE_ID");
        StringResult packet = new StringResult(), signed = new StringResult();
        engine.eID_GetInfo(params, packet);
        JsonObject cmd = ok(api.eseEidReqPacket(json("phone_num", P, "terminal_id", T, "eid_req_packet", packet.data)));
        assertEquals("0000000", cmd.get("result_detail").getAsString());
        engine.eID_PerformSign(cmd.get("sign_cmd").getAsString() + "x", signed);
        err(api.eseEidSignPacket(json("phone_num", P, "terminal_id", T, "eid_sign_packet", signed.data, "app_id", "SE")));
        engine.eID_PerformSign(cmd.get("sign_cmd").getAsString(), signed);
        assertNotNull(biz(ok(api.eseEidSignPacket(json("phone_num", P, "terminal_id", T, "eid_sign_packet", signed.data, "app_id", "SE")))));
    }

    @Test
    public void apkVersionOffersTheNewest() {
        BackendStandIn.setApkVersion("2.0.0", "新版本", true);
        UpdateInfoEntity update = new Gson().fromJson(ok(api.apkVersion("{}")), UpdateInfoEntity.class);
        assertEquals("2.0.0", update.getVersion());
        assertEquals(1, update.getCompelUpdate());
    }

    @Test
    public void onlyEncryptionMethodsGoEncrypted() throws IOException {
        HttpServer wire = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final List<String> bodies = new CopyOnWriteArrayList<>();
        wire.createContext("/", exchange -> {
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
            String body = json("phone_num", P, "pin_code", PIN);
            ok(client.activeVerifyPin(body));
            ok(client.login(body));
            assertEquals("text/plain; charset=UTF-8 " + new Des().strEnc(body, "1", "2", "3"), bodies.get(0));
            assertEquals("application/json; charset=UTF-8 " + body, bodies.get(1));
        } finally {
            wire.stop(0);
            BackendStandIn.start();
        }
    }

    @Test
    public void loadingDialogShownWhileRunningAndDismissedOnError() {
        Dialog dialog = new Dialog(Robolectric.buildActivity(Activity.class).setup().get());
        Observable<JsonObject> failing = Observable.error(new IOException("offline"));
        Observable<JsonObject> watched = failing.doOnSubscribe(() -> assertTrue(dialog.isShowing()));
        assertTrue(run(watched, dialog) instanceof IOException);
        assertFalse(dialog.isShowing());
    }
}

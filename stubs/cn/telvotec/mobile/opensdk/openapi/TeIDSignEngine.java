// Stand-in for the SE eID sign engine, a device: the phone's secure element. It holds one RSA key
// pair per process; its request packet carries the service id and the public key, and it signs the
// backend's sign_cmd with SHA256withRSA. Packets: eID_GetInfo data = JSON {"service_id", "public_key"
// (Base64 X.509)}; eID_PerformSign data = Base64 signature over the sign_cmd's UTF-8 bytes.
package cn.telvotec.mobile.opensdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public class TeIDSignEngine {
    private static TeIDSignEngine instance;

    private KeyPair keyPair;
    private String serviceId;
    private long lastError = TeIDResultCode.RC_00.getIndex();

    public static synchronized TeIDSignEngine eID_GetInstance(Context context) {
        if (instance == null) instance = new TeIDSignEngine();
        return instance;
    }

    private synchronized KeyPair key() throws GeneralSecurityException {
        if (keyPair == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keyPair = gen.generateKeyPair();
        }
        return keyPair;
    }

    /** Makes the request packet for the given service. */
    public synchronized long eID_GetInfo(ReqParams params, StringResult result) {
        if (params == null || TextUtils.isEmpty(params.getServiceId()) || result == null) {
            return lastError = TeIDResultCode.RC_01.getIndex();
        }
        try {
            JsonObject packet = new JsonObject();
            packet.addProperty("service_id", params.getServiceId());
            packet.addProperty("public_key", Base64.getEncoder().encodeToString(key().getPublic().getEncoded()));
            result.data = packet.toString();
            serviceId = params.getServiceId();
            return lastError = TeIDResultCode.RC_00.getIndex();
        } catch (GeneralSecurityException e) {
            return lastError = TeIDResultCode.RC_03.getIndex();
        }
    }

    /** Signs the sign_cmd the backend answered to this engine's request packet. */
    public synchronized long eID_PerformSign(String signCmd, StringResult result) {
        if (TextUtils.isEmpty(signCmd) || result == null) return lastError = TeIDResultCode.RC_01.getIndex();
        if (serviceId == null) return lastError = TeIDResultCode.RC_02.getIndex();
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key().getPrivate());
            signature.update(signCmd.getBytes(StandardCharsets.UTF_8));
            result.data = Base64.getEncoder().encodeToString(signature.sign());
            return lastError = TeIDResultCode.RC_00.getIndex();
        } catch (GeneralSecurityException e) {
            return lastError = TeIDResultCode.RC_03.getIndex();
        }
    }

    public long eID_GetLastError() {
        return lastError;
    }
}

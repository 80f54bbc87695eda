/*
 * Builds a brokerage-account request from an e.id card and adds a software RSA key to it.
 * eIDBrokerageAccountForHK has the card sign a colon-joined string of time, sequence id, CA name
 * and h2. It packs that signature into a JSON request. It then passes the request, h2, name, id
 * and the instance's key pair to EidRSAEncrypt.eIDRSAForHK, which adds a PKCS#10 request and a
 * software signature. eIDSignCertificate signs with the same private key and then clears the pair,
 * so it must come last on an instance.
 */
package com.veltefen.rsa;

import android.util.Base64;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each newInstance call gives its caller an instance with a key pair of its own.
 */
public class EidImplForRSA implements EIDBrokerageAccount {
    /**
     * Set only by newInstance and read by both account methods; eIDSignCertificate sets it to null
     * once it has signed.
     */
    private KeyPair keyPair;
    public static EIDBrokerageAccount newInstance() throws EidCardException {
        // Each call generates a fresh RSA pair for a new instance, so other callers keep theirs.
        EidImplForRSA account = new EidImplForRSA();
        account.keyPair = generateKeyPair();
        return account;
    }

    /**
     * Produces a 2048-bit RSA pair from a fresh SecureRandom on every call.
     */
    private static KeyPair generateKeyPair(){
        KeyPairGenerator keyPairGen = null;

        try {
            keyPairGen = KeyPairGenerator.getInstance("RSA");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        keyPairGen.initialize(2048, new SecureRandom());
        return keyPairGen.generateKeyPair();
    }

    @Override
    public JSONObject eIDBrokerageAccountForHK(EidCard eidCard, String pin, String h2, String selCaName, String name, String id)
            throws EidCardException{

        // Checks the card type before the PIN is used, so a non-e.id card fails with
        // ERR_CARD_NOT_EID and no PIN is sent.
        if( !eidCard.isEidCard() ) throw new EidCardException(ErrorCodes.ERR_CARD_NOT_EID, "");

        byte[] data_to_sign_bs;
        String biz_sequence_id = UUID.randomUUID().toString();
        String biz_time = String.valueOf(Utils.getBizTime());
        // With selCaName "CA1" and h2 "ab12", the string is "<time>:<uuid>:CA1:ab12"; the same
        // uuid is sent below as sequenceId.
        String data_str	 = biz_time + ":" + biz_sequence_id + ":" + selCaName + ":" + h2;
        try {
            data_to_sign_bs = data_str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) { throw new EidCardException(ErrorCodes.ERR_UNKNOW, ""); }
        String eid_carrier_id = eidCard.getCarrierId();
        String eid_cert_id = eidCard.getEidCertId();
        eidCard.verifyPIN(pin);
        // The card signs with algorithm id 20; eidSignAlgorithm below states the same value and
        // must change with it.
        byte[] eid_sign_bs = eidCard.sign(pin, data_to_sign_bs, 20);
        // The carrier id, cert id and signature must all be non-null; otherwise the call fails
        // with ERR_CARD_CALL.
        if( !Utils.isAllNotNull(eid_carrier_id, eid_cert_id) || eid_sign_bs==null )
            throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");

        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("sequenceId", biz_sequence_id);
            reqJson.put("appId", "YOUR_APP_ID");
            reqJson.put("idType", "01");
            reqJson.put("name", name);
            reqJson.put("idnum", id);
            reqJson.put("idCarrier", eid_carrier_id);
            // NO_WRAP keeps each Base64 value on one line, with no newline characters in the JSON
            // strings.
            reqJson.put("dataToSign", Base64.encodeToString(data_to_sign_bs, Base64.NO_WRAP));
            reqJson.put("eidSign", Base64.encodeToString(eid_sign_bs, Base64.NO_WRAP));
            reqJson.put("eidSignAlgorithm", "20");
            reqJson.put("eidCertId", eid_cert_id);
            reqJson.put("extension", "");
        }
        catch (JSONException e) { throw new EidCardException(ErrorCodes.ERR_UNKNOW, ""); }

        // EidRSAEncrypt.sign hex-decodes h2 before signing, so h2 must be hex text; name and id go
        // into the certificate request subject.
        return EidRSAEncrypt.eIDRSAForHK(reqJson, h2, name, id, keyPair);
    }

    @Override
    public String eIDSignCertificate(String para)
            throws EidCardException{
        // para must be hex text as well; nulling keyPair afterwards means the instance no longer
        // holds the private key.
        String sig =  EidRSAEncrypt.sign(para,keyPair.getPrivate().getEncoded());
        keyPair = null;
        return sig;
    }
}

/*
 * Static RSA helpers. sign turns PKCS#8 private-key bytes into a key, signs hex-decoded content
 * with SHA256WithRSA and returns Base64. sha256Hex hashes text through Bouncy Castle and returns
 * uppercase hex. eIDRSAForHK builds a subject name and a PKCS#10 request signed by the given pair,
 * then signs dataToSign. It adds three fields to the JSON object it was given and returns that
 * same object. Failures in sign and eIDRSAForHK surface as EidCardException with ERR_UNKNOW.
 */
package com.veltefen.rsa;

import android.util.Base64;

import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

public class EidRSAEncrypt {
    /**
     * Content "0a1b" is decoded to bytes 0x0A 0x1B, and those are signed; text that is not hex
     * fails and is reported as ERR_UNKNOW.
     */
    public static String  sign(String content, byte[] pkcsPriKey) throws EidCardException {
        try {
            //转换私钥材料
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(pkcsPriKey);

            KeyFactory keyf = KeyFactory.getInstance("RSA");
            //生成私钥
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            java.security.Signature signet = java.security.Signature
                    .getInstance("SHA256WithRSA");
            signet.initSign(priKey);
            signet.update(Hex.decode(content));
            byte[] signed = signet.sign(); // 对信息的数字签名
            return Base64.encodeToString(signed,Base64.NO_WRAP);
        } catch (Exception e) {
            throw new EidCardException(ErrorCodes.ERR_UNKNOW, "");
        }
    }
    
    // 对内容的 Base64 编码做 SHA-256，返回大写十六进制
    private static String sha256Hex(String content){
    
        String str       = "";
    
        try {
            // Example: "ab" becomes Base64 "YWI=", and the SHA-256 of those four ASCII bytes is
            // returned as 64 uppercase hex characters.
            str = toHexString(sha256( new String(Base64.encodeToString(content.getBytes("UTF-8"),Base64.NO_WRAP)).getBytes("UTF-8")));
    
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
    private static byte[] sha256(byte[] data) {
		 String algorithm="SHA-256";
         try {
             // The provider is passed directly, so this digest does not depend on Bouncy Castle
             // being registered; failure becomes an unchecked RuntimeException.
             BouncyCastleProvider provider = new BouncyCastleProvider();
             MessageDigest md = MessageDigest.getInstance(algorithm, provider);
             return md.digest(data);

		 } catch (Exception e) {
			e.printStackTrace();
			 throw new RuntimeException("不支持的算法:"+algorithm);
		 }

    }
    private static String toHexString(byte[] data) {
        String hs="";

        for (int n=0;n<data.length;n++){
            // The mask maps a signed byte to 0..255, so -1 gives "ff" rather than "ffffffff"; 0x0A
            // gives "a" and is padded to "0a".
            String stmp=(java.lang.Integer.toHexString(data[n] & 0XFF));
            if (stmp.length()==1) {
                hs=hs+"0"+stmp;
            } else {
                hs=hs+stmp;
            }
        }
        return hs.toUpperCase();
    }
    
    public static JSONObject eIDRSAForHK(JSONObject eidResult, String dataToSign,String name,String id,KeyPair key) throws EidCardException {
        try {
            // OU carries the SHA-256 hex of the id, so the request holds a hash of the id number
            // rather than the number itself. The name's special characters (, + = " \ < > ; #) are
            // escaped, so they stay part of CN.
            String dn = "CN="+name.replaceAll("[,+=\"\\\\<>;#]", "\\\\$0")
                    +",O=issuer.example,OU="+sha256Hex(id)+",C=CN";

            // addProvider leaves the provider list unchanged if Bouncy Castle is already
            // installed, so repeated calls are harmless.
            java.security.Security.addProvider(new BouncyCastleProvider());

            // Passing null gives the request no extra attributes; signing it with the private key
            // ties the request to the matching public key.
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                    "SHA256WithRSA", new X500Principal(dn), key.getPublic(),
                    null, key.getPrivate());

            String p10 = Base64.encodeToString(request.getEncoded("DER"),Base64.NO_WRAP);

            String prikeySign =  EidRSAEncrypt.sign(dataToSign,key.getPrivate().getEncoded());

            eidResult.put("prikey_sign", prikeySign);
            eidResult.put("p10", p10);
            // Stored as the integer 30, not a string.
            eidResult.put("pubkey_algorithm", 30);
        }catch (Exception e) {
            throw new EidCardException(ErrorCodes.ERR_UNKNOW, "");
        }
        return eidResult;
    }
}

package com.veltefen.rsa;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;

import org.json.JSONObject;

/**
 * 通过 e.id 电子身份证代理开户：生成软件密钥的证书请求，并用该密钥签名。
 */
public interface EIDBrokerageAccount {
    /**
     * 用卡签名开户请求，并附上软件密钥的 p10 与其对 h2 (十六进制) 的签名 prikey_sign。
     */
    JSONObject eIDBrokerageAccountForHK(EidCard eidCard, String pin, String h2, String selCaName, String name, String id)
            throws EidCardException;

    /**
     * 用软件私钥签名十六进制内容，返回 Base64 签名值。
     */
    String eIDSignCertificate(String para) throws EidCardException;
}

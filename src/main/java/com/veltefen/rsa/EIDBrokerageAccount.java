package com.veltefen.rsa;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;

import org.json.JSONObject;

/**
 * Brokerage account opening with the e.ID card: a certificate request for a software key, and
 * signatures by that key.
 */
public interface EIDBrokerageAccount {
    /**
     * The request signed by the card, with the software key's p10 and its signature prikey_sign
     * over h2 (hex).
     */
    JSONObject eIDBrokerageAccountForHK(EidCard eidCard, String pin, String h2, String selCaName, String name, String id)
            throws EidCardException;

    /**
     * Signs hex content with the software private key; returns the Base64 signature.
     */
    String eIDSignCertificate(String para) throws EidCardException;
}

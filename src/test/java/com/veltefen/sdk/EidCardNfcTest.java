/*
 * Robolectric tests for EidCard over NFC: StandInNfc.tagFor turns a StandInEidCard into a Tag,
 * IsoDep.get wraps that tag, and EidCardFactory builds the card object from it. error turns an
 * expected EidCardException into its code, and EidCardBleTest uses it as well. verifies checks
 * card and software signatures with the BouncyCastle provider. The tests cover identity reads, the
 * codes that select sign and MAC algorithms, PIN retry counting and lock, cards that are not eID,
 * not activated or taken away, and the brokerage account request.
 */
package com.veltefen.sdk;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.veltefen.rsa.EIDBrokerageAccount;
import com.veltefen.rsa.EidImplForRSA;
import com.veltefen.sdk.entity.VelteFenSignAlg;
import com.veltefen.sdk.utils.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import standin.card.StandInEidCard;
import standin.card.StandInNfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EidCardNfcTest {
    private static final byte[] CARRIER = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] ORG = {0x11, 0x00};
    private static final String BANK_NO = "6222021234567890123";

    private static EidCard nfc(StandInEidCard card) throws EidCardException {
        return EidCardFactory.getEidCardInstanceForNfc(IsoDep.get(StandInNfc.tagFor(card)));
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Returns the code of the EidCardException the call throws, and fails the test if none is
     * thrown; any other exception propagates. The return after fail is never reached, because fail
     * throws.
     */
    static int error(Call call) throws Exception {
        try {
            call.run();
        } catch (EidCardException e) {
            return e.getErrorCode();
        }
        fail("no EidCardException");
        return 0;
    }

    private static boolean verifies(String alg, PublicKey key, byte[] data, byte[] sig) throws Exception {
        // Passing a provider instance to each call lets SM3withSM2 resolve without installing the
        // provider globally.
        Signature s = Signature.getInstance(alg, new BouncyCastleProvider());
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    @Test
    public void readsIdentityOfCard() throws Exception {
        StandInEidCard card = StandInEidCard.eidCard("123456", 3, CARRIER, ORG, BANK_NO);
        EidCard eid = nfc(card);
        assertTrue(eid.isEidCard());
        assertTrue(eid.isActivated());
        assertTrue(eid.isFinancialICCard());
        assertEquals(BANK_NO, eid.getCarrierNumber());
        assertEquals(android.util.Base64.encodeToString(CARRIER, android.util.Base64.NO_WRAP), eid.getCarrierId());
        assertEquals("EQABAgMEBQYHCA==", eid.getCarrierIdTen());
        // The org bytes 0x11, 0x00 come back as the hex text "1100".
        assertEquals("1100", eid.getIssuerOrg());
        JSONObject cert = new JSONObject(eid.getEidCertId());
        assertEquals(card.certificate().getSerialNumber().toString(16).toUpperCase(), cert.getString("eid_sn"));
        assertEquals(card.certificate().getIssuerX500Principal().getName(), cert.getString("eid_issuer"));
        assertEquals("1001", cert.getString("eid_issuer_sn"));
        List<VelteFenSignAlg> algs = eid.getSignList();
        // There are two algorithms: value 20, used with SHA1withRSA, and an SM3 with SM2 entry,
        // which sign selects as 21.
        assertEquals(2, algs.size());
        assertEquals(20, algs.get(0).getSignAlgValue());
        assertEquals("TEID_ALG_SM3_WITH_SM2", algs.get(1).getSignAlgName());
    }

    @Test
    public void signsAndMacsOnCard() throws Exception {
        StandInEidCard card = StandInEidCard.eidCard("123456", 3, CARRIER, ORG, null);
        EidCard eid = nfc(card);
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 'a');
        // Code 20 signs with the key behind the RSA certificate, and code 21 with the key behind
        // the SM2 certificate.
        assertTrue(verifies("SHA1withRSA", card.certificate().getPublicKey(), data, eid.sign("123456", data, 20)));
        assertTrue(verifies("SM3withSM2", card.sm2Certificate().getPublicKey(), data, eid.sign("123456", data, 21)));
        assertEquals(ErrorCodes.ERR_ALG_UNSUPPORTED, error(() -> eid.sign("123456", data, 22)));
        // Only MAC algorithm 10 is accepted here; 11 is refused.
        eid.mac(data, 10);
        assertEquals(ErrorCodes.ERR_ALG_UNSUPPORTED, error(() -> eid.mac(data, 11)));
        assertFalse(eid.isFinancialICCard());
        // This card was built without a bank number, so reading it fails.
        assertEquals(ErrorCodes.ERR_CARD_NOT_NUB, error(eid::getCarrierNumber));
    }

    @Test
    public void wrongPinCountsDownThenLocks() throws Exception {
        EidCard eid = nfc(StandInEidCard.eidCard("123456", 3, CARRIER, ORG, null));
        eid.verifyPIN("123456");
        assertEquals(ErrorCodes.ERR_PIN, error(() -> eid.verifyPIN("000000")));
        assertEquals("2", eid.getPinNum());
        assertEquals(ErrorCodes.ERR_PIN, error(() -> eid.verifyPIN("000000")));
        assertEquals(ErrorCodes.ERR_PIN_ISLOCK, error(() -> eid.verifyPIN("000000")));
        assertEquals(ErrorCodes.ERR_PIN_ISLOCK, error(() -> eid.verifyPIN("123456")));
        assertEquals(ErrorCodes.ERR_PIN_ISLOCK, error(() -> eid.sign("123456", new byte[]{1}, 20)));
    }

    @Test
    public void otherCardsGiveTheirErrors() throws Exception {
        EidCard bank = nfc(StandInEidCard.nonEidCard(BANK_NO));
        assertFalse(bank.isEidCard());
        assertEquals(ErrorCodes.ERR_CARD_NOT_EID, error(bank::getCarrierId));
        EidCard fresh = nfc(StandInEidCard.notActivated("123456", 3, CARRIER, ORG, null));
        assertTrue(fresh.isEidCard());
        assertFalse(fresh.isActivated());
        // On a card that is not activated, reading the certificate gives ERR_UNKNOW and signing
        // gives ERR_CARD_CALL.
        assertEquals(ErrorCodes.ERR_UNKNOW, error(fresh::getEidCertId));
        assertEquals(ErrorCodes.ERR_CARD_CALL, error(() -> fresh.sign("123456", new byte[]{1}, 20)));
        Tag gone = StandInNfc.tagFor(StandInEidCard.notActivated("123456", 3, CARRIER, ORG, null));
        // Once the tag is taken away before the factory runs, building the instance itself fails.
        StandInNfc.takeAway(gone);
        assertEquals(ErrorCodes.ERR_CARD_CALL, error(() -> EidCardFactory.getEidCardInstanceForNfc(IsoDep.get(gone))));
    }

    @Test
    public void brokerageAccountSignsWithCardAndSoftwareKey() throws Exception {
        StandInEidCard card = StandInEidCard.eidCard("123456", 3, CARRIER, ORG, null);
        String h2 = "0A1B2C3D";
        EIDBrokerageAccount account = EidImplForRSA.newInstance();
        JSONObject req = account.eIDBrokerageAccountForHK(nfc(card), "123456", h2, "CA", "张三", "110101199001011234");
        String p10Text = req.getString("p10");
        byte[] p10Der = Base64.decode(p10Text);
        // The Base64 helper round-trips the P10 text unchanged.
        assertEquals(p10Text, Base64.encode(p10Der));
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(p10Der);
        assertTrue(p10.verify());
        PublicKey soft = p10.getPublicKey();
        // prikey_sign is the software key's SHA256withRSA over the bytes of h2, and that key is
        // the one inside the P10 request.
        assertTrue(verifies("SHA256withRSA", soft, Hex.decode(h2), Base64.decode(req.getString("prikey_sign"))));
        // eidSign is the card's SHA1withRSA over dataToSign.
        assertTrue(verifies("SHA1withRSA", card.certificate().getPublicKey(), Base64.decode(req.getString("dataToSign")),
                Base64.decode(req.getString("eidSign"))));
        // eIDSignCertificate on the same account signs with the same software key.
        assertTrue(verifies("SHA256withRSA", soft, Hex.decode("00FF"), Base64.decode(account.eIDSignCertificate("00FF"))));
        // a comma in the name stays part of CN
        req = EidImplForRSA.newInstance().eIDBrokerageAccountForHK(nfc(card), "123456", h2, "CA", "Zhang, San", "110101199001011234");
        X500Name subject = new PKCS10CertificationRequest(Base64.decode(req.getString("p10"))).getCertificationRequestInfo().getSubject();
        assertEquals("Zhang, San", subject.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
        // Four RDNs in all: the comma did not split the name into a fifth one.
        assertEquals(4, subject.getRDNs().length);
    }
}

// Stand-in for an e.ID smart card (a device): it answers the ISO 7816-4 commands that
// cn.telvotec.api.DeviceReader sends, with an e.ID application (PIN and retry counter, ability
// record, certificate, RSA and SM2 keys that sign, hashing with its own data) and a PBOC debit
// application holding a bank card number. Everything is made when the card is created.
package standin.card;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

public class StandInEidCard {
    static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] EID_AID = Hex.decode("F06549440001");
    private static final byte[] PBOC_AID = Hex.decode("A000000333010101");
    private static final X500Name CA_NAME = new X500Name("CN=eID Stand-in CA,O=Stand-in,C=CN");
    private static final BigInteger CA_SN = BigInteger.valueOf(0x1001);
    private static KeyPair caKey;

    private final boolean eid;
    private final String pin;
    private final int maxTries;
    private int tries;
    private final byte[] ability;
    private final byte[] bankRecord;
    private final byte[] ownData = new byte[16];
    private KeyPair rsa;
    private KeyPair sm2;
    private X509Certificate cert;
    private X509Certificate sm2Cert;

    // Session: selected application, login, current EF, security environment and chained data
    private byte[] app;
    private boolean loggedIn;
    private byte[] ef;
    private int envTemplate;
    private int envAlg;
    private int envFrom;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    private StandInEidCard(boolean eid, String pin, int tries, byte[] idCarrier, byte[] issuerOrg, String bankNo) {
        this.eid = eid;
        this.pin = pin;
        this.maxTries = tries;
        this.tries = tries;
        this.ability = eid ? concat(tlv(0xC1, idCarrier), tlv(0xC2, issuerOrg)) : null;
        // EMV record template: PAN (5A), BCD padded with F
        this.bankRecord = bankNo == null ? null
                : tlv(0x70, tlv(0x5A, Hex.decode(bankNo.length() % 2 == 0 ? bankNo : bankNo + "F")));
        RANDOM.nextBytes(ownData);
    }

    /** An activated e.ID card: PIN with its tries, ability values, a bank card number (or null). */
    public static StandInEidCard eidCard(String pin, int tries, byte[] idCarrier, byte[] issuerOrg, String bankNo) {
        StandInEidCard card = new StandInEidCard(true, pin, tries, idCarrier, issuerOrg, bankNo);
        try {
            KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
            rsaGen.initialize(2048, RANDOM);
            card.rsa = rsaGen.generateKeyPair();
            KeyPairGenerator ecGen = KeyPairGenerator.getInstance("EC", BC);
            ecGen.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
            card.sm2 = ecGen.generateKeyPair();
            X500Name subject = new X500Name("CN=" + Hex.toHexString(idCarrier).toUpperCase() + ",O=eID,C=CN");
            card.cert = issue(subject, card.rsa.getPublic());
            card.sm2Cert = issue(subject, card.sm2.getPublic());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return card;
    }

    /** An e.ID card not activated yet: no keys and no certificate. */
    public static StandInEidCard notActivated(String pin, int tries, byte[] idCarrier, byte[] issuerOrg, String bankNo) {
        return new StandInEidCard(true, pin, tries, idCarrier, issuerOrg, bankNo);
    }

    /** A card without the e.ID application, e.g. a plain bank card (bankNo may be null). */
    public static StandInEidCard nonEidCard(String bankNo) {
        return new StandInEidCard(false, null, 0, null, null, bankNo);
    }

    /** The certificate of the RSA key (algorithm 20), which the card hands out; null when not activated. */
    public X509Certificate certificate() {
        return cert;
    }

    /** The certificate of the SM2 key (algorithm 21). */
    public X509Certificate sm2Certificate() {
        return sm2Cert;
    }

    private static synchronized X509Certificate issue(X500Name subject, PublicKey key) throws Exception {
        if (caKey == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, RANDOM);
            caKey = gen.generateKeyPair();
        }
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(63, RANDOM).setBit(62)));
        tbs.setIssuer(CA_NAME);
        tbs.setSubject(subject);
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650L * 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        tbs.setSignature(sigAlg);
        AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(new GeneralNames(new GeneralName(CA_NAME)), CA_SN);
        tbs.setExtensions(new Extensions(new Extension(Extension.authorityKeyIdentifier, false, aki.getEncoded())));
        TBSCertificate tbsCert = tbs.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA", BC);
        s.initSign(caKey.getPrivate());
        s.update(tbsCert.getEncoded());
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbsCert);
        v.add(sigAlg);
        v.add(new DERBitString(s.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
    }

    /** Answers one command APDU; the reply ends with SW1 SW2. */
    public synchronized byte[] transmit(byte[] apdu) {
        try {
            return handle(apdu);
        } catch (Exception e) {
            // Any exception while answering, such as a provider error during signing, becomes
            // status 6F00 instead of propagating, so the caller always gets a reply that ends in
            // two status bytes.
            return sw(null, 0x6F00);
        }
    }

    private byte[] handle(byte[] a) throws Exception {
        if (a.length < 4) {
            return sw(null, 0x6700);
        }
        int cla = a[0] & 0xFF, ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF;
        // Only short APDUs are parsed, with one-byte Lc and Le, so the extended-length forms of
        // ISO 7816-4 are not recognised. For example, 00 B0 82 00 00 gives Le 0, which readBinary
        // is asked to treat as 256.
        int lc = a.length > 5 ? a[4] & 0xFF : 0;
        byte[] body = lc == 0 ? new byte[0] : Arrays.copyOfRange(a, 5, Math.min(a.length, 5 + lc));
        int le = a.length == 5 ? a[4] & 0xFF : a.length == 6 + lc ? a[5 + lc] & 0xFF : -1;
        if (ins == 0xA4) {
            return select(body);
        }
        if (app == null) {
            return sw(null, 0x6985);
        }
        // The PBOC application answers only READ RECORD of record 1 with P2 0C (SFI 1), and any
        // other instruction gets 6D00. An EMV payment application also handles commands such as
        // GET PROCESSING OPTIONS.
        if (app == PBOC_AID) {
            if (ins != 0xB2) {
                return sw(null, 0x6D00);
            }
            return p1 == 1 && p2 == 0x0C ? sw(bankRecord, 0x9000) : sw(null, 0x6A83);
        }
        switch (ins) {
            case 0x20:
                return verify(p1, body);
            case 0xCA:
                if (p1 == 0xDF && p2 == 0x10) {
                    return sw(ability, 0x9000);
                }
                // The algorithm list is fixed at 20 and 21, even on a card that is not activated
                // and has no keys.
                return p1 == 0xDF && p2 == 0x11 ? sw(new byte[]{20, 21}, 0x9000) : sw(null, 0x6A88);
            case 0xB0:
                return readBinary(p1, p2, le <= 0 ? 256 : le);
            case 0x22:
                return manageEnvironment(p1, p2, body);
            case 0x2A:
                return perform(cla, p1 << 8 | p2, body);
            default:
                return sw(null, 0x6D00);
        }
    }

    private byte[] select(byte[] aid) {
        byte[] found = eid && Arrays.equals(aid, EID_AID) ? EID_AID
                : bankRecord != null && Arrays.equals(aid, PBOC_AID) ? PBOC_AID : null;
        if (found == null) {
            return sw(null, 0x6A82);
        }
        app = found;
        loggedIn = false;
        ef = null;
        envTemplate = 0;
        return sw(tlv(0x6F, tlv(0x84, found)), 0x9000);
    }

    private byte[] verify(int p1, byte[] body) {
        if (p1 == 0xFF) {
            loggedIn = false;
            return sw(null, 0x9000);
        }
        if (tries == 0) {
            return sw(null, 0x6983);
        }
        if (body.length == 0) {
            return sw(null, loggedIn ? 0x9000 : 0x63C0 | tries);
        }
        // The PIN is compared as the US-ASCII text of the whole body, with no padding or length
        // rules. A wrong PIN takes one try away, and a right one restores maxTries.
        loggedIn = pin.equals(new String(body, StandardCharsets.US_ASCII));
        tries = loggedIn ? maxTries : tries - 1;
        return sw(null, loggedIn ? 0x9000 : 0x63C0 | tries);
    }

    private byte[] readBinary(int p1, int p2, int le) throws Exception {
        int off = p2;
        if ((p1 & 0x80) != 0) {
            // Short EF identifier 2: the certificate
            ef = (p1 & 0x1F) == 2 && cert != null ? cert.getEncoded() : null;
            if (ef == null) {
                return sw(null, 0x6A82);
            }
        } else if (ef == null) {
            return sw(null, 0x6986);
        } else {
            off = p1 << 8 | p2;
        }
        if (off > ef.length) {
            return sw(null, 0x6B00);
        }
        int n = Math.min(le, ef.length - off);
        return sw(Arrays.copyOfRange(ef, off, off + n), n < le ? 0x6282 : 0x9000);
    }

    private byte[] manageEnvironment(int p1, int p2, byte[] body) {
        int alg = -1, from = 0;
        for (int i = 0; i + 2 < body.length; i += 2 + (body[i + 1] & 0xFF)) {
            if ((body[i] & 0xFF) == 0x80) {
                alg = body[i + 2];
            } else if ((body[i] & 0xFF) == 0xC0) {
                from = body[i + 2];
            }
        }
        boolean ok = p1 == 0x41 && (p2 == 0xB6 && (alg == 20 || alg == 21) || p2 == 0xAA && alg == 0);
        envTemplate = ok ? p2 : 0;
        envAlg = alg;
        envFrom = from;
        buf.reset();
        return sw(null, ok ? 0x9000 : 0x6A80);
    }

    private byte[] perform(int cla, int p1p2, byte[] body) throws Exception {
        if (!(p1p2 == 0x9E9A && envTemplate == 0xB6 || p1p2 == 0x9080 && envTemplate == 0xAA)) {
            return sw(null, 0x6985);
        }
        buf.write(body);
        if ((cla & 0x10) != 0) {
            return sw(null, 0x9000);
        }
        envTemplate = 0;
        byte[] in = envFrom == 1 ? concat(ownData, buf.toByteArray()) : buf.toByteArray();
        if (p1p2 == 0x9080) {
            // The card's own digest for AUTO is SM3
            return sw(MessageDigest.getInstance("SM3", BC).digest(in), 0x9000);
        }
        if (!loggedIn) {
            return sw(null, 0x6982);
        }
        if (rsa == null) {
            return sw(null, 0x6A88);
        }
        PrivateKey key = envAlg == 20 ? rsa.getPrivate() : sm2.getPrivate();
        Signature s = Signature.getInstance(envAlg == 20 ? "SHA1withRSA" : "SM3withSM2", BC);
        s.initSign(key);
        s.update(in);
        return sw(s.sign(), 0x9000);
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Lengths up to 255 are written, as one byte or as 81 followed by one byte. Longer values
        // would need the 82 form of BER, which this helper does not write.
        if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] sw(byte[] data, int sw) {
        return concat(data == null ? new byte[0] : data, new byte[]{(byte) (sw >> 8), (byte) sw});
    }
}

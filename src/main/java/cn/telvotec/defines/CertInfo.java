package cn.telvotec.defines;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * The card's X.509 certificate. Serial numbers are given as upper-case hex.
 */
public class CertInfo {
	public X509Certificate cert = null;

	/** Issuer DN in RFC 2253 form. */
	public String getIssuer() {
		return cert.getIssuerX500Principal().getName();
	}

	public String getSN() {
		return cert.getSerialNumber().toString(16).toUpperCase();
	}

	/** Serial number of the issuer's certificate (authority key identifier), null when absent. */
	public String getIssuerSN() {
		byte[] ext = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		if (ext == null) {
			return null;
		}
		BigInteger sn = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets())
				.getAuthorityCertSerialNumber();
		return sn == null ? null : sn.toString(16).toUpperCase();
	}
}

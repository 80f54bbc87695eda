package cn.telvotec.defines;

/**
 * Signature the card returned from signFinal: PKCS#1 v1.5 for RSA, DER (r, s) for SM2.
 */
public class SignResult {
	public byte[] data = null;
}

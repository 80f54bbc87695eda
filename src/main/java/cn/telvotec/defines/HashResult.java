package cn.telvotec.defines;

/**
 * Digest the card returned from hashFinal.
 */
public class HashResult {
	public byte[] data = null;
}

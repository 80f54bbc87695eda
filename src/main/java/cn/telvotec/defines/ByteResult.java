package cn.telvotec.defines;

/**
 * Byte output of a reader call: the reply data or the status word, null until the call sets it.
 */
public class ByteResult {
	public byte[] data = null;
}

package cn.telvotec.defines;

/**
 * Outcome of a PIN verification: tries left on the card, and whether the PIN is locked.
 */
public class PinResult {
	public boolean isLock = false;
	public int retryNum = 0;
}

/*
 * Base type for card readers: it keeps the device handle given at construction and declares the
 * operations a reader must supply, namely open, close, state, reset, card identity, APDU exchange
 * and locking, each reporting a long status.
 */
package cn.telvotec.reader;

import cn.telvotec.defines.ByteResult;

public abstract class CardReader
{
	private Object deviceHandle = null;
	public CardReader(Object handle)
	{
		deviceHandle = handle;
	}
	public Object getDeviceHandle() {
		return deviceHandle;
	}
		
	public abstract long openDevice ();
	public abstract long closeDevice ();
	public abstract long getDeviceState ();
	public abstract long reset ();
	public abstract byte[] getCardATS ();

	public abstract long sendApdu (byte[] capdu, ByteResult rapdu, ByteResult sw);
	public abstract byte[] getSelectResponse();
	
	public abstract long lock ();
	public abstract long unlock ();
}

/*
 * Implements the card reader over an Android IsoDep tag, which must be the handle given to the
 * constructor. openDevice connects the tag, sendApdu exchanges one command and splits the reply
 * into data and status word, and closeDevice releases it. Methods return 0 on success or
 * 0xE0150000 OR-ed with an ERR_* code, so a too-long command gives 0xE0150004. reset, lock and
 * unlock always return the not-implemented code, and getSelectResponse always returns null.
 */
package cn.telvotec.reader.impl;

import android.nfc.tech.IsoDep;

import cn.telvotec.internal.util.HexUtil;
import cn.telvotec.internal.util.Logger;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

import java.io.IOException;
import java.util.Arrays;

public class NFCReader extends CardReader
{
	private static final String TAG = NFCReader.class.getName();
	public static final long ERR_NFC_NOT_SUPPORTED = 1;
	public static final long ERR_NFC_NOT_CONNECTED = 2;
	public static final long ERR_NFC_CONNECT_FAILED = 3;
	public static final long ERR_BAD_LEN = 4;
	public static final long ERR_UNKNOWN = 5;
	public static final long ERR_INVALID_PARAM = 6;
	public static final long ERR_NFC_TRANSMIT_FAILED = 7;
	public static final long ERR_NOT_IMPLEMENT = 8;

	// Returned error codes are 0xE0150000 combined with the ERR_* values above
	private IsoDep isoDep = null;
	/**
	 * The cast throws ClassCastException here if the handle is not an IsoDep, so a bad handle
	 * fails at construction rather than on first use.
	 */
	public NFCReader(Object handle)
	{
		super(handle);
		isoDep = (IsoDep) handle;
	}

	@Override
	public long openDevice() {
		// The IOException is swallowed, so a failed connect shows only as 0xE0150003.
		long ret = 0xE0150000L | ERR_NFC_CONNECT_FAILED;
		try 
		{
			isoDep.connect();
			ret = 0L;
		} catch (IOException e) 
		{
			
		}
		return ret;
	}

	@Override
	public long closeDevice()  {
		// A failed close reports the same code as a failed connect, 0xE0150003.
		long ret = 0xE0150000L | ERR_NFC_CONNECT_FAILED;
		try 
		{
			isoDep.close();
			ret = 0L;
		} catch (IOException e) 
		{
			
		}
		return ret;
	}

	@Override
	public long getDeviceState() 
	{
		// Result is 0 only when a tag is held and connected, else 0xE0150001 with no tag or
		// 0xE0150002 while not connected.
		long ret = 0xE0150000L | ERR_NFC_NOT_SUPPORTED;
		if (null == isoDep)
		{
			return ret;
		}
		if (!isoDep.isConnected())
		{
			ret = 0xE0150000L | ERR_NFC_NOT_CONNECTED;
			return ret;
		}
		ret = 0L;
		return ret;
	}

	@Override
	public long reset() {
		long ret = 0xE0150000L | ERR_NOT_IMPLEMENT;
		return ret;
	}

	@Override
	public byte[] getCardATS() {
		// Comes straight from IsoDep as historical bytes, so no status code is given; Android
		// returns null here for NfcB-based tags.
		return isoDep.getHistoricalBytes();
	}
	
	/**
	 * Synchronized so commands from different threads cannot interleave on the tag. The last two
	 * reply bytes go to sw and any bytes before them to rapdu: a 5-byte reply gives 3 data bytes
	 * and SW1SW2. A reply of exactly 2 bytes leaves rapdu.data untouched, and one shorter than 2
	 * returns 0xE0150007.
	 */
	@Override
	public synchronized long sendApdu(byte[] capdu, ByteResult rapdu, ByteResult sw)
	{
		long ret = 0xE0150000L | ERR_NFC_TRANSMIT_FAILED;
		if (capdu == null)
		{
			ret = 0xE0150000L | ERR_INVALID_PARAM;
			return ret;
		}
				
		// Commands longer than the tag's transceive limit are rejected before anything is sent.
		int nTransLen = isoDep.getMaxTransceiveLength();				
		if (nTransLen < capdu.length)
		{
			ret = 0xE0150000L | ERR_BAD_LEN;
			return ret;
		}
		
		Logger.log("sendApdu - cmd = \"" + HexUtil.bytesToHex(capdu) + "\"");		
		long startTime = System.currentTimeMillis();	    
	    try 
	    {    	
	    	byte[] reply = isoDep.transceive(capdu);
	    	if (2 > reply.length)
	    	{
	    		ret = 0xE0150000L | ERR_NFC_TRANSMIT_FAILED;
	    		return ret;
	    	}
	    	if (2 <= reply.length)
	    	{
	    		byte[] bSW1SW2 = new byte[2];
		    	bSW1SW2[0] = reply[reply.length-2];
		    	bSW1SW2[1] = reply[reply.length-1];
		    	sw.data = bSW1SW2.clone();
	    	}
	    	if (2 < reply.length)
	    	{
	    		rapdu.data = Arrays.copyOf(reply, reply.length-2);
	    	}	    		    	
	    	if (null != sw.data)
	       	{
	       		Logger.log("sendApdu - sw = " + HexUtil.bytesToHex(sw.data) + "\"");
	       	}
	       	if (null != rapdu.data)
	       	{
	       		Logger.log("sendApdu - data = " + HexUtil.bytesToHex(rapdu.data) + "\"");
	       	}
	       	float fSeconds = (System.currentTimeMillis()-startTime)/1000.f;
	       	Logger.log("sendApdu - elapse = " + fSeconds + " 秒" + "\n");
	       	ret = 0L;
	       	return ret;	    
	    } 
	    catch (java.io.IOException e) 
	    {
	    	Logger.log("sendApdu - transmit catch Exception : " + e.getMessage());
	    	ret = 0xE0150000L | ERR_NFC_TRANSMIT_FAILED;
	    	return ret;
	    }
	}
	
	@Override
	public byte[] getSelectResponse()
	{
		return null;
	}

	@Override
	public long lock() {
		long ret = 0xE0150000L | ERR_NOT_IMPLEMENT;
		return ret;
	}

	@Override
	public long unlock() {
		long ret = 0xE0150000L | ERR_NOT_IMPLEMENT;
		return ret;
	}

}

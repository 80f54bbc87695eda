/*
 * Adapts a DcCardReader to the CardReader interface. Every method returns a long that is 0 on
 * success. Errors are 0xE0150000 ORed with a low code, either one of the constants here or the
 * reader's own value. sendApdu reuses two member buffers on each call, so calls on one instance
 * must not overlap.
 */
package com.veltefen.sdk;

import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

import com.alrilor.ble.cardreader.DcCardReader;

import java.util.Arrays;

public class DcReader extends CardReader {
    /**
     * Low codes combined as 0xE0150000 | code; for example, ERR_POWER_ON_FAILED becomes
     * 0xE0150005.
     */
    public final static long ERR_BLE_NOT_SUPPORTED   = 0x00000001;
    public final static long ERR_BLE_NOT_CONNECTED   = 0x00000002;
    public final static long ERR_CARD_NOT_PREPARE    = 0x00000003;
    public final static long ERR_BLE_CONNECT_FAILED  = 0x00000004;
    public final static long ERR_POWER_ON_FAILED     = 0x00000005;
    public final static long ERR_POWER_OFF_FAILED    = 0x00000006;
    public final static long ERR_OTHERS              = 0x00000008;
    
    private DcCardReader reader = null;
    /**
     * recvBuffer receives response data and stateBuffer the two status bytes; both are zeroed
     * before each send.
     */
    private byte[] recvBuffer  = new byte[1022];
    private byte[] stateBuffer = new byte[2];
    
    public DcReader(Object cardReader){
        super(cardReader);
        // The cast throws ClassCastException if the argument is not a DcCardReader.
        reader = (DcCardReader)cardReader;
    }
    
    @Override
    public byte[] getCardATS(){
        return reader.GetCardATS();
    }
    
    @Override
    public long openDevice(){
        long ret = reader.OpenDevice();
        // Any nonzero result from OpenDevice collapses to 0xE0150005, so the reader's own code is
        // lost.
        return (0 != ret ? (0xE0150000L | ERR_POWER_ON_FAILED) : 0);
    }
    
    @Override
    public byte[] getSelectResponse(){
        return null;
    }
    
    @Override
    public long closeDevice(){
        long ret = reader.CloseDevice();
        return (0 != ret ? (0xE0150000L | ERR_POWER_OFF_FAILED) : 0);
    }
    
    @Override
    public long getDeviceState (){
        long ret = 0;
        // 2: 已连接
        if( reader.getConnectState() != DcCardReader.CONN_STATE_CONNECTED ) return 0xE0150000L | ERR_BLE_NOT_CONNECTED;
        else {
            // Only the card-powered state counts as ready; any other state is returned in the low
            // bits after the prefix.
            ret = reader.GetDeviceState();
            // 5: 卡片已就绪
            return (DcCardReader.ERR_CODE_CARD_WITHPOWER == ret ? 0 : (0xE0150000L | ret));
        }
    }
    
    @Override
    public long sendApdu (byte[] cmd, ByteResult recv, ByteResult state){
        long ret = 0;
        Arrays.fill(recvBuffer, (byte)0);
        Arrays.fill(stateBuffer, (byte)0);
        // ret counts response bytes including the two status bytes. Zero or negative is an error,
        // kept in the low 16 bits, e.g. -2 gives 0xE015FFFE.
        if(  0 == ( ret = reader.SendApdu(cmd, recvBuffer, stateBuffer) ) || 0 > ret ) return (0xE0150000L | (ret & 0xFFFF));
        else {
            // When ret is 5, the first 3 bytes are data; when ret is 1 or 2, only the status is
            // set and recv.data keeps whatever it held before.
            if ( ret > 2 ){
                state.data = Arrays.copyOf(stateBuffer, stateBuffer.length);
                recv.data = new byte[((int)ret-2)];
                System.arraycopy(recvBuffer, 0, recv.data, 0, ((int)ret-2));
            }
            else state.data = Arrays.copyOf(stateBuffer, stateBuffer.length);
            return 0;
        }
    }
    
    @Override
    public long reset(){ return 0xE0150000L | ERR_OTHERS; }
    @Override
    public long lock (){ return 0xE0150000L | ERR_OTHERS; }
    @Override
    public long unlock(){ return 0xE0150000L | ERR_OTHERS; }
}

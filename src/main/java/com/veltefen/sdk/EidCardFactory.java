package com.veltefen.sdk;

import android.content.Context;
import android.nfc.tech.IsoDep;

import cn.telvotec.api.DeviceReader;

import com.alrilor.ble.cardreader.DcCardReader;
import com.veltefen.sdk.impl.EidCardImplForBle;
import com.veltefen.sdk.impl.EidCardImplForBlue;
import com.veltefen.sdk.impl.EidCardImplForNfc;

/**
 *  电子身份证工厂类。
 */
public class  EidCardFactory {
    
    /**
     * 获取通过 NFC 接入的 e.id 电子身份证实例。
     * @param isodep NFC 会话中获取的 IsoDep
     * @return EidCard 实例对象
     */
    public static EidCard getEidCardInstanceForNfc(IsoDep isodep)
            throws EidCardException {
        // Each call builds a new card instance over the given IsoDep.
        return EidCardImplForNfc.newInstance(isodep);
    }
    
    /**
     * 获取通过蓝牙读卡器接入的 e.id 电子身份证实例。
     * @param reader 蓝牙读卡器
     * @return EidCard 实例对象
     */
    public static EidCard getEidCardInstanceForBluetooth(DcCardReader reader)
            throws EidCardException {
        // The raw reader is wrapped in DcReader, which maps its results to 0xE015 codes, then in
        // DeviceReader.
        return
                EidCardImplForBlue.newInstance(new DeviceReader(new DcReader(reader)));
    }
    
    /**
     *  获取 BLE 接入方式的蓝牙操作实例。
     * @param context 上下文
     * @return EidCardBlueTooth 实例对象
     */
    public static EidCardBlueTooth getEidCardImplForBle(Context context)
            throws EidCardException{
        // Returns the BLE scanning and connection helper, not a card.
        return EidCardImplForBle.newInstance(context);
        
    }
}

/*
 * Declares BLE reader operations: scanning for a duration with an IScanListener, managing the
 * found-device list, connecting and disconnecting, state checks, and access to the DcCardReader,
 * which EidCardFactory can wrap as an EidCard.
 */
package com.veltefen.sdk;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import com.alrilor.ble.cardreader.DcCardReader;

import java.util.List;

public interface EidCardBlueTooth {
    public  List<BleResult> getBleList();
    public void stopScan();
    public void doBleDisconnect();
    public void scanBleReader(long duration ,IScanListener listener);
    public void clearAllDevices();
    public boolean isDevListEmpty();
    public DcCardReader getDcCardReader();
    public boolean isEnabled();
    public boolean isConnected();
    public void connectBleDevice(int i) throws EidCardException;
    public void addOne(final BleResult bleResult);

}

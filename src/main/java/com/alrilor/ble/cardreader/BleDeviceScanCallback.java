package com.alrilor.ble.cardreader;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the devices that BleHelper.startScan finds; called on the scanner's callback thread.
 */
public interface BleDeviceScanCallback {
    void onBleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}

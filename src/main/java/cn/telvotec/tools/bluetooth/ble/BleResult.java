package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result: the device found, its signal strength and the raw advertising record.
 */
public class BleResult {
	public BluetoothDevice device;
	public int rssi;
	public byte[] scanRecord;

	public BleResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
	}
}

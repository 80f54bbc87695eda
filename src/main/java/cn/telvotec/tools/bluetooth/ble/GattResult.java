package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Carries a GATT callback to the handler: the connection and, for reads and notifications, the
 * characteristic (null otherwise).
 */
public class GattResult {
	public BluetoothGatt gatt;
	public BluetoothGattCharacteristic characteristic;

	public GattResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		this.gatt = gatt;
		this.characteristic = characteristic;
	}
}

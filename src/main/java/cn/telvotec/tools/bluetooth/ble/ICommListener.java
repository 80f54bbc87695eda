package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Connection and communication callbacks, called on the handler's thread.
 */
public interface ICommListener {
	void onConnected(BluetoothGatt gatt);

	void onDisconnected(BluetoothGatt gatt);

	void onServicesDiscovered(BluetoothGatt gatt);

	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	/** A notification from the remote device; the value is in characteristic.getValue() */
	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	/** errorCode: 0 Bluetooth off, 1 invalid MAC, 2 cannot reconnect, 3 service discovery failed, 4 read failed */
	void onError(int errorCode, String message);
}

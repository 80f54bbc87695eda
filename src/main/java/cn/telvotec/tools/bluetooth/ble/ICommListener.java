package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 连接与通信回调，在处理器所在线程上调用。
 */
public interface ICommListener {
	void onConnected(BluetoothGatt gatt);

	void onDisconnected(BluetoothGatt gatt);

	void onServicesDiscovered(BluetoothGatt gatt);

	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	/** 远端设备的通知，值在 characteristic.getValue() 中 */
	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	/** errorCode: 0 蓝牙未打开, 1 MAC地址无效, 2 无法重连, 3 发现服务失败, 4 读取特征值失败 */
	void onError(int errorCode, String message);
}

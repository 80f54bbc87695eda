/*
 * Turns four Bluetooth broadcasts into Handler messages, so that the handler's thread acts on them
 * rather than onReceive. Only the Handler is kept between calls, and actions other than the four
 * are dropped without a message.
 */
package cn.telvotec.tools.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.telvotec.tools.bluetooth.ble.BleResult;

/**
 * Hands the classic discovery and ACL broadcasts to the given Handler, numbered as BluetoothMgr
 * numbers its own messages: 1 found (a BleResult without scan record), 2 discovery finished,
 * 4 connected and 5 disconnected (the BluetoothDevice).
 */
public class BlueToothReceiver extends BroadcastReceiver {
	private static final int MSG_FOUND = 1;
	private static final int MSG_DISCOVERY_FINISHED = 2;
	private static final int MSG_CONNECTED = 4;
	private static final int MSG_DISCONNECTED = 5;

	private final Handler handler;

	public BlueToothReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The device is read before the action is known; only the found, connected and
		// disconnected branches pass it on.
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Short.MIN_VALUE stands in when the intent has no RSSI extra, and the BleResult
			// constructor widens it to int.
			short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
			// sendToTarget only queues the message, so onReceive returns without waiting for the
			// handler.
			handler.obtainMessage(MSG_FOUND, new BleResult(device, rssi, null)).sendToTarget();
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			handler.sendEmptyMessage(MSG_DISCOVERY_FINISHED);
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			handler.obtainMessage(MSG_CONNECTED, device).sendToTarget();
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			handler.obtainMessage(MSG_DISCONNECTED, device).sendToTarget();
		}
	}
}

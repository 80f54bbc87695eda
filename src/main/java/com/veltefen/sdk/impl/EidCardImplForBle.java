/*
 * Wraps Bluetooth LE reader discovery and connection behind the EidCardBlueTooth interface, using
 * one shared instance and static state. newInstance must run first: it stores the context, fetches
 * the BluetoothUtil that scans and keeps the found-device list, and builds the DcCardReader the
 * first time. Scanning, listing and clearing devices go to BluetoothUtil, while connecting,
 * disconnecting and connection state go to the card reader. connectBleDevice joins the two by
 * taking a scanned device by index and connecting the reader to its address.
 */
package com.veltefen.sdk.impl;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import com.alrilor.ble.cardreader.DcCardReader;
import com.veltefen.sdk.EidCardBlueTooth;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.utils.BluetoothUtil;

import java.util.List;

/**
 * 此类实现EidCardBlueTooth接口
 */
public class EidCardImplForBle implements EidCardBlueTooth {
	private  static Context appContext ;   // 应用程序上下文对象
	private  static DcCardReader cardReader = null;
	private  static BluetoothUtil bluetoothUtil = null;
	/**
	 * 唯一实例
	 */
	private static EidCardImplForBle instance = new EidCardImplForBle();
	
	/**
	 * 实例化
	 * @throw EidCardException
	 */
	public static EidCardBlueTooth newInstance(Context context) throws EidCardException{
		appContext = context;
		bluetoothUtil = BluetoothUtil.getInstance(appContext);
		// The reader is built only on the first call, so a later context replaces the
		// BluetoothUtil but keeps this reader.
		if(null == cardReader){
			cardReader = new DcCardReader(appContext);
		}
		return instance;
	}

	/**
	 * 构造函数
	 */
	EidCardImplForBle(){
		
	}
	
	/**
	 * @return bluetoothMgr;获取开发蓝牙client实例：BluetoothUtil
	 */
	public BluetoothUtil getBluetoothMgr(){
		return bluetoothUtil;
	}
	
	@Override
	public boolean isEnabled() {
		return bluetoothUtil.isEnabled();
	}

	@Override
	public boolean isConnected() {
		boolean bl = false;
		// Before newInstance has built a reader, this reports false instead of failing.
		if(null != cardReader){
			if(DcCardReader.CONN_STATE_CONNECTED == cardReader.getConnectState()){
				bl = true;//连接OK
			}
		}
		return bl;
	}

	@Override
	public void connectBleDevice(int pos) throws EidCardException {
		bluetoothUtil.stopScan();
		// Scanning stops first, and pos indexes the same list that getBleList returns.
		BleResult bleResult = bluetoothUtil.findOne(pos);

		// init must succeed before connect, and a false result becomes ERR_BLE_INIT.
		if(!cardReader.init()){
			throw new EidCardException(ErrorCodes.ERR_BLE_INIT,"");
		}

		int code=cardReader.connect(bleResult.device.getAddress());
	
		// Any code other than CONNECT_SUCESS becomes ERR_BLE_NOT_CONNECTED.
		if (DcCardReader.CONNECT_SUCESS != code){
			throw new EidCardException(ErrorCodes.ERR_BLE_NOT_CONNECTED,"");
		}
	}

	@Override
	public List<BleResult> getBleList() {

		return bluetoothUtil.getDevList();
	}

	@Override
	public DcCardReader getDcCardReader(){
		return cardReader;
	}

	@Override
	public void doBleDisconnect() {
		if (null != cardReader) {
			cardReader.disconnect();
		}
	}

	@Override
	public void scanBleReader(long scanPeriodMillis, IScanListener iscan) {
		// The list is emptied first, so positions later passed to connectBleDevice refer only to
		// this scan's results.
		this.clearAllDevices();
		bluetoothUtil.startScan(scanPeriodMillis, iscan);
	}
	
	@Override
	public void clearAllDevices() {
		bluetoothUtil.clearAllDevices();
	}
	
	@Override
	public void addOne(BleResult br){
		bluetoothUtil.addOne(br);
	}
	
	@Override
	public boolean isDevListEmpty(){
		return bluetoothUtil.isDevListEmpty();
	}
	
	@Override
	public void stopScan() {
		bluetoothUtil.stopScan();
	}
	
	public static boolean isSupportBLE(Context mContext)
	{
		// Static, so it needs no instance; it asks the package manager whether the device has the
		// BLE system feature.
		return mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}
}

/*
 * Wraps the Bluetooth adapter as a singleton for classic discovery, timed BLE scanning and one
 * GATT client connection. Scan and GATT callbacks become Messages posted to the static sHandler,
 * whose MessageHandler calls dispatchMessage on the constructor's chosen looper, where
 * IScanListener and ICommListener run and connected is updated. Callers use getInstance, then scan
 * or connect, use the read/write/notify wrappers while gatt is set, and call release. Scan results
 * are passed to the listener, not stored; devList changes only through addOne, deleteOne and
 * clearAllDevices.
 */
package com.veltefen.sdk.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.telvotec.tools.bluetooth.BlueToothReceiver;
import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.GattResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙工具类。提供基本的蓝牙操作，包括发现/扫描、获取本地和远程蓝牙设备、连接/断开连接、读取蓝牙设备的BluetoothGattService以及相关BluetoothGattCharacteristic、读写BluetoothGattCharacteristic等功能。
 */
public class BluetoothUtil {
	/** 定义应用的TAG */
	private final static String TAG 			= BluetoothUtil.class.getName();
	/**
	 * The context from the first getInstance call; used for receiver registration, GATT connection
	 * and the feature check.
	 */
	private        		Context context;
	/** 单例模式 */
	private static 		BluetoothUtil sInstance = null;
	/** 异步模式时的消息处理 */
	private static 		Handler sHandler = null;
	/**
	 * Entries added through addOne are unique by MAC, compared case-insensitively; findOne indices
	 * are positions in this list.
	 */
	private				List<BleResult> devList = new ArrayList<BleResult>();
	private				BluetoothAdapter adapter = null;
	/**
	 * Current GATT client: null before the first connect and after release; connect reuses it for
	 * a repeated MAC.
	 */
	private				BluetoothGatt gatt;
	private 			BroadcastReceiver receiver = null;

	/** 上次成功连接的设备的MAC地址 */
	private 			String lastConnectedMac = null;
	/**
	 * Set by dispatchMessage on connection messages; disconnect clears it at once, before the
	 * stack confirms.
	 */
	private 			boolean connected = false;
	/**
	 * While true, dispatchMessage drops scan found, finished and failed messages; startScan and
	 * disconnect set it back to false.
	 */
	private 			boolean scanStopped = false;
	private 			IScanListener scanListener = null;
	private 			ICommListener commListener = null;

	private 			BluetoothLeScanner leScanner = null;

	private				Object lock = null;
	/** Stop timer of the running scan */
	private				Runnable stopScanTask = null;

	/**
	 * Result of isExist: code says whether the MAC is listed and location gives its index, which
	 * is 0 whenever code is false.
	 */
	public class BoolResult{
		public boolean code = false;
		public int location = 0;
		public BoolResult(boolean code,int location){
			this.code = code;
			this.location = location;
		}
	}

	/**
	 * 蓝牙扫描周期常量 10 - 20 秒
	 */
	public class ScanPeriod{
		/**
		 * startScan uses these bounds and falls back to SP_MIN for any timeout outside them.
		 */
		public static final long SP_MIN = 10000; //10s
		public static final long SP_MAX = 20000; //20s
	}

	/**
	 * 获取版本号，如 1.0.0。
	 *
	 * @return  版本号
	 */
	public static String getVersion() {
		return "1.0.0";
	}

	/**
	 *检查是否支持BLE
	 *
	 **/

	@SuppressLint("InlinedApi")
	public static boolean isSupportedBLE(Context context){
		return
				context.getPackageManager().hasSystemFeature
						(PackageManager.FEATURE_BLUETOOTH_LE);

	}

	/**
	 * Private, so instances come only from getInstance. The adapter comes from getDefaultAdapter
	 * up to API 17 and from BluetoothManager after that; leScanner is fetched only from API 21.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private BluetoothUtil(Context context) {
		this.context = context;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			BluetoothManager bluetoothManager =
					(BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bluetoothManager.getAdapter();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				leScanner = adapter.getBluetoothLeScanner();
			}
		}


		// The handler binds to the calling thread's looper if it has one, else to the main looper,
		// and every listener callback then runs on that thread.
		if (Looper.myLooper() != null) {
			sHandler = new MessageHandler(this, Looper.myLooper());
		} else {
			if (Looper.getMainLooper() != null) {
				sHandler = new MessageHandler(this, Looper.getMainLooper());

			}
		}
	}

	/**
	 * 注册蓝牙广播接收者，由传入的Handler处理发现设备、连接、断开及发现结束等广播
	 */
	public void regBluetoothReceiver(Handler handler){
		// Unregistering first keeps at most one receiver registered, so repeated calls do not
		// deliver each broadcast twice.
		unregBluetoothReceiver();
		receiver = new BlueToothReceiver(handler);
		IntentFilter filter = new IntentFilter();
		//注册广播接收信号
		filter.addAction(BluetoothDevice.ACTION_FOUND);   //发现设备广播
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); //设备连接成功广播
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); //设备断开广播
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //发现结束广播
		context.registerReceiver(receiver,filter);
	}

	public void unregBluetoothReceiver(){
		// Does nothing when no receiver is registered.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * 终端是否支持蓝牙4.0（BLE）功能。
	 * @return false - 无此功能。
	 */
	public boolean isSupportBLE(){
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE
		);
	}

	/**
	 * 蓝牙是否已打开
	 * @return false-无效
	 */
	public boolean isEnabled(){
		return adapter.isEnabled();
	}

	/**
	 * 获取蓝牙工具类的单例对象（蓝牙工具类{@link BluetoothUtil}的唯一实例）。
	 *
	 * @param context 应用环境
	 * @return BluetoothUtil - 单例对象 。
	 */
	public static BluetoothUtil getInstance(Context context) {

		// Only the first call creates the instance, so its context is kept and contexts passed
		// later are ignored.
		if (sInstance == null) {
			sInstance = new BluetoothUtil(context);
		}
		return sInstance;
	}

	/**
	 * 发现周边蓝牙。
	 * @return true - 搜索成功。
	 */
	public boolean startDiscovery() {
		if (!isEnabled()) {
			return false;
		}

		// A discovery already running is cancelled first, so a second call restarts it.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		return adapter.startDiscovery();
	}

	/**
	 * 扫描周边的BLE设备。与 {@link BluetoothUtil#startDiscovery} 不同的是，扫描在指定时长后自动停止，
	 * 结果通过 {@link IScanListener} 回调。宜在扫描之后调用 {@link BluetoothUtil#isDevListEmpty()} 和 {@link BluetoothUtil#getDevList()}。
	 *
	 * @param timeout 扫描时长（毫秒），不在10 - 20秒范围内时取10秒
	 * @param listener 扫描回调
	 *
	 * @return 0 - 已开始扫描；3 - 蓝牙未打开
	 *
	 * @see BluetoothUtil#startDiscovery()
	 */
	@SuppressLint("NewApi")
	public long startScan(long timeout, IScanListener listener) {
		if (!isEnabled())
			return 3; //蓝牙禁用

		// E.g. 5000 and 25000 both become 10000, while 15000 is kept.
		if (timeout < ScanPeriod.SP_MIN || timeout > ScanPeriod.SP_MAX) {
			timeout = ScanPeriod.SP_MIN;
		}
		Log.d(TAG, "stop scan...after " + timeout + "ms");
		final long scanPeriod = timeout;
		this.scanListener = listener;

		// Each call replaces the stop timer of an earlier call, so that one cannot end this scan.
		// MSG_STOP_SCAN equals MSG_ON_SCAN_FINISHED, so the timer ends in onScanFinished.
		sHandler.removeCallbacks(stopScanTask);
		// The timer stops the LE scan itself; found messages queued before it still dispatch
		// first, because the handler processes messages in order.
		sHandler.postDelayed(stopScanTask = new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				adapter.stopLeScan(leScanCallback);
				if (sHandler != null) {
					sHandler.sendEmptyMessage(MessageHandler.MSG_STOP_SCAN);
				}
			}
		}, scanPeriod);

		// Cleared before the scan starts so that found messages from this scan pass the check in
		// dispatchMessage.
		scanStopped = false;
		Log.d(TAG, "startLeScan...");
		adapter.startLeScan(leScanCallback);

		return 0;
	}

	/**
	 * 终止当前正在蓝牙发现/扫描操作。全局有效。
	 */
	@SuppressLint("NewApi")
	public void stopScan(){
		{
			// Setting the flag first drops found messages still queued, and removing the timer
			// means onScanFinished is not called for this scan.
			scanStopped = true;
			sHandler.removeCallbacks(stopScanTask);
			Log.d(TAG, "stopScan...");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				adapter.stopLeScan(leScanCallback);
			} else {
				adapter.stopLeScan(leScanCallback);
			}
		}
	}

	/**
	 * 取消已进行的蓝牙发现操作。请结合 {@link BluetoothUtil#isDiscovering()}使用。
	 *
	 * @return true - 取消成功。
	 *
	 * @see BluetoothUtil#startDiscovery()
	 *
	 * @see BluetoothUtil#isDiscovering()
	 */

	public boolean cancelDiscovery() {
		if (!isEnabled()) {
			return false;
		}

		return adapter.cancelDiscovery();
	}

	/**
	 * 蓝牙发现操作是否已进行。
	 *
	 * @return true - 处于工作状态
	 */
	public boolean isDiscovering() {
		if (!isEnabled())
			return false;
		return adapter.isDiscovering();
	}

	/**
	 * 是否成功连接了蓝牙设备
	 *
	 * @return true - 成功连接。
	 *
	 * @see BluetoothUtil#connect(String, ICommListener)
	 */
	public boolean isConnected(){
		// Reports false whenever the adapter is off, whatever the flag holds.
		if(!isEnabled())
			return false;
		return connected;
	}

	/**
	 * 传入远端设备的mac地址，连接指定的设备。若与上次连接的设备相同则尝试重新连接。
	 * 连接状态、数据及错误通过 {@link ICommListener} 回调。
	 *
	 * @param mac
	 *            要连接的蓝牙设备的Mac地址
	 * @param l
	 *            通信回调
	 * @see ICommListener
	 */
	@SuppressLint("NewApi")
	public void connect(String mac, ICommListener l) {
		// Errors are posted like other callbacks and reach commListener in dispatchMessage; since
		// l is stored only after these checks, they go to the listener set by an earlier call, if
		// any.
		if (!isEnabled()) {
			Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_ERROR,new BluetoothError(BluetoothError.BLUETOOTH_DISABLED));
			sHandler.sendMessage(msg);
			return ;
		}
		if (mac == null || mac.length() == 0 || !isMACValid(mac)) {
			Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_ERROR,new BluetoothError(BluetoothError.INVALID_DEVICE_MAC));
			sHandler.sendMessage(msg);
			return;
		}

		commListener = l;
		// A new client is opened when no MAC is recorded, the MAC differs, or no client exists;
		// otherwise the client reconnects. This method records lastConnectedMac only after a
		// successful reconnect, so a first connection needs setLastConnectedDeviceMac to be
		// reused.
		if (lastConnectedMac == null || !mac.equalsIgnoreCase(lastConnectedMac) || gatt == null) {
			BluetoothDevice device = adapter.getRemoteDevice(mac);
			// The earlier client is closed, so its registration does not leak.
			if (gatt != null) {
				gatt.close();
			}
			// autoConnect is false, so the stack connects directly; progress comes back through
			// gattCallback.
			gatt = device.connectGatt(context,false,gattCallback);
		} else {
			if (gatt.connect()) {
				setLastConnectedDeviceMac(mac);
			} else {
				Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_ERROR,new BluetoothError(BluetoothError.CANNOT_RECONNECT));
				sHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 断开与远端设备的连接。
	 */
	public void disconnect() {
		if (!isEnabled()) {
			return;
		}

		// gatt is kept, so a later connect with the same MAC can take the reconnect path.
		connected = false;
		scanStopped = false;

		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * 断开连接并释放相关资源：关闭GATT连接、清除待处理消息、取消发现。
	 *
	 */
	@SuppressLint("NewApi")
	public void release(){
		// Disconnect comes before close. gatt is set to null so the next connect opens a new
		// connection. A running scan is stopped; removing all messages also drops queued callbacks.
		disconnect();
		stopScan();
		if(gatt != null) {
			gatt.close();
			gatt = null;
		}
		if (sHandler != null) {
			sHandler.removeCallbacksAndMessages(null);
		}
		if(adapter != null) {
			adapter.cancelDiscovery();
		}
	}

	/**
	 * Each advertisement becomes a MSG_ON_SCAN_FOUND so onScanFound runs on the handler thread;
	 * devices are not de-duplicated here, while addOne does so by MAC.
	 */
	private 			BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@SuppressLint("NewApi")
		@Override
		public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (sHandler != null) {
					Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_SCAN_FOUND,new BleResult(device,rssi,scanRecord));
					sHandler.sendMessage(msg);

			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@SuppressLint("NewApi")
		@Override
		public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			// status is ignored and only connected and disconnected states post messages; service
			// discovery starts on the stored client right after connecting and ends in
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_CONNECTED,new GattResult(gatt,null));
				sHandler.sendMessage(msg);
				if (BluetoothUtil.this.gatt != null)
					BluetoothUtil.this.gatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_DISCONNECTED,new GattResult(gatt,null));
				sHandler.sendMessage(msg);

			}
		}

		@SuppressLint("NewApi")
		@Override
		public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed status is reported to commListener as SERVICE_DISCOVERED_FAILED instead of
			// a services message.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_SERVICES_DISCOVERED,new GattResult(gatt,null));
				sHandler.sendMessage(msg);

			} else {
				Log.w(TAG, "onServicesDiscovered - status = " + status);
				Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_ERROR,new BluetoothError(BluetoothError.SERVICE_DISCOVERED_FAILED));
				sHandler.sendMessage(msg);

			}
		}
		@SuppressLint("NewApi")
		@Override
		public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications arrive here once enabled through setCharacteristicNotification.
			Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_CHARACTERISTIC_CHANGED,new GattResult(gatt,characteristic));
			sHandler.sendMessage(msg);
		}

		@SuppressLint("NewApi")
		@Override
		public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_CHARACTERISTIC_READ,new GattResult(gatt,characteristic));
				sHandler.sendMessage(msg);

			} else {
				Log.e(TAG, "onCharacteristicRead - status = " + status);
				Message msg = sHandler.obtainMessage(MessageHandler.MSG_ON_ERROR,new BluetoothError(BluetoothError.READ_CHARACTERISTIC_FAILED));
				sHandler.sendMessage(msg);

			}
		}
	};
	/**
	 * 检测蓝牙MAC地址是否合法
	 *
	 * @param mac
	 *            要检测的蓝牙MAC地址
	 * @return true - 正确的MAC地址
	 */
	public boolean isMACValid(String mac) {
		return BluetoothAdapter.checkBluetoothAddress(mac);
	}

	/**
	 * 在设备列表中添加新设备（MAC地址合法且列表中尚无该设备时）。
	 *
	 * @param dev
	 *            扫描到的设备
	 */
	public void addOne(BleResult dev) {
		// Adds only devices with a valid MAC not already listed; a device whose address differs
		// from a listed one only in letter case is skipped.
		if(dev != null && dev.device != null && isMACValid(dev.device.getAddress()) &&  isExist(dev).code == false)
			devList.add(dev);
	}

	/**
	 * 设备是否已被扫描到
	 * @param mac
	 * @return 结果{@link BoolResult}  含序号
	 */
	public BoolResult isExist(String mac){
		if(mac == null || mac.length() == 0 || !isMACValid(mac)){
			return new BoolResult(false,0);
		}
		if(isDevListEmpty()){
			return new BoolResult(false,0);
		}
		BoolResult result = new BoolResult(false,0);
		int k =0;
		// Returns the first case-insensitive match with its index; e.g. with devices A and B
		// listed, B's MAC in lower case gives (true, 1).
		for(BleResult d : devList){
			if(d.device.getAddress().equalsIgnoreCase(mac)) {
				return new BoolResult(true, k);
			}
			k++;
		}

		return result;

	}

	/**
	 * 设备是否已被扫描到
	 * @param dev
	 */
	public BoolResult isExist(BleResult dev){
		// A null device or an invalid address gives (false, 0) without searching.
		if(dev == null || dev.device == null || dev.device.getAddress() == null || !isMACValid(dev.device.getAddress())) {
			return new BoolResult(false,0);
		}
		return isExist(dev.device.getAddress());
	}

	/**
	 * 在设备列表中删除设备。
	 *
	 * @param mac
	 *            要删除设备的Mac地址
	 */
	public void deleteOne(String mac) {
		if (mac == null || mac.length() == 0)
			return;
		// Only the first matching entry is removed; later entries shift down one index.
		for (int i = 0; i < devList.size(); i++) {
			if (devList.get(i).device.getAddress().equalsIgnoreCase(mac)) {
				devList.remove(i);
				return;
			}
		}
	}

	/**
	 *移除所有设备
	 */
	public void clearAllDevices(){
		devList.clear();
	}

	/**
	 * 按编号获取BLE设备
	 *
	 * @param which
	 *            BLE设备在设备列表中的编号，从0开始。
	 * @return BLE设备列表中指定编号的设备，未找到时返回null
	 *
	 */
	public BleResult findOne(int which){
		if(which < 0 || which >= devList.size()) {
			return null;
		}
		return devList.get(which);
	}

	/**
	 * 返回设备列表。可以在调用startScan之后调用。
	 *
	 * @return 设备列表
	 *
	 * @see BluetoothUtil#startScan(long, IScanListener)
	 *
	 */
	public List<BleResult> getDevList(){

		// Returns the list itself, so changes made by the caller affect isExist, findOne and
		// addOne.
		return devList;
	}




	/**
	 *	BluetoothUtil消息处理器
	 */
	private static final class MessageHandler extends Handler {
		public static final int MSG_ON_SCAN_FOUND = 1;
		public static final int MSG_ON_SCAN_FINISHED = 2;
		public static final int MSG_ON_SCAN_FAILED = 3;
		public static final int MSG_ON_CONNECTED = 4;
		public static final int MSG_ON_DISCONNECTED = 5;
		public static final int MSG_ON_SERVICES_DISCOVERED = 6;
		public static final int MSG_ON_CHARACTERISTIC_READ = 7;
		public static final int MSG_ON_CHARACTERISTIC_CHANGED = 8;
		public static final int MSG_ON_ERROR = 9;
		/**
		 * Shares value 2 with MSG_ON_SCAN_FINISHED, so the stop timer's message is handled as a
		 * finished scan.
		 */
		public static final int MSG_STOP_SCAN = MSG_ON_SCAN_FINISHED; //扫描终止
		private BluetoothUtil util = null;

		public MessageHandler(BluetoothUtil mgr,Looper looper){
			super(looper);
			util = mgr;
		}

		/**
		 * Forwards each message to the owning BluetoothUtil; the default handling runs only when
		 * util is null.
		 */
		@Override
		public final void handleMessage(Message msg) {
			if(util != null)
				util.dispatchMessage(msg);
			else
				super.handleMessage(msg);

		}
	}

	/**
	 * Runs on the handler thread. Each case casts msg.obj to the type posted for that code:
	 * BleResult for found devices, GattResult for connection, service and characteristic messages,
	 * BluetoothError for errors. Listeners are read when a message is handled, not when posted.
	 */
	final void dispatchMessage(Message msg){
		switch (msg.what){
			case MessageHandler.MSG_ON_SCAN_FOUND:
				BleResult bleResult = (BleResult) msg.obj;
				if (this.scanListener != null && scanStopped == false)
					this.scanListener.onScanFound(bleResult);
				break;
			case MessageHandler.MSG_ON_SCAN_FINISHED:
				if (this.scanListener != null && scanStopped == false) {
					this.scanListener.onScanFinished();
				}
				break;
			case MessageHandler.MSG_ON_SCAN_FAILED:
				if (this.scanListener != null && scanStopped == false) {
					this.scanListener.onScanFailed(msg.arg1);
				}
				break;
			case MessageHandler.MSG_ON_CONNECTED:
				// Set before the listener runs, so isConnected called inside onConnected returns
				// true.
				connected = true;
				GattResult gr = (GattResult) msg.obj;
				if (this.commListener != null) {
					this.commListener.onConnected(gr.gatt);
				}
				break;
			case MessageHandler.MSG_ON_DISCONNECTED:
				connected = false;
				GattResult dr = (GattResult) msg.obj;
				if (this.commListener != null) {
					this.commListener.onDisconnected(dr.gatt);
				}
				break;
			case MessageHandler.MSG_ON_SERVICES_DISCOVERED:
				GattResult serr = (GattResult) msg.obj;
				if (this.commListener != null) {
					this.commListener.onServicesDiscovered(serr.gatt);
				}
				break;
			case MessageHandler.MSG_ON_CHARACTERISTIC_READ:
				GattResult gcr = (GattResult)msg.obj;
				if (this.commListener != null) {
					this.commListener.onCharacteristicRead(gcr.gatt,gcr.characteristic);
				}
				break;
			case MessageHandler.MSG_ON_CHARACTERISTIC_CHANGED:
				GattResult cggr = (GattResult)msg.obj;
				if (this.commListener != null) {
					this.commListener.onCharacteristicChanged(cggr.gatt,cggr.characteristic);
				}
				break;
			case MessageHandler.MSG_ON_ERROR:
				BluetoothError be = (BluetoothError)msg.obj;
				if (this.commListener != null && be != null) {
					this.commListener.onError(be.errorCode,be.message);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 返回BluetoothAdapter对象
	 * @return
	 */
	public BluetoothAdapter getAdapter() {
		return adapter;
	}


	/**
	 * 获取当前连接设备支持的GATT服务列表。
	 *
	 * @return 服务列表，未连接时返回null
	 */
	@SuppressLint("NewApi")
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before connect and after release; otherwise the client's services, whose readiness
		// onServicesDiscovered signals.
		if (gatt == null) return null;

		return gatt.getServices();
	}

	public  boolean isDevListEmpty(){
		return devList == null || devList.isEmpty()?true:false;
	}

	/**
	 * 设置上次连接的设备的Mac地址。
	 *
	 * @param mac 上次连接的设备的Mac地址
	 */
	public void setLastConnectedDeviceMac(String mac) {
		lastConnectedMac = mac;
	}

	/**
	 * 获取上次连接的设备的Mac地址。
	 *
	 * @return 上次连接的设备的Mac地址。
	 */
	public String getLastConnectedDeviceMac() {
		return lastConnectedMac;
	}

	/**
	 * 调用异步读取给定的蓝牙GATT特征值的值
	 * @param characteristic 要读取的 GATT BluetoothGattCharacteristic 值
	 * @return Boolean  操作是否成功初始化
	 * @see ICommListener#onCharacteristicRead
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (gatt != null)
		{
			// true only means the request started; the value arrives later through
			// onCharacteristicRead, or a READ_CHARACTERISTIC_FAILED error.
			return gatt.readCharacteristic(characteristic);
		}
		return false;
	}

	/**
	 * 启用或禁用特定的 GATT Characteristic值
	 *
	 * @param characteristic 特定特征
	 * @param enabled 如果启用通知，则为 true；否则为 false
	 * @return 是否成功
	 *
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

		if (gatt != null)
		{
			// Returns false without a client; once enabled, changes come through
			// onCharacteristicChanged to commListener.
			return gatt.setCharacteristicNotification(characteristic, enabled);
		}
		return false;
	}

	/**
	 * 将指定的 characteristic 写入设备
	 *
	 * @param characteristic 要写入的 GATT BluetoothGattCharacteristic 值
	 * @return  操作是否成功启动
	 * @see ICommListener#onCharacteristicChanged
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (gatt != null)
		{
			// true only means the write started; false when there is no client.
			return gatt.writeCharacteristic(characteristic);
		}
		return false;
	}

	/**
	 * Carries one of the codes below to onError; the constructor sets only errorCode, and message
	 * keeps its initial null.
	 */
	private final class BluetoothError {

		public BluetoothError(int code){
			errorCode = code;
		}

		public static final int BLUETOOTH_DISABLED = 0;
		public static final int INVALID_DEVICE_MAC = 1;
		public static final int CANNOT_RECONNECT = 2;
		public static final int SERVICE_DISCOVERED_FAILED = 3;
		public static final int READ_CHARACTERISTIC_FAILED = 4;

		public String message = null;
		public int errorCode = 0;
	}
}

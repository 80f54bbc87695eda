/*
 * A single manager wraps the Android Bluetooth adapter for classic discovery, timed BLE scans, one
 * GATT connection and a MAC-keyed device list. Scan and GATT callbacks may run on other threads,
 * so they only post numbered messages to a Handler bound to the looper of the thread that built
 * the manager. dispatchMessage then turns those messages into IScanListener and ICommListener
 * calls on that thread. A scan ends either through stopScan or through a delayed task posted with
 * the scan period. connect reuses the existing GATT client when the MAC matches the one stored
 * with setLastConnectedDeviceMac.
 */
package cn.telvotec.tools.bluetooth;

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
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.GattResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi") 
public class BluetoothMgr
{
	private static final String logTag = BluetoothMgr.class.getName();
	/**
	 * Built on the first getInstance call and kept afterwards; the Context of later calls is
	 * ignored.
	 */
	private static BluetoothMgr instance = null;
	private BluetoothAdapter adapter = null;
	private Context context = null;
	
	private BroadcastReceiver receiver = null;
	/**
	 * Static and set by the constructor; every callback posts through it, and release clears its
	 * queue.
	 */
	private static Handler handler = null;
	/**
	 * Changed only by setLastConnectedDeviceMac, which connect also calls after a successful reuse
	 * of the stored client.
	 */
	private String lastConnectedMac = null;
	private BluetoothGatt gatt;//当前连接的设备
	
	private List<BleResult> devices = new ArrayList<BleResult>();//设备列表
	/**
	 * Set by messages 4 and 5 on the handler's thread and cleared at once by disconnect, so it can
	 * lag behind the GATT callbacks.
	 */
	private boolean connected = false;//当前连接状态
	/**
	 * While true, dispatchMessage drops scan messages 1 to 3 that were already queued. Each scan
	 * start and disconnect reset it to false.
	 */
	private boolean scanStopped = false;//扫描停止标志
	
	private IScanListener scanListener = null;
	private ICommListener commListener = null;
	
	private BluetoothLeScanner leScanner = null;	
	/**
	 * Holds the ScanCallback, cast at each use; it is built on the first scan and reused, so
	 * stopScan stops the same registration startScan made.
	 */
	private Object scanCallback = null;	
	private Runnable stopScanTask = null;//stop timer of the running scan
		
	private BluetoothMgr()
	{
	}
	
	public static String getVersion()
	{
		return "1.0.0";
	}
	
	/**
	 * Up to JELLY_BEAN_MR1 the default adapter is used; later releases get it from the
	 * BluetoothManager service, and LOLLIPOP or later also fetches the LE scanner.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)    
	private BluetoothMgr(Context ctx)
	{
		context = ctx;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) 
        {
        	adapter = BluetoothAdapter.getDefaultAdapter();
        }       
        else
        {
        	BluetoothManager bluetoothManager = (BluetoothManager)context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();
            boolean hasLeScanner = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    		if (hasLeScanner)
            {            	
            	leScanner = adapter.getBluetoothLeScanner();				
            }
        }
		
		Looper lp = null;
		// Messages are handled on the looper of the building thread; a thread without a looper
		// falls back to the main looper.
		lp = Looper.myLooper();
		if (null != lp)
		{
			handler = new MessageHandler(this, lp);
		}
		else
		{
			lp = Looper.getMainLooper();
			if (null != lp)
			{
				handler = new MessageHandler(this, lp);
			}
		}
	}
	
	/**
	 * Forwards every message to its manager's dispatchMessage; both places that build it pass the
	 * manager, so the base handling is not reached from here.
	 */
	private static final class MessageHandler extends Handler
	{
		private BluetoothMgr mgr = null;
		public MessageHandler (BluetoothMgr mgr, Looper lp)
		{
			super(lp);
			this.mgr = mgr;
		}
		@Override
        public final void handleMessage(Message msg) 
        {
			if (null != mgr)
			{
				mgr.dispatchMessage(msg);
			}
			else
			{
				super.handleMessage(msg);
			}
        }
	}
	
	/**
	 * Runs on the handler's looper, so all listener calls arrive on that thread. Message 3 carries
	 * the scan error code in arg1, and message 9 carries an ErrorInfo. Messages 4 and 5 update
	 * connected even when no listener is set, and unknown codes are ignored.
	 */
	final void dispatchMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1://MSG_WHAT_SCAN_FOUND:
		{
			BleResult ble = (BleResult) msg.obj;
			if (null != scanListener && !this.scanStopped)
			{
				scanListener.onScanFound(ble);
			}
			break;
		}
		case 2://MSG_WHAT_SCAN_FINISHED:
		{
			
			if (null != this.scanListener && !this.scanStopped)
			{
				this.scanListener.onScanFinished();
			}
			break;
		}
		case 3://MSG_WHAT_SCAN_FAILED:
		{
			if (null != this.scanListener && !this.scanStopped)
			{
				this.scanListener.onScanFailed(msg.arg1);
			}
			break;
		}
		case 4://MSG_WHAT_ON_CONNECTED:
		{
			this.connected = true;
			GattResult res = (GattResult) msg.obj;
			if (null != this.commListener)
			{
				commListener.onConnected(res.gatt);
			}
			break;
		}
		case 5://MSG_WHAT_ON_DISCONNECTED:
		{
			this.connected = false;
			GattResult res = (GattResult) msg.obj;
			if (null != this.commListener)
			{
				commListener.onDisconnected(res.gatt);
			}
			break;
		}
		case 6://MSG_WHAT_ON_SRV_DISCOVERED:
		{
			GattResult res = (GattResult) msg.obj;
			if (null != this.commListener)
			{
				commListener.onServicesDiscovered(res.gatt);
			}
			break;
		}
		case 7://MSG_WHAT_ON_CHARACTERISTIC_READ:
		{
			GattResult res = (GattResult) msg.obj;
			if (null != this.commListener)
			{
				commListener.onCharacteristicRead(res.gatt, res.characteristic);
			}
			break;
		}
		case 8://MSG_WHAT_ON_CHARACTERISTIC_CHANGE:
		{
			GattResult res = (GattResult) msg.obj;
			if (null != this.commListener)
			{
				commListener.onCharacteristicChanged(res.gatt, res.characteristic);
			}
			break;
		}
		case 9://MSG_WHAT_ON_ERROR:
		{
			ErrorInfo res = (ErrorInfo) msg.obj;
			if (null != this.commListener && null != res)
			{
				commListener.onError(res.errorCode, res.message);
			}
			break;
		}
		default:
		{}
		}
	}
	
	public BluetoothAdapter getAdapter()
	{
		return this.adapter;
	}
	
	/**
	 * Any earlier receiver is unregistered first, so repeated calls never leave two registered.
	 * The given Handler goes to the new receiver, whose filter covers classic discovery results,
	 * ACL link changes and discovery end.
	 */
	public void regBluetoothReceiver(Handler handler)
	{
		unregBluetoothReceiver();
		receiver = new BlueToothReceiver(handler);
		
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.context.registerReceiver(receiver, intent);
	}
	
	public void unregBluetoothReceiver()
	{
		// Android rejects unregistering a receiver that is not registered, so the field is nulled
		// to make a second call a no-op.
		if (receiver != null)
		{
			this.context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
    public boolean isSupportBLE ()
    {
    	return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    
    /**
     * Static form that needs no manager, usable before getInstance.
     */
    @SuppressLint("InlinedApi") 
	public static boolean isSupportedBLE (Context ctx)
    {
    	return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }   
    
    /**
     * Most public methods below return false or report an error when this is false.
     */
    public boolean isEnabled()
    {
    	return this.adapter.isEnabled();
    }
    
    public static BluetoothMgr getInstance(Context ctx)
    {
    	if (null == instance)
    	{
    		instance = new BluetoothMgr(ctx);
    	}
		return instance;
    }
    
    /**
     * A running classic discovery is cancelled first, so the call restarts it; the result is false
     * while Bluetooth is off.
     */
    public boolean startDiscovery()
    {
    	boolean ret = false;
    	if (!isEnabled())
    	{
    		return ret;
    	}
    	if (adapter.isDiscovering())
    	{
    		adapter.cancelDiscovery();
    	}
    	ret = adapter.startDiscovery();
    	return ret;
    }
    
    /**
     * Scan duration bounds in milliseconds.
     */
    public class ScanPeriod 
    {
    	public static final long SP_MIN = 10000;
    	public static final long SP_MAX = 20000;
    }
    
    /**
     * Returns ERR_NOT_ENABLED while Bluetooth is off, otherwise ERR_SUCCESS once the scan is
     * started. A period of 15000 is kept, while 5000 or 25000 becomes 10000. Results reach only
     * the listener, and the device list fills only through addOne. The listener replaces the
     * previous one, and before LOLLIPOP the older adapter.startLeScan API is used.
     */
    @SuppressLint("NewApi")
	public long startScan(long lScanPeriod, IScanListener listener)
    {
    	long ret = BluetoothError.ERR_NOT_SUPPORTED;
    	
    	if (!isEnabled())
    	{
    		ret = BluetoothError.ERR_NOT_ENABLED;
    		return ret;
    	}
    	
    	long scanPeriod = lScanPeriod;
    	//超出扫描时间范围时（10S到20S），修正到10S
    	if (scanPeriod < ScanPeriod.SP_MIN || scanPeriod > ScanPeriod.SP_MAX)
    	{
    		scanPeriod = ScanPeriod.SP_MIN;
    	}
    	
    	//扫描一段时间后停止
    	Log.d(logTag, "stop scan..."+"after " + scanPeriod + "ms");
    	
    	// A stop timer left from an earlier scan is dropped, so that it cannot end this scan.
    	handler.removeCallbacks(stopScanTask);
    	
    	boolean hasLeScanner = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    	if (!hasLeScanner)
		{
    	    scanListener = listener;
			// The task is kept in stopScanTask so stopScan or the next startScan can cancel it;
			// when it runs, the scan stops and message 2 reports the end.
			handler.postDelayed(stopScanTask = new Runnable() 
            {
                @Override
                public void run() 
                {
                    adapter.stopLeScan(leScanCallback);
                    if (null != handler)
                    {
                    	handler.sendEmptyMessage(2);
                    }
                }
            }, scanPeriod);
            
            // Cleared before the scan starts, so the first results are not dropped.
            this.scanStopped = false;
            Log.d(logTag, "startLeScan..."); 
            adapter.startLeScan(leScanCallback);            
		}
		else
		{
			// Built only once and reused across scans.
			if (null == scanCallback)
			{
				scanCallback = new ScanCallback()
		        {
		            @Override
		            public void onScanResult(int callbackType, ScanResult result)
		            {
		            	super.onScanResult(callbackType, result);
		            	if (null != handler)
						{
							// Each result becomes message 1 carrying the device, the RSSI and the
							// raw scan record bytes, or null when the result has no record.
							Message msg = handler.obtainMessage(1, new BleResult(result.getDevice(), result.getRssi(), null == result.getScanRecord() ? null : result.getScanRecord().getBytes()));
							handler.sendMessage(msg);
						}
		            }
		            
		            // Batched results are not forwarded; startScan here uses default settings,
		            // which report each result through onScanResult.
		            @Override
		            public void onBatchScanResults(List<ScanResult> results)
		            {
		                super.onBatchScanResults(results);
		            }
		            
		            @Override
		            public void onScanFailed(int errorCode)
		            {
		                super.onScanFailed(errorCode);
		                if (null != handler)
						{
							// The error code travels in arg1, where case 3 reads it.
							Message msg = handler.obtainMessage(3, errorCode, 0);
							handler.sendMessage(msg);
						}
		            }
				};
			}
			
			scanListener = listener;
	    	
	    	handler.postDelayed(stopScanTask = new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	                // The scanner is null once Bluetooth is off, and the scan has then ended with it.
	                leScanner = adapter.getBluetoothLeScanner();
	                if (null != leScanner)
	                {
	                    leScanner.stopScan((ScanCallback) scanCallback);
	                }
	                if (null != handler)
                    {
                    	handler.sendEmptyMessage(2);
                    }
	            }
	        }, scanPeriod);
	        
	        
	        this.scanStopped = false; 
	        Log.d(logTag, "startScan..."); 
	        // Fetched here: while Bluetooth is off, as it may be when the manager is built, it is null.
	        leScanner = adapter.getBluetoothLeScanner();
	        leScanner.startScan((ScanCallback) scanCallback);
		}   	
    	
    	ret = BluetoothError.ERR_SUCCESS;
    	return ret;
    }
    
    /**
     * scanStopped is set first so results already queued are dropped, and the timer is removed, so
     * a manual stop sends no onScanFinished.
     */
    @SuppressLint("NewApi")
	public void stopScan()
    {
    	this.scanStopped = true;
    	handler.removeCallbacks(stopScanTask);
    	Log.d(logTag, "stopScan..."); 
    	boolean hasLeScanner = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    	if (!hasLeScanner)
    	{
            adapter.stopLeScan(this.leScanCallback);
    	}
    	else
    	{
    		// The scanner is null while Bluetooth is off, and no scan outlives Bluetooth.
    		leScanner = adapter.getBluetoothLeScanner();
    		if (null != leScanner)
    		{
    			leScanner.stopScan((ScanCallback) scanCallback);
    		}
    	}
    }
    
    public boolean cancelDiscovery()
    {
    	boolean ret = false;
    	if (!isEnabled())
    	{
    		return ret;
    	}
    	ret = this.adapter.cancelDiscovery();
    	return ret;
    }
    
    public boolean isDiscovering()
    {
    	boolean ret = false;
    	if (!isEnabled())
    	{
    		return ret;
    	}
    	ret = this.adapter.isDiscovering();
    	return ret;
    }
    
    /**
     * Reports false while Bluetooth is off, whatever the last connection message said.
     */
    public boolean isConnected()
    {
    	boolean ret = false;
    	if (!isEnabled())
    	{
    		return ret;
    	}
    	ret = this.connected;
    	return ret;
    }
    
    /**
     * Errors are reported asynchronously as message 9, not returned. ErrorInfo code 0 means
     * Bluetooth is off, and 1 means a null, empty or invalid MAC. Because commListener is replaced
     * only after these checks, those early errors go to the previously set listener, if any.
     */
    @SuppressLint("NewApi")
	public void connect(String mac, ICommListener listener)
    {
    	if (!isEnabled())
    	{
    		Message msg = handler.obtainMessage(9, new ErrorInfo(0, ""));
			handler.sendMessage(msg);
    		return;
    	}
		if (null == mac)
		{
			Message msg = handler.obtainMessage(9, new ErrorInfo(1, ""));
			handler.sendMessage(msg);
			return;
		}
		if (0 == mac.length() || !isMACValid(mac))
		{
			Message msg = handler.obtainMessage(9, new ErrorInfo(1, ""));
			handler.sendMessage(msg);
			return;
		}
		this.commListener = listener;
		
       	// Same MAC as the stored one and a live client: the client reconnects itself. A refusal
       	// posts error 2 with the MAC as its message.
       	if (null != lastConnectedMac && mac.equalsIgnoreCase(lastConnectedMac) && null != gatt)
       	{
       		if (!gatt.connect()) 
       		{
       			Message msg = handler.obtainMessage(9, new ErrorInfo(2, mac));
     			handler.sendMessage(msg);
       		}
       		else
       		{
       			setLastConnectedDeviceMac(mac);
       		}
       		return;
       	}
        
       	BluetoothDevice device = adapter.getRemoteDevice(mac);
       	// The earlier client is closed, so its registration does not leak.
       	if (null != gatt)
       	{
       		gatt.close();
       	}
       	
       	// autoConnect false makes a direct connection attempt, and its progress arrives through
       	// gattCallback.
       	gatt = device.connectGatt(this.context, false, gattCallback);
    }
    
    /**
     * Scan callback for the pre-LOLLIPOP path; each hit becomes message 1 with the device, RSSI
     * and raw scan record.
     */
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {	
	    @Override
	    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	    {
	    	if (null != handler)
			{
				Message msg = handler.obtainMessage(1, new BleResult(device, rssi, scanRecord));
				handler.sendMessage(msg);
			}
	    }
    };

    /**
     * Payload of message 9. Codes used here are 0 for Bluetooth off, 1 for a bad MAC, 2 for a
     * failed reconnect, 3 for failed service discovery and 4 for a failed read.
     */
    private final class ErrorInfo
    {
    	public int errorCode = 0;
    	public String message = null;
    	public ErrorInfo(int ec, String msg)
    	{
    		this.errorCode = ec;
    		this.message = msg;
    	}
    }
    
    /**
     * Runs outside the handler's thread. Apart from starting service discovery, it only posts
     * messages so that listeners are called on the handler's thread.
     */
    @SuppressLint("NewApi")
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public final void onConnectionStateChange(BluetoothGatt ga, int status, int newState)
        {
            // Only the new state is checked, so connecting and disconnecting states are ignored.
            // On connect, message 4 is posted and then discovery starts on the stored client, and
            // its result comes back as message 6 or error 3.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
				Message msg = handler.obtainMessage(4, new GattResult(ga, null));
				handler.sendMessage(msg);
            	if (null != gatt)
        		{
					gatt.discoverServices();
        		}
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
				Message msg = handler.obtainMessage(5, new GattResult(ga, null));
     			handler.sendMessage(msg);
            }	
        }
        
        @SuppressLint("NewApi")
		@Override
        public final void onServicesDiscovered(BluetoothGatt ga, int status)
        {
        	if (status == BluetoothGatt.GATT_SUCCESS)
        	{
        		Message msg = handler.obtainMessage(6, new GattResult(ga, null));
             	handler.sendMessage(msg);
        	}
        	else
        	{
        		Log.w(logTag, "onServicesDiscovered - status = " + status);      		
		    	Message msg = handler.obtainMessage(9, new ErrorInfo(3, "onServicesDiscovered - status = " + status));
		     	handler.sendMessage(msg);
        	}
        }
        
        @SuppressLint("NewApi")
		@Override
        public final void onCharacteristicRead(BluetoothGatt ga, BluetoothGattCharacteristic characteristic, int status)
        {
        	// A successful read becomes message 7 with the characteristic; any other status
        	// becomes error 4.
        	if (status == BluetoothGatt.GATT_SUCCESS)
        	{
				Message msg = handler.obtainMessage(7, new GattResult(ga, characteristic));
				handler.sendMessage(msg);
        	}
        	else
        	{
        		Log.e(logTag, "onCharacteristicRead - status = " + status);
		    	Message msg = handler.obtainMessage(9, new ErrorInfo(4, "onCharacteristicRead - status = " + status));
		     	handler.sendMessage(msg);
        	}
        	
        }
        
        // Arrives only for characteristics whose notifications were enabled through
        // setCharacteristicNotification.
        @Override
        public final void onCharacteristicChanged(BluetoothGatt ga, BluetoothGattCharacteristic characteristic)
        {	
        	Message msg = handler.obtainMessage(8, new GattResult(ga, characteristic));
			handler.sendMessage(msg);
	    }
    };
    
    /**
     * The client is kept rather than closed, so a later connect to the same stored MAC can reuse
     * it. Does nothing while Bluetooth is off.
     */
    public void disconnect()
    {
    	if (!isEnabled())
    	{
    		return;
    	}
    	this.connected = false;
    	this.scanStopped = false;
    	if (null != gatt)
    	{
    		gatt.disconnect();
    	}
    }
    
    @SuppressLint("NewApi")
	public void release()
    {
    	// Disconnect runs before close, and a running scan is stopped. Nulling gatt makes the next
    	// connect open a new client.
    	disconnect();
    	stopScan();
    	
      	// Unlike disconnect, this close runs even while Bluetooth is off.
      	if (null != gatt) 
      	{
      		gatt.close();
      		gatt = null;
      	}
      	
      	if (null != handler)
      	{
      		// Removing every queued message and timer drops listener calls that were posted before
      		// release.
      		handler.removeCallbacksAndMessages(null);
      	}
      	
      	if (null != adapter)
		{
			adapter.cancelDiscovery();
		}
    }
        
    /**
     * Android accepts only six colon-separated uppercase hex pairs, so a lowercase MAC fails here
     * and connect reports error 1.
     */
    public boolean isMACValid(String mac)
    {
    	return BluetoothAdapter.checkBluetoothAddress(mac);
    }
    
    /**
     * code tells whether a device was found; location is its list index and is meaningful only
     * when code is true.
     */
    public class BoolResult
    {
    	public boolean code = false;
    	public int location = 0;
    	public BoolResult(boolean code, int location)
    	{
    		this.code = code;
    		this.location = location;
    	}
    }
    
    /**
     * Drops null entries, entries without a device and invalid MACs. The first entry for a MAC is
     * kept, so a later result with a new RSSI or record is ignored.
     */
    public void addOne(BleResult one)
    {
    	if (null == one)
    	{
    		return;
    	}
    	if (null == one.device)
    	{
    		return;
    	}
    	String mac = one.device.getAddress();
    	if (!isMACValid(mac))
    	{
    		return;
    	}
    	BoolResult br = isExist(one);
    	if (br.code)
    	{
    		return;
    	}
    	this.devices.add(one);
    }
    
    /**
     * Linear search with a case-insensitive MAC match. With devices A and B listed, B's MAC gives
     * code true and location 1; a miss gives false and 0, and 0 is also a valid index.
     */
    public BoolResult isExist(String mac)
    {
    	BoolResult res = new BoolResult(false, 0);
    	if (null == mac || 0 == mac.length())
    	{
    		return res;
    	}
    	if (!isMACValid(mac))
		{
			return res;
		}
    	if (isDevListEmpty())
    	{
    		return res;
    	}
    	int nIdx = 0;
    	for (BleResult btd : this.devices)
    	{
    		if (btd.device.getAddress().equalsIgnoreCase(mac))
    		{
    			res.code = true;
    			res.location = nIdx;
    			return res;
    		}
    		nIdx ++;
    	}

    	return res;
    }
    
    /**
     * Applies the same checks to the entry's device address, then delegates to the MAC search.
     */
    public BoolResult isExist(BleResult one)
    {
    	BoolResult res = new BoolResult(false, 0);
    	if (null == one)
    	{
    		return res;
    	}
    	if (null == one.device)
    	{
    		return res;
    	}
    	String mac = one.device.getAddress();
    	if (null == mac)
    	{
    		return res;
    	}
    	if (!isMACValid(mac))
		{
			return res;
		}    	
    	return isExist(mac);    	
    }
    
    /**
     * Removes only the first match and stops, so the index shift from remove cannot skip an
     * element. The MAC is not validated here.
     */
    public void deleteOne(String mac)
    {
    	if (null == mac || 0 == mac.length())
    	{
    		return;
    	}
    	for (int i = 0; i < this.devices.size(); i++)
    	{
    		BleResult btd = this.devices.get(i);
    		if (btd.device.getAddress().equalsIgnoreCase(mac))
    		{
    			this.devices.remove(i);
    			break;
    		}
    	}
    }
    
    public void clearAllDevices()
    {
    	this.devices.clear();
    }
    
    /**
     * Returns null for any position outside 0 to size minus 1.
     */
    public BleResult findOne(int pos)
    {
    	BleResult one = null;
    	if (pos < 0 || pos >= this.devices.size())
    	{
    		return one;
    	}
    	one = this.devices.get(pos);
    	return one;
    }
    
    /**
     * Returns the field itself, so changes by the caller change the manager's list.
     */
    public List<BleResult> getDevList()
    {
	    return this.devices;
    }
    
    /**
     * Null until the first connect; Android gives an empty list until service discovery has
     * completed.
     */
    @SuppressLint("NewApi")
	public List<BluetoothGattService> getSupportedGattServices() 
    {
        if (null == this.gatt)
        {
        	return null;
        }
        return this.gatt.getServices();
    }
    
    public boolean isDevListEmpty()
    {
    	if (null == this.devices)
    	{
    		return true;
    	}
    	else if (this.devices.isEmpty())
    	{
    		return true;
    	}
    	return false;
    }
    
    public void setLastConnectedDeviceMac(String mac)
    {
    	this.lastConnectedMac = mac;
    }    

	public String getLastConnectedDeviceMac()
    {
    	return this.lastConnectedMac;
    }
	
    /**
     * false with no client. A successful request later arrives as message 7 or error 4.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) 
    {
        boolean ret = false;
        if (null != this.gatt)
        {
        	ret = this.gatt.readCharacteristic(characteristic);
        }
        return ret;
    }
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) 
    {
        boolean ret = false;
        if (null != this.gatt)
        {
        	ret = this.gatt.setCharacteristicNotification(characteristic, enabled);
        }
        return ret;
    }
    /**
     * false with no client. No write callback is overridden here, so the outcome of the write is
     * not reported to listeners.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        boolean ret = false;
        if (null != this.gatt)
        {
        	ret = this.gatt.writeCharacteristic(characteristic);
        }
        return ret;
    }
}

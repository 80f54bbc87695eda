package cn.telvotec.tools.bluetooth.ble;

/**
 * 扫描回调，在处理器所在线程上调用。
 */
public interface IScanListener {
	/** 发现设备（同一设备可能多次回调） */
	void onScanFound(BleResult result);

	/** 扫描时长已到，扫描结束 */
	void onScanFinished();

	/** 扫描失败，errorCode 为 ScanCallback 的错误码 */
	void onScanFailed(int errorCode);
}

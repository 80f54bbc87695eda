package cn.telvotec.tools.bluetooth.ble;

/**
 * Scan callbacks, called on the handler's thread.
 */
public interface IScanListener {
	/** A device found (the same device may be reported more than once) */
	void onScanFound(BleResult result);

	/** The scan period is over and the scan has ended */
	void onScanFinished();

	/** The scan failed; errorCode is ScanCallback's error code */
	void onScanFailed(int errorCode);
}

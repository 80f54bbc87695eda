/*
 * Adapts a BleHelper, created in the constructor and shared by every method, into a card reader.
 * Scanning, connection, battery and disconnect calls go straight to the helper, and connect also
 * maps the helper's result to the CONNECT_* codes. Each card operation builds a fixed seven-byte
 * command and sends it through SendApdu. SendApdu splits the reply into data and a trailing
 * two-byte status word. The operation counts as successful only when that status equals
 * successStatus (0x90 0x00).
 */
package com.alrilor.ble.cardreader;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.alrilor.ble.util.LogUtil;

import java.util.Arrays;

public class DcCardReader extends BaseCardReader {

    private BleHelper bleHelper;

    public static final int CODE_SUCCESS = 0x0;
    public static final int CODE_FAILED = -1;

    public static final int CONN_STATE_NONE = -1;
    public static final int CONN_STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    public static final int CONN_STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    public static final int CONN_STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;

    /**
     * Codes that connect returns in place of the helper's 0, -1 and -2 results.
     */
    public static final int CONNECT_SUCESS = 77;
    public static final int CONNECT_ERROR = 88;
    public static final int CONNECT_TIMEOUT = 99;

    /*
     * 扩展返回值
     */
    public static final int ERR_CODE_OTHER = -3;//其他异常
    public static final int ERR_CODE_TIMEOUT = -2;//超时
    public static final int ERR_CODE_CARD_NOTFOUND = 3;//未检测到卡片
    public static final int ERR_CODE_CARD_WITHOUTPOWER = 4;//卡片没上电
    public static final int ERR_CODE_CARD_WITHPOWER = 5;//卡片上电


    /**
     * These patterns are compared with Arrays.equals, so lengths must match exactly: a state reply
     * counts only if its data part is exactly one byte.
     */
    private final byte[] successStatus = {(byte) 0x90, 0x00};
    private final byte[] cardNotFoundStatus = {0x00};
    private final byte[] cardWithoutPowerStatus = {0x01};
    private final byte[] cardWithPowerStatus = {0x02};

    public DcCardReader(Context mContext) {
        this.bleHelper = new BleHelper(mContext);
    }

    public boolean init() {
        return bleHelper.init();
    }

    public void setBleScanCallback(BleDeviceScanCallback bleScanCallback) {
        this.bleHelper.bleScanCallback = bleScanCallback;
    }

    public void scanLeDevice() {
        bleHelper.startScan();
    }

    public void stopLeDevice() {
        bleHelper.stopScan();
    }

    public int getConnectState() {
        return bleHelper.getConnectState();
    }

    public int connect(final String address) {
        // 连接设备
        int conResult = this.bleHelper.connect(address);
        // Any helper result other than 0, -1 or -2 falls through as CONNECT_ERROR; for example, -5
        // returns 88.
        int result = CONNECT_ERROR;
        if (conResult == 0) {
            result = CONNECT_SUCESS;
        } else if (conResult == -1) {
            result = CONNECT_ERROR;
        } else if (conResult == -2) {
            result = CONNECT_TIMEOUT;
        }
        return result;
    }

    public void disconnect() {
        this.bleHelper.disconnect();
    }

    public String getBattetyLevel(long timeOut) {
        return this.bleHelper.getBatteryLevel(timeOut);
    }

    /**
     * 获取BLE库版本号
     *
     * @return 版本号字符串
     */
    public static String GetBLELibVersion() {
        return "V0001";
    }

    /**
     * 打开阅读器设备
     *
     * @return 执行结果 CODE_SUCCESS 成功  CODE_FAILED 失败
     */

    @Override
    public long OpenDevice() {
        long result = CODE_SUCCESS;
        byte[] openCmd = new byte[]{(byte) 0xff, 'p', 0x02, 0x00, 0x02, 0x00, 0x02};
        // Sized 1022 so it can hold the data part of the largest reply SendApdu reads, which is
        // 1024 bytes less the two status bytes.
        byte[] revData = new byte[1022];
        byte[] revSW = new byte[2];
        long txLen = SendApdu(openCmd, revData, revSW);
        // A non-positive length is reported as CODE_FAILED here, so the caller cannot tell a
        // timeout from another error.
        if (txLen > 0) {
            if (!Arrays.equals(revSW, successStatus)) {
                result = CODE_FAILED;
            }
        } else {
            result = CODE_FAILED;
        }

        return result;
    }

    /**
     * 关闭阅读器设备
     *
     * @return 执行结果 CODE_SUCCESS 成功  CODE_FAILED 失败  其他为SendApdu的错误码
     */
    @Override
    public long CloseDevice() {
        long result = CODE_SUCCESS;
        byte[] closeCmd = new byte[]{(byte) 0xff, 'p', 0x03, 0x00, 0x02, 0x00, 0x02};
        byte[] revData = new byte[1022];
        byte[] revSW = new byte[2];
        long txLen = SendApdu(closeCmd, revData, revSW);
        if (txLen > 0) {
            if (!Arrays.equals(revSW, successStatus)) {
                result = CODE_FAILED;
            }
        } else {
            // Unlike OpenDevice, a send failure passes SendApdu's own code through, so the caller
            // may see ERR_CODE_TIMEOUT (-2) or ERR_CODE_OTHER (-3) instead of CODE_FAILED.
            result = txLen;
        }
        return result;
    }

    /**
     * 命令发送
     *
     * @param apduCmd   发送命令内容
     * @param revApdu   返回RAPDU(SW1 SW2除外)
     * @param swApdu    返回SW1SW2
     * @return 执行结果:大于0表示实际接收的数据长度(含SW1SW2)  ERR_CODE_TIMEOUT 未收到数据  ERR_CODE_OTHER 其他异常
     */
    @Override
    public long SendApdu(byte[] apduCmd, byte[] revApdu, byte[] swApdu) {
        // Stays ERR_CODE_OTHER when the helper or the command is null, because no transceive is
        // attempted.
        long txLen = ERR_CODE_OTHER;

        if (bleHelper != null && apduCmd != null) {
            try {
                byte[] readBuffer = new byte[1024];
                txLen = bleHelper.transceive(apduCmd, readBuffer, 10000);
                if (txLen > 0) {
                    byte[] realReadBuffer = new byte[(int) txLen];
                    System.arraycopy(readBuffer, 0, realReadBuffer, 0, (int) txLen);
                    // The last two bytes are the status word; for a 5-byte reply, bytes 3 and 4 go
                    // to swApdu and bytes 0 to 2 go to revApdu. A one-byte reply makes this copy
                    // throw, and the catch turns that into ERR_CODE_OTHER.
                    System.arraycopy(realReadBuffer, (int) txLen - 2, swApdu, 0, 2);
                    if (txLen > 2) {
                        // revApdu must hold at least txLen - 2 bytes; otherwise the copy throws
                        // and ERR_CODE_OTHER is returned.
                        System.arraycopy(realReadBuffer, 0, revApdu, 0, (int) txLen - 2);
                    }
                } else {
                    // Any zero or negative length from transceive is reported as a timeout.
                    txLen = ERR_CODE_TIMEOUT;
                }
            } catch (Exception e) {
                LogUtil.e("SendApdu", e.getMessage());
                txLen = ERR_CODE_OTHER;
            }
        }
        return txLen;
    }

    /**
     * 卡复位
     *
     * @return 卡复位信息，获取失败时返回上一次保存的值
     */
    @Override
    public byte[] GetCardATS() {
        // Sends the same bytes as OpenDevice and keeps the data part of the reply as the card
        // information.
        byte[] openCmd = new byte[]{(byte) 0xff, 'p', 0x02, 0x00, 0x02, 0x00, 0x02};
        byte[] revData = new byte[1022];
        byte[] revSW = new byte[2];
        long txLen = SendApdu(openCmd, revData, revSW);
        if (txLen > 0) {
            if (Arrays.equals(revSW, successStatus)) {
                // arrATS is replaced only when the status is 0x90 0x00 and data follows it;
                // otherwise its earlier value is returned unchanged.
                if (txLen > 2) {
                    arrATS = new byte[(int) txLen - 2];
                    System.arraycopy(revData, 0, arrATS, 0, arrATS.length);
                }
            }
        }
        return arrATS;
    }

    /**
     * 获取阅读器状态（是否有卡在感应区）
     *
     * @return long 状态码
     * ERR_CODE_CARD_NOTFOUND     未检测到卡片
     * ERR_CODE_CARD_WITHOUTPOWER 有卡但未上电
     * ERR_CODE_CARD_WITHPOWER    有卡且已经上电
     * CODE_FAILED 其他异常状态
     */
    @Override
    public long GetDeviceState() {
        long result = CODE_FAILED;
        byte[] cardStateCmd = new byte[]{(byte) 0xff, 'p', 0x04, 0x00, 0x02, 0x00, 0x02};
        byte[] revData = new byte[1022];
        byte[] revSW = new byte[2];
        long txLen = SendApdu(cardStateCmd, revData, revSW);
        if (txLen > 0) {
            if (Arrays.equals(revSW, successStatus)) {
                // The single data byte selects the state: 0x00 gives 3, 0x01 gives 4 and 0x02
                // gives 5. Any other value, an empty or longer data part, a wrong status or a send
                // failure leaves CODE_FAILED.
                if (txLen > 2) {
                    byte[] realData = new byte[(int) txLen - 2];
                    System.arraycopy(revData, 0, realData, 0, realData.length);
                    if (Arrays.equals(realData, cardNotFoundStatus)) {
                        result = ERR_CODE_CARD_NOTFOUND;
                    } else if (Arrays.equals(realData, cardWithoutPowerStatus)) {
                        result = ERR_CODE_CARD_WITHOUTPOWER;
                    } else if (Arrays.equals(realData, cardWithPowerStatus)) {
                        result = ERR_CODE_CARD_WITHPOWER;
                    }
                }
            }
        }
        return result;
    }
}

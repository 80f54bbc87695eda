package com.alrilor.ble.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * BLE link to the card reader. The reader offers one service with a write characteristic for
 * commands and a notify characteristic for replies. Both directions carry frames made of a
 * two-byte big-endian length and the APDU, cut into 20-byte packets (the default ATT payload).
 * GATT callbacks arrive on a binder thread, so connect, transceive and getBatteryLevel block on
 * a lock until the callback they need has come or their time is up.
 */
public class BleHelper {
    static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final long CONNECT_TIMEOUT = 5000;

    /**
     * Set through DcCardReader.setBleScanCallback; receives what startScan finds.
     */
    BleDeviceScanCallback bleScanCallback;

    private final Context context;
    private final Object lock = new Object();
    private BluetoothAdapter adapter;
    // The fields below are guarded by lock.
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private int connectState = DcCardReader.CONN_STATE_NONE;
    private int setup;// 0 pending, 1 ready, -1 failed
    private int writeStatus;// -1 until onCharacteristicWrite
    private int rxLength = -1;// -1 until the first packet of a reply frame has come
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private String battery;

    public BleHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return true when the phone has a Bluetooth adapter and it is on
     */
    public boolean init() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (bleScanCallback != null) {
                bleScanCallback.onBleDeviceFound(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        }
    };

    /**
     * Scans until stopScan; needs init first. The scanner is null while Bluetooth is off.
     */
    public void startScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Connects, discovers the reader's service and enables its notifications.
     *
     * @return 0 ready, -1 error (bad address, refused, no reader service), -2 timeout
     */
    public int connect(String address) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return -1;
        }
        disconnect();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        int result;
        synchronized (lock) {
            setup = 0;
            connectState = BluetoothProfile.STATE_CONNECTING;
            gatt = device.connectGatt(context, false, gattCallback);
            if (gatt == null) {
                connectState = DcCardReader.CONN_STATE_NONE;
                return -1;
            }
            waitFor(System.nanoTime() + CONNECT_TIMEOUT * 1000000L, new Condition() {
                @Override
                public boolean isMet() {
                    return setup != 0;
                }
            });
            if (setup == 1) {
                return 0;
            }
            result = setup == 0 ? -2 : -1;
        }
        disconnect();
        return result;
    }

    /**
     * @return a BluetoothProfile state, or DcCardReader.CONN_STATE_NONE before any connect
     */
    public int getConnectState() {
        synchronized (lock) {
            return connectState;
        }
    }

    public void disconnect() {
        BluetoothGatt g;
        synchronized (lock) {
            g = gatt;
            gatt = null;
            writeChar = null;
        }
        if (g != null) {
            g.disconnect();
            g.close();
            synchronized (lock) {
                connectState = BluetoothProfile.STATE_DISCONNECTED;
                lock.notifyAll();
            }
        }
    }

    /**
     * Reads the standard Battery Level characteristic.
     *
     * @return the level in percent, or null when it could not be read in time
     */
    public String getBatteryLevel(long timeOut) {
        synchronized (lock) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(BATTERY_SERVICE_UUID);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(BATTERY_LEVEL_UUID);
            battery = null;
            Condition read = new Condition() {
                @Override
                public boolean isMet() {
                    return battery != null;
                }
            };
            if (c == null || !gatt.readCharacteristic(c)
                    || !waitFor(System.nanoTime() + timeOut * 1000000L, read)) {
                return null;
            }
            return battery.isEmpty() ? null : battery;
        }
    }

    /**
     * Sends one APDU to the reader and waits for its reply.
     *
     * @return the reply length (data and SW1 SW2) copied to readBuffer, 0 when no complete reply
     * came within timeoutMs, -1 when not connected or a write failed
     */
    public int transceive(byte[] cmd, byte[] readBuffer, long timeoutMs) {
        synchronized (lock) {
            BluetoothGatt g = gatt;
            BluetoothGattCharacteristic w = writeChar;
            if (g == null || w == null) {
                return -1;
            }
            long deadline = System.nanoTime() + timeoutMs * 1000000L;
            rxLength = -1;
            rx.reset();
            byte[] frame = new byte[cmd.length + 2];
            frame[0] = (byte) (cmd.length >> 8);
            frame[1] = (byte) cmd.length;
            System.arraycopy(cmd, 0, frame, 2, cmd.length);
            Condition written = new Condition() {
                @Override
                public boolean isMet() {
                    return writeStatus >= 0;
                }
            };
            for (int off = 0; off < frame.length; off += PACKET_SIZE) {
                // One write with response at a time: the next packet waits for onCharacteristicWrite.
                writeStatus = -1;
                w.setValue(Arrays.copyOfRange(frame, off, Math.min(frame.length, off + PACKET_SIZE)));
                if (!g.writeCharacteristic(w) || !waitFor(deadline, written)
                        || writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    return -1;
                }
            }
            Condition replied = new Condition() {
                @Override
                public boolean isMet() {
                    return rxLength >= 0 && rx.size() >= rxLength;
                }
            };
            if (!waitFor(deadline, replied)) {
                return 0;
            }
            System.arraycopy(rx.toByteArray(), 0, readBuffer, 0, rxLength);
            return rxLength;
        }
    }

    /**
     * What waitFor waits for; checked with lock held.
     */
    private interface Condition {
        boolean isMet();
    }

    /**
     * Waits on lock, which the caller holds, until done or the deadline (System.nanoTime).
     */
    private boolean waitFor(long deadline, Condition done) {
        try {
            while (!done.isMet()) {
                long left = (deadline - System.nanoTime()) / 1000000L;
                if (left <= 0) {
                    return false;
                }
                lock.wait(left);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (lock) {
                if (g != gatt) {
                    return;
                }
                connectState = newState;
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    writeChar = null;
                    if (setup == 0) {
                        setup = -1;
                    }
                }
                lock.notifyAll();
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && !g.discoverServices()) {
                onServicesDiscovered(g, BluetoothGatt.GATT_FAILURE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService s = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE_UUID) : null;
            BluetoothGattCharacteristic w = s == null ? null : s.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic n = s == null ? null : s.getCharacteristic(NOTIFY_UUID);
            boolean ok = w != null && n != null && g.setCharacteristicNotification(n, true);
            BluetoothGattDescriptor cccd = ok ? n.getDescriptor(CCCD_UUID) : null;
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = g.writeDescriptor(cccd);
            }
            synchronized (lock) {
                if (g == gatt) {
                    writeChar = ok ? w : null;
                    setup = ok ? 1 : -1;
                    lock.notifyAll();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (lock) {
                writeStatus = status;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue();
            synchronized (lock) {
                battery = status == BluetoothGatt.GATT_SUCCESS && v != null && v.length > 0
                        ? String.valueOf(v[0] & 0xff) : "";
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] packet = c.getValue();
            if (!NOTIFY_UUID.equals(c.getUuid()) || packet == null) {
                return;
            }
            synchronized (lock) {
                if (rxLength < 0) {
                    // The first packet of a frame starts with the length.
                    if (packet.length < 2) {
                        return;
                    }
                    rxLength = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
                    rx.write(packet, 2, packet.length - 2);
                } else {
                    rx.write(packet, 0, packet.length);
                }
                lock.notifyAll();
            }
        }
    };
}

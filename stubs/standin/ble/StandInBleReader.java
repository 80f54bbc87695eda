// Stand-in for a BLE contactless card reader (a device) under Robolectric's Bluetooth shadows: it
// advertises to the running scans (BluetoothAdapter.startLeScan and BluetoothLeScanner), accepts a
// GATT connection through ShadowBluetoothDevice's connection interceptor, and serves the reader
// profile that com.alrilor.ble.cardreader.BleHelper speaks: service FFF0, commands written to
// FFF2, replies notified on FFF1, each frame a two-byte big-endian length and the APDU cut into
// 20-byte packets; plus the standard Battery service. It answers the reader commands FF 'p' 02
// (power on, with the ATS), 03 (power off) and 04 (card state: 00 no card, 01 card without power,
// 02 card powered) and passes every other APDU to the StandInEidCard in it. The reader may be empty.
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.card.StandInEidCard;

public class StandInBleReader {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 20;
    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final long LINK_SETUP_MS = 20;
    private static final int RSSI = -55;
    // ISO 14443-4 ATS the reader reports on power on: TL, T0 (FSCI 256 bytes), TA, TB, TC; the
    // card has no historical bytes.
    private static final byte[] ATS = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};

    /** The charge the reader reports in its Battery Level characteristic, in percent. */
    public static final int BATTERY_PERCENT = 80;

    private final String address;
    private final StandInEidCard card;
    private final BluetoothDevice device;
    private final byte[] advertisement;
    private final Handler main = new Handler(Looper.getMainLooper());
    // The reader's own processor: connections and commands are handled here, off the phone's threads.
    private final ScheduledExecutorService radio;
    private volatile boolean on = true;
    private boolean powered;

    /**
     * Switches a reader on at the given address; card may be null for a reader with no card.
     */
    public StandInBleReader(String address, String name, StandInEidCard card) {
        this.address = address;
        this.card = card;
        radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-ble-" + address);
            t.setDaemon(true);
            return t;
        });
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        // Advertising data: flags (LE general discoverable, no BR/EDR) and the complete local name.
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        advertisement = new byte[5 + n.length];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (n.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(n, 0, advertisement, 5, n.length);
        main.post(advertise);
    }

    /**
     * Switches the reader off: it stops advertising, refuses new connections and stops answering.
     */
    public void switchOff() {
        on = false;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!on) {
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadow.getLeScanCallbacks())) {
                    cb.onLeScan(device, RSSI, advertisement);
                }
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
                    for (ScanCallback cb : shadowScanner.getScanCallbacks()) {
                        cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device,
                                ScanRecord.parseFromBytes(advertisement), RSSI, SystemClock.elapsedRealtimeNanos()));
                    }
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * A phone called connectGatt: offer the services and report the connection once the link is up.
     */
    private void accept(BluetoothGatt gatt) {
        if (!on) {
            return;
        }
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        BluetoothGattService reader = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        link.write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        link.notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        link.notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        reader.addCharacteristic(link.write);
        reader.addCharacteristic(link.notify);
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{BATTERY_PERCENT});
        battery.addCharacteristic(level);
        shadow.addDiscoverableService(reader);
        shadow.addDiscoverableService(battery);
        shadow.allowCharacteristicNotification(link.notify);
        shadow.setGattCallback(link);
        radio.schedule(() -> {
            if (on) {
                shadow.notifyConnection(address);
            }
        }, LINK_SETUP_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * One connection: passes the GATT callbacks on to the phone's callback and takes the command
     * packets the phone writes.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;
        BluetoothGattCharacteristic write;
        BluetoothGattCharacteristic notify;
        final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        int rxLength = -1;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            phone.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicWrite(g, c, status);
            if (c == write) {
                byte[] packet = c.getValue().clone();
                radio.execute(() -> receive(packet));
            }
        }

        private void receive(byte[] packet) {
            if (!on) {
                return;
            }
            if (rxLength < 0) {
                rxLength = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
                rx.reset();
                rx.write(packet, 2, packet.length - 2);
            } else {
                rx.write(packet, 0, packet.length);
            }
            if (rx.size() < rxLength) {
                return;
            }
            byte[] reply = answer(Arrays.copyOf(rx.toByteArray(), rxLength));
            rxLength = -1;
            byte[] frame = new byte[reply.length + 2];
            frame[0] = (byte) (reply.length >> 8);
            frame[1] = (byte) reply.length;
            System.arraycopy(reply, 0, frame, 2, reply.length);
            for (int off = 0; off < frame.length; off += PACKET) {
                byte[] part = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + PACKET));
                notify.setValue(part);
                phone.onCharacteristicChanged(gatt, notify, part);
            }
        }
    }

    private byte[] answer(byte[] cmd) {
        if (cmd.length >= 3 && cmd[0] == (byte) 0xFF && cmd[1] == 'p') {
            switch (cmd[2]) {
                case 0x02:
                    if (card == null) {
                        return new byte[]{0x6A, (byte) 0x82};// no card to power
                    }
                    powered = true;
                    byte[] reply = Arrays.copyOf(ATS, ATS.length + 2);
                    reply[ATS.length] = (byte) 0x90;
                    return reply;
                case 0x03:
                    powered = false;
                    return new byte[]{(byte) 0x90, 0x00};
                case 0x04:
                    return new byte[]{(byte) (card == null ? 0 : powered ? 2 : 1), (byte) 0x90, 0x00};
                default:
                    return new byte[]{0x6D, 0x00};
            }
        }
        if (!powered) {
            return new byte[]{0x69, (byte) 0x85};// card not powered
        }
        return card.transmit(cmd);
    }
}

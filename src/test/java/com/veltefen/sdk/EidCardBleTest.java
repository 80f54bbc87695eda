/*
 * Robolectric tests for the card reader path over Bluetooth Low Energy, running against a
 * StandInBleReader that each test builds and the scan then finds. scan() drives the SDK the way
 * its caller does: it scans, hands every result to addOne and stops, returning an EidCardBlueTooth
 * that can connect and yield a reader for EidCardFactory. Other tests work BluetoothMgr and
 * BluetoothUtil directly, covering scan timers, GATT connect, notify, write, read and release,
 * plus the error codes. setUp clears the static singletons before each test. Listener callbacks
 * append their names to events, so a test can assert the exact order. Time moves through idle,
 * which advances the looper clock, or through waitUntil, which waits on real threads.
 */
package com.veltefen.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.alrilor.ble.cardreader.DcCardReader;
import com.veltefen.sdk.entity.VelteFenSignAlg;
import com.veltefen.sdk.impl.EidCardImplForBle;
import com.veltefen.sdk.utils.BluetoothUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import cn.telvotec.tools.bluetooth.BluetoothError;
import cn.telvotec.tools.bluetooth.BluetoothMgr;
import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;
import standin.ble.StandInBleReader;
import standin.card.StandInEidCard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EidCardBleTest {
    /**
     * Written in upper case; the lower-case form of the same address is used in
     * bluetoothMgrScansConnectsAndTalks.
     */
    private static final String MAC = "00:11:22:AA:BB:01";
    private static final byte[] CARRIER = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final String PIN = "123456";
    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    /**
     * Names of scan and GATT callbacks in the order they arrive, checked as whole lists by several
     * tests.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The SDK keeps process-wide singletons, while every test has a new adapter.
        ReflectionHelpers.setStaticField(BluetoothUtil.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BluetoothMgr.class, "instance", null);
        ReflectionHelpers.setStaticField(EidCardImplForBle.class, "cardReader", null);
        // Each test takes the default adapter and enables it before any scan or connect.
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
    }

    /**
     * Advances the main looper's clock, which fires delayed messages such as the ten-second scan
     * timeouts these tests start.
     */
    private static void idle(long seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Used for work done off the main thread: at most 1000 rounds of idling plus 20 ms sleep, then
     * a final assert, so a condition that never comes true fails the test rather than hanging it.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Found results go to the caller's list; only scan end and scan failure are written to events.
     */
    private IScanListener scanListener(List<BleResult> found) {
        return new IScanListener() {
            public void onScanFound(BleResult result) {
                found.add(result);
            }

            public void onScanFinished() {
                events.add("finished");
            }

            public void onScanFailed(int errorCode) {
                events.add("failed");
            }
        };
    }

    /** Scans as the SDK's caller does: every result found goes to addOne. */
    private EidCardBlueTooth scan() throws EidCardException {
        EidCardBlueTooth ble = EidCardFactory.getEidCardImplForBle(context);
        List<BleResult> found = new ArrayList<>();
        ble.scanBleReader(10000, scanListener(found));
        // One clock second is enough for the reader to be reported, and it is far short of the
        // 10000 ms timeout.
        idle(1);
        for (BleResult r : found) {
            ble.addOne(r);
        }
        // Stopping here means the scan timer must not report later, which
        // scanConnectAndCardCallsOverTheReader checks.
        ble.stopScan();
        return ble;
    }

    @Test
    public void scanConnectAndCardCallsOverTheReader() throws Exception {
        StandInEidCard card = StandInEidCard.eidCard(PIN, 3, CARRIER, new byte[]{0x11, 0x00}, null);
        new StandInBleReader(MAC, "BLE Reader", card);
        EidCardBlueTooth ble = scan();
        assertTrue(ble.isEnabled());
        assertEquals(1, ble.getBleList().size());
        assertEquals(MAC, ble.getBleList().get(0).device.getAddress());
        // The stopped scan has removed its callback from the adapter's LE scan callbacks.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Ten more seconds pass the point where the scan timeout would have fired, yet no finished
        // event may appear.
        idle(10);
        assertFalse(events.contains("finished"));

        ble.connectBleDevice(0);
        assertTrue(ble.isConnected());
        // The card instance talks to the card through the reader of the connected device.
        EidCard eid = EidCardFactory.getEidCardInstanceForBluetooth(ble.getDcCardReader());
        assertTrue(eid.isEidCard());
        assertEquals("AQIDBAUGBwg=", eid.getCarrierId());
        JSONObject cert = new JSONObject(eid.getEidCertId());
        assertEquals(card.certificate().getSerialNumber().toString(16).toUpperCase(), cert.getString("eid_sn"));
        eid.verifyPIN(PIN);
        List<VelteFenSignAlg> algs = eid.getSignList();
        // 20 is the algorithm value that sign accepts below, checked with SHA1withRSA against the
        // card certificate.
        assertEquals(20, algs.get(0).getSignAlgValue());
        // 300 zero bytes.
        byte[] data = new byte[300];
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initVerify(card.certificate().getPublicKey());
        rsa.update(data);
        assertTrue(rsa.verify(eid.sign(PIN, data, 20)));
        // sign ends by powering the card off: a new instance powers it on again
        eid = EidCardFactory.getEidCardInstanceForBluetooth(ble.getDcCardReader());
        byte[] mac = eid.mac(data, 10);
        // Algorithm 10 gives a 32-byte MAC.
        assertEquals(32, mac.length);

        ble.doBleDisconnect();
        assertFalse(ble.isConnected());
        ble.clearAllDevices();
        assertTrue(ble.isDevListEmpty());
    }

    @Test
    public void bluetoothMgrScansConnectsAndTalks() throws Exception {
        // A reader with no card: this test only covers scanning and GATT traffic.
        new StandInBleReader(MAC, "BLE Reader", null);
        BluetoothMgr mgr = BluetoothMgr.getInstance(context);
        List<BleResult> found = new ArrayList<>();
        assertEquals(BluetoothError.ERR_SUCCESS, mgr.startScan(10000, scanListener(found)));
        idle(1);
        BleResult reader = found.get(0);
        mgr.addOne(reader);
        // Adding the second result leaves the list at one entry, as the next assertion expects.
        mgr.addOne(found.get(1));
        assertEquals(1, mgr.getDevList().size());
        assertEquals(MAC, reader.device.getAddress());
        assertTrue(mgr.isExist(MAC).code);
        assertSame(reader, mgr.findOne(0));
        // findOne takes a list index, and an index past the end gives null.
        assertNull(mgr.findOne(1));
        mgr.deleteOne(MAC);
        assertTrue(mgr.isDevListEmpty());
        idle(10);
        // deleteOne did not stop the scan, so after ten seconds the timer ends it and reports
        // finished exactly once.
        assertEquals("[finished]", events.toString());

        BluetoothGatt[] gatt = new BluetoothGatt[1];
        BluetoothGattCharacteristic[] value = new BluetoothGattCharacteristic[1];
        ICommListener comm = new ICommListener() {
            public void onConnected(BluetoothGatt g) {
                gatt[0] = g;
                events.add("connected");
            }

            public void onDisconnected(BluetoothGatt g) {
                events.add("disconnected");
            }

            public void onServicesDiscovered(BluetoothGatt g) {
                events.add("services");
            }

            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c) {
                value[0] = c;
                events.add("read");
            }

            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                value[0] = c;
                events.add("changed");
            }

            public void onError(int errorCode, String message) {
                events.add("error" + errorCode);
            }
        };
        // Clearing here makes the final sequence count from this connect on.
        events.clear();
        mgr.connect(MAC, comm);
        waitUntil(() -> events.contains("services"));
        assertTrue(mgr.isConnected());
        BluetoothGattService service = null;
        BluetoothGattCharacteristic level = null;
        // The reader's service is the one that has the fff1 characteristic; the other service
        // provides the standard Battery Level characteristic 2a19.
        for (BluetoothGattService s : mgr.getSupportedGattServices()) {
            if (s.getCharacteristic(uuid("fff1")) != null) {
                service = s;
            } else {
                level = s.getCharacteristic(uuid("2a19"));
            }
        }
        BluetoothGattCharacteristic notify = service.getCharacteristic(uuid("fff1"));
        // Notification must be on, or the reply to the write below would never arrive as
        // onCharacteristicChanged.
        assertTrue(mgr.setCharacteristicNotification(notify, true));
        // card state command in the reader's framing: length, then the APDU
        BluetoothGattCharacteristic write = service.getCharacteristic(uuid("fff2"));
        write.setValue(new byte[]{0, 7, (byte) 0xFF, 'p', 0x04, 0x00, 0x02, 0x00, 0x02});
        assertTrue(mgr.writeCharacteristic(write));
        waitUntil(() -> events.contains("changed"));
        // The reply comes back as a notification in the same framing, length first.
        assertArrayEquals(new byte[]{0, 3, 0, (byte) 0x90, 0}, value[0].getValue());
        assertTrue(mgr.readCharacteristic(level));
        waitUntil(() -> events.contains("read"));
        assertEquals(StandInBleReader.BATTERY_PERCENT, value[0].getValue()[0]);

        mgr.connect("00:11:22:aa:bb:01", comm);
        mgr.disconnect();
        waitUntil(() -> events.contains("disconnected"));
        assertFalse(mgr.isConnected());
        mgr.release();
        // release closes the GATT handed to onConnected.
        assertTrue(shadowOf(gatt[0]).isClosed());
        adapter.disable();
        // With the adapter off, startScan refuses at once and calls no scan listener, so no failed
        // event appears.
        assertEquals(BluetoothError.ERR_NOT_ENABLED, mgr.startScan(10000, scanListener(found)));
        mgr.connect(MAC, comm);
        idle(1);
        // Between the read and the disconnect, error 1 appears, and error 0 follows the
        // disconnect.
        assertEquals("[connected, services, changed, read, error1, disconnected, error0]", events.toString());
    }

    @Test
    public void bluetoothMgrScanTimersScannerAndGatt() {
        // With scanning not always available and the adapter off, the manager is built while no LE
        // scanner can be had.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.disable();
        BluetoothMgr mgr = BluetoothMgr.getInstance(context);
        // Stopping a scan that never started must not throw.
        mgr.stopScan();
        adapter.enable();
        List<BleResult> found = new ArrayList<>();
        // built while Bluetooth was off: the scanner is taken when the scan starts
        assertEquals(BluetoothError.ERR_SUCCESS, mgr.startScan(10000, scanListener(found)));
        // Trace in clock seconds: a start at 0 sets a timer for 10, the stop comes at 5, and
        // idling to 11 passes that timer.
        idle(5);
        // a stopped scan's timer reports nothing, also after disconnect clears the stop flag
        mgr.stopScan();
        mgr.disconnect();
        idle(6);
        // nor does an earlier scan's timer end a new scan
        mgr.startScan(10000, scanListener(found));
        idle(5);
        mgr.startScan(10000, scanListener(found));
        idle(6);
        // BluetoothMgr scans through BluetoothLeScanner, so its callbacks are checked there.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(events.isEmpty());
        mgr.release();
        // release unregisters the running scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        mgr.connect(MAC, null);
        mgr.connect("00:11:22:AA:BB:02", null);
        // Connecting to a second address closes the GATT opened for the first one.
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void bluetoothUtilScanTimersAndGatt() {
        // BluetoothUtil registers scans as LE scan callbacks on the adapter itself, which is where
        // the checks below look.
        BluetoothUtil util = BluetoothUtil.getInstance(context);
        List<BleResult> found = new ArrayList<>();
        util.startScan(10000, scanListener(found));
        // The start at 0 sets a timer for 10; the start at 5 sets one for 15, and idling to 11
        // fires the first timer during the second scan.
        idle(5);
        // an earlier scan's timer does not end a new scan
        util.startScan(10000, scanListener(found));
        idle(6);
        assertTrue(events.isEmpty());
        // a stopped scan's timer reports nothing, also after disconnect clears the stop flag
        util.stopScan();
        util.disconnect();
        idle(6);
        util.startScan(10000, scanListener(found));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(events.isEmpty());
        util.release();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        util.connect(MAC, null);
        // A second connect to the same address opens a new GATT and closes the first one.
        util.connect(MAC, null);
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    /**
     * Expands a 16-bit id into the standard Bluetooth base UUID.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void connectFailsWithoutAdapterOrAnsweringReader() throws Exception {
        StandInBleReader reader = new StandInBleReader(MAC, "BLE Reader", null);
        EidCardBlueTooth ble = scan();
        // Once the reader stops answering, the device found by the scan can no longer be
        // connected.
        reader.switchOff();
        assertEquals(ErrorCodes.ERR_BLE_NOT_CONNECTED, EidCardNfcTest.error(() -> ble.connectBleDevice(0)));
        assertFalse(ble.isConnected());
        // When the adapter reports no Bluetooth support, connect fails earlier, with the init
        // error rather than the not-connected one.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(ErrorCodes.ERR_BLE_INIT, EidCardNfcTest.error(() -> ble.connectBleDevice(0)));
    }

    @Test
    public void readerWithoutCardItsOwnCallsAndSilence() throws Exception {
        StandInBleReader reader = new StandInBleReader(MAC, "BLE Reader", null);
        EidCardBlueTooth ble = scan();
        ble.connectBleDevice(0);
        DcCardReader dc = ble.getDcCardReader();
        // With no card in the reader, building the card instance fails with ERR_CARD_CALL.
        assertEquals(ErrorCodes.ERR_CARD_CALL, EidCardNfcTest.error(() -> EidCardFactory.getEidCardInstanceForBluetooth(dc)));
        assertEquals(DcCardReader.ERR_CODE_CARD_NOTFOUND, dc.GetDeviceState());
        // DcReader wraps the same reader and reports its own long codes for the missing card.
        assertEquals(0xE0150003L, new DcReader(dc).getDeviceState());
        assertEquals(0xE0150005L, new DcReader(dc).openDevice());
        List<String> seen = new ArrayList<>();
        // The reader's own scan path reports devices through this callback, apart from the SDK's
        // scan listeners.
        dc.setBleScanCallback((device, rssi, record) -> seen.add(device.getAddress()));
        dc.scanLeDevice();
        idle(1);
        dc.stopLeDevice();
        assertEquals(MAC, seen.get(0));
        // The battery level comes back as the decimal text of the reader's percentage.
        assertEquals(String.valueOf(StandInBleReader.BATTERY_PERCENT), dc.getBattetyLevel(1000));

        reader.switchOff();
        // Once the reader is switched off, SendApdu gives a timeout; the buffers are for the
        // response and for the two status bytes.
        assertEquals(DcCardReader.ERR_CODE_TIMEOUT, dc.SendApdu(new byte[]{0, (byte) 0xA4, 4, 0}, new byte[1022], new byte[2]));
    }
}

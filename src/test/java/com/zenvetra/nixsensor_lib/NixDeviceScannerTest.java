/*
 * Robolectric tests of NixDeviceScanner using the shadow Bluetooth adapter. They build BLE
 * advertisement bytes, feed them to the LE scan callback the scanner registered, and record what
 * reaches the test's own callback. Advancing the main looper with idle or idleFor runs posted
 * deliveries and scan timeouts, which checks that a scan stops after its own time and that a
 * disabled adapter gets an enable request instead of a scan.
 */
package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NixDeviceScannerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private final List<byte[]> found = new ArrayList<byte[]>();
    /**
     * Keeps the raw advertisement bytes of each forwarded device, in arrival order.
     */
    private final BluetoothAdapter.LeScanCallback callback = (device, rssi, bytes) -> found.add(bytes);

    @Before
    public void bluetooth() {
        // Fetched before every test so each test sets the enabled state on the adapter it then
        // inspects.
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Advertisement data: a flags field, then the complete local name. */
    private static byte[] advertisement(String name) {
        // Two AD structures, each a length byte counting the type byte plus data: [2, 0x01 flags,
        // 0x06] and [name length + 1, 0x09 local name, name bytes]. For "Nix QC" that is 11 bytes
        // with bytes[3] = 7; using name.length() as the byte count fits only single-byte
        // characters.
        byte[] bytes = new byte[3 + 2 + name.length()];
        bytes[0] = 2;
        bytes[1] = 0x01;
        bytes[2] = 0x06;
        bytes[3] = (byte) (name.length() + 1);
        bytes[4] = 0x09;
        System.arraycopy(name.getBytes(), 0, bytes, 5, name.length());
        return bytes;
    }

    @Test
    public void scanForwardsOnlyNixDevicesUntilTheTimeout() {
        shadowOf(adapter).setEnabled(true);
        NixDeviceScanner scanner = new NixDeviceScanner(application);
        scanner.startDevicesScan(callback, 5000);
        assertTrue(scanner.isScanning());

        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        byte[] nix = advertisement("Nix Mini 2");
        // Of these four records only "Nix Mini 2" is expected through; the longer name, the other
        // device and a record whose name field has length 0 are all dropped.
        scan.onLeScan(device, -60, nix);
        scan.onLeScan(device, -60, advertisement("Nix Mini 2 Pro"));
        scan.onLeScan(device, -60, advertisement("Kitchen Speaker"));
        scan.onLeScan(device, -60, new byte[] { 2, 0x01, 0x06, 0 });
        // Forwarding is posted to the main looper, so it is run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        assertArrayEquals(nix, found.get(0));

        // After the full 5000 ms the scan ends and its LE callback is unregistered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(scanner.isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aNewScanRunsItsOwnTimeAndEndsEvenWithBluetoothOff() {
        shadowOf(adapter).setEnabled(true);
        NixDeviceScanner scanner = new NixDeviceScanner(application);
        scanner.startDevicesScan(callback, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The second start at 3000 ms restarts the timing: at 6000 ms the first timeout has
        // passed, yet the scan is still running.
        scanner.startDevicesScan(callback, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(scanner.isScanning());

        shadowOf(adapter).setEnabled(false);
        // At 8000 ms, 5000 ms after the second start, the scan has ended even though Bluetooth was
        // switched off meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(scanner.isScanning());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndDoesNotScan() {
        shadowOf(adapter).setEnabled(false);
        NixDeviceScanner scanner = new NixDeviceScanner(application);
        scanner.startDevicesScan(callback);

        // With Bluetooth off the scanner starts the ACTION_REQUEST_ENABLE activity and registers
        // no LE callback.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(application).getNextStartedActivity().getAction());
        assertFalse(scanner.isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void nameIsReadFromTheLocalNameField() {
        assertEquals("Nix QC", NixDeviceScanner.parseAdvertisementDataToName(advertisement("Nix QC")));
        // The name field claims length 7, meaning six name bytes, but only three follow, so the
        // result is null rather than a partial "Nix".
        assertNull(NixDeviceScanner.parseAdvertisementDataToName(new byte[] { 2, 0x01, 0x06, 7, 0x09, 'N', 'i', 'x' }));
    }
}

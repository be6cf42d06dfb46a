/*
 * Checks, on Robolectric shadows, how the bridge answers the page: permission checks and prompts,
 * adapter state, paired-device JSON, connection reuse and device choice, and printing with its
 * error messages in a fixed order. Each test starts with Bluetooth on, both runtime permissions
 * granted and a freshly launched activity. It then changes one shadow at a time to reach a branch.
 * Replies are parsed as JSON and compared either by field or as a whole string.
 */
package com.lanlatix.digitjodi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The bridge as the page reaches it: the one that a launched MainActivity lends its WebView. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterBridgeTest {
    /**
     * Three distinct addresses: tests pair the first two, but never UNPAIRED, so connecting to
     * UNPAIRED exercises the bridge's fallback choice.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String SCALE = "66:77:88:99:AA:BB";
    private static final String UNPAIRED = "12:34:56:78:9A:BC";
    private static final byte[] RECEIPT = {0x1B, 0x40, 'T', 'o', 't', 'a', 'l', ' ', '9', '\n', 0x1D, 0x56, 0x00};
    /**
     * The page hands print data over as Base64; NO_WRAP keeps it on one line, and the bridge must
     * decode it back to exactly RECEIPT.
     */
    private static final String DATA = Base64.encodeToString(RECEIPT, Base64.NO_WRAP);

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowActivity activity;
    private ShadowBluetoothAdapter adapter;
    private BluetoothPrinterBridge bridge;

    @Before
    public void launch() {
        // Grants both permissions so each test starts with nothing to request; tests deny one to
        // reach the permission branches.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        bridge = launchBridge();
    }

    /**
     * Launches a fresh MainActivity and takes the bridge it registered, so tests use the very
     * instance the page would; it also resets activity for permission and intent checks.
     */
    private BluetoothPrinterBridge launchBridge() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        activity = shadowOf(main);
        WebView webView = main.findViewById(R.id.webView);
        return (BluetoothPrinterBridge) shadowOf(webView).getJavascriptInterface("BluetoothPrinter");
    }

    @After
    public void disconnect() {
        // Closes any connection a test left open so the next one starts unconnected.
        bridge.disconnect();
    }

    private static BluetoothDevice device(String address, String name) {
        // A null name is kept as given, which lets a test reach the bridge's Unknown Device
        // fallback.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void pair(BluetoothDevice... devices) {
        // LinkedHashSet keeps the given order, which the JSON and first-paired-device assertions
        // rely on; pair() with no devices empties the bonded set.
        adapter.setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    /** The sink of the one socket that the shadow devices hand out. */
    private static InputStream printer() throws Exception {
        // The UUID makes no difference, because every call yields the same socket.
        return shadowOf(ShadowBluetoothDevice.newInstance(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getOutputStreamSink();
    }

    private static byte[] printed() throws Exception {
        InputStream sink = printer();
        // Reading everything available drains the sink, so the second check in a test sees only
        // bytes written after the first.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    private static String message(String reply) throws Exception {
        JSONObject json = new JSONObject(reply);
        // Every error reply must carry success false; the message is returned for exact
        // comparison.
        assertFalse(reply, json.getBoolean("success"));
        return json.getString("message");
    }

    @Test
    public void isNativeApp() {
        assertTrue(bridge.isNativeApp());
    }

    @Test
    public void permissionsAreCheckedAndOnlyTheMissingOnesRequested() {
        assertTrue(bridge.hasPermissions());
        bridge.requestPermissions();
        assertNull("nothing is missing, so nothing is asked", activity.getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(bridge.hasPermissions());
        bridge.requestPermissions();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // With only BLUETOOTH_CONNECT denied, the request names just that one, under the bridge's
        // own request code.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        assertEquals(BluetoothPrinterBridge.PERMISSION_REQUEST_CODE, request.requestCode);
    }

    @Test
    public void bluetoothStateAndSettings() {
        assertTrue(bridge.isBluetoothEnabled());
        adapter.setEnabled(false);
        assertFalse(bridge.isBluetoothEnabled());

        bridge.openBluetoothSettings();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, activity.getNextStartedActivity().getAction());

        // With activity checking on, no activity resolves the settings action, so the start fails
        // and the bridge must show its toast instead.
        shadowOf(app).checkActivities(true);
        bridge.openBluetoothSettings();
        assertEquals("Cannot open Bluetooth settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairedDevicesAsJsonAndNoneWithoutPermission() throws Exception {
        pair(device(PRINTER, "BT Printer"), device(SCALE, null));
        // Devices come back in pairing order, and a null name becomes Unknown Device.
        assertEquals("[{\"name\":\"BT Printer\",\"address\":\"" + PRINTER + "\"},"
                + "{\"name\":\"Unknown Device\",\"address\":\"" + SCALE + "\"}]", bridge.getPairedDevices());

        // Without CONNECT the list is empty, and the bridge also asks for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("[]", bridge.getPairedDevices());
        assertNotNull(activity.getLastRequestedPermission());
    }

    @Test
    public void connectReusesALiveConnectionUntilDisconnect() throws Exception {
        pair(device(PRINTER, "BT Printer"));
        assertFalse(bridge.isSocketConnected());
        assertEquals("{\"success\":true,\"message\":\"Connected to BT Printer\",\"deviceName\":\"BT Printer\","
                + "\"deviceAddress\":\"" + PRINTER + "\"}", bridge.connect(PRINTER));
        assertTrue(bridge.isSocketConnected());

        // An empty address or a lowercase one still reuses the open connection instead of
        // reconnecting.
        assertEquals("Already connected to BT Printer", new JSONObject(bridge.connect("")).getString("message"));
        assertEquals("Already connected to BT Printer", new JSONObject(bridge.connect(PRINTER.toLowerCase())).getString("message"));

        bridge.disconnect();
        assertFalse(bridge.isSocketConnected());

        adapter.setEnabled(false); // the fallback channel needs Bluetooth on
        // With the socket closed and Bluetooth off, reconnecting fails, and the reply carries the
        // full device message.
        assertEquals("Connection failed: Could not connect to BT Printer. Make sure printer is turned ON.",
                message(bridge.connect(PRINTER)));
    }

    @Test
    public void printWritesTheReceiptOverANewSocketThenOverTheOpenOne() throws Exception {
        pair(device(PRINTER, "BT Printer"));
        assertTrue(bridge.print(PRINTER, DATA).startsWith("{\"success\":true,\"message\":\"Receipt printed successfully"));
        assertArrayEquals(RECEIPT, printed());

        // A leading space and lowercase letters must still match the same printer, so this print
        // reuses the socket the first one opened.
        assertTrue(bridge.print(" " + PRINTER.toLowerCase(), DATA).contains("printed instantly to BT Printer!"));
        assertArrayEquals(RECEIPT, printed());
    }

    @Test
    public void printReportsTheFirstUnmetPreconditionInOrder() throws Exception {
        // Bluetooth being off is reported before the missing permission and prompts for nothing;
        // once it is on, the permission error comes next, with a prompt.
        adapter.setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("Bluetooth is turned OFF. Please turn on Bluetooth.", message(bridge.print(PRINTER, DATA)));
        assertNull("no prompt while Bluetooth is off", activity.getLastRequestedPermission());

        adapter.setEnabled(true);
        assertEquals("Bluetooth permission required. Please allow permission and try again.", message(bridge.print(PRINTER, DATA)));
        assertNotNull(activity.getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With permission granted, the data is checked before any device lookup: bad Base64 and
        // null both fail, then valid data fails because nothing is paired.
        assertEquals("Invalid print data.", message(bridge.print(PRINTER, "not base64!")));
        assertEquals("Invalid print data.", message(bridge.print(PRINTER, null)));
        assertEquals("No paired Bluetooth printer found! Please pair in Bluetooth settings first.",
                message(bridge.print(PRINTER, DATA)));

        pair(device(PRINTER, "BT Printer"));
        // Closing the shared sink makes the bridge's write fail; the bridge passes the exception
        // text through as the message and drops the socket.
        printer().close();
        assertEquals("Pipe closed", message(bridge.print(PRINTER, DATA)));
        assertFalse(bridge.isSocketConnected());
    }

    @Test
    public void printWithoutABluetoothAdapter() throws Exception {
        // Support is removed before a new bridge is launched, and that bridge must report it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        bridge = launchBridge();
        assertEquals("Bluetooth is not supported on this device.", message(bridge.print(PRINTER, DATA)));
    }

    @Test
    public void connectPicksTheGivenAddressElseAPrinterLikeNameElseTheFirstPairedDevice() throws Exception {
        // Order of choice: a paired address matched without regard to case wins; an unpaired
        // address falls back to a name that looks like a printer (POS-58, though the scale was
        // paired first); failing that, the first paired device; with nothing paired, connect
        // fails.
        pair(device(SCALE, "Kitchen Scale"), device(PRINTER, "Thermal POS-58"));
        assertEquals(SCALE, new JSONObject(bridge.connect(SCALE.toLowerCase())).getString("deviceAddress"));
        assertEquals(PRINTER, new JSONObject(bridge.connect(UNPAIRED)).getString("deviceAddress"));
        pair(device(SCALE, "Kitchen Scale"));
        assertEquals(SCALE, new JSONObject(bridge.connect(UNPAIRED)).getString("deviceAddress"));
        pair();
        assertEquals("No printer found. Please pair printer first.", message(bridge.connect(PRINTER)));
    }
}

/*
 * Exposes Bluetooth receipt-printer control to JavaScript running in a WebView: the page calls the
 * @JavascriptInterface methods and gets back booleans or JSON strings carrying "success" and
 * "message". The socket, address and device name are static fields, so every bridge instance sees
 * and reuses one shared connection. print checks the adapter, the Bluetooth state and the
 * permissions, then decodes the Base64 payload. It writes to the open socket when the address
 * matches; otherwise findDevice picks a bonded device and openSocket connects over SPP, falling
 * back to RFCOMM channel 1.
 */
package com.lanlatix.digitjodi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothPrinterBridge {
    /**
     * Passed to ActivityCompat.requestPermissions so the activity's permission-result callback can
     * recognise answers to this bridge's requests.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;

    // Standard SPP UUID for Bluetooth printers (Serial Port Profile)
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Activity activity;
    private final WebView webView;
    /**
     * Null on hardware without Bluetooth; isBluetoothEnabled, getPairedDevices and print check for
     * that before using it.
     */
    private final BluetoothAdapter bluetoothAdapter;

    // Connection state shared across bridge instances
    private static BluetoothSocket activeSocket = null;
    /**
     * Set only after openSocket sees a connected socket. Cleared together with activeSocket on
     * disconnect or a failed write.
     */
    private static String activeAddress = null;
    private static String activeDeviceName = null;

    public BluetoothPrinterBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Always true, so page script can tell it is running inside the app rather than a plain
     * browser.
     */
    @JavascriptInterface
    public boolean isNativeApp() {
        return true;
    }

    @JavascriptInterface
    public boolean hasPermissions() {
        // From Android 12 (API S) the runtime BLUETOOTH_CONNECT permission is what
        // getBondedDevices and connect need. Older versions use the install-time BLUETOOTH
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @JavascriptInterface
    public void requestPermissions() {
        // JavaScript interface calls arrive on a WebView background thread, so the request is
        // posted to the UI thread. The method returns before the user answers, so callers report
        // failure and the page must call again.
        activity.runOnUiThread(() -> {
            List<String> permissions = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH);
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
            // Only permissions not yet granted are requested; when all are held, nothing is shown.
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        });
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @JavascriptInterface
    public boolean isSocketConnected() {
        // A link that dropped can still report connected until a write fails; print's fast path
        // catches that case.
        return (activeSocket != null && activeSocket.isConnected());
    }

    @JavascriptInterface
    public void openBluetoothSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Toast must be shown on the UI thread because this method runs on the bridge thread.
            activity.runOnUiThread(() -> Toast.makeText(activity, "Cannot open Bluetooth settings", Toast.LENGTH_SHORT).show());
        }
    }

    @JavascriptInterface
    public String getPairedDevices() {
        JSONArray arr = new JSONArray();
        // Returns "[]" when there is no adapter or permission is missing. A granted request only
        // takes effect on the next call.
        if (bluetoothAdapter == null) return arr.toString();
        if (!hasPermissions()) {
            requestPermissions();
            return arr.toString();
        }
        try {
            @SuppressLint("MissingPermission")
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    JSONObject obj = new JSONObject();
                    // Each entry looks like {"name":"Unknown Device","address":"..."} when the
                    // device reports no name.
                    obj.put("name", device.getName() != null ? device.getName() : "Unknown Device");
                    obj.put("address", device.getAddress());
                    arr.put(obj);
                }
            }
        } catch (SecurityException se) {
            // Permission revoked mid-call: ask again and return whatever entries were collected
            // before the exception.
            requestPermissions();
        } catch (Exception ignored) {}
        return arr.toString();
    }

    @JavascriptInterface
    public synchronized void disconnect() {
        if (activeSocket != null) {
            try {
                activeSocket.close();
            } catch (Exception ignored) {}
            // All three fields are cleared so isSocketConnected and the reuse checks in connect
            // and print see no connection.
            activeSocket = null;
            activeAddress = null;
            activeDeviceName = null;
        }
    }

    @JavascriptInterface
    public synchronized String connect(String deviceAddress) {
        JSONObject res = new JSONObject();

        // Reuse the existing connection if no address is given or it matches
        if (activeSocket != null && activeSocket.isConnected()) {
            // Reuse when no address is given or it matches case-insensitively; e.g. active "AA:BB"
            // matches argument "aa:bb". Unlike print, the argument is not trimmed here. If
            // building the JSON throws, control falls through and reconnects.
            if (deviceAddress == null || deviceAddress.isEmpty() || (activeAddress != null && activeAddress.equalsIgnoreCase(deviceAddress))) {
                try {
                    res.put("success", true);
                    res.put("message", "Already connected to " + activeDeviceName);
                    res.put("deviceName", activeDeviceName);
                    res.put("deviceAddress", activeAddress);
                    return res.toString();
                } catch (Exception ignored) {}
            }
        }

        // For a different address, openSocket closes the current socket before opening the new
        // one.
        BluetoothDevice dev = findDevice(deviceAddress);
        if (dev == null) return errorJson("No printer found. Please pair printer first.");

        try {
            openSocket(dev);

            res.put("success", true);
            res.put("message", "Connected to " + dev.getName());
            res.put("deviceName", dev.getName());
            res.put("deviceAddress", dev.getAddress());
            return res.toString();
        } catch (Exception e) {
            return errorJson("Connection failed: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public synchronized String print(String deviceAddress, String base64EscPos) {
        JSONObject res = new JSONObject();

        if (bluetoothAdapter == null) return errorJson("Bluetooth is not supported on this device.");
        if (!bluetoothAdapter.isEnabled()) return errorJson("Bluetooth is turned OFF. Please turn on Bluetooth.");
        if (!hasPermissions()) {
            requestPermissions();
            return errorJson("Bluetooth permission required. Please allow permission and try again.");
        }

        byte[] data;
        try {
            // NO_WRAP decoding; null or malformed input throws and is reported before any
            // connection work starts.
            data = Base64.decode(base64EscPos, Base64.NO_WRAP);
        } catch (Exception e) {
            return errorJson("Invalid print data.");
        }

        // 1. Fast path: write to the open socket when the address matches
        if (activeSocket != null && activeSocket.isConnected()) {
            // A null or blank address means "whichever printer is connected"; otherwise the
            // trimmed address must match.
            boolean addressMatches = (deviceAddress == null || deviceAddress.trim().isEmpty() ||
                                     (activeAddress != null && activeAddress.equalsIgnoreCase(deviceAddress.trim())));
            if (addressMatches) {
                try {
                    OutputStream os = activeSocket.getOutputStream();
                    os.write(data);
                    os.flush();

                    res.put("success", true);
                    res.put("message", "Receipt printed instantly to " + activeDeviceName + "!");
                    res.put("deviceName", activeDeviceName);
                    res.put("deviceAddress", activeAddress);
                    return res.toString();
                } catch (Exception ignored) {
                    // Stale connection: close it and reconnect below
                    try { activeSocket.close(); } catch (Exception ignored2) {}
                    // After the state is cleared, control falls to the fallback path, which
                    // reconnects and sends the same bytes again.
                    activeSocket = null;
                    activeAddress = null;
                    activeDeviceName = null;
                }
            }
        }

        // 2. Fallback path: open a new connection
        BluetoothDevice targetDevice = findDevice(deviceAddress);
        if (targetDevice == null) {
            return errorJson("No paired Bluetooth printer found! Please pair in Bluetooth settings first.");
        }

        try {
            openSocket(targetDevice);

            // activeSocket here is the socket openSocket just connected and recorded.
            OutputStream os = activeSocket.getOutputStream();
            os.write(data);
            os.flush();

            res.put("success", true);
            res.put("message", "Receipt printed successfully to " + targetDevice.getName() + "!");
            res.put("deviceName", targetDevice.getName());
            res.put("deviceAddress", targetDevice.getAddress());
            return res.toString();

        } catch (Exception e) {
            // Any failure in connecting or writing drops the shared socket. The message from
            // openSocket's exception, such as "Make sure printer is turned ON", reaches the page.
            if (activeSocket != null) {
                try { activeSocket.close(); } catch (Exception ignored) {}
                activeSocket = null;
                activeAddress = null;
                activeDeviceName = null;
            }
            return errorJson(e.getMessage() != null ? e.getMessage() : "Failed to print.");
        }
    }

    @SuppressLint("MissingPermission")
    private BluetoothDevice findDevice(String deviceAddress) {
        try {
            // Resolution order: exact address, then a printer-like name, then the first bonded
            // device. An address that is not bonded still falls through to the name search, so a
            // different paired device may be returned.
            Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
            if (bonded == null || bonded.isEmpty()) return null;

            // 1. If specific address is given, search it
            if (deviceAddress != null && !deviceAddress.trim().isEmpty()) {
                for (BluetoothDevice dev : bonded) {
                    if (dev.getAddress().equalsIgnoreCase(deviceAddress.trim())) {
                        return dev;
                    }
                }
            }

            // 2. Otherwise find a device whose name looks like a printer
            for (BluetoothDevice dev : bonded) {
                // Names are lowercased before matching, so "BT Printer" matches on "print" (and
                // "bt"). Short keys such as "bt" and "rp" match many names; the first hit in set
                // iteration order wins.
                String name = dev.getName() != null ? dev.getName().toLowerCase() : "";
                if (name.contains("print") || name.contains("pos") || name.contains("mtp") ||
                    name.contains("inner") || name.contains("rp") || name.contains("mpt") ||
                    name.contains("veer") || name.contains("seznik") || name.contains("bt")) {
                    return dev;
                }
            }

            // 3. Fallback to the first bonded device
            return bonded.iterator().next();

        } catch (SecurityException se) {
            // Callers treat null as "no printer found"; the permission prompt is triggered at the
            // same time.
            requestPermissions();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    private void openSocket(BluetoothDevice device) throws Exception {
        // Any previous socket is closed first, so openSocket holds at most one open connection.
        if (activeSocket != null) {
            try { activeSocket.close(); } catch (Exception ignored) {}
            activeSocket = null;
        }

        // An ongoing discovery scan slows RFCOMM connection setup, so it is cancelled before
        // connecting.
        bluetoothAdapter.cancelDiscovery();

        try {
            // connect() blocks until the link is up or throws.
            activeSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            activeSocket.connect();
        } catch (Exception e) {
            // The failed socket is closed before the fallback replaces it.
            try { if (activeSocket != null) activeSocket.close(); } catch (Exception ignored) {}
            try {
                // Fallback: reflective RFCOMM socket on channel 1
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                // Opens RFCOMM channel 1 directly instead of looking up the SPP UUID through the
                // service record. If this also fails, the socket is discarded and a user-facing
                // message is thrown.
                activeSocket = (BluetoothSocket) m.invoke(device, 1);
                if (activeSocket != null) activeSocket.connect();
            } catch (Exception ex) {
                try { if (activeSocket != null) activeSocket.close(); } catch (Exception ignored) {}
                activeSocket = null;
                throw new Exception("Could not connect to " + device.getName() + ". Make sure printer is turned ON.");
            }
        }

        // Guards against the reflective call returning null or a socket that did not end up
        // connected.
        if (activeSocket == null || !activeSocket.isConnected()) {
            throw new Exception("Socket connection failed.");
        }

        // Address and name are recorded only after a confirmed connection, for reuse checks and
        // messages.
        activeAddress = device.getAddress();
        activeDeviceName = device.getName();
    }

    /**
     * Failure objects carry only "success":false and "message", with no device fields.
     */
    private String errorJson(String message) {
        try {
            JSONObject res = new JSONObject();
            res.put("success", false);
            res.put("message", message);
            return res.toString();
        } catch (Exception ignored) {
            // Hand-built fallback with the same two fields, used only if JSONObject.put throws.
            return "{\"success\":false,\"message\":\"" + message + "\"}";
        }
    }
}

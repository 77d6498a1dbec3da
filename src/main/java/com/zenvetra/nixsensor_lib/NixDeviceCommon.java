/*
 * Manages one Bluetooth LE connection to a sensor through a bound BluetoothLeService. connect
 * stores the context, address and listener, creates a Handler on the main looper, binds the
 * service and registers a local broadcast receiver. Once the service binds, the GATT connect is
 * posted. GATT events then come back as local broadcasts, and gattUpdateReceiver routes them to
 * the hook methods, which are empty here. Setup reads every characteristic in readQueue, one per
 * ACTION_DATA_READ, then writes one notification descriptor per ACTION_DATA_DESCRIPTOR_WRITE until
 * notifyQueue is empty, and then sets the ready state and calls onReady. The static
 * currentInstance lets connect disconnect whichever instance was connected before.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

public class NixDeviceCommon
{
    private static final String logTag = NixDeviceCommon.class.getSimpleName();
    // Android helpers
    Context context;
    /**
     * Turns each local broadcast from BluetoothLeService into the next connection step. Actions
     * not in the switch are ignored.
     */
    final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Connection and discovery broadcasts may carry no UUID extra, so this can be null.
            final String characteristicUUID = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_UUID");
            if (action == null) {
                Log.e(logTag, "Error getting action in mGattUpdateReceiver");
                return;
            }
            switch (action) {
                case "com.zenvetra.sensorlib.ACTION_DATA_CHANGED":
                    onDataRead(characteristicUUID, intent);
                    break;
                case "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE":
                    onCharacteristicWrite(characteristicUUID, intent);
                    break;
                case "com.zenvetra.sensorlib.ACTION_DATA_READ":
                    onDataRead(characteristicUUID, intent);
                    // Reads only chain while setting up or transferring data, so a single read in
                    // the ready state does not drain readQueue.
                    if (connectionState == ConnectionState.connecting || connectionState == ConnectionState.dataTransfer) {
                        readNextCharacteristic();
                    }
                    break;
                case "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE":
                    // Each completed descriptor write starts the next one, so notifications are
                    // enabled one at a time rather than as overlapping GATT writes.
                    enableNextNotification();
                    break;
                case "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED":
                    // request a high priority connection while setting up
                    try { setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch (Exception e) { Log.e(logTag, "Error setting high connection priority"); }

                    break;
                case "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED":
                    // reset priority to default
                    try { setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED); } catch (Exception e) { Log.e(logTag, "Error resetting connection priority"); }
                    // Tears down the receiver, service binding and state, and tells the listener.
                    disconnect();
                    break;
                case "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT":
                    Log.d(logTag, "Reconnecting...");
                    // Closing and the error report are posted first; the connect below is posted
                    // 100 ms later on the same handler, so it always runs after the close.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bluetoothService.close();  // close previous connection
                                reportError(GATT_ERROR_RECONNECTING, "Connection failed, retrying...");
                            } catch (Exception e)
                            {
                                Log.e(logTag, "Error closing GATT before attempting to reconnect");
                            }
                        }
                    });

                    // let gatt close before trying to reopen
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bluetoothService.connect(address);  // attempt reconnection
                            }
                            catch (Exception e)
                            {
                                Log.e(logTag, "Error while attempting to reconnect");
                            }
                        }
                    }, 100);
                    break;
                case "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED":
                    // use Handler.post to run at the end of the message queue
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onServicesDiscovered(bluetoothService.getSupportedGattServices());
                            }
                            catch (Exception e)
                            {
                                Log.e(logTag, "Error while reading discovered services");
                                reportError(GATT_ERROR_DISCOVERY, "Error while reading discovered services");
                            }
                        }
                    });
                    break;
            }
        }
    };
    /**
     * Lists exactly the eight actions handled by gattUpdateReceiver; an action left out here never
     * reaches the switch.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter fi = new IntentFilter();
        fi.addAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
        fi.addAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
        fi.addAction("com.zenvetra.sensorlib.ACTION_GATT_RECONNECT");
        fi.addAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        fi.addAction("com.zenvetra.sensorlib.ACTION_DATA_READ");
        fi.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHANGED");
        fi.addAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        fi.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE");
        return fi;
    }
    // Bluetooth helpers
    BluetoothLeService bluetoothService;
    Handler handler;
    /**
     * disconnected and connecting make getDeviceTypeString return null. connecting and
     * dataTransfer let ACTION_DATA_READ chain to the next queued read.
     */
    enum ConnectionState
    {
        disconnected,
        connecting,
        ready,
        scanningAmbient,
        scanningColor,
        dataTransfer
    }
    /**
     * The GATT connect cannot start until the service is bound, so it is issued here, on the main
     * thread, rather than in connect.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothService.connect(address);  // connect to the device
                    listener.onConnectingStarted();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}
    };
    ConnectionState connectionState = ConnectionState.disconnected;
    /**
     * These are Stacks, so the characteristic added last is the first one enabled or read.
     */
    Stack<BluetoothGattCharacteristic> notifyQueue = new Stack<>();
    Stack<BluetoothGattCharacteristic> readQueue = new Stack<>();
    IDeviceListener listener;
    // GATT error codes
    public static final int GATT_ERROR_RECONNECTING = 0;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_NAME = 1;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_BATTERY = 2;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_HW_REV = 3;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_FW_REV = 4;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_SW_REV = 5;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_MFG_INFO = 6;
    public static final int GATT_ERROR_CHARACTERISTIC_USB = 7;
    public static final int GATT_ERROR_CHARACTERISTIC_COLOR_DATA = 8;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_X = 9;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_Y = 10;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_Z = 11;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_SERIAL = 12;
    public static final int GATT_ERROR_DISCOVERY = 13;
    public static final int GATT_ERROR_SET_LED = 14;
    public static final int GATT_ERROR_CHECK_READY = 15;
    public static final int GATT_ERROR_REGISTER_SPECTRAL_STATUS = 16;
    public static final int GATT_ERROR_REGISTER_SETTING_STATUS = 17;
    public static final int GATT_ERROR_CHARACTERISTIC_WRITE_COMMAND = 18;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_UNKNOWN = 19;
    public static final int GATT_ERROR_CHARACTERISTIC_WRITE_UNKNOWN = 20;
    public static final int GATT_ERROR_UNKNOWN = 255;
    static Tracker tracker;
    static boolean analyticsEnabled;
    // class variables
    String address;
    String name;
    String note = "";
    DeviceType deviceType = DeviceType.unknown;
    String manufacturer;
    String serialNumber;
    String hardwareRevision;
    String firmwareRevision;
    String softwareRevision;
    boolean usbConnected;

    /**
     * Weak, so the static field does not keep a dropped instance alive. connect sets it and
     * disconnect clears it.
     */
    static WeakReference<NixDeviceCommon> currentInstance;

    // Bluetooth communication
    // callback interface used to return asynchronous boolean responses with the device
    interface ResultCallback
    {
        void onResult(boolean result);
    }

    // returns the raw Bluetooth device address as a string
    public String getAddress()
    {
        return address;
    }

    // public string representation of device (if connected, otherwise null)
    public String getDeviceTypeString()
    {
        // Returns the DeviceType short name, e.g. "pro2", only after setup has finished.
        if (connectionState == ConnectionState.disconnected || connectionState == ConnectionState.connecting)
            return null;
        return deviceType.shortName;
    }

    // returns the firmware revision of the device
    public String getFirmwareRevision() { return firmwareRevision; }

    // returns the hardware revision of the device
    public String getHardwareRevision() { return hardwareRevision; }

    // returns the string representing the manufacturer
    public String getManufacturer() { return manufacturer; }

    // returns the name of the device
    public String getName()
    {
        return name;
    }

    // returns the user note of the device
    public String getNote()
    {
        // Never returns null, even if note has been set to null.
        if (this.note == null)
            return "";
        return this.note;
    }

    // returns the serial number of the device
    public String getSerialNumber() { return serialNumber; }

    // returns the software revision of the device
    public String getSoftwareRevision() {
        return softwareRevision;
    }

    // returns true if the USB is connected
    public boolean isUsbConnected() { return usbConnected; }

    // called on disconnect by both manual disconnection and when errors are encountered
    public void disconnect()
    {
        // Each step has its own try so that a failure, such as a receiver that was never
        // registered or a service that was never bound, does not skip the later steps. Each call
        // posts one onDeviceDisconnected to the listener.
        try { LocalBroadcastManager.getInstance(context).unregisterReceiver(gattUpdateReceiver);} catch (Exception e) {}
        try { bluetoothService.close(); } catch (Exception e) {}
        try { context.unbindService(serviceConnection); } catch (Exception e) {}
        try { connectionState = ConnectionState.disconnected; } catch (Exception e) {}
        try { currentInstance = null; } catch (Exception e) {}

        handler.post(new Runnable()
        {
            @Override
            public void run() {
                listener.onDeviceDisconnected();
            }
        });
    }

    /**
     * Issues one read per call. The next read is started by the ACTION_DATA_READ broadcast for
     * this one. An empty queue during connecting moves setup on to the notification phase.
     */
    void readNextCharacteristic()
    {
        if (this.readQueue.isEmpty())
        {
            if (connectionState == ConnectionState.connecting)
            { enableNextNotification(); }
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
            // read the characteristic
                BluetoothGattCharacteristic handle = readQueue.pop();
                // A false return means the read was not started, so no broadcast will arrive to
                // continue the chain; the connection is dropped instead.
                if (!bluetoothService.readCharacteristic(handle))
                {
                    reportError(GATT_ERROR_CHARACTERISTIC_READ_UNKNOWN, "Generic GATT read error in BluetoothLeService.readCharacteristic()");
                    disconnect();
                }
            }
        });
    }

    /**
     * Disconnects on a new thread, then posts onApiLocked with the serial number to the main
     * thread.
     */
    void notifyApiLocked()
    {
        new Thread(() -> {
            disconnect();

            // notify the listener that the API is locked
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onApiLocked(serialNumber);
                }
            });
        }).start();
    }

    void registerGattReceiver()
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(gattUpdateReceiver, buildIntentFilter());
    }

    // enables the next notification in the queue
    private void enableNextNotification()
    {
        // An empty queue ends setup: state becomes ready, onReady runs and the connection priority
        // goes back to balanced.
        if (notifyQueue.isEmpty()) {
            connectionState = ConnectionState.ready;
            onReady();
            setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);   // no longer need high priority connection
            return;
        }
        // enable the following notify description
        BluetoothGattDescriptor descriptor = notifyQueue.pop().getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); // Client Configuration descriptor
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // execute write operation
                if (!bluetoothService.writeDescriptor(descriptor))
                {
                    reportError(GATT_ERROR_CHARACTERISTIC_WRITE_UNKNOWN, "Generic GATT write error in BluetoothLeService.writeDescriptor()");
                    disconnect();
                }
            }
        });
    }

    // called on connection
    void connect(Context context, String deviceAddress, IDeviceListener listener, boolean showAnalytics)
    {
        // Static, so the last connect call decides analytics for every instance.
        analyticsEnabled = showAnalytics;
        if (analyticsEnabled) {
            try {
                tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.nix_sdk_tracker);
            } catch (NoClassDefFoundError e) {
                // A missing analytics library shows up as NoClassDefFoundError and is rethrown as
                // a RuntimeException with a build hint.
                throw new RuntimeException("Unable to resolve Google Analytics dependency. Make sure to declare dependency in app level build.gradle");
            }
        }

        // disconnect if current instance exists, which may be this one when it connects again
        if (currentInstance != null && currentInstance.get() != null) currentInstance.get().disconnect();

        connectionState = ConnectionState.connecting;
        this.context = context;
        this.address = deviceAddress;
        this.listener = listener;
        handler = new Handler(this.context.getMainLooper());

        currentInstance = new WeakReference<>(this);

        // Binding is asynchronous; the GATT connect itself happens later in
        // serviceConnection.onServiceConnected.
        bindLeService(context);
        registerGattReceiver();
    }

    // checks the serial number with SettingCodec on a worker thread and returns the result through the callback
    void checkApiUnlocked(ResultCallback callback)
    {
        new Thread(() -> {
            // The callback runs on this worker thread, not on the main thread.
            if (callback != null) callback.onResult(SettingCodec.checkSerial(context, serialNumber));
        }).start();
    }

    void bindLeService(Context context)
    {
        // start set service
        Intent serviceIntent = new Intent(context, BluetoothLeService.class);
        boolean result = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // bindService returns false when the service cannot be bound, and that case is turned into
        // an exception.
        if (!result) throw new RuntimeException("Can't start BluetoothLeService. Did you forget to declare it in manifest?");
    }

    // add the characteristic to the notification queue
    void enableNotification(final BluetoothGattCharacteristic characteristic) {
        // Only queues the characteristic and enables notification locally; the descriptor write
        // happens later in enableNextNotification.
        notifyQueue.add(characteristic);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!bluetoothService.setCharacteristicNotification(characteristic, true))
                {
                    reportError(GATT_ERROR_UNKNOWN, "Generic GATT error in BluetoothLeService.setCharacteristicNotification()");
                    disconnect();
                }
            }
        });
    }

    // handler for GATT data read events
    void onDataRead(final String characteristicUUID, Intent intent)
    {
    }

    // handler for GATT characteristic write events
    void onCharacteristicWrite(final String characteristicUUID, Intent intent)
    {
    }

    // handler for GATT services discovered event
    void onServicesDiscovered(List<BluetoothGattService> gattServices) {}

    // called once all queued notifications are enabled
    void onReady()
    {
    }

    // reports a Bluetooth error to the connection subscriber
    void reportError(final int error, final String message)
    {
        // Calls the listener directly on the calling thread, which may be a handler task or the
        // receiver.
        listener.onBluetoothError(error, message);
    }

    // sets the type of device enum based on the device name (as read from the device itself)
    void setDeviceType(String deviceTypeString)
    {
        // Matching uses the lowercased name, so "NIX PRO 2" selects pro2. Any name not listed
        // gives unknown.
        switch (deviceTypeString.toLowerCase())
        {
            case "nix pro":
                Log.d(logTag, "Nix Pro connected!");
                deviceType = DeviceType.pro;
                break;
            case "nix pro 2":
                Log.d(logTag, "Nix Pro 2 connected!");
                deviceType = DeviceType.pro2;
                break;
            case "nix mini":
                // a device named Nix Mini is only a Mini if its hardware revision contains H1, otherwise it is treated as a Mini 2
                if (hardwareRevision.contains("H1")) {
                    Log.d(logTag, "Nix Mini connected!");
                    deviceType = DeviceType.mini;
                }
                else {
                    Log.d(logTag, "Nix Mini 2 connected!");
                    deviceType = DeviceType.mini2;
                }
                break;
            case "nix mini 2":
                Log.d(logTag, "Nix Mini 2 connected!");
                deviceType = DeviceType.mini2;
                break;
            case "nix spectro 2":
                Log.d(logTag, "Nix Spectro 2 connected!");
                deviceType = DeviceType.spectro2;
                break;
            case "nix qc":
                Log.d(logTag, "Nix QC connected!");
                deviceType = DeviceType.qc;
                break;
            default:
                Log.d(logTag, "UNKNOWN device connected!");
                deviceType = DeviceType.unknown;
                break;
        }
    }

    // checks the note with SettingCodec on a worker thread and returns the result through the callback
    void checkLicense(ResultCallback callback)
    {
        new Thread(() -> {
            // The callback runs on this worker thread.
            if (callback != null) callback.onResult(SettingCodec.checkNote(context, this.note));
        }).start();
    }

    // sets the Bluetooth connection priority
    private void setConnectionPriority(final int priority) {
        // Does nothing until the service has been bound. The request itself is posted to the main
        // thread.
        if (bluetoothService == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                bluetoothService.requestConnectionPriority(priority);
            }
        });
    }

    // device types with their advertised names
    public enum DeviceType
    {
        mini(0, "Nix Mini", "mini"),
        mini2(0x1, "Nix Mini 2", "mini2"),
        pro(0x2, "Nix Pro", "pro"),
        pro2(0x3, "Nix Pro 2", "pro2"),
        qc(0x4, "Nix QC", "qc"),
        spectro2(0x5, "Nix Spectro 2", "spectro2"),
        unknown(0xFFFF, "N/A", "other");

        public final int value;
        public final String fullName;
        public final String shortName;
        DeviceType(int value, String fullName, String shortName)
        {
            this.value = value;
            this.fullName = fullName;
            this.shortName = shortName;
        }

        /**
         * Compares case-insensitively using lowercase with a fixed locale, e.g. "NIX MINI 2"
         * returns mini2. Null or no match returns unknown.
         */
        public static DeviceType findByAdvertisingName(String fullName) {
            if (fullName == null) return unknown;
            for (DeviceType e : values()) {
                if(e.fullName.toLowerCase(Locale.CANADA).contentEquals(fullName.toLowerCase(Locale.CANADA))) {
                    return e;
                }
            }
            return unknown;
        }

    }

    // utility functions used to parse characteristic data
    int toUnsignedByte(byte value)
    {
        // Masks away sign extension, e.g. (byte)0xF0 gives 240 instead of -16.
        return (value & 0xFF);
    }

    /**
     * b1 is the low byte and b2 the high byte, e.g. toUint16(0x34, 0x12) gives 0x1234 = 4660.
     */
    int toUint16(byte b1, byte b2)
    {
        int ms = toUnsignedByte(b2);
        int ls = toUnsignedByte(b1);
        return ms << 8 | ls;
    }

    int readUint16(byte[] value)
    {
        // Byte order has no effect on single-byte get calls; toUint16 supplies the little-endian
        // order. Fewer than two bytes throws BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        return toUint16(bb.get(), bb.get());
    }

}

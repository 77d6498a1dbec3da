/*
 * Drives a Bluetooth LE spectral sensor through one command characteristic plus a set of read and
 * notified characteristics. It turns each request into a byte frame and each device notification
 * into state changes and listener callbacks. After connect, service discovery queues the standard
 * name, device-information and battery reads and enables notifications, while onConnected writes
 * the unlock key. A successful unlock starts a chain that reads two settings one by one and then
 * runs the license check before onDeviceReady. Every public request needs connectionState ready,
 * records itself in pendingCommand and moves the state to dataTransfer or scanningColor. Replies
 * arrive in onDataRead, go through onScanStatus or onCommandResponse, and end in completeCommand,
 * which clears pendingCommand and posts results on the shared handler.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class NixSpectroDevice extends NixDeviceCommon {

    // Unlock key sent to the device (placeholder)
    private static final byte[] unlockKey = new byte[20];

    /**
     * Status codes passed to ISpectroCalibrationListener.onFieldCalibrationStatus. Success is sent
     * only after the final settings sync reply; each error code names the step of the three-step
     * field calibration exchange that failed.
     */
    public static final int FIELD_CAL_SUCCESS = 0;
    public static final int FIELD_CAL_SCAN_ERROR = 1;
    public static final int FIELD_CAL_TIME_ERROR = 2;
    public static final int FIELD_CAL_SYNC_ERROR = 3;

    private static final String logTag = NixSpectroDevice.class.getSimpleName();

    /**
     * Progress status posted to onScanProgress once the device has finished a scan and the
     * spectral result characteristics are being read.
     */
    public static final int SCAN_STATUS_DATA_TRANSFER = 0;

    /**
     * Characteristic UUIDs under service 72d51000, kept in the order they are queued for reading.
     * readSpectralCharacteristics walks the spectral list and readSettingCharacteristics walks the
     * setting list.
     */
    private ArrayList<String> spectralUuids, colorUuids, settingUuids;
    /**
     * Raw first byte of the last standard Battery Level read or notification; it stays 0 until the
     * first one arrives.
     */
    private int batteryStatus;

    /**
     * Result objects that onDataRead fills piece by piece. Each request creates a fresh one before
     * writing its command, so values from an earlier reply are not mixed in.
     */
    private NixScannedSpectralData scanData;
    private NixSpectroSetting setting;

    private ISpectroCalibrationListener calibrationListener;
    /**
     * The request whose reply is awaited. onScanStatus and onCommandResponse dispatch on it, and
     * completeCommand resets it to none. Only one request is tracked at a time, which is why every
     * public request first insists on connectionState ready.
     */
    private Command pendingCommand = Command.none;
    /**
     * Setting keys read one at a time after unlock. The queue is refilled with 0x2103 then 0x2003
     * on every connect, and applySetting stores these two keys into note and scanCount.
     */
    private ArrayDeque<Short> pendingSettingKeys;

    /**
     * Starts from the value of setting 0x2003 read during connection, then rises by one for each
     * scan status notification received during a scan. For example, a read value of 40 becomes 41
     * after one scan.
     */
    private int scanCount;

    /**
     * Set by notifyDeviceReady and cleared on connect. While it is false, an empty
     * pendingSettingKeys queue triggers the license check; once it is true, processNextSetting
     * does nothing more.
     */
    boolean deviceReady;

    private ColorData2 colorData;
    private ISpectroSettingListener settingListener;


    /**
     * Handles the result of checkLicense. A pass makes the device ready; a failure falls back to
     * checkApiUnlocked with readyCallback.
     */
    private final ResultCallback retryCallback =
            new ResultCallback() {
                @Override
                public void onResult(boolean passed) {

                    if (passed) {
                        notifyDeviceReady();
                    } else {
                        checkApiUnlocked(readyCallback);
                    }
                }
            };

    /**
     * Second-stage result: a pass marks the device ready, a failure calls notifyApiLocked, and
     * nothing retries after that.
     */
    private final ResultCallback readyCallback =
            new ResultCallback() {
                @Override
                public void onResult(boolean passed) {

                    if (passed) {
                        notifyDeviceReady();
                    } else {
                        notifyApiLocked();
                    }
                }
            };

    /**
     * Both constructors start connecting at once by passing the address to the overridden connect,
     * which also resets the per-connection queues and flags.
     */
    public NixSpectroDevice(Context context, BluetoothDevice device, IDeviceListener listener) {
        connect(context, device.getAddress(), listener, true);
    }

    public NixSpectroDevice(Context context, String address, IDeviceListener listener) {
        connect(context, address, listener, true);
    }

    /**
     * Ends the awaited request on the handler thread. A finished scan is delivered as a one-item
     * spectral list together with an empty color list. A finished setting request first updates
     * the device fields and then notifies settingListener. Any other command, including none and
     * deviceUnlock, only reaches the reset of pendingCommand, and that reset happens before the
     * posted runnables run.
     */
    private void completeCommand() {
        switch (pendingCommand) {
            case startScan: {
                handler.post(new Runnable() {
                    public void run() {
                        ArrayList<NixSpectralData> data = new ArrayList<>();
                        data.add(scanData);
                        listener.onScanComplete(new ArrayList<NixColorData>(), data);
                    }
                });

                if (analyticsEnabled && scanData != null) {
                    SettingCodec.logScan(context, tracker, scanData, this);
                }

                break;
            }
            case setSetting:
            case getSetting: {
                // Both runnables go to the same handler in this order, so the device fields are
                // updated before settingListener sees the setting. They keep the setting read
                // here, as applySetting may start the next read with a fresh one.
                final NixSpectroSetting completedSetting = setting;
                handler.post(new Runnable() {
                    public void run() {
                        applySetting(completedSetting);
                    }
                });

                if (settingListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            settingListener.onSettingUpdated(completedSetting);
                        }
                    });

                }
                break;
            }
        }
        // Reset for every command so the next notification is not routed to the finished request.
        // applySetting's follow-up read is posted, so it sets a new pendingCommand only after this
        // line.
        pendingCommand = Command.none;
    }

    /**
     * Marks the device ready and posts onDeviceReady, so the listener runs after any runnables
     * already queued on the handler, such as the last applySetting.
     */
    private void notifyDeviceReady() {
        deviceReady = true;
        handler.post(new Runnable() {
            public void run() {
                listener.onDeviceReady();
            }
        });


        if (analyticsEnabled) {
            SettingCodec.logDeviceReady(context, tracker, this);
        }
    }

    /**
     * Runs processNextSetting later on the handler instead of inside the caller, so the caller can
     * finish its own state changes first.
     */
    private void postNextSettingStep() {
        handler.post(new Runnable() {
            public void run() {
                processNextSetting();
            }
        });
    }

    /**
     * One step of the post-unlock chain. Each call reads the next queued key, and the chain
     * continues because completeCommand posts applySetting, which calls back here. When the queue
     * is empty and the device is not yet ready, checkLicense runs; a null queue simply returns.
     */
    private void processNextSetting() {
        if (pendingSettingKeys == null) return;
        if (pendingSettingKeys.isEmpty()) {
            if (!deviceReady) {
                checkLicense(retryCallback);
            }
        } else {
            // With the queue [0x2103, 0x2003], the first call reads 0x2103, the second reads
            // 0x2003, and the third finds the queue empty.
            short key = pendingSettingKeys.removeFirst();
            getSetting(key);
        }
    }

    /**
     * Queues the three setting result characteristics (key, raw value, index) and starts reading
     * them. When the last read drains the queue, readNextCharacteristic sets the state back to
     * ready and completeCommand delivers the setting.
     */
    private void readSettingCharacteristics() {
        connectionState = ConnectionState.dataTransfer;

        UUID serviceUUID = UUID
                .fromString("72d51000-b0da-4368-952f-dd2a64db5b61");

        // Cleared first so that only this batch has to drain before completeCommand runs.
        readQueue.clear();

        for (String charUUIDStr : settingUuids) {

            UUID charUUID = UUID.fromString(charUUIDStr);

            BluetoothGattCharacteristic characteristic =
                    bluetoothService.getService(serviceUUID).getCharacteristic(charUUID);

            readQueue.add(characteristic);
        }

        readNextCharacteristic();
    }

    /**
     * Same pattern as the setting reads, but for the five spectral characteristics, and it first
     * posts a data-transfer progress event. Reads follow the spectralUuids order, so 1103 is read
     * before 1102.
     */
    private void readSpectralCharacteristics() {
        connectionState = ConnectionState.dataTransfer;

        handler.post(new Runnable() {
            public void run() {
                listener.onScanProgress(SCAN_STATUS_DATA_TRANSFER, "Requesting spectral data");
            }
        });

        UUID serviceUUID = UUID
                .fromString("72d51000-b0da-4368-952f-dd2a64db5b61");

        readQueue.clear();

        for (String charUUIDStr : spectralUuids) {

            UUID charUUID = UUID.fromString(charUUIDStr);

            BluetoothGattCharacteristic characteristic =
                    bluetoothService.getService(serviceUUID).getCharacteristic(charUUID);

            readQueue.add(characteristic);
        }

        readNextCharacteristic();
    }


    /**
     * Writes the unlock key to the command characteristic and marks deviceUnlock as pending, so
     * the next response notification is handled as the unlock reply. The write runs on the
     * handler; an exception or a refused write reports GATT_ERROR_CHARACTERISTIC_WRITE_COMMAND and
     * disconnects.
     */
    private void sendUnlockCommand() {

        final UUID serviceUUID = UUID
                .fromString("72d51000-b0da-4368-952f-dd2a64db5b61");

        final UUID charUUID = UUID
                .fromString("72d51f01-b0da-4368-952f-dd2a64db5b61");

        pendingCommand = Command.deviceUnlock;

        handler.post(new Runnable() {
            public void run() {

                try {

                    BluetoothGattCharacteristic characteristic =
                            bluetoothService.getService(serviceUUID).getCharacteristic(charUUID);

                    characteristic.setValue(unlockKey);

                    characteristic
                            .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                    // A false return from writeCharacteristic is turned into an exception so it
                    // takes the same error path as the catch below.
                    if (!bluetoothService.writeCharacteristic(characteristic)) throw new Exception();
                } catch (Exception e) {
                    Log.e(logTag, "Error sending unlock command");
                    reportError(GATT_ERROR_CHARACTERISTIC_WRITE_COMMAND, "Error sending unlock command");
                    disconnect();
                }
            }
        });
    }

    /**
     * Second step of field calibration, called from onCommandResponse after the scan step
     * succeeds. It builds a 13-byte setting frame: the command code, the two bytes of key 0x2002,
     * two zero bytes where sendGetSetting would put a set index, and the current time in
     * milliseconds as a little-endian long. It keeps pendingCommand at startFieldCalibration with
     * state dataTransfer, which is how the next reply is recognised as the time-sync reply.
     */
    private boolean sendTimeSync() {

        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        long timeStamp = System.currentTimeMillis();

        ByteBuffer byteBuffer = ByteBuffer.allocate(8);

        // Little-endian order puts the least significant byte first, so a time of
        // 0x0102030405060708 ms is sent as 08 07 06 05 04 03 02 01.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN).putLong(timeStamp);

        short settingKey = 0x2002;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();


        byteArrayOutputStream.write(Command.setSetting.code);
        byteArrayOutputStream.write(SettingCodec.lowByte(settingKey));
        byteArrayOutputStream.write(SettingCodec.highByte(settingKey));

        try {
            // write(byte[]) is the OutputStream overload that declares IOException, which is why
            // this block needs a try.
            byteArrayOutputStream.write(new byte[]{0, 0});
            byteArrayOutputStream.write(byteBuffer.array());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        connectionState = ConnectionState.dataTransfer;
        pendingCommand = Command.startFieldCalibration;

        return writeCommand(byteArrayOutputStream.toByteArray());
    }

    /**
     * Third step of field calibration: a one-byte syncSettings frame with pendingCommand set to
     * syncSettings. Its reply therefore lands in the syncSettings case, which reports the final
     * status.
     */
    private boolean sendSettingsSync() {
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        connectionState = ConnectionState.dataTransfer;
        setting = new NixSpectroSetting();

        byte[] command = new byte[]{Command.syncSettings.code};
        pendingCommand = Command.syncSettings;
        return writeCommand(command);
    }

    /**
     * Extracts a serial number from a JSON object string. The "p_serial" field wins over "serial",
     * and an empty string comes back when neither exists, so {"serial":"AB12345"} gives "AB12345".
     * Input that is not a JSON object makes Gson throw. If Gson is missing at run time, the error
     * is rethrown as a RuntimeException with a setup hint.
     */
    public static String serialNumberForQrCode(String stringJson) {

        try {
            JsonObject jsonObject = JsonParser.parseString(stringJson)
                    .getAsJsonObject();

            JsonElement elementSerial;

            elementSerial = jsonObject.get("p_serial");

            if (elementSerial == null) {
                elementSerial = jsonObject.get("serial");
            }

            return elementSerial != null ? elementSerial.getAsString() : "";
        } catch (NoClassDefFoundError e) {
            throw new RuntimeException("Unable to resolve Gson dependency. " +
                    "Make sure to declare this dependency in the app level build.gradle file");
        }
    }

    /**
     * Updated by every read and notification of the battery characteristic, each of which is
     * followed by onBatteryChanged.
     */
    public int getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * Runs the base connect, then resets everything tied to one connection: deviceReady goes
     * false, the UUID lists are rebuilt, and the setting-key queue is refilled so the post-unlock
     * reads repeat on each connect.
     */
    @Override
    void connect(Context context, String address, IDeviceListener listener, boolean peripheral) {
        super.connect(context, address, listener, peripheral);
        deviceReady = false;

        spectralUuids = new ArrayList<>();
        spectralUuids.add("72d51101-b0da-4368-952f-dd2a64db5b61");
        spectralUuids.add("72d51103-b0da-4368-952f-dd2a64db5b61");
        spectralUuids.add("72d51102-b0da-4368-952f-dd2a64db5b61");
        spectralUuids.add("72d51104-b0da-4368-952f-dd2a64db5b61");
        spectralUuids.add("72d51105-b0da-4368-952f-dd2a64db5b61");

        colorUuids = new ArrayList<>();
        colorUuids.add("72d51202-b0da-4368-952f-dd2a64db5b61");
        colorUuids.add("72d51201-b0da-4368-952f-dd2a64db5b61");
        colorUuids.add("72d51203-b0da-4368-952f-dd2a64db5b61");
        colorUuids.add("72d51204-b0da-4368-952f-dd2a64db5b61");

        settingUuids = new ArrayList<>();
        settingUuids.add("72d51301-b0da-4368-952f-dd2a64db5b61");
        settingUuids.add("72d51302-b0da-4368-952f-dd2a64db5b61");
        settingUuids.add("72d51303-b0da-4368-952f-dd2a64db5b61");

        pendingSettingKeys = new ArrayDeque<>();
        pendingSettingKeys.add((short) 0x2103);
        pendingSettingKeys.add((short) 0x2003);
    }

    /**
     * The unlock write is sent as soon as the base connection step finishes, and its reply drives
     * the rest of the start-up chain.
     */
    @Override
    void onConnected() {
        super.onConnected();
        sendUnlockCommand();
    }

    /**
     * The base call issues the next queued read. When that leaves readQueue empty, the batch is
     * treated as finished: the state returns to ready and completeCommand handles the pending
     * command. This also runs after the initial reads from onServicesDiscovered; for a command
     * with no case in completeCommand, it only resets pendingCommand to none.
     */
    @Override
    void readNextCharacteristic() {
        super.readNextCharacteristic();
        if (readQueue.isEmpty()) {
            connectionState = ConnectionState.ready;
            completeCommand();
        }
    }

    /**
     * Besides the base handling, errors go straight to both optional listeners on the calling
     * thread, not through the handler.
     */
    @Override
    void reportError(int errorCode, String error) {
        super.reportError(errorCode, error);

        if (calibrationListener != null) calibrationListener.onBluetoothError(errorCode, error);
        if (settingListener != null) settingListener.onBluetoothError(errorCode, error);
    }

    /**
     * Uses ScanMode.userDefault, which sends the one-byte start-scan frame with no mode byte.
     */
    public boolean runSpectralScan() {
        return runSpectralScan(ScanMode.userDefault);
    }

    /**
     * Starts a scan. A fresh scanData is created, the state moves to scanningColor, and the frame
     * is 0xB0 followed by the mode byte unless the mode is userDefault, so modeM0 sends {0xB0,
     * 0x02}. Results come back through onScanStatus and the spectral reads and end in
     * onScanComplete.
     */
    public boolean runSpectralScan(ScanMode mode) {
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        scanData = new NixScannedSpectralData();

        Command command = pendingCommand = Command.startScan;
        connectionState = ConnectionState.scanningColor;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(command.code);

        if(mode != ScanMode.userDefault) {
            byteArrayOutputStream.write(mode.byteValue);
        }

        return writeCommand(byteArrayOutputStream.toByteArray());
    }

    /**
     * Writes a two-byte value as a 7-byte frame: code 0xA1, the two key bytes, two zero bytes,
     * then the two value bytes. On a 0x01 reply the setting characteristics are read back into
     * setting, which then goes to applySetting and settingListener.
     */
    public boolean setSetting(Short settingKey, short value) {
        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        setting = new NixSpectroSetting();

        Command command = pendingCommand = Command.setSetting;
        connectionState = ConnectionState.dataTransfer;

        return writeCommand(new byte[]{command.code, SettingCodec.lowByte(settingKey), SettingCodec.highByte(settingKey), 0, 0, SettingCodec.lowByte(value), SettingCodec.highByte(value)});
    }

    /**
     * true becomes byte 1 and false byte 0, sent through the 6-byte single-byte overload.
     */
    public boolean setSetting(Short settingKey, boolean value) {
        return setSetting(settingKey, (byte) (value ? 1 : 0));
    }

    /**
     * Same as the short overload but with a single value byte, so the frame is 6 bytes long.
     */
    public boolean setSetting(Short settingKey, byte value) {

        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        setting = new NixSpectroSetting();

        Command command = pendingCommand = Command.setSetting;
        connectionState = ConnectionState.dataTransfer;

        return writeCommand(new byte[]{command.code, SettingCodec.lowByte(settingKey), SettingCodec.highByte(settingKey), 0, 0, value});
    }

    /**
     * Reads one setting by key, with no set index. The result arrives later through
     * settingListener.onSettingUpdated, and keys 0x2103 and 0x2003 also update note and scanCount.
     */
    public boolean getSetting(Short settingKey) {
        return sendGetSetting(settingKey, null);
    }

    /**
     * onSettingUpdated is posted to the handler after applySetting, while onBluetoothError is
     * called directly from reportError.
     */
    public void setSpectroSettingListener(ISpectroSettingListener eventListener) {
        this.settingListener = eventListener;
    }

    /**
     * runFieldCalibration refuses to start without this listener; its status calls are posted to
     * the handler, and its error calls come directly from reportError.
     */
    public void setSpectroCalibrationListener(ISpectroCalibrationListener eventListener) {
        this.calibrationListener = eventListener;
    }

    /**
     * Compares the argument with the last five characters of the device serial number; for serial
     * "SN0012345" the argument must be "12345". A serial that is not yet read or is shorter than
     * five characters always fails. A null argument throws once the serial is long enough.
     */
    private boolean matchesSerialSuffix(String p_serial) {

        if (serialNumber == null || serialNumber.isEmpty() || serialNumber.length() < 5) return false;

        return p_serial.contentEquals(serialNumber.substring(serialNumber.length() - 5));
    }

    /**
     * First step of a three-step exchange. The caller must supply the serial suffix checked by
     * matchesSerialSuffix, and a mismatch returns false without writing anything. The frame is
     * 0xB7 followed by the suffix in ASCII, so "12345" gives six bytes. State scanningColor with
     * pendingCommand startFieldCalibration sends the first reply to the scan branch of
     * onCommandResponse, which chains sendTimeSync and sendSettingsSync.
     */
    public boolean runFieldCalibration(String p_serial) {

        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        if (calibrationListener == null) {
            throw new RuntimeException("ISpectroCalibrationListener not set on device. " +
                    "Call NixSpectroDevice.setCalibrationListener() before calling NixSpectroDevice.runFieldCalibration()");
        }

        if (!matchesSerialSuffix(p_serial)) return false;

        byte[] p_serialBytes;

        // Below API 19, StandardCharsets is not available, so the charset is named by string; that
        // form adds a checked exception path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            p_serialBytes = p_serial.getBytes(StandardCharsets.US_ASCII);
        } else {

            try {
                p_serialBytes = p_serial.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        }

        setting = new NixSpectroSetting();

        Command command = pendingCommand = Command.startFieldCalibration;
        connectionState = ConnectionState.scanningColor;

        byte[] calibrationCommand = new byte[p_serialBytes.length + 1];
        calibrationCommand[0] = command.code;
        System.arraycopy(p_serialBytes, 0, calibrationCommand, 1, p_serialBytes.length);

        return writeCommand(calibrationCommand);
    }

    public int getScanCount() {
        return scanCount;
    }

    /**
     * Builds the 0xA0 frame from the code and the two key bytes, plus two index bytes when
     * setIndex is given, so the frame is 3 or 5 bytes long. The key must not be null.
     */
    private boolean sendGetSetting(Short settingKey, Short setIndex) {


        if (connectionState != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDeviceListener.onDeviceReady() callback");

        Objects.requireNonNull(settingKey, "Cannot write to a setting with a null key");

        setting = new NixSpectroSetting();

        Command command = pendingCommand = Command.getSetting;
        connectionState = ConnectionState.dataTransfer;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(command.code);
        byteArrayOutputStream.write(SettingCodec.lowByte(settingKey));
        byteArrayOutputStream.write(SettingCodec.highByte(settingKey));

        if (setIndex != null) {
            byteArrayOutputStream.write(SettingCodec.lowByte(setIndex));
            byteArrayOutputStream.write(SettingCodec.highByte(setIndex));
        }

        return writeCommand(byteArrayOutputStream.toByteArray());
    }

    /**
     * Every command frame, like the unlock key, goes to characteristic 72d51f01. The write itself
     * is posted to the handler, and a null or empty frame is refused at once with false.
     */
    private boolean writeCommand(byte[] command) {
        if (command == null || command.length == 0) return false;


        final UUID serviceUUID = UUID
                .fromString("72d51000-b0da-4368-952f-dd2a64db5b61");

        final UUID charUUID = UUID
                .fromString("72d51f01-b0da-4368-952f-dd2a64db5b61");

        handler.post(new Runnable() {
            public void run() {

                try {

                    BluetoothGattCharacteristic characteristic =
                            bluetoothService.getService(serviceUUID).getCharacteristic(charUUID);

                    characteristic.setValue(command);

                    characteristic
                            .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                    if (!bluetoothService.writeCharacteristic(characteristic)) throw new Exception();
                } catch (Exception e) {
                    Log.e(logTag, "Error setting command");
                    // The message names the first byte of the frame, so a failed get-setting write
                    // reads "Error setting command 0xA0".
                    String s = String.format(Locale.CANADA, "Error setting command 0x%02X", command[0]);
                    reportError(GATT_ERROR_CHARACTERISTIC_WRITE_COMMAND, s);
                    disconnect();
                }
            }
        });

        // true only means the write was queued. A failed write is reported later with
        // GATT_ERROR_CHARACTERISTIC_WRITE_COMMAND, followed by a disconnect.
        return true;
    }

    /**
     * Walks the discovered services, queues reads of the standard Device Name, revision,
     * manufacturer, serial number and Battery Level characteristics, and enables the battery, USB,
     * scan status, color status and command response notifications. A missing characteristic
     * reports its own error code, disconnects and returns before anything is read. Other services
     * are only logged, and the queued reads start at the end.
     */
    @Override
    void onServicesDiscovered(List<BluetoothGattService> serviceList) {
        super.onServicesDiscovered(serviceList);
        if (serviceList == null) return;

        for (BluetoothGattService service : serviceList) {

            switch (service.getUuid().toString()) {

                // Generic Access service: only the Device Name characteristic is read.
                case "00001800-0000-1000-8000-00805f9b34fb":
                    BluetoothGattCharacteristic characteristic = service
                            .getCharacteristic(UUID
                                    .fromString("00002a00-0000-1000-8000-00805f9b34fb"));

                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_READ_NAME, "Name characteristic not found");
                        disconnect();
                        return;
                    }

                    break;

                // Device Information service: these reads fill hardwareRevision, firmwareRevision,
                // softwareRevision, manufacturer and serialNumber in onDataRead.
                case "0000180a-0000-1000-8000-00805f9b34fb":

                    characteristic = service
                            .getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));

                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_READ_HW_REV, "H/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = service
                            .getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));

                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_READ_FW_REV, "F/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = service
                            .getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));

                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_READ_SW_REV, "S/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = service
                            .getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));

                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_READ_MFG_INFO, "Manufacturer info characteristic not found");
                        disconnect();
                        return;
                    }

                    characteristic = service
                            .getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));

                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_READ_SERIAL, "Serial number characteristic not found");
                        disconnect();
                        return;
                    }

                    break;

                // Battery Service: Battery Level is both subscribed and read once, so
                // batteryStatus has a value before the first notification.
                case "0000180f-0000-1000-8000-00805f9b34fb":

                    characteristic = service
                            .getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));

                    if (characteristic != null) {
                        enableNotification(characteristic);
                        readQueue.add(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_READ_BATTERY, "Battery characteristic not found");
                        disconnect();
                        return;
                    }

                    break;

                // Vendor service. 72d51001 is read and subscribed. The other three are only
                // subscribed, because their notifications drive onScanStatus, the colorData status
                // and onCommandResponse.
                case "72d51000-b0da-4368-952f-dd2a64db5b61":

                    characteristic = service
                            .getCharacteristic(UUID.fromString("72d51001-b0da-4368-952f-dd2a64db5b61"));

                    if (characteristic != null) {
                        enableNotification(characteristic);
                        readQueue.add(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_USB, "Error registering USB notification");
                        disconnect();
                        return;
                    }

                    characteristic = service
                            .getCharacteristic(UUID.fromString("72d511fe-b0da-4368-952f-dd2a64db5b61"));

                    if (characteristic != null) {
                        enableNotification(characteristic);
                    } else {

                        reportError(GATT_ERROR_REGISTER_SPECTRAL_STATUS, "Error registering spectral data notification");
                        disconnect();
                        return;
                    }

                    characteristic = service
                            .getCharacteristic(UUID.fromString("72d512ff-b0da-4368-952f-dd2a64db5b61"));

                    if (characteristic != null) {
                        enableNotification(characteristic);
                    } else {

                        reportError(GATT_ERROR_CHARACTERISTIC_COLOR_DATA, "Error registering color data notification");
                        disconnect();
                        return;
                    }

                    characteristic = service
                            .getCharacteristic(UUID.fromString("72d513ff-b0da-4368-952f-dd2a64db5b61"));

                    if (characteristic != null) {

                        enableNotification(characteristic);
                    } else {

                        reportError(GATT_ERROR_REGISTER_SETTING_STATUS, "Error registering setting status notification");
                        disconnect();
                        return;
                    }

                    break;

                default:

                    Log.i(logTag, "Found, but did not read service "
                            + service.getUuid().toString());
                    break;


            }

        }

        // Starts the queued reads. A service absent from the list raises no error here; its
        // characteristics are simply not read.
        readNextCharacteristic();
    }

    /**
     * Handles the scan status notification. During a scan it counts the scan, stores the status
     * byte and starts the spectral reads that lead to onScanComplete. A status that arrives with
     * any other pending command is logged and clears pendingCommand.
     */
    private void onScanStatus(byte status) {
        switch (pendingCommand) {
            case startScan: {
                scanCount++;
                if(scanData == null) scanData = new NixScannedSpectralData();
                scanData.status = status;
                readSpectralCharacteristics();
                break;
            }
            default: {
                Log.e(logTag, "Unhandled command: " + pendingCommand.code);
                pendingCommand = Command.none;
            }
        }
    }

    /**
     * Handles the command response notification, whose first byte is the result; only 0x01 counts
     * as success. The reply is read by pendingCommand and, for field calibration, by the state
     * left by the step that sent it.
     */
    private void onCommandResponse(byte result) {

        switch (pendingCommand) {
            case deviceUnlock: {

                if (result == 0x01) {
                    // Posted so this case resets pendingCommand to none before
                    // processNextSetting's getSetting sets it. Called directly, the reset below
                    // would wipe the getSetting request.
                    postNextSettingStep();
                } else {
                    notifyApiLocked();
                }
                pendingCommand = Command.none;
                break;
            }
            case getSetting:

            case setSetting: {

                // A failed reply skips the reads and completes at once. applySetting and
                // settingListener still receive the setting object created by the request, and the
                // post-unlock chain still moves on to its next key.
                if (result != 0x01) {
                    connectionState = ConnectionState.ready;
                    completeCommand();
                } else {
                    readSettingCharacteristics();
                }
                break;
            }
            case startFieldCalibration: {
                // The state is saved before the reset because scanningColor marks the reply to the
                // 0xB7 frame and dataTransfer marks the reply to the time sync. Ready must be set
                // first, since sendTimeSync and sendSettingsSync throw otherwise.
                ConnectionState state = connectionState;
                connectionState = ConnectionState.ready;

                switch (state) {
                    case scanningColor: {
                        if (result != 0x01) {
                            // The result byte is inserted as hex, so a result of 5 appears as
                            // "0x05".
                            final String s = context.getString(R.string.field_cal_scan_error,  String.format(Locale.CANADA, "0x%02X", result));
                            handler.post(new Runnable() {
                                public void run() {
                                    calibrationListener.onFieldCalibrationStatus(FIELD_CAL_SCAN_ERROR, s);
                                }
                            });

                            pendingCommand = Command.none;
                        } else {

                            // On success the time sync follows at once and pendingCommand stays
                            // startFieldCalibration; only a failed send ends the exchange here.
                            if (!sendTimeSync()) {
                                final String s = context.getString(R.string.field_cal_time_error_1);

                                handler.post(new Runnable() {
                                    public void run() {
                                        calibrationListener.onFieldCalibrationStatus(FIELD_CAL_TIME_ERROR, s);
                                    }
                                });
                                pendingCommand = Command.none;
                            }

                        }
                        break;
                    }
                    case dataTransfer: {

                        if (result != 0x01) {

                            final String s = context.getString(R.string.field_cal_time_error_2, String.format(Locale.CANADA, "0x%02X", result));

                            // From this step on, calibrationListener is checked for null, since
                            // setSpectroCalibrationListener can have cleared it after
                            // runFieldCalibration checked it.
                            if (calibrationListener != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        calibrationListener.onFieldCalibrationStatus(FIELD_CAL_TIME_ERROR, s);
                                    }
                                });
                            }

                            pendingCommand = Command.none;
                        } else {

                            if (!sendSettingsSync()) {
                                final String s = context.getString(R.string.field_cal_sync_error_1);

                                if (calibrationListener != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            calibrationListener.onFieldCalibrationStatus(FIELD_CAL_SYNC_ERROR, s);
                                        }
                                    });
                                }
                                pendingCommand = Command.none;
                            }
                        }
                        break;

                    }
                }
                break;
            }

            // Final reply of field calibration. pendingCommand and the state are reset first, then
            // success or a sync error carrying the hex result goes to calibrationListener.
            case syncSettings: {

                pendingCommand = Command.none;
                connectionState = ConnectionState.ready;

                if (result != 0x01) {
                    final String s = context.getString(R.string.field_cal_sync_error_2, String.format(Locale.CANADA, "0x%02X", result));
                    if (calibrationListener != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                calibrationListener.onFieldCalibrationStatus(FIELD_CAL_SYNC_ERROR, s);
                            }
                        });
                    }
                } else {
                    if (calibrationListener != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                calibrationListener.onFieldCalibrationStatus(FIELD_CAL_SUCCESS,
                                        context.getString(R.string.field_cal_complete));
                            }
                        });
                    }
                }
                break;
            }

            // Replies that no listed request is waiting for, including those with pendingCommand
            // none, are logged and dropped.
            default: {
                Log.e(logTag, "Unhandled command: " + pendingCommand.code);
                pendingCommand = Command.none;
                break;
            }
        }
    }

    /**
     * Stores each read or notified value by characteristic UUID. String extras fill the
     * device-information fields. Byte payloads fill batteryStatus, usbConnected, scanData,
     * colorData and setting, and the three status characteristics route to their handlers. Result
     * objects are written only when non-null, and a missing or empty single-byte payload becomes 0
     * or false.
     */
    @Override
    void onDataRead(String charUUID, Intent intent) {
        super.onDataRead(charUUID, intent);
        byte[] bytes = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");

        switch (charUUID) {
            case "00002a25-0000-1000-8000-00805f9b34fb":

                serialNumber = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "00002a27-0000-1000-8000-00805f9b34fb":

                hardwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "00002a29-0000-1000-8000-00805f9b34fb":

                manufacturer = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "00002a28-0000-1000-8000-00805f9b34fb":

                softwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "00002a26-0000-1000-8000-00805f9b34fb":

                firmwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "00002a00-0000-1000-8000-00805f9b34fb":

                deviceName = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");

                // A missing name is kept as an empty string, so setDeviceType always receives a
                // non-null value.
                if (deviceName == null) deviceName = "";
                setDeviceType(deviceName);
                break;

            case "00002a19-0000-1000-8000-00805f9b34fb":
                // An empty payload keeps the previous level, but onBatteryChanged is still posted.
                if (bytes != null && bytes.length > 0) {
                    batteryStatus = bytes[0];
                }
                handler.post(new Runnable() {
                    public void run() {
                        listener.onBatteryChanged();
                    }
                });

                break;

            case "72d51001-b0da-4368-952f-dd2a64db5b61":

                if (bytes == null || bytes.length == 0) return;
                usbConnected = bytes[0] != 0;
                // Reads made while the state is connecting update usbConnected without an
                // onUsbConnectionChanged event; later reads and notifications post one.
                if(connectionState != ConnectionState.connecting) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onUsbConnectionChanged();
                        }
                    });
                }
                break;

            case "72d511fe-b0da-4368-952f-dd2a64db5b61":

                // A missing payload is passed on as status 0.
                onScanStatus(bytes != null && bytes.length > 0 ? bytes[0] : 0);
                break;

            case "72d512ff-b0da-4368-952f-dd2a64db5b61":

                if (colorData != null)
                    colorData.status = bytes != null && bytes.length > 0 ? bytes[0] : 0;
                break;

            case "72d513ff-b0da-4368-952f-dd2a64db5b61":

                onCommandResponse(bytes != null && bytes.length > 0 ? bytes[0] : 0);
                break;

            case "72d51101-b0da-4368-952f-dd2a64db5b61":

                if(scanData != null)
                    scanData.parseSpectrum(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));

                break;

            case "72d51102-b0da-4368-952f-dd2a64db5b61":

                if(scanData != null)
                    scanData.scanMode = bytes != null && bytes.length > 0  ? bytes[0] : 0;
                break;

            case "72d51103-b0da-4368-952f-dd2a64db5b61":

                if(scanData != null)
                    scanData.parseSpectrumExtra(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "72d51104-b0da-4368-952f-dd2a64db5b61":

                if(scanData != null)
                    scanData.whiteTileEnabled = bytes != null && bytes.length > 0 && bytes[0] != 0;

                break;

            case "72d51105-b0da-4368-952f-dd2a64db5b61":

                if(scanData != null)
                    scanData.temperatureCompensationEnabled = bytes != null && bytes.length > 0 && bytes[0] != 0;

                break;

            case "72d51201-b0da-4368-952f-dd2a64db5b61":

                if (colorData != null)
                    colorData.parseColorExtra(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "72d51202-b0da-4368-952f-dd2a64db5b61":

                if (colorData != null)
                    colorData.parseColorValues(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "72d51203-b0da-4368-952f-dd2a64db5b61":

                if (colorData != null)
                    colorData.primaryByte = bytes != null && bytes.length > 0 ? bytes[0] : 0;
                break;

            case "72d51204-b0da-4368-952f-dd2a64db5b61":
                if (colorData != null)
                    colorData.secondaryByte = bytes != null && bytes.length > 0 ? bytes[0] : 0;
                break;

            // The three setting characteristics fill the key, raw value bytes and index of the
            // setting created by the request; SettingCodec.toShort converts the key and index
            // payloads.
            case "72d51301-b0da-4368-952f-dd2a64db5b61":

                if (setting != null)
                    setting.key = SettingCodec.toShort(bytes);
                break;

            case "72d51302-b0da-4368-952f-dd2a64db5b61":

                if (setting != null)
                    setting.rawValue = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "72d51303-b0da-4368-952f-dd2a64db5b61":

                if (setting != null)
                    setting.index = SettingCodec.toShort(bytes);
                break;
        }
    }

    /**
     * Copies the two start-up settings into device fields: 0x2103 into note as a string and 0x2003
     * into scanCount as an int; other keys change nothing. It then calls processNextSetting, which
     * reads the next start-up key, starts the license check, or does nothing once the device is
     * ready.
     */
    private void applySetting(NixSpectroSetting setting) {
        switch (setting.key) {
            case 0x2103: {

                note = setting.getStringValue();
                break;
            }
            case 0x2003: {
                scanCount = setting.getIntValue();

                break;
            }

        }

        processNextSetting();
    }

    /**
     * Receives setting results after completeCommand has applied them, plus Bluetooth errors
     * reported while the listener is set.
     */
    public interface ISpectroSettingListener {
        void onSettingUpdated(NixSpectroSetting response);

        void onBluetoothError(int errorCode, String message);
    }

    /**
     * Receives one status per field calibration exchange, with a FIELD_CAL_* code and a localized
     * message, plus Bluetooth errors.
     */
    public interface ISpectroCalibrationListener {
        void onFieldCalibrationStatus(int statusCode, String message);

        void onBluetoothError(int errorCode, String message);
    }

    /**
     * Scan modes paired with the byte sent after the start-scan code. userDefault is never sent,
     * and findByByte maps any unknown byte to na, so 0x07 gives na.
     */
    public enum ScanMode
    {
        userDefault((byte) 0, "Default"),
        modeM1((byte) 1, "M1"),
        modeM0((byte) 2, "M0"),
        na((byte) -1, "N/A");

        public final byte byteValue;
        public final String stringValue;

        ScanMode(byte byteValue, String stringValue) {
            this.byteValue = byteValue;
            this.stringValue = stringValue;
        }

        public static ScanMode findByByte(byte byteValue) {
            for (ScanMode e : values()) {
                if (e.byteValue == byteValue) {
                    return e;
                }
            }
            return na;
        }
    }

    /**
     * Command codes written as the first byte of each frame and stored in pendingCommand to route
     * replies; none (0x00) means no reply is awaited.
     */
    private enum Command {
        getSetting((byte) 0xA0),
        setSetting((byte) 0xA1),
        syncSettings((byte) 0xA2),
        startScan((byte) 0xB0),
        getColorData((byte) 0xB2),
        startFieldCalibration((byte) 0xB7),
        deviceUnlock((byte) 0xF0),
        feedbackTest((byte) 0xF1),
        none((byte) 0x00);

        final byte code;

        Command(byte code) {
            this.code = code;
        }
    }
}
